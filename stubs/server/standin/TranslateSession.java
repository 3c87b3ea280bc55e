/*
 * Stand-in (test-side): one connection of the translation socket
 * wss://translate.example/api/v1/dual_ear_translate. Speech recognition, translation and speech are
 * plain stand-ins computed from what is received: the audio after "init" (16 kHz mono PCM16) is
 * heard as speech where it is loud; a turn ends after a pause or at "end", and is recognised as the
 * length of the speech, marked with the source language; its translation is that text marked with
 * the target language, and its speech a tone whose length follows the text.
 */
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslateSession extends WebSocketListener {
    static final int RATE = 16000;
    /** 20 ms of PCM16 at 16 kHz. */
    static final int FRAME_BYTES = 640;
    static final int LOUD = 500;

    public final String sessionId;
    final List<String> languages = new ArrayList<>();
    boolean initialized;
    boolean tts;
    int turns;
    long speechBytes;
    long silenceBytes;
    long partialBytes;
    /** Every text the session received, in order. */
    public final List<String> received = new ArrayList<>();
    public long audioBytes;
    public final List<String> sent = new ArrayList<>();

    TranslateSession(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        send(socket, message("ready").put2("session_id", sessionId).put2("sample_rate", RATE));
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        received.add(text);
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if ("init".equals(type)) {
                JSONArray list = message.optJSONArray("languages");
                languages.clear();
                for (int i = 0; list != null && i < list.length(); i++) {
                    languages.add(list.getString(i));
                }
                tts = message.optBoolean("enable_tts", true);
                initialized = languages.size() == 2;
                if (!initialized) {
                    send(socket, message("error").put2("message", "init needs two languages"));
                }
            } else if ("end".equals(type)) {
                endTurn(socket);
            }
        } catch (JSONException e) {
            send(socket, message("error").put2("message", "malformed message"));
        }
    }

    @Override
    public synchronized void onMessage(WebSocket socket, ByteString bytes) {
        if (!initialized) {
            send(socket, message("error").put2("message", "init is required before audio"));
            return;
        }
        byte[] pcm = bytes.toByteArray();
        audioBytes += pcm.length;
        for (int offset = 0; offset < pcm.length; offset += FRAME_BYTES) {
            int length = Math.min(FRAME_BYTES, pcm.length - offset);
            if (loud(pcm, offset, length)) {
                speechBytes += length;
                silenceBytes = 0;
                if (speechBytes - partialBytes >= RATE) {
                    partialBytes = speechBytes;
                    send(socket, result(false));
                }
            } else if (speechBytes > 0) {
                silenceBytes += length;
                if (silenceBytes >= RATE * 2 * 6 / 10) {
                    endTurn(socket);
                }
            }
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
    }

    private void endTurn(WebSocket socket) {
        if (speechBytes == 0) {
            return;
        }
        Message recognised = result(true);
        String text = recognised.optString("text");
        send(socket, recognised);
        String translation = "[" + languages.get(1) + "] " + text;
        send(socket, message("translation_end").put2("text", translation).put2("turn_id", turnId()));
        if (tts) {
            // 60 ms of a 440 Hz tone a character.
            short[] tone = Media.tone(RATE, translation.length() * 60, 440);
            byte[] pcm = new byte[tone.length * 2];
            for (int i = 0; i < tone.length; i++) {
                pcm[2 * i] = (byte) tone[i];
                pcm[2 * i + 1] = (byte) (tone[i] >> 8);
            }
            send(socket, message("tts_audio").put2("audio", Base64.getEncoder().encodeToString(pcm)).put2("turn_id", turnId()));
            send(socket, message("tts_audio_end").put2("turn_id", turnId()));
        }
        turns++;
        speechBytes = 0;
        silenceBytes = 0;
        partialBytes = 0;
    }

    /** What was heard in this turn: the length of its speech, in the source language. */
    private Message result(boolean isFinal) {
        String text = String.format(Locale.US, "[%s] %.1f seconds of speech", languages.get(0), speechBytes / (RATE * 2.0));
        return message("asr_result").put2("text", text).put2("is_final", isFinal).put2("turn_id", turnId())
                .put2("language", languages.get(0));
    }

    private String turnId() {
        return sessionId + "-" + (turns + 1);
    }

    private static boolean loud(byte[] pcm, int offset, int length) {
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        return samples > 0 && Math.sqrt(sum / (double) samples) > LOUD;
    }

    private void send(WebSocket socket, Message message) {
        sent.add(message.optString("type"));
        socket.send(message.toString());
    }

    private static Message message(String type) {
        return new Message().put2("type", type);
    }

    /** A JSON message built in one expression. */
    static final class Message extends JSONObject {
        Message put2(String key, Object value) {
            try {
                put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
