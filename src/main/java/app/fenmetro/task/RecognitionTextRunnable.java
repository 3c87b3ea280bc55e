/*
 * Applies recognized speech text to the current sentence, in a mode chosen by kind: kind 0
 * replaces the transcript and any other kind appends to it. Both return early unless the BLE
 * session is running, the results map matches the activity's session and a current item exists.
 * Only then do they write the text into the item's recognizedText and call renderSentence.
 */
package app.fenmetro.task;

import app.fenmetro.model.SentenceItem;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.LinkedHashMap;

public final class RecognitionTextRunnable implements Runnable {
    public final int kind;
    public final SentenceTestActivity activity;
    public final String text;
    public final LinkedHashMap results;

    public RecognitionTextRunnable(SentenceTestActivity activity, String text, LinkedHashMap results, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.results = results;
    }

    @Override
    public final void run() {
        String merged;
        switch (kind) {
            case 0:
                LinkedHashMap results = this.results;
                String text = this.text;
                SentenceTestActivity activity = this.activity;

                if (!activity.isBleSessionRunning()) {
                    return;
                }

                if (!activity.isSameSession(results)) {
                    return;
                }

                SentenceItem item = activity.sessionRecorderState != null ? activity.sessionRecorderState.currentItem() : null;

                if (item == null) {
                    return;
                }

                // When replacing, non-empty text resets the shared builder to exactly this text.
                // Empty or null text keeps the previous transcript instead of blanking the item;
                // for example, builder "hello" with text "" leaves recognizedText "hello".
                String safeText = text != null ? text : "";

                if (!safeText.isEmpty()) {
                    if (activity.transcriptBuilder == null) {
                        activity.transcriptBuilder = new StringBuilder();
                    } else {
                        activity.transcriptBuilder.setLength(0);
                    }
                    activity.transcriptBuilder.append(safeText);
                } else if (activity.transcriptBuilder != null && activity.transcriptBuilder.length() > 0) {
                    safeText = activity.transcriptBuilder.toString();
                }

                item.recognizedText = safeText != null ? safeText : "";
                activity.renderSentence();

                return;
            default:
                results = this.results;
                text = this.text;
                activity = this.activity;

                if (!activity.isBleSessionRunning()) {
                    return;
                }

                // Appending needs non-empty text, and this is checked before the session match.
                // Pieces accumulate, so "hel" then "lo" yields "hello" in the item.
                if (text == null || text.isEmpty()) {
                    return;
                }

                if (!activity.isSameSession(results)) {
                    return;
                }

                item = activity.sessionRecorderState != null ? activity.sessionRecorderState.currentItem() : null;

                if (item == null) {
                    return;
                }

                // The builder is created on first use and is shared with the replacing mode, which
                // overwrites its contents.
                if (activity.transcriptBuilder == null) {
                    activity.transcriptBuilder = new StringBuilder();
                }
                activity.transcriptBuilder.append(text);

                merged = activity.transcriptBuilder.toString();
                item.recognizedText = merged != null ? merged : "";
                activity.renderSentence();

                return;
        }
    }
}
