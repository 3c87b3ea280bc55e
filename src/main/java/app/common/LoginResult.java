package app.common;

import android.view.View;
import android.widget.ScrollView;

/**
 * A task posted to a view, by kind: kind 8 scrolls a ScrollView to its end.
 */
public final class LoginResult implements Runnable {
    public final int kind;
    public final Object target;

    public LoginResult(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                ((ScrollView) target).fullScroll(View.FOCUS_DOWN);
                return;
            default:
                return;
        }
    }
}
