/*
 * Touch listener for the overlay's title column that turns finger motion into card moves. On down
 * it records the raw pointer position and the card's start position. Each move adds the raw delta
 * to that start and passes it to LogOverlay.moveCard, which clamps it. A gesture becomes a drag
 * once any move exceeds the system touch slop, and an up without a drag calls performClick. Up and
 * cancel both save the final card position and set dragEnded.
 */
package app.logview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.material.card.MaterialCardView;

/**
 * Drags the log overlay card; a touch that does not move past the touch slop is treated as a click.
 */
public final class LogOverlayDragListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates are used because the touched view moves with the card, so view-local
     * coordinates would shift during the drag.
     */
    public float touchDownRawX;
    public float touchDownRawY;
    public float viewStartX;
    public float viewStartY;
    public boolean moved;
    public final LogOverlay triggerFunction;
    public LogOverlayDragListener(final LogOverlay triggerFunction) {
        this.triggerFunction = triggerFunction;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        final MaterialCardView card = triggerFunction.getCardView();
        // Returns false when there is no card, leaving the touch to the view's default handling.
        if (card == null) {
            return false;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownRawX = motionEvent.getRawX();
                this.touchDownRawY = motionEvent.getRawY();
                this.viewStartX = card.getX();
                this.viewStartY = card.getY();
                this.moved = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!this.moved) {
                    float dragSlop = (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // Once true, moved stays true for the rest of the gesture. For example, with a
                    // 24px slop, a 30px horizontal move marks a drag.
                    this.moved = Math.abs(motionEvent.getRawX() - this.touchDownRawX) > dragSlop || Math.abs(motionEvent.getRawY() - this.touchDownRawY) > dragSlop;
                }
                // The card moves even within the slop. The slop only decides whether the release
                // counts as a click.
                this.triggerFunction.moveCard(motionEvent.getRawX() - this.touchDownRawX + this.viewStartX, motionEvent.getRawY() - this.touchDownRawY + this.viewStartY);
                return true;
            case MotionEvent.ACTION_UP:
                this.triggerFunction.dragEnded = true;
                this.triggerFunction.cardX = card.getX();
                this.triggerFunction.cardY = card.getY();
                if (!this.moved) {
                    view.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                this.triggerFunction.dragEnded = true;
                this.triggerFunction.cardX = card.getX();
                this.triggerFunction.cardY = card.getY();
                return true;
            default:
                return false;
        }
    }
}
