/*
 * One callback object serves PersonalActivity as an activity-result callback, a success handler,
 * an error handler and a runnable. Its action code picks the behavior in onActivityResult,
 * showMessage and the save-ending step of onError. Each path that shows a toast first checks that
 * the activity is alive, and the UI work is posted onto the UI thread or an executor.
 */
package app.personal;

import android.content.Intent;
import android.net.Uri;

import app.network.ControllerRunner;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.VoxiUtils;
import app.payment.ImageLoadTask;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.R;

public final class PersonalCallback implements androidx.activity.result.ActivityResultCallback, SuccessCallback, ErrorCallback2, ControllerRunner {

    public PersonalCallback(PersonalActivity personalActivity, int action) {
        this.action = action;
        this.activity = personalActivity;
    }

    @Override
    public final void run() {
        PersonalActivity activity = this.activity;
        // Posts PersonalRunnable 12 onto the UI thread.
        activity.runOnUiThread(new PersonalRunnable(activity, 12));
    }

    @Override
    public final void onError(Exception e) {
        PersonalActivity activity = this.activity;
        String error = activity.adapter.buildErrorMessage(e);
        // Any error ends profile loading, whatever the action. The toast below is skipped once the
        // activity is no longer alive.
        activity.loadingProfile = false;
        // Action 6 hears a failed avatar upload, which ends the save.
        if (action == 6) {
            activity.saving = false;
            activity.updateLogoutButton();
        }
        if (activity.isAlive()) {
            int toastOffsetPx = VoxiUtils.getToastOffsetPx(activity);
            VoxiUtils.showToastAtOffset(activity, error, toastOffsetPx);
        }
    }

    @Override
    public final void onSuccess(Object result) {
        PersonalActivity activity = this.activity;
        // The response code may arrive as a number or a string. A missing or unparsable code stays
        // null and is treated as success.
        Object codeValue = PersonalActivity.getJsonField(result, "code");
        Integer code = null;
        if (codeValue instanceof Number) {
            code = ((Number) codeValue).intValue();
        } else if (codeValue instanceof String) {
            try {
                code = Integer.parseInt(((String) codeValue).trim());
            } catch (NumberFormatException ignore) {
            }
        }
        // Only 1 and 200 count as success. For example, "500" parses to 500 and shows the
        // extracted error, while "ok" gives null and continues.
        if (code != null && code != 1 && code != 200) {
            String error = activity.extractErrorMessage(result);
            activity.loadingProfile = false;
            if (activity.isAlive()) {
                int toastOffsetPx = VoxiUtils.getToastOffsetPx(activity);
                VoxiUtils.showToastAtOffset(activity, error, toastOffsetPx);
            }
            return;
        }
        PersonalRunnable buttonClickListener = new PersonalRunnable(activity, 11);
        // A successful response hands further work to PersonalRunnable 11 on the activity's
        // executor.
        activity.executor.execute(buttonClickListener);
    }

    @Override
    public final void onActivityResult(Object result) {
        PersonalActivity activity = this.activity;
        switch (action) {
            case 1: {
                androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) result;
                // Cleared before the result is checked, so the picker can be opened again whether
                // the pick succeeded or failed.
                activity.pickerOpen = false;
                // -1 is Activity.RESULT_OK, and any other result code counts as a failed pick.
                if (activityResult.getResultCode() != -1) {
                    activity.onImagePickFailed();
                } else {
                    Intent data = activityResult.getData();
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                    }
                    if (uri == null) {
                        int toastOffsetPx2 = VoxiUtils.getToastOffsetPx(activity);
                        VoxiUtils.showResourceToast(activity, R.string.personal_image_unreadable, toastOffsetPx2, 0);
                        activity.onImagePickFailed();
                    } else {
                        if (data != null) {
                            // 64 is Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, and 1 below is
                            // the read-grant flag. A SecurityException is swallowed, so the image
                            // still loads without a persisted grant.
                            if ((data.getFlags() & 64) != 0) {
                                try {
                                    activity.getContentResolver().takePersistableUriPermission(uri, 1);
                                } catch (SecurityException ignore) {
                                }
                            }
                        }
                        activity.executor.execute(new ImageLoadTask(activity, uri, false, 1));
                    }
                }
                return;
            }
            case 4: {
                boolean granted = (Boolean) result;
                // The permission overlay is removed whether or not access was granted, and a
                // denial shows a toast only while the activity is alive.
                VoxiUtils.removePermissionOverlay(activity);
                if (granted) {
                    activity.launchCamera();
                } else if (activity.isAlive()) {
                    int toastOffsetPx = VoxiUtils.getToastOffsetPx(activity);
                    VoxiUtils.showResourceToast(activity, R.string.permission_denied_camera, toastOffsetPx, 0);
                }
                return;
            }
            default: {
                boolean granted3 = (Boolean) result;
                Uri uri2 = activity.captureUri;
                // The boolean must be true and captureUri must be set before loading starts, and
                // otherwise the loading indicator is hidden.
                if (!granted3 || uri2 == null) {
                    activity.hideLoading();
                } else {
                    activity.executor.execute(new ImageLoadTask(activity, uri2, true, 1));
                }
            }
        }
    }

    public final void showMessage(String message) {
        PersonalActivity activity = this.activity;
        switch (action) {
            case 0: {
                // The message is shown on the UI thread: action 0 uses PersonalMessageTask 0, and
                // every other action uses 1.
                activity.runOnUiThread(new PersonalMessageTask(activity, message, 0));
                return;
            }
            default: {
                activity.runOnUiThread(new PersonalMessageTask(activity, message, 1));
                return;
            }
        }
    }

    public final int action;
    public final PersonalActivity activity;
}
