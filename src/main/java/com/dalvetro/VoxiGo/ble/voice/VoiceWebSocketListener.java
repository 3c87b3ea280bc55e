/*
 * Receives every websocket callback for the voice service and turns server messages into service
 * state. Recognized text creates a TranslationRecord that is appended to service.turns and saved.
 * Translation text either updates the record with the same turn id or is parked in turnMap, where
 * the next record created for that turn picks it up. Audio metadata and binary chunks go to the
 * audio router by turn id. Connection, error and done events are logged or posted to the service's
 * main handler.
 */
package com.dalvetro.VoxiGo.ble.voice;

import history.TranslationRecord;
import history.TranslationHistoryStore;

import app.bluetooth.AudioSink;

import app.network.TaskRunnable;
import app.network.StatusListener;
import app.network.VoidCallback;
import app.network.ErrorCallback;
import app.network.ResultListener;
import app.network.DoneNotifier;
import app.network.MapListener;
import app.network.MapConsumer;
import app.network.BinaryListener;
import app.network.StatusListener2;

import android.os.SystemClock;

import com.dalvetro.VoxiGo.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

final public class VoiceWebSocketListener implements
        ResultListener,
        VoidCallback,
        ErrorCallback,
        DoneNotifier,
        MapListener,
        StatusListener,
        StatusListener2,
        BinaryListener,
        MapConsumer
{

    public final BleVoiceForegroundService service;

    public VoiceWebSocketListener(BleVoiceForegroundService service) {
        this.service = service;
    }

    @Override
    public void onResult(String s, LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        boolean running = BleVoiceForegroundService.serviceRunning;
        // The log line lists only the payload's keys, not its values.
        BleVoiceForegroundService.logEvent("WS_ERROR_MESSAGE", "message=" + s + " payloadKeys=" + linkedHashMap.keySet() + " " + service.describeState());
        // The server asks for a new init before it accepts audio again
        if (s.contains("init is required")) {
            // The flag is written under stateLock so the write is ordered with other code
            // synchronizing on that lock.
            synchronized (service.stateLock) {
                service.wsReadyForAudio = false;
            }
        }
    }

    @Override
    public void onException(Exception e) {
        boolean running = BleVoiceForegroundService.serviceRunning;
        final BleVoiceForegroundService service = this.service;
        // On an error the buffers are reset and playback is stopped (with argument true) before
        // the disconnect is logged.
        service.resetBuffers();

        final AudioSink router = service.audioRouter;
        if (router != null) {
            router.stopPlayback(true);
        }

        BleVoiceForegroundService.logEvent(
                "WS_DISCONNECTED",
                "error=" + (e == null
                        ? "null" : e.getClass().getSimpleName() + ":" + e.getMessage()) + " " + service.describeState()
        );
    }

    @Override
    public void onComplete() {
        boolean running = BleVoiceForegroundService.serviceRunning;
        final BleVoiceForegroundService service = this.service;
        BleVoiceForegroundService.logEvent("WS_CONNECTED", service.describeState());
    }

    @Override
    public void onDone() {
        final BleVoiceForegroundService service = this.service;
        // Posting to the main handler makes ServiceTask mode 1 set wsInitSent on that thread, and
        // only if recording is still active then.
        service.mainHandler.post(new ServiceTask(service, 1));
    }

    @Override
    public void onStatus(String state, LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        if (!service.recordingActive) return;
        // Trims the text; null or blank becomes null, so that message changes nothing.
        final String text = state != null && !(state = state.trim()).isEmpty() ? state : null;
        final String turnId = BleVoiceForegroundService.extractTurnId(linkedHashMap);

        if (text != null
                && turnId != null) {
            // Attach the translation to its turn, or keep it until the turn arrives
            final ArrayList<TranslationRecord> rows = service.turns;
            int index = -1;
            // Searches from the end, so when a turn id repeats, the most recent record with that
            // id is updated.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (turnId.equals(rows.get(i).turnId)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                // Parks the translation for a turn that has no record yet; a later put for the
                // same turn overwrites it, and the entry is only removed when a record for that
                // turn is created.
                service.turnMap.put(turnId, text);
                return;
            } else {
                TranslationRecord oldRecord = rows.get(index);
                // Rebuilt with every field copied except the translation, which is replaced by the
                // new text.
                final TranslationRecord updatedRecord = new TranslationRecord(
                        oldRecord.recordId,
                        oldRecord.turnId,
                        oldRecord.sourceLanguageCode,
                        oldRecord.translatedLanguageCode,
                        oldRecord.languagePair,
                        oldRecord.createdAt,
                        oldRecord.sourceText,
                        text,
                        oldRecord.backgroundColorResId,
                        oldRecord.imageUrl);
                rows.set(index, updatedRecord);
                final TranslationHistoryStore store = service.translationRepository;
                if (store != null) {
                    // The whole list is saved after each change, not just the changed row.
                    store.saveRecords(rows);
                }
            }
        }
    }

    @Override
    public void onStatus(String text, boolean partial, LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        if (!service.recordingActive) return;
        // Any recognition message resets the blank timer, even blank or non-partial ones, because
        // this runs before the text checks; removing the pending tick first leaves only one
        // scheduled.
        if (service.recordingStartedAt > 0L) {
            service.blankStartedAt = SystemClock.elapsedRealtime();
            service.mainHandler.removeCallbacks(service.blankTickTask);
            service.scheduleBlankTick();
        }
        String final_text = null;
        if (partial) {
            boolean isEmpty = true;
            if (text == null) {
                final_text = null;
            } else {
                isEmpty = (text = text.trim()).isEmpty();
                final_text = isEmpty ? null : text;
            }
            // A record is created only when the flag is true and the trimmed text is non-empty.
            if (final_text != null) {
                final String turnId = BleVoiceForegroundService.extractTurnId(linkedHashMap);
                final String lang;
                final Object languageInfo = linkedHashMap.get("language");
                // A missing or non-string language falls back to primaryLanguage.
                if (!(languageInfo instanceof String)) {
                    lang = service.primaryLanguage;
                } else {
                    final String languageFromMessage = BleVoiceForegroundService.normalizeLanguageTag((String) languageInfo);
                    // Prefer the configured spelling of a matching language
                    if (languageFromMessage.equalsIgnoreCase(service.primaryLanguage)) {
                        lang = service.primaryLanguage;
                    } else if (languageFromMessage.equalsIgnoreCase(service.secondaryLanguage)) {
                        lang = service.secondaryLanguage;
                    } else {
                        lang = languageFromMessage;
                    }
                }
                final String dstLanguage;
                // The target is the other configured language, and anything not matching
                // secondaryLanguage translates to it. With primary zh-CN and secondary en-US,
                // "en-US" gives zh-CN, while "zh-CN" or "fr-FR" gives en-US.
                if (lang.equalsIgnoreCase(service.secondaryLanguage)) {
                    dstLanguage = service.primaryLanguage;
                } else {
                    dstLanguage = service.secondaryLanguage;
                }
                final String cachedTranslation;
                if (turnId != null) {
                    // remove consumes the parked translation so it is attached to only one record.
                    cachedTranslation = service.turnMap.remove(turnId);
                } else {
                    cachedTranslation = null;
                }
                final String direction = service.languageDisplayName(lang) + " -> " + service.languageDisplayName(dstLanguage);
                // The post-increment gives each new record the current counter value as its id.
                final long recordIndex = service.nextTurnId++;
                final int directionColorId;
                if ("zh-CN".equalsIgnoreCase(lang) && "en-US".equalsIgnoreCase(dstLanguage)) {
                    directionColorId = R.color.voice_translation_direction_zh_to_en;
                } else if ("en-US".equalsIgnoreCase(lang) && "zh-CN".equalsIgnoreCase(dstLanguage)) {
                    directionColorId = R.color.voice_translation_direction_en_to_zh;
                } else {
                    directionColorId = R.color.voice_translation_direction_default;
                }
                // If no translation was parked, the translation starts empty, and the last field
                // holds the placeholder "__pending__".
                TranslationRecord translationRecord = new TranslationRecord(
                        recordIndex,
                        turnId,
                        lang,
                        dstLanguage,
                        direction,
                        System.currentTimeMillis(),
                        final_text,
                        cachedTranslation == null ? "" : cachedTranslation,
                        directionColorId,
                        "__pending__"
                );
                final ArrayList<TranslationRecord> rows = service.turns;
                rows.add(translationRecord);
                final TranslationHistoryStore store = service.translationRepository;
                if (store != null) {
                    store.saveRecords(rows);
                }
            }
        }
    }

    @Override
    public void onData(LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        if (!service.recordingActive) return;
        // Turn text reaches the router only while recording is active, TTS is enabled, the message
        // has a turn id and a router exists.
        if (!service.isTtsEnabled()) return;
        final String audioTurnId = BleVoiceForegroundService.extractTurnId(linkedHashMap);
        if (audioTurnId == null) return;

        final AudioSink router = service.audioRouter;
        if (router == null) return;

        router.onTurnText(audioTurnId);
    }

    @Override
    public void onBinary(byte[] bytes, LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        if (!service.recordingActive) return;
        // The same gates as onData apply, so chunks and the end marker for a turn are dropped
        // under the same conditions.
        if (!service.isTtsEnabled()) return;

        final String audioTurnId = BleVoiceForegroundService.extractTurnId(linkedHashMap);
        if (audioTurnId == null) return;

        final AudioSink router = service.audioRouter;
        if (router == null) return;

        // Chunks are handed over by turn id, so the router can group them with the turn announced
        // through onData.
        router.onAudioChunk(audioTurnId, bytes);
    }

    @Override
    public void onEvent(LinkedHashMap linkedHashMap) {
        final BleVoiceForegroundService service = this.service;
        // The event map is passed on to the main handler as a TaskRunnable with code 14 and is not
        // inspected here.
        service.mainHandler.post(new TaskRunnable(service, 14, linkedHashMap));
    }
}
