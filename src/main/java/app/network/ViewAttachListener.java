/*
 * Attach-state listener in which kind does not change behavior: both branches of
 * onViewAttachedToWindow do the same thing, and detaching does nothing.
 */
package app.network;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Removes itself once the view is attached to a window and then requests the window insets again. */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {

    public final int kind;

    public ViewAttachListener(int kind) { this.kind = kind; }

    private final void attachView(View view) { }

    private final void detachView(View view) { }

    @Override public final void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0: {
                // Removing itself first means the insets request happens once per registration; a
                // later attach does nothing unless the listener is added again.
                view.removeOnAttachStateChangeListener(this);
                ViewCompat.requestApplyInsets(view);
                break;
            }
            default: {
                view.removeOnAttachStateChangeListener(this);
                ViewCompat.requestApplyInsets(view);
                break;
            }
        }
    }

    @Override public final void onViewDetachedFromWindow(View view) {
        switch (kind) {
            case 0: break;
            default: break;
        }
    }
}
