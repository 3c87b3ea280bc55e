/*
 * Click listener that does nothing. Setting it makes a view take clicks without any effect.
 */
package app.recognition.ui;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener() {
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
    }
}
