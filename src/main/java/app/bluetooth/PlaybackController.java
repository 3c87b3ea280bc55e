package app.bluetooth;

import app.translation.TranslationRecordController;

/**
 * The screen or service an AudioSink speaks for: whether it still has a screen to update, the
 * records shown there, and the news that speech started or stopped.
 */
public interface PlaybackController {
    boolean isHostAvailable();

    TranslationRecordController getContentController();

    void onTtsPlaybackChanged(boolean playing);
}
