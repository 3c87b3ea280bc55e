/*
 * Handles clicks on the new-words screen, with kind choosing the action: 0 closes the activity, 1
 * sends the visible words for translation, and any other value opens the language picker. For kind
 * 1 the visible words are snapshotted and turned into word_content and word_language maps. Blank
 * entries are dropped in two passes, and the result is posted through ApiClient with
 * NewWordsCallbacks as the error handler and a CallbackHandler holding the snapshot. The picker is
 * launched with the current code and all choice codes.
 */
package app.newwords.callbacks;

import history.TranslationDraft;

import app.network.ApiClient;
import app.network.ApiTask;
import app.network.LanguageManager;
import app.network.StatusException;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.payment.CallbackHandler;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsLanguagePickerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NewWordsClickListener implements View.OnClickListener {
    public final NewWordsActivity activity;
    public final int kind;

    public NewWordsClickListener(NewWordsActivity newWordsActivity, int i) {
        this.kind = i;
        this.activity = newWordsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        NewWordsActivity newWordsActivity = this.activity;
        switch (this.kind) {
            case 0:
                newWordsActivity.finish();
                break;
            case 1:
                // Clicks are ignored while a request is loading or when the activity has no
                // manager.
                if (!newWordsActivity.loading && newWordsActivity.manager != null) {
                    ArrayList<TranslationDraft> arrayList = newWordsActivity.visibleWords;
                    if (!arrayList.isEmpty()) {
                        // The copy fixes the word list handed to the CallbackHandler, independent
                        // of later changes to visibleWords.
                        ArrayList<TranslationDraft> arrayList2 = new ArrayList<>(arrayList);
                        ArrayList arrayList3 = new ArrayList();
                        for (TranslationDraft draft : arrayList2) {
                            // targetCode is sent as the word content and sourceName as its
                            // language, with underscores turned into hyphens, so "en_US" becomes
                            // "en-US".
                            String content = draft.targetCode.trim();
                            String language = draft.sourceName.trim().replace('_', '-');
                            // Entries that are blank after trimming are skipped, so only complete
                            // pairs are sent.
                            if (!content.isEmpty() && !language.isEmpty()) {
                                LinkedHashMap linkedHashMap = new LinkedHashMap();
                                linkedHashMap.put("word_content", content);
                                linkedHashMap.put("word_language", language);
                                arrayList3.add(linkedHashMap);
                            }
                        }
                        // When nothing valid remains, the click does nothing and loading is not
                        // set.
                        if (!arrayList3.isEmpty()) {
                            // Loading is set before the request; NewWordsCallbacks.onError resets
                            // it on failure.
                            if (!newWordsActivity.loading) {
                                newWordsActivity.loading = true;
                                newWordsActivity.updateActionButton();
                            }
                            // The CallbackHandler is built with kind 8 and the snapshot, and goes
                            // into the request task beside the error handler.
                            CallbackHandler callbackHandler = new CallbackHandler(newWordsActivity, 8, arrayList2);
                            NewWordsCallbacks handler = new NewWordsCallbacks(newWordsActivity);
                            ApiClient apiClient = ApiClient.INSTANCE;
                            apiClient.getClass();
                            // A second validation pass: an empty list is reported through
                            // postError with status -1002. After each map's values are re-trimmed
                            // with asTrimmedString, a list with no valid pairs is reported with
                            // -1003.
                            if (arrayList3.isEmpty()) {
                                apiClient.postError(handler, new StatusException(-1002, "word_items is required"));
                            } else {
                                ArrayList arrayList4 = new ArrayList();
                                for (Map map : (ArrayList<Map>) arrayList3) {
                                    // Null maps are skipped rather than failing the whole request.
                                    if (map == null) {
                                        continue;
                                    }
                                    String asTrimmedString = ApiClient.asTrimmedString(map.get("word_content"));
                                    String asTrimmedString2 = ApiClient.asTrimmedString(map.get("word_language"));
                                    if (!asTrimmedString.isEmpty() && !asTrimmedString2.isEmpty()) {
                                        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
                                        linkedHashMap2.put("word_content", asTrimmedString);
                                        linkedHashMap2.put("word_language", asTrimmedString2);
                                        arrayList4.add(linkedHashMap2);
                                    }
                                }
                                if (arrayList4.isEmpty()) {
                                    apiClient.postError(handler, new StatusException(-1003, "word_items must contain valid word_content and word_language"));
                                } else {
                                    // Always evaluates to 0, so max_retries is sent as 0.
                                    int max = Math.max(0, 0);
                                    LinkedHashMap linkedHashMap3 = new LinkedHashMap();
                                    linkedHashMap3.put("word_items", arrayList4);
                                    linkedHashMap3.put("max_retries", Integer.valueOf(max));
                                    Context context = apiClient.getContext();
                                    // The client language comes from the saved language settings
                                    // when a context is available, and from the current language
                                    // tag otherwise. An empty value leaves the field out.
                                    String clientLanguage = context == null ? ApiClient.currentLanguageTag() : new LanguageManager(context).loadLanguageSettings().languageCode;
                                    if (!clientLanguage.isEmpty()) {
                                        linkedHashMap3.put("client_language", clientLanguage);
                                    }
                                    // The ApiTask carries the request body, the result handler and
                                    // the error handler, and the error handler is also given to
                                    // sendRequest.
                                    apiClient.sendRequest(new ApiTask(apiClient, linkedHashMap3, callbackHandler, handler, 7), handler);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                // With no language choices the picker is not opened.
                if (!newWordsActivity.languageChoices.isEmpty()) {
                    String currentCode = newWordsActivity.languageCode;
                    List<LanguageOption> options = newWordsActivity.languageChoices;
                    Intent intent = new Intent(newWordsActivity, NewWordsLanguagePickerActivity.class);
                    // The picker receives the current code as selected_language_code and every
                    // choice code, in order, as language_codes.
                    intent.putExtra("selected_language_code", currentCode);
                    ArrayList<String> arrayListOf = new ArrayList<>();
                    for (LanguageOption languageOption : options) {
                        arrayListOf.add(languageOption.code);
                    }
                    intent.putStringArrayListExtra("language_codes", arrayListOf);
                    // The picker's result is delivered to the callback registered with
                    // permissionLauncher.
                    newWordsActivity.permissionLauncher.launch(intent);
                    // Zero resource ids turn off the enter and exit transition animations.
                    newWordsActivity.overridePendingTransition(0, 0);
                    break;
                }
                break;
        }
    }
}
