/*
 * Handles clicks on PersonalActivity's views, chosen by the action code. Some actions open the
 * nickname editor, two open confirmation dialogs, one finishes the activity, and the rest open a
 * photo-source dialog. The dialog actions do nothing while the activity is busy saving, uploading,
 * loading its profile or finishing.
 */
package app.personal;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import ui.dialog.DialogBuilder;

public final class PersonalClickListener implements View.OnClickListener {

    public PersonalClickListener(PersonalActivity personalActivity, int action) {
        this.action = action;
        this.activity = personalActivity;
    }

    @Override
    public final void onClick(View view) {
        PersonalActivity activity = this.activity;
        switch (action) {
            // Actions 0, 1 and 2 all open the same nickname editor.
            case 0: {
                activity.showEditNicknameDialog();
                return;
            }
            case 1: {
                activity.showEditNicknameDialog();
                return;
            }
            case 2: {
                activity.showEditNicknameDialog();
                return;
            }
            case 3: {
                // Any operation in flight blocks the dialog, so a confirmation cannot start while
                // another request is running.
                if (activity.isAlive() && !activity.saving && !activity.uploading
                        && !activity.loadingProfile && !activity.finishingUp) {
                    // Action 3 opens this dialog and passes PersonalRunnable 4 to it. Action 4 does
                    // the reverse and passes 3.
                    activity.showConfirmDialog(R.string.personal_delete_title, R.string.personal_delete_message, R.string.personal_delete_confirm, R.color.dialog_title_danger, R.drawable.bg_dialog_danger_button,
                            new PersonalRunnable(activity, 4));
                }
                return;
            }
            case 4: {
                if (activity.isAlive() && !activity.saving && !activity.uploading
                        && !activity.loadingProfile && !activity.finishingUp) {
                    activity.showConfirmDialog(R.string.personal_logout_title, R.string.personal_logout_message, R.string.personal_logout_confirm, R.color.dialog_title_text, R.drawable.bg_dialog_confirm_button,
                            new PersonalRunnable(activity, 3));
                }
                return;
            }
            case 5: {
                // Action 5 closes the activity.
                activity.finish();
                return;
            }
            default: {
                // Any action code other than 0 to 5 opens the photo-source dialog.
                if (!activity.isAlive()) {
                    return;
                }
                if (activity.saving) {
                    return;
                }
                if (activity.saving) {
                    return;
                }
                if (activity.uploading) {
                    return;
                }
                if (activity.loadingProfile) {
                    return;
                }
                if (activity.loadingProfile) {
                    return;
                }
                if (activity.finishingUp) {
                    return;
                }

                Dialog dialog = activity.messageDialog;
                // A dialog that is still showing blocks a second one, so repeated taps do not
                // stack dialogs.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                View createView = LayoutInflater.from(activity).inflate(R.layout.view_home_prompt_dialog, null, false);
                TextView textView = createView.findViewById(R.id.dialog_title);
                TextView textView2 = createView.findViewById(R.id.dialog_message);
                TextView textView3 = createView.findViewById(R.id.dialog_positive);
                TextView textView4 = createView.findViewById(R.id.dialog_negative);
                textView.setText(R.string.personal_photo_title);
                // 8 is View.GONE, so the message line takes no space and only the title and two
                // buttons remain.
                textView2.setVisibility(8);
                textView3.setText(R.string.personal_photo_gallery);
                textView4.setText(R.string.personal_photo_camera);
                LinearLayout linearLayout = (LinearLayout) textView3.getParent();
                // Orientation 1 is vertical, which stacks the gallery and camera buttons. Each is
                // MATCH_PARENT (-1) wide, and the second gets a top margin.
                linearLayout.setOrientation(1);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, activity.dp(44.0F));
                textView3.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, activity.dp(44.0F));
                layoutParams2.topMargin = activity.dp(12.0F);
                textView4.setLayoutParams(layoutParams2);

                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                AlertDialog.Builder params = (AlertDialog.Builder) dialogBuilder.data;
                params.setView(createView);
                params.setCancelable(true);
                androidx.appcompat.app.AlertDialog dialog2 = dialogBuilder.create();
                // The dismiss listener receives the dialog itself. Button listener 0 serves the
                // gallery choice and listener 1 the camera choice, both bound to the same dialog.
                dialog2.setOnDismissListener(new PersonalDismissListener(activity, dialog2, 0));
                textView3.setOnClickListener(new DialogButtonListener(activity, dialog2, 0));
                textView4.setOnClickListener(new DialogButtonListener(activity, dialog2, 1));
                dialog2.show();
                dialog2.setCanceledOnTouchOutside(true);
                Window window = dialog2.getWindow();
                if (window != null) {
                    // A transparent window background lets the inflated layout's own background
                    // show through.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - activity.dp(40.0F);
                    // The width is the smaller of the screen width minus dp(40) and dp(320), and
                    // -2 is WRAP_CONTENT for the height. With 1080 pixels, dp(40)=120 and
                    // dp(320)=960 it gives 960.
                    window.setLayout(Math.min(maxWidth, activity.dp(320.0F)), -2);
                }
                // Kept so the showing check above can see this dialog on the next click.
                activity.messageDialog = dialog2;
            }
        }
    }

    public final int action;
    public final PersonalActivity activity;
}
