package listeners;

import app.network.TranslationSocketClient;

/**
 * Turns the server's speech on or off (kind 1): the client asks for it, or not, when it next
 * sends a session's init.
 */
public final class TtsToggleTask implements Runnable {
    public final TranslationSocketClient client;
    public final int kind;
    public final boolean enabled;

    public TtsToggleTask(TranslationSocketClient client, int kind, boolean enabled) {
        this.client = client;
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        client.enableTts = enabled;
        client.log("TTS_TOGGLE", "enable_tts=" + enabled);
    }
}
