/*
 * Applies recognised speech to the home screen's translation history on a HomeActivity. Mode 0
 * commits a final utterance as a new saved record; any other mode replaces the single pending
 * record that previews the current turn. Both modes first reschedule the benefit timer's tick when
 * it has started, load records, and treat the pending record as the same turn when either trimmed
 * turn id is null or the two are equal. Mode 0 then applies any text the audio router queued for
 * the raw source key, while other modes clear the preview on null or blank text.
 */
package app.home.listeners;

import app.bluetooth.AudioSink;
import app.bluetooth.BenefitTimer;
import history.TranslationRecord;
import app.translation.TranslationRecordController;

import android.os.SystemClock;

import com.dalvetro.VoxiGo.HomeActivity;

/**
 * Runnable that adds recognised text to the translation history (mode 0)
 * or updates the pending record shown on the home screen (other modes).
 */
public final class HistoryUpdateRunnable implements Runnable {
    /**
     * Inputs captured at construction; sourceKey is the turn id, and it is trimmed to null before
     * any comparison.
     */
    public final String text;
    public final String sourceKey;
    public final String sourceLang;
    public final HomeActivity activity;
    public final String targetLang;
    public final int mode;

    public HistoryUpdateRunnable(HomeActivity activity, String text, String sourceKey, String sourceLang,
            String targetLang, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.sourceKey = sourceKey;
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                HomeActivity homeActivity = this.activity;
                String text = this.text;
                String sourceKey = this.sourceKey;
                String sourceLang = this.sourceLang;
                String targetLang = this.targetLang;
                int defaultSourceCode = HomeActivity.DEFAULT_SOURCE_CODE;
                // When the benefit timer has started, lastPausedAt is stamped with elapsedRealtime
                // and any queued tickTask is removed before scheduleTick runs.
                BenefitTimer benefitTimerController = homeActivity.timerController;
                if (benefitTimerController != null && benefitTimerController.startTime > 0) {
                    benefitTimerController.lastPausedAt = SystemClock.elapsedRealtime();
                    benefitTimerController.handler.removeCallbacks(benefitTimerController.tickTask);
                    benefitTimerController.scheduleTick();
                }
                TranslationRecordController translationRecordController = homeActivity.homeContentController;
                if (translationRecordController != null) {
                    // Records are loaded before the list is touched; blank text adds no record but
                    // still goes on to the queued-text step below.
                    translationRecordController.loadRecords();
                    String trim = text.trim();
                    if (!trim.isEmpty()) {
                        String trimToNull = TranslationRecordController.trimToNull(sourceKey);
                        String normalizeLanguage = TranslationRecordController.normalizeLanguage(sourceLang);
                        String normalizeLanguage2 = TranslationRecordController.normalizeLanguage(targetLang);
                        TranslationRecord pendingRecord = translationRecordController.pendingRecord;
                        TranslationRecord translationRecord;
                        // Matching example: pending "t7" and key " t7 " match, as does a pending
                        // record with no turn id; "t7" against "t8" does not, and that pending
                        // record then stays in place.
                        if (pendingRecord != null) {
                            String pendingKey = TranslationRecordController.trimToNull(pendingRecord.turnId);
                            if (pendingKey == null || trimToNull == null || pendingKey.equals(trimToNull)) {
                                // The pending record becomes the final one
                                translationRecord = translationRecordController.pendingRecord;
                                translationRecordController.pendingRecord = null;
                            } else {
                                translationRecord = null;
                            }
                        } else {
                            translationRecord = null;
                        }
                        long currentTimeMillis = translationRecord != null
                                ? translationRecord.createdAt
                                : System.currentTimeMillis();
                        // Ids come from nextId and are post-incremented, so the first commit with
                        // nextId 5 gets 5 and leaves 6; the record starts with an empty
                        // translation and status "__pending__", and a matched pending record lends
                        // only its createdAt.
                        long recordId = translationRecordController.nextId;
                        translationRecordController.nextId = 1 + recordId;
                        String buildLanguageLabel = translationRecordController.buildLanguageLabel(normalizeLanguage, normalizeLanguage2);
                        TranslationRecord record = new TranslationRecord(
                                recordId,
                                trimToNull,
                                normalizeLanguage,
                                normalizeLanguage2,
                                buildLanguageLabel,
                                currentTimeMillis,
                                trim,
                                "",
                                TranslationRecordController.languagePairLabelRes(normalizeLanguage, normalizeLanguage2),
                                "__pending__");
                        translationRecordController.records.add(record);
                        // visibleCount is capped at 20; after adding, the list is rendered,
                        // persisted, and audio is prepared for the new id.
                        translationRecordController.visibleCount = Math.min(translationRecordController.records.size(), 20);
                        translationRecordController.needsRefresh = true;
                        translationRecordController.renderRecords();
                        translationRecordController.persistRecords();
                        translationRecordController.prepareAudio(recordId, true);
                    }
                }
                // A string queued in the audio router's pendingByKey under the raw, untrimmed
                // source key is removed under pendingLock and, if present, written into the record
                // with updateRecord; without a source key or controller this step is skipped.
                if (sourceKey == null || homeActivity.homeContentController == null) {
                    return;
                }
                String pendingText = null;
                AudioSink audioSink = homeActivity.audioRouter;
                if (audioSink != null) {
                    synchronized (audioSink.pendingLock) {
                        pendingText = (String) audioSink.pendingByKey.remove(sourceKey);
                    }
                }
                if (pendingText != null) {
                    homeActivity.homeContentController.updateRecord(sourceKey, pendingText);
                    return;
                }
                return;
            }
            default: {
                HomeActivity homeActivity = this.activity;
                TranslationRecordController translationRecordController2 = homeActivity.homeContentController;
                if (translationRecordController2 == null) {
                    return;
                }
                String text = this.text;
                // A null text clears any preview; needsRefresh is set false when clearing and true
                // when a preview is set.
                if (text == null) {
                    if (translationRecordController2.pendingRecord != null) {
                        translationRecordController2.pendingRecord = null;
                        translationRecordController2.needsRefresh = false;
                        translationRecordController2.renderRecords();
                        return;
                    }
                    return;
                }
                BenefitTimer benefitTimerController2 = homeActivity.timerController;
                if (benefitTimerController2 != null && benefitTimerController2.startTime > 0) {
                    benefitTimerController2.lastPausedAt = SystemClock.elapsedRealtime();
                    benefitTimerController2.handler.removeCallbacks(benefitTimerController2.tickTask);
                    benefitTimerController2.scheduleTick();
                }
                TranslationRecordController translationRecordController3 = homeActivity.homeContentController;
                translationRecordController3.loadRecords();
                String trim2 = text.trim();
                if (trim2.isEmpty()) {
                    // Blank text also clears the preview, but only after the timer and loadRecords
                    // steps have run.
                    if (translationRecordController3.pendingRecord != null) {
                        translationRecordController3.pendingRecord = null;
                        translationRecordController3.needsRefresh = false;
                        translationRecordController3.renderRecords();
                        return;
                    }
                    return;
                }
                String trimToNull3 = TranslationRecordController.trimToNull(this.sourceKey);
                String normalizeLanguage3 = TranslationRecordController.normalizeLanguage(sourceLang);
                String normalizeLanguage4 = TranslationRecordController.normalizeLanguage(this.targetLang);
                // Same matching rule as mode 0. On a match the new preview keeps the old
                // createdAt, translatedText and imageUrl status, so a translation already shown
                // stays with newer text; otherwise it starts with the current time, an empty
                // translation and "__pending__".
                boolean matchesPending = false;
                TranslationRecord translationRecord2 = translationRecordController3.pendingRecord;
                if (translationRecord2 != null) {
                    String pendingKey = TranslationRecordController.trimToNull(translationRecord2.turnId);
                    matchesPending = pendingKey == null || trimToNull3 == null || pendingKey.equals(trimToNull3);
                }
                long currentTimeMillis2 = matchesPending && (translationRecord2 = translationRecordController3.pendingRecord) != null
                        ? translationRecord2.createdAt
                        : System.currentTimeMillis();
                String translation = "";
                if (matchesPending) {
                    TranslationRecord translationRecord3 = translationRecordController3.pendingRecord;
                    if (translationRecord3 != null) {
                        translation = translationRecord3.translatedText;
                    }
                }
                String status = "__pending__";
                if (matchesPending) {
                    TranslationRecord translationRecord4 = translationRecordController3.pendingRecord;
                    if (translationRecord4 != null) {
                        status = translationRecord4.imageUrl;
                    }
                }
                String buildLanguageLabel2 = translationRecordController3.buildLanguageLabel(normalizeLanguage3, normalizeLanguage4);
                // Previews carry id -1; an id is drawn from nextId only when mode 0 commits a
                // record.
                translationRecordController3.pendingRecord = new TranslationRecord(
                        -1L,
                        trimToNull3,
                        normalizeLanguage3,
                        normalizeLanguage4,
                        buildLanguageLabel2,
                        currentTimeMillis2,
                        trim2,
                        translation,
                        TranslationRecordController.languagePairLabelRes(normalizeLanguage3, normalizeLanguage4),
                        status);
                translationRecordController3.needsRefresh = true;
                translationRecordController3.renderRecords();
                return;
            }
        }
    }
}
