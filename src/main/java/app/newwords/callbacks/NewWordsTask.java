/*
 * A Runnable whose kind picks one activity action. Kind 0 reschedules the activity's
 * dismissRunnable on the side panel, or goes home when there is no panel. Kind 1 shows a throttled
 * toast, kind 2 opens home, and any other kind refreshes the playing state.
 */
package app.newwords.callbacks;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

public final class NewWordsTask implements Runnable {
    public final NewWordsActivity activity;
    public final int kind;

    public NewWordsTask(NewWordsActivity newWordsActivity, int i) {
        this.kind = i;
        this.activity = newWordsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NewWordsActivity newWordsActivity = this.activity;
        switch (this.kind) {
            case 0:
                View view = newWordsActivity.sidePanel;
                if (view == null) {
                    newWordsActivity.openHome();
                    break;
                } else {
                    // Removing before posting leaves at most one pending dismissRunnable, which
                    // fires 300 ms after the latest call.
                    NewWordsTask runnable = newWordsActivity.dismissRunnable;
                    view.removeCallbacks(runnable);
                    view.postDelayed(runnable, 300L);
                    break;
                }
            case 1:
                newWordsActivity.showToastThrottled();
                break;
            case 2:
                newWordsActivity.openHome();
                break;
            default:
                newWordsActivity.refreshPlayingState();
                break;
        }
    }
}
