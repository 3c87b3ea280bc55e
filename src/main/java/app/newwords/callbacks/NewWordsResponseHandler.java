/*
 * A SuccessCallback shared by two flows, with kind set by whichever constructor was used. Kind 0
 * handles a translation response for one new-word entry: it extracts a status code and text, then
 * updates the matching cached JSON entry under the cache object's lock. It then replaces the entry
 * in the activity and refreshes the list. Kind 1 handles a profile response: a failure shows the
 * server message, and a success updates the profile, may load the account, then runs the
 * completion task.
 */
package app.newwords.callbacks;

import app.compat.ObjectAdapter;
import app.payment.CallbackHandler;
import app.personal.PersonalAvatarTask;
import app.personal.PersonalCallback;
import app.util.UserProfile;
import app.wrapper.TaggedHolder;

import app.cache.CacheChecker;

import history.TranslationDraft;

import app.network.AccountManager;
import app.network.ApiClient;
import app.network.SuccessCallback;
import app.network.UserSessionManager;
import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewWordsResponseHandler implements SuccessCallback {
    /**
     * The generic fields are cast back per kind. Kind 0 stores activity, language string,
     * ApiClient, draft and entry key; kind 1 stores adapter, callback, profile, avatar task and
     * user id.
     */
    public final int kind;
    public final Object listener;
    public final Object owner;
    public final Object fallback;
    public final String key;
    public final Object response;

    public NewWordsResponseHandler(NewWordsActivity newWordsActivity, String str, ApiClient apiClient, TranslationDraft translationDraft, String str2) {
        this.kind = 0;
        this.owner = newWordsActivity;
        this.key = str;
        this.response = apiClient;
        this.fallback = translationDraft;
        this.listener = str2;
    }

    public NewWordsResponseHandler(ObjectAdapter objectAdapter, PersonalCallback personalCallback, UserProfile userProfile, String str, PersonalAvatarTask personalAvatarTask) {
        this.kind = 1;
        this.owner = objectAdapter;
        this.listener = personalCallback;
        this.response = userProfile;
        this.key = str;
        this.fallback = personalAvatarTask;
    }

    @Override // net.SuccessCallback
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
                NewWordsActivity newWordsActivity = (NewWordsActivity) this.owner;
                String key = this.key;
                ApiClient apiClient = (ApiClient) this.response;
                // Looks up the activity's current entry for the key, passing the captured draft as
                // the fallback.
                TranslationDraft draft = newWordsActivity.currentEntry((TranslationDraft) this.fallback, key);
                String newLanguage = (String) this.listener;
                // The key leaves seenKeys on every success response, before the code is even
                // checked.
                newWordsActivity.seenKeys.remove(key);
                apiClient.getClass();
                Object code = ApiClient.valueForKey(obj, "code");
                Integer asInt;
                // The code may arrive as a number or a numeric string: " 2 " parses to 2, and
                // anything non-numeric gives null.
                if (code instanceof Number) {
                    asInt = ((Number) code).intValue();
                } else if (code instanceof String) {
                    try {
                        asInt = Integer.parseInt(((String) code).trim());
                    } catch (NumberFormatException unused) {
                        asInt = null;
                    }
                } else {
                    asInt = null;
                }
                String str = "";
                // Only codes 1 and 2 are accepted. The text is searched under the textKeys inside
                // data first, then at the top level.
                if (asInt != null && (asInt.intValue() == 1 || asInt.intValue() == 2)) {
                    Object value = ApiClient.valueForKey(obj, "data");
                    String[] strArr = ApiClient.textKeys;
                    str = ApiClient.findString(value, strArr);
                    if (str.isEmpty()) {
                        str = ApiClient.findString(obj, strArr);
                    }
                }
                if (!str.isEmpty()) {
                    TranslationDraft translationDraft2 = null;
                    TaggedHolder taggedHolder = newWordsActivity.manager;
                    // Without a manager there is no cache, so nothing is updated.
                    if (taggedHolder != null) {
                        CacheChecker settings = (CacheChecker) taggedHolder.second;
                        // Locking the cache object keeps this read-modify-write of the entries
                        // from interleaving with other code holding the same lock.
                        synchronized (settings) {
                            String translation = str.trim();
                            // The language is normalized like the request value, so "pt_BR"
                            // becomes "pt-BR".
                            String languageCode = newLanguage.trim().replace('_', '-');
                            if (!translation.isEmpty() && !languageCode.isEmpty()) {
                                JSONArray o = settings.readEntries();
                                for (int i2 = 0; i2 < o.length(); i2++) {
                                    JSONObject optJSONObject = o.optJSONObject(i2);
                                    // Only the first entry matching the draft is updated; every
                                    // path leaves the loop after it.
                                    if (optJSONObject != null && CacheChecker.matchesEntry(optJSONObject, draft)) {
                                        try {
                                            CacheChecker.writeEntry(optJSONObject, draft);
                                            optJSONObject.put("translation", translation);
                                            optJSONObject.put("translation_language_code", languageCode);
                                        } catch (JSONException unused) {
                                            break;
                                        }
                                        // If saving fails, the activity's entry is left unchanged.
                                        if (!settings.writeEntries(o)) {
                                            break;
                                        }
                                        // The new draft copies every field except translation and
                                        // language code.
                                        translationDraft2 = new TranslationDraft(draft.sourceCode, draft.targetCode, draft.sourceName, draft.targetName, draft.createdAt, translation, languageCode, draft.imageUrl);
                                        break;
                                    }
                                }
                            }
                        }
                        // The activity is updated outside the lock, and only after the cache write
                        // succeeded.
                        if (translationDraft2 != null) {
                            newWordsActivity.replaceEntry(translationDraft2, key);
                            newWordsActivity.refreshList();
                        }
                    }
                }
                return;
            default:
                ObjectAdapter adapter = (ObjectAdapter) this.owner;
                PersonalCallback listener = (PersonalCallback) this.listener;
                UserProfile profile = (UserProfile) this.response;
                String userId = this.key;
                PersonalAvatarTask completion = (PersonalAvatarTask) this.fallback;
                // On failure the adapter's error message is shown and the completion task does not
                // run.
                if (!ObjectAdapter.isSuccessCode(obj)) {
                    listener.showMessage(adapter.getErrorMessage(obj));
                    return;
                }
                UserSessionManager.updateProfile(profile, obj, true);
                // With no meaningful avatar URL and a non-blank user id, the account is loaded. If
                // it has a profile, a CallbackHandler of kind 18 with the trimmed id is run with
                // it.
                if (!ObjectAdapter.isMeaningful(VoxiUtils.getAvatarUrl())) {
                    String trim = userId.trim();
                    if (!trim.isEmpty()) {
                        AccountManager accountManager = AccountManager.instance;
                        accountManager.loadAccount();
                        if (accountManager.profile != null) {
                            accountManager.withAccount(new CallbackHandler(adapter, 18, trim));
                        }
                    }
                }
                // Runs on every successful response, whichever avatar branch was taken.
                completion.run();
                return;
        }
    }
}
