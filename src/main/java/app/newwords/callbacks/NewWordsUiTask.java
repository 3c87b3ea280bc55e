/*
 * A UI-thread follow-up for one word playback request, identified by request time and key. Every
 * kind calls clearPendingIfCurrent with that time and key, and kind 0 first shows a throttled
 * toast. NewWordsRecordTask uses kind 0 when no output device is found, 1 on its queued empty
 * write, and 2 after an IOException.
 */
package app.newwords.callbacks;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

public final class NewWordsUiTask implements Runnable {
    public final NewWordsActivity activity;
    public final String key;
    public final int kind;
    public final long requestTime;

    public NewWordsUiTask(NewWordsActivity newWordsActivity, long j, String str, int i) {
        this.kind = i;
        this.activity = newWordsActivity;
        this.requestTime = j;
        this.key = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String key = this.key;
        long j = this.requestTime;
        NewWordsActivity newWordsActivity = this.activity;
        switch (this.kind) {
            case 0:
                newWordsActivity.showToastThrottled();
                newWordsActivity.clearPendingIfCurrent(j, key);
                return;
            case 1:
                newWordsActivity.clearPendingIfCurrent(j, key);
                return;
            default:
                newWordsActivity.clearPendingIfCurrent(j, key);
                return;
        }
    }
}
