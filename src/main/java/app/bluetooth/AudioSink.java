package app.bluetooth;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import app.network.ApiClient;
import app.network.ConfigUpdateTask;
import app.network.OpusSink;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;
import app.payment.UiTaskRunnable;
import app.translation.TranslationRecordController;
import history.TranslationRecord;
import text.StringUtils;

/**
 * Speaks the translations for the home screen and the voice service. The server streams each
 * turn's speech in chunks, written in order to the shared TTS player; counts holds, per turn or
 * request, the writes not yet played, and once none is left the controller hears that speech
 * stopped, so the microphone listens again. A record or a word is spoken from its cached file,
 * fetched from the text-to-speech service the first time. Translation text that comes before its
 * record waits in pendingByKey, by turn id.
 */
public final class AudioSink {
    public final Context context;
    public final PlaybackController controller;
    public volatile boolean ttsEnabled;
    public final TtsAudioPlayer player = TtsAudioPlayer.INSTANCE;
    public final Object lock = new Object();
    public final HashMap counts = new HashMap();
    public final Object pendingLock = new Object();
    public final HashMap pendingByKey = new HashMap();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService decoder = Executors.newSingleThreadExecutor();
    public volatile boolean active = true;
    public volatile boolean playing;
    public volatile long requestSeq;

    public AudioSink(Context context, PlaybackController controller, boolean ttsEnabled) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.controller = controller;
        this.ttsEnabled = ttsEnabled;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setOutputDevice(AudioDeviceInfo device) {
        player.routeToDeviceAsync(device, false, 1);
    }

