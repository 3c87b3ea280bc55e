/*
 * Receives one word's audio stream callbacks and forwards them to the activity's TtsAudioPlayer,
 * but only while the activity still treats expectedId and expectedWord as the current request.
 * Once that is no longer so, each callback throws IOException, which tells whatever drives the
 * stream that playback was cancelled.
 */
package app.newwords.callbacks;

import app.network.ConfigUpdateTask;
import app.network.OpusSink;
import app.network.TtsAudioPlayer;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.io.IOException;

public final class WordPlaybackSink implements OpusSink {
    public final NewWordsActivity activity;
    public final long expectedId;
    public final String expectedWord;

    public WordPlaybackSink(NewWordsActivity activity, long j, String str) {
        this.activity = activity;
        this.expectedId = j;
        this.expectedWord = str;
    }

    @Override // app.network.OpusSink
    public final void onConfig(int i, int i2) throws IOException {
        if (!this.activity.isCurrentRequest(this.expectedId, this.expectedWord)) {
            throw new IOException("New word playback cancelled.");
        }
        TtsAudioPlayer ttsAudioPlayer = this.activity.audioPlayer;
        ConfigUpdateTask configUpdateTask = new ConfigUpdateTask(ttsAudioPlayer, i, i2);
        // The format change runs on the player's executor rather than on the calling thread.
        ttsAudioPlayer.executor.execute(configUpdateTask);
    }

    @Override // app.network.OpusSink
    public final void onData(byte[] bArr) throws IOException {
        if (!this.activity.isCurrentRequest(this.expectedId, this.expectedWord)) {
            throw new IOException("New word playback cancelled.");
        }
        // The staleness check comes first, so even an empty chunk for an old request throws; empty
        // chunks for the current request are skipped.
        if (bArr.length == 0) {
            return;
        }
        TtsAudioPlayer ttsAudioPlayer = this.activity.audioPlayer;
        ttsAudioPlayer.enqueueWrite(bArr, null);
    }
}
