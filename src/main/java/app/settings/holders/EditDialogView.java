/*
 * Builds the text-editing dialog body used by the personal settings screen: a title, a single
 * input field and save and cancel buttons. The layout is inflated into this view, and the child
 * views are looked up once and kept in final fields. Callers set the title and text through those
 * fields and attach their own handlers with the two setters.
 */
package app.settings.holders;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

public final class EditDialogView extends LinearLayout {
        public final TextView titleText;
        public final AppCompatEditText inputField;
        public final TextView saveButton;
        public final TextView cancelButton;

        public EditDialogView(PersonalActivity context) {
            super(context, null, 0);
            setOrientation(LinearLayout.VERTICAL);
            // Passing this with attachToRoot true makes the inflated views children of this
            // layout, so the findViewById calls below can find them.
            LayoutInflater.from(context).inflate(R.layout.dialog_personal_edit_text, this, true);

            titleText = findViewById(R.id.dialogEditTitle);
            inputField = findViewById(R.id.dialogEditInput);
            saveButton = findViewById(R.id.dialogEditConfirm);
            cancelButton = findViewById(R.id.dialogEditCancel);

            // setFilters replaces any filters set in the layout XML. Typed or pasted text longer
            // than 32 characters is cut off at 32.
            inputField.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(32)
            });
        }

        /**
         * Each call replaces the previous cancel listener; the dialog does not close itself.
         */
        public void setOnCancelClickListener(View.OnClickListener listener) {
            cancelButton.setOnClickListener(listener);
        }

        public void setOnSaveClickListener(View.OnClickListener listener) {
            saveButton.setOnClickListener(listener);
        }
}