    /**
     * A new session speaks again. Its ready message names the speech's sample rate, as a number
     * under a sample-rate key or as text such as "16kHz"; the player takes it.
     */
    public final void onSessionEvent(LinkedHashMap info) {
        active = true;
        for (Object item : info.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Object value = entry.getValue();
            double rate = 0.0;
            if (value instanceof Number && String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT).contains("sample_rate")) {
                rate = ((Number) value).doubleValue();
            } else if (value instanceof String) {
                Matcher matcher = TtsAudioPlayer.KHZ_PATTERN.matcher((String) value);
                rate = matcher.find() ? Double.parseDouble(matcher.group(1)) * 1000.0 : 0.0;
            }
            if (rate > 0.0) {
                player.executor.execute(new ConfigUpdateTask(player, rate, 1));
                return;
            }
        }
    }

    /** Queues one chunk of a turn's speech; the first chunk after silence tells the controller. */
    public final void onAudioChunk(String turnId, byte[] bytes) {
        if (!ttsEnabled || !active || bytes.length == 0) {
            return;
        }
        boolean started;
        synchronized (lock) {
            Integer count = (Integer) counts.get(turnId);
            counts.put(turnId, count == null ? 1 : count + 1);
            started = !playing;
            playing = true;
        }
        if (started) {
            mainHandler.post(() -> controller.onTtsPlaybackChanged(true));
        }
        player.enqueueWrite(bytes, new UiTaskRunnable(this, 7, turnId));
    }

    /** The turn's speech is complete; when all of it has been played already, speech stops now. */
    public final void onTurnText(String turnId) {
        boolean idle;
        synchronized (lock) {
            idle = playing && isIdle(turnId);
        }
        if (idle) {
            mainHandler.post(this::notifyIdle);
        }
    }

    /** The final translation of a turn: it goes to the turn's record, or waits for it. */
    public final void onTextChunk(String turnId, String text) {
        mainHandler.post(() -> {
            TranslationRecordController records = controller.isHostAvailable() ? controller.getContentController() : null;
            if (records != null && records.updateRecord(turnId, text)) {
                return;
            }
            synchronized (pendingLock) {
                pendingByKey.put(turnId, text);
            }
        });
    }

    /** The records are shown now: translations that waited for them are filled in. */
    public final void onUiReady() {
        TranslationRecordController records = controller.getContentController();
        if (records == null) {
            return;
        }
        ArrayList<Map.Entry> waiting;
        synchronized (pendingLock) {
            waiting = new ArrayList<>(pendingByKey.entrySet());
        }
        for (Map.Entry entry : waiting) {
            if (records.updateRecord((String) entry.getKey(), (String) entry.getValue())) {
                synchronized (pendingLock) {
                    pendingByKey.remove(entry.getKey());
                }
            }
        }
    }

    /** Nothing is waiting to be played. The caller holds lock. */
    public final boolean isIdle(String audioId) {
        return counts.isEmpty();
    }

    public final void notifyIdle() {
        playing = false;
        TranslationRecordController records = controller.isHostAvailable() ? controller.getContentController() : null;
        if (records != null) {
            records.setActiveRecordId(null);
        }
        controller.onTtsPlaybackChanged(false);
    }

    /**
     * Stops the speech and drops what waits to be played. Ending the session also drops the
     * translations that wait for records, and chunks that still arrive until the next session.
     */
    public final void stopPlayback(boolean endSession) {
        requestSeq++;
        player.stop();
        boolean wasPlaying;
        synchronized (lock) {
            counts.clear();
            wasPlaying = playing;
            playing = false;
        }
        if (endSession) {
            active = false;
            synchronized (pendingLock) {
                pendingByKey.clear();
            }
        }
        if (wasPlaying) {
            mainHandler.post(() -> {
                if (!playing) {
                    notifyIdle();
                }
            });
        }
    }

    public final void release() {
        stopPlayback(true);
        decoder.shutdownNow();
        player.release();
    }

    /** Speaks a record: its translation, or its source text when it has none. */
    public final void handleRecord(TranslationRecord record) {
        TranslationRecordController records = controller.getContentController();
        File file = records == null ? null : records.audioFileFor(record);
        if (file == null) {
            return;
        }
        boolean translated = record.translatedText != null && !record.translatedText.trim().isEmpty();
        speak(file, translated ? record.translatedText.trim() : record.sourceText.trim(),
                (translated ? record.translatedLanguageCode : record.sourceLanguageCode).trim().replace('_', '-'),
                record.recordId);
    }

    /** Speaks a word the user picked, in its language. */
    public final void deliver(String text, String language) {
        String word = text == null ? "" : text.trim();
        String lang = language == null ? "" : language.trim().replace('_', '-');
        if (word.isEmpty() || lang.isEmpty()) {
            return;
        }
        File root = new File(context.getFilesDir(), "home_translation_record_audio");
        speak(new File(root, TranslationRecordController.sha256Hex(StringUtils.concat(lang, "|", word)) + ".tts"), word, lang, null);
    }

    /** A deleted record stops speaking. */
    public final void removeRecord(TranslationRecord record) {
        TranslationRecordController records = controller.getContentController();
        if (records != null && records.activeRecordId != null && records.activeRecordId == record.recordId) {
            stopPlayback(false);
        }
    }

    /**
     * Plays the cached file, or first asks the text-to-speech service for the speech's address and
     * downloads it there. A failure ends the request like its last write would.
     */
    public final void speak(File file, String text, String language, Long recordId) {
        stopPlayback(false);
        long seq = requestSeq;
        String key = file.getName();
        synchronized (lock) {
            counts.put(key, 1);
            playing = true;
        }
        TranslationRecordController records = controller.getContentController();
        if (records != null) {
            records.setActiveRecordId(recordId);
        }
        controller.onTtsPlaybackChanged(true);
        if (file.isFile()) {
            play(file, key, seq);
            return;
        }
        file.getParentFile().mkdirs();
        ApiClient api = ApiClient.INSTANCE;
        api.textToSpeech(text, language, result -> {
            String url = VoxiUtils.findUrl(result, ApiClient.audioUrlKeys);
            if (url.isEmpty()) {
                mainHandler.post(new UiTaskRunnable(this, 7, key));
                return;
            }
            api.fetchText(url, file.getAbsolutePath(), path -> play(file, key, seq),
                    error -> mainHandler.post(new UiTaskRunnable(this, 7, key)));
        }, error -> mainHandler.post(new UiTaskRunnable(this, 7, key)));
    }

    /** Decodes the file into the player off the main thread; the last write ends the request. */
    public final void play(File file, String key, long seq) {
        decoder.execute(() -> {
            try {
                VoxiUtils.decodeAudioToPcm(context, Uri.fromFile(file), new OpusSink() {
                    @Override
                    public void onConfig(int sampleRate, int channelCount) {
                        player.executor.execute(new ConfigUpdateTask(player, sampleRate, channelCount));
                    }

                    @Override
                    public void onData(byte[] data) {
                        player.enqueueWrite(data, null);
                    }
                }, () -> seq != requestSeq);
            } catch (IOException e) {
                file.delete();
            }
            player.enqueueWrite(new byte[0], new UiTaskRunnable(this, 7, key));
        });
    }
}
