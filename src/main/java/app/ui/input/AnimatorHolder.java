package app.ui.input;

import android.view.View;
import android.widget.EditText;

/**
 * A text field with a clear control: the control shows while the field holds text.
 */
public final class AnimatorHolder {
    public EditText editText;
    public View clearControl;

    public void refreshState() {
        if (clearControl != null) {
            clearControl.setVisibility(editText != null && editText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
