/*
 * Handles the outcome of one audio decode request in the new-words screen, identified by a request
 * time and key. Each callback first asks the activity whether that pair is still the current
 * request. A result plays the produced file, an error clears the pending state, and isCancelled
 * reports true once another request has replaced this one.
 */
package app.newwords.callbacks;

import app.network.CancellationCheck;
import app.network.ErrorCallback2;
import app.network.StringCallback2;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.io.File;

public final class NewWordsAudioCallback implements ErrorCallback2, CancellationCheck, StringCallback2 {
    public final NewWordsActivity activity;
    public final String key;
    public final long requestTime;

    public NewWordsAudioCallback(NewWordsActivity newWordsActivity, long j, String str) {
        this.activity = newWordsActivity;
        this.requestTime = j;
        this.key = str;
    }

    @Override
    public void onValue(String str) {
        NewWordsActivity newWordsActivity = this.activity;
        long j = this.requestTime;
        String str2 = this.key;
        if (newWordsActivity.isCurrentRequest(j, str2)) {
            // The received string is used as the path of the audio file to play.
            newWordsActivity.playIfCurrent(str2, new File(str), j);
        }
    }

    @Override // app.network.ErrorCallback2
    public void onError(Exception exc) {
        NewWordsActivity newWordsActivity = this.activity;
        long j = this.requestTime;
        String str = this.key;
        if (newWordsActivity.isCurrentRequest(j, str)) {
            newWordsActivity.clearPendingIfCurrent(j, str);
        }
    }

    @Override
    public boolean isCancelled() {
        NewWordsActivity newWordsActivity = this.activity;
        // Cancellation depends only on currency, so the decoder can stop once a newer request
        // exists.
        return !newWordsActivity.isCurrentRequest(this.requestTime, this.key);
    }
}
