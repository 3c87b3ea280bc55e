/*
 * Plays a downloaded word audio file for one request, identified by start time and key, through
 * the activity's audio player. It returns early whenever the request is no longer current, queues
 * player commands on the player's executor and routes output to the preferred device. It then
 * decodes the file to PCM into a WordPlaybackSink and queues an empty write carrying a clean-up
 * task. A missing device or an IOException leads to UI-thread clean-up through NewWordsUiTask.
 */
package app.newwords.callbacks;

import app.network.TrackCommandTask;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;

import app.home.listeners.VolumeUpdateTask;

import android.media.AudioDeviceInfo;
import android.net.Uri;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class NewWordsRecordTask implements Runnable {
    public final NewWordsActivity activity;
    public final File file;
    public final String key;
    public final long startTime;

    public NewWordsRecordTask(NewWordsActivity newWordsActivity, String str, File file, long j) {
        this.activity = newWordsActivity;
        this.key = str;
        this.file = file;
        this.startTime = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.key;
        File file = this.file;
        long j = this.startTime;
        NewWordsActivity newWordsActivity = this.activity;
        TtsAudioPlayer player = newWordsActivity.audioPlayer;
        try {
            if (!newWordsActivity.isCurrentRequest(j, str)) {
                return;
            }
            Executor executor = player.executor;
            // The executor runs these two commands in the order queued: TrackCommandTask kind 0,
            // then a volume update with 1.35.
            executor.execute(new TrackCommandTask(player, 0));
            executor.execute(new VolumeUpdateTask(player, 1.35f, 1));
            AudioDeviceInfo d = newWordsActivity.findPreferredDevice();
            // With no output device, kind 0 shows a throttled toast and clears the pending state
            // on the UI thread.
            if (d == null) {
                newWordsActivity.runOnUiThread(new NewWordsUiTask(newWordsActivity, j, str, 0));
                return;
            }
            newWordsActivity.audioPlayer.routeToDeviceAsync(d, true, 2);
            VoxiUtils.decodeAudioToPcm(newWordsActivity, Uri.fromFile(file), new WordPlaybackSink(newWordsActivity, j, str), new NewWordsAudioCallback(newWordsActivity, j, str));
            // Checked again after decoding, because a newer request may have started in the
            // meantime.
            if (!newWordsActivity.isCurrentRequest(j, str)) {
                return;
            }
            // The empty write carries NewWordsUiTask kind 1, which clears the pending state.
            player.enqueueWrite(new byte[0], new NewWordsUiTask(newWordsActivity, j, str, 1));
        } catch (IOException unused) {
            // An IO failure is reported only if this request is still current.
            if (newWordsActivity.isCurrentRequest(j, str)) {
                newWordsActivity.runOnUiThread(new NewWordsUiTask(newWordsActivity, j, str, 2));
            }
        }
    }
}
