package app.ui.input;

import android.view.View;
import android.widget.TextView;

/**
 * A clear control that follows its text field: shown while the field holds text.
 */
public final class ClearableView {
    public TextView field;
    public View clearControl;

    public void refreshVisibility() {
        if (clearControl != null) {
            clearControl.setVisibility(field != null && field.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
