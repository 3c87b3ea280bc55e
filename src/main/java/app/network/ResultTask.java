/*
 * Each ResultTask runs one job chosen by kind: the first and third constructors fix kind to 0 and
 * 2, and the general one lets the caller choose. Kind 2 stores exactly two normalized languages
 * and ASR settings on a TranslationSocketClient and sends init if its socket is ready. Kind 0
 * picks a country code from location or the system, saves it, and posts it to HomeCallbacks
 * through a Handler. The default kind scores a recognized sentence against the reference text by
 * longest common subsequence, then re-renders. Tasks write straight into the session or activity
 * fields they are given.
 */
package app.network;

import android.content.Context;
import android.os.Handler;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import app.home.listeners.HomeCallbacks;
import app.payment.UiTaskRunnable;
import androidx.core.content.ContextCompat;
import app.fenmetro.model.RecognitionSession;
import app.fenmetro.model.SentenceItem;
import app.fenmetro.text.TextDiffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runnable whose work depends on kind: 0 resolves the country code, 1 forwards a status to an
 * StatusListener, 2 applies session config, and any other value applies a recognition result to
 * a SentenceTestActivity. The Object fields change type with kind.
 */
public final class ResultTask implements Runnable {

    /**
     * The meaning of flag depends on kind: storeCountry for 0, the flag passed to onStatus for 1,
     * enableTts for 2, and whether the result is processed for the default kind.
     */
    public final int kind; public final Object target; public final Object payload; public final Object extra; public final boolean flag;

    public ResultTask(boolean storeCountry, Context context, Handler handler, HomeCallbacks callbacks) {
        kind = 0; flag = storeCountry; target = context; payload = handler; extra = callbacks;
    }

    /**
     * The caller picks kind. Kind 1 needs target to be a StatusListener; any value other than
     * 0, 1 or 2 needs a SentenceTestActivity.
     */
    public ResultTask(Object target, String payload, boolean flag, LinkedHashMap extra, int kind) {
        this.kind = kind; this.target = target; this.payload = payload; this.flag = flag; this.extra = extra;
    }

    public ResultTask(TranslationSocketClient session, List languages, String asrType, boolean enableTts) {
        kind = 2; target = session; payload = languages; extra = asrType; flag = enableTts;
    }

