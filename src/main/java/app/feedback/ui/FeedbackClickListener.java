/*
 * Serves three buttons, chosen by kind. Kind 0 hides the keyboard and opens the picker for images
 * and videos, and kind 1 closes the screen. Any other kind validates and starts a submission. The
 * checks run in order (description, then contact, then at least one attachment or the log
 * checkbox), and only the first failing message is shown. When all pass, the activity is marked as
 * submitting and a DeliveryTask runs on its executor.
 */
package app.feedback.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

import ble.DeliveryTask;

import java.util.ArrayList;
import com.dalvetro.VoxiGo.R;

public final class FeedbackClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;
    public final int kind;

    public FeedbackClickListener(FeedbackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FeedbackActivity activity = this.activity;
        switch (kind) {
            case 0: {
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService("input_method");
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    currentFocus.clearFocus();
                }
                // Both patterns go to the launcher as one array, so a single picker offers images
                // and videos together.
                String[] mimeTypes = {"image/*", "video/*"};
                activity.pickerLauncher.launch(mimeTypes);
                return;
            }
            case 1:
                activity.finish();
                return;
            default: {
                // Clicks are ignored while the activity's submitting flag is set, so a running
                // send is not started again.
                if (!activity.submitting) {
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService("input_method");
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        currentFocus.clearFocus();
                    }
                    EditText contentInput = activity.descriptionInput;
                    // A missing input view counts as empty text, so validation shows the matching
                    // message instead of failing.
                    String content = contentInput != null ? FeedbackActivity.toTrimmedString(contentInput.getText()) : "";
                    if (content.isEmpty()) {
                        activity.showMessageDialog(activity.getString(R.string.feedback_error_content_required), null);
                    } else {
                        EditText contactInput = activity.phoneInput;
                        String contact = contactInput != null ? FeedbackActivity.toTrimmedString(contactInput.getText()) : "";
                        if (contact.isEmpty()) {
                            activity.showMessageDialog(activity.getString(R.string.feedback_error_contact_required), null);
                        } else {
                            CompoundButton includeLogs = activity.includeLogCheckBox;
                            // An absent checkbox counts as unchecked.
                            boolean logsIncluded = includeLogs != null && includeLogs.isChecked();
                            ArrayList attachments = activity.attachments;
                            // When logs are included, an empty attachment list is allowed.
                            if (attachments.isEmpty() && !logsIncluded) {
                                activity.showMessageDialog(activity.getString(R.string.feedback_error_attachment_required), null);
                            } else {
                                activity.setSubmitting(true);
                                // The task gets its own copy of the list, so later changes to the
                                // activity's attachments do not alter what is sent.
                                ArrayList attachmentsCopy = new ArrayList<>(attachments);
                                DeliveryTask task = new DeliveryTask(activity, attachmentsCopy, logsIncluded, content, contact);
                                activity.executor.execute(task);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
