/*
 * Runnable posted to the overlay's main handler. One class serves three call sites by switching on
 * an index fixed at construction.
 */
package app.logview;

import android.view.View;

import com.google.android.material.card.MaterialCardView;

/**
 * Main-thread callbacks of {@link LogOverlay}: 0 schedules a delayed refresh, 1 refreshes the text,
 * any other index applies the visibility and refreshes at once.
 */
public final class LogOverlayTask implements Runnable {
    public final LogOverlay refreshTask;
    public final int callbackIndex;
    public LogOverlayTask(final LogOverlay refreshTask, final int runnableOption) {
        this.refreshTask = refreshTask;
        this.callbackIndex = runnableOption;
    }

    @Override
    public final void run() {
        switch (callbackIndex) {
            case 0: {
                // Index 0 is what log() posts. It only asks for a delayed, merged refresh.
                this.refreshTask.scheduleRefresh(false);
                return;
            }

            case 1:
                this.refreshTask.updateText();
                return;

            default: {
                MaterialCardView cardView = this.refreshTask.getCardView();
                // Shows or hides the card to match visible, then refreshes at once, which cancels
                // any pending delayed refresh.
                if (cardView != null) {
                    cardView.setVisibility((this.refreshTask.visible) ? View.VISIBLE : View.GONE);
                }

                this.refreshTask.scheduleRefresh(true);
            }
        }
    }
}