    @Override public final void run() {
        // Only kind 0 uses countryCode; it starts empty, so the system lookup runs unless location
        // supplies a code.
        String countryCode = "";
        switch (kind) {
            case 2: {
                TranslationSocketClient session = (TranslationSocketClient) target;
                List languages = (List) payload;
                String asrType = (String) extra;
                boolean enableTts = flag;

                List normalized;
                // Blank entries are dropped, '_' becomes '-', and text is lower-cased, so [" zh_CN
                // ", "EN"] becomes ["zh-cn", "en"].
                if (languages != null && !languages.isEmpty()) {
                    normalized = new ArrayList(2);
                    Iterator iterator = languages.iterator();
                    while (iterator.hasNext()) {
                        String lang = TranslationSocketClient.trimOrEmpty((String) iterator.next());
                        if (lang.isEmpty()) {
                            continue;
                        }
                        normalized.add(lang.replace("_", "-").toLowerCase(Locale.US));
                    }
                } else {
                    normalized = Collections.emptyList();
                }
                // Anything other than exactly two usable languages, such as ["en", ""], returns
                // here and leaves the session unchanged.
                if (normalized.size() != 2) {
                    return;
                }
                session.languages = normalized;
                // Only a trimmed, case-insensitive "single" selects single mode; any other value
                // gives "double".
                String asrTypeNorm = "double";
                String asrValue = TranslationSocketClient.trimOrEmpty(asrType).toLowerCase(Locale.US);
                if ("single".equals(asrValue)) {
                    asrTypeNorm = "single";
                }
                session.asrType = asrTypeNorm;
                session.enableTts = enableTts;
                session.log("INIT_CFG", "languages=" + normalized + " asr_type=" + session.asrType + " enable_tts=" + session.enableTts + " ready=" + session.socketReady);
                // When the socket is not ready, the config is only stored and no init is sent from
                // here.
                if (session.socketReady) {
                    session.sendInit();
                }
                return;
            }
            case 1:
                // Kind 1 forwards payload, flag and the map unchanged to the listener.
                LinkedHashMap rawPayload = (LinkedHashMap) extra;
                ((StatusListener) target).onStatus((String) payload, flag, rawPayload);
                return;
            case 0:
                boolean storeCountry = flag;
                Context context = (Context) target;
                String source = "system";
                // A value of 0 is the granted permission result. Location is tried only when
                // storeCountry is true and either fine or coarse location is granted.
                if (storeCountry && (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
                    String locatedCode = VoxiUtils.getLastKnownCountryCode(context);
                    if (!locatedCode.isEmpty()) {
                        countryCode = locatedCode;
                        source = "location";
                    }
                }
                // If location gave nothing, the system country is used and the source is reset to
                // "system".
                if (countryCode.isEmpty()) {
                    countryCode = VoxiUtils.getSystemCountryCode();
                    source = "system";
                }
                // Only a non-empty code is saved, but the callbacks are posted even when the code
                // is empty.
                if (!countryCode.isEmpty()) {
                    VoxiUtils.saveStartupCountry(context, countryCode, source);
                }
                // Posting through the handler runs HomeCallbacks on that handler's thread rather
                // than on the one running this task.
                UiTaskRunnable task = new UiTaskRunnable((HomeCallbacks) extra, countryCode, source);
                ((Handler) payload).post(task);
                return;
            default: {
                SentenceTestActivity activity = (SentenceTestActivity) target;
                final String asrRaw = (String) payload;
                LinkedHashMap signalPayload = (LinkedHashMap) extra;
                final boolean isProcessed = flag;
                // The result is ignored unless the practice session is running and both the recognition
                // session and the scene resources exist.
                if (activity.isBleSessionRunning() && activity.sessionRecorderState != null && activity.sceneResources != null) {
                    final RecognitionSession sessionRef = activity.sessionRecorderState;
                    final TextDiffer currentResources = activity.sceneResources;
                    // With no current item the result is dropped and nothing is rendered.
                    SentenceItem currentItem = sessionRef.currentItem();
                    if (currentItem != null) {
                        // A null recognition result is treated as empty text.
                        final String semanticText = asrRaw != null ? asrRaw : "";
                        String trimmed = semanticText.trim();
                        final Long itemId = TextDiffer.extractTurnId(signalPayload);
                        // Non-empty text restarts the 60-second idle check only while the activity
                        // is running. It also marks the item finished once, raising the score
                        // capped at the item count: with 3 items and score 3, it stays 3.
                        if (!trimmed.isEmpty()) {
                            activity.mainHandler.removeCallbacks(activity.idleCheckTask);
                            if (activity.running) {
                                activity.mainHandler.postDelayed(activity.idleCheckTask, 60000L);
                            }
                            SentenceItem activeItem = sessionRef.currentItem();
                            if (activeItem != null && !activeItem.finished) {
                                activeItem.finished = true;
                                sessionRef.score = Math.min(sessionRef.items.size(), sessionRef.score + 1);
                            }
                        }
                        // For an unprocessed result, a turn id that differs from the stored
                        // sessionKey clears the cached sentence.
                        if (!isProcessed && itemId != null) {
                            Long sessionKey = activity.sessionKey;
                            if (sessionKey != null && !sessionKey.equals(itemId)) {
                                activity.clearCachedSentence();
                            }
                        }
                        // The item's previous result is reset before deciding whether a new diff
                        // is made.
                        currentItem.recognizedText = semanticText;
                        currentItem.recognizedDetail = "";
                        currentItem.stableWords = new ArrayList();
                        currentItem.hasResult = false;
                        // No diff is made unless the result is processed and non-empty; a
                        // processed but empty result also clears the cached sentence.
                        if (!isProcessed || trimmed.isEmpty()) {
                            if (isProcessed) {
                                activity.clearCachedSentence();
                            }
                        } else {
                            // The turn id of this diffed result is remembered, and the transcript
                            // starts afresh.
                            activity.sessionKey = itemId;
                            activity.transcriptBuilder = new StringBuilder();
                            boolean charDiff = false;
                            // If either text needs it, both are split into characters instead of
                            // words, so the tokens stay comparable.
                            charDiff = TextDiffer.needsCharSplit(currentItem.text) || TextDiffer.needsCharSplit(semanticText);
                            List referenceTokens = TextDiffer.tokenize(currentItem.text, charDiff);
                            List indices = Collections.emptyList();
                            List alignedIndices = indices;
                            if (!referenceTokens.isEmpty()) {
                                List actualTokens = TextDiffer.tokenize(semanticText, charDiff);
                                if (!actualTokens.isEmpty()) {
                                    // Longest common subsequence table between recognized and reference tokens.
                                    int actualSize = actualTokens.size();
                                    int refSize = referenceTokens.size();
                                    int width = refSize + 1;
                                    // A flat (actualSize+1) by (refSize+1) table, with cell (row,
                                    // col) at row*width+col. Row 0 and column 0 stay zero from
                                    // array initialization.
                                    int[] lcs = new int[(actualSize + 1) * width];
                                    int actualIdx = 1;
                                    while (actualIdx <= actualSize) {
                                        int refIdx = 1;
                                        while (refIdx <= refSize) {
                                            int insertIdx = actualIdx * width + refIdx;
                                            int deleteIdx = (actualIdx - 1) * width + refIdx;
                                            int matchIdx = (actualIdx - 1) * width + (refIdx - 1);
                                            if (((String) actualTokens.get(actualIdx - 1)).equals(referenceTokens.get(refIdx - 1))) {
                                                lcs[insertIdx] = lcs[matchIdx] + 1;
                                            } else {
                                                // On a mismatch, the cell takes the larger of the
                                                // cell above (one fewer recognized token) and the
                                                // cell to the left (one fewer reference token).
                                                lcs[insertIdx] = Math.max(lcs[deleteIdx], lcs[insertIdx - 1]);
                                            }
                                            refIdx += 1;
                                        }
                                        actualIdx += 1;
                                    }
                                    // Walk back through the table and collect the indices of matched recognized tokens.
                                    ArrayList indices2 = new ArrayList();
                                    int j = refSize;
                                    int i = actualSize;
                                    // On a tie the walk moves up, dropping a recognized token. For
                                    // recognized [a, x, b] against reference [a, b], it collects 2
                                    // and then 0, which gives [0, 2] after the reverse.
                                    while (i > 0 && j > 0) {
                                        if (((String) actualTokens.get(i - 1)).equals(referenceTokens.get(j - 1))) {
                                            indices2.add(Integer.valueOf(i - 1));
                                            i--;
                                            j--;
                                        } else if (lcs[(i - 1) * width + j] >= lcs[i * width + j - 1]) {
                                            i--;
                                        } else {
                                            j--;
                                        }
                                    }
                                    // Indices are collected from the end backwards, so they are
                                    // reversed into ascending order.
                                    Collections.reverse(indices2);
                                    alignedIndices = indices2;
                                }
                            }
                            // stableWords receives a fresh list of the recognized-token indices
                            // that matched the reference.
                            List diffIndices = alignedIndices != null ? new ArrayList(alignedIndices) : new ArrayList();
                            currentItem.stableWords = diffIndices;
                            currentItem.hasResult = true;
                        }
                        // Rendering happens on every path where a current item exists, whether or
                        // not a diff was made.
                        activity.renderSentence();
                    }
                }
            }
            return;
        }
    }
}
