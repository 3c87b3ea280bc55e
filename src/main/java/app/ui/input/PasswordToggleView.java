package app.ui.input;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/**
 * A password field with a show/hide control: the control is selected while the text shows.
 */
public final class PasswordToggleView {
    public EditText passwordField;
    public View toggleControl;

    public void refreshState() {
        if (toggleControl != null && passwordField != null) {
            toggleControl.setSelected(!(passwordField.getTransformationMethod() instanceof PasswordTransformationMethod));
        }
    }
}
