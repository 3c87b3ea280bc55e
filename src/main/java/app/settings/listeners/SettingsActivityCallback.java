/*
 * Serves SettingsActivity in two roles: as an activity-result handler and as the success and error
 * handler of a network request. A result from a launched screen refreshes the settings items when
 * a language flag comes back. On request success, the response code decides between running
 * SettingsTask mode 1 on the I/O executor and showing an error toast; errors also toast. Each
 * failure path clears isRefreshing so the request can be triggered again.
 */
package app.settings.listeners;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.network.VoxiUtils;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

public final class SettingsActivityCallback implements ActivityResultCallback, SuccessCallback, ErrorCallback2 {
    /**
     * Used only by onActivityResult: 0 checks the language_updated extra, and any other value
     * checks native_language_updated.
     */
    public final int mode;
    public final SettingsActivity activity;

    public SettingsActivityCallback(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(final Object obj) {
        SettingsActivity this_ = activity;
        ActivityResult result = (ActivityResult) obj;
        switch (this.mode) {
            case 0:
                this_.getClass();
                // -1 is the platform's RESULT_OK; a cancelled result or missing data leaves the
                // screen unchanged.
                if (result.getResultCode() == -1) {
                    Intent intent = result.getData();
                    if (intent != null && intent.getBooleanExtra("language_updated", false)) {
                        this_.refreshBenefitItems();
                        break;
                    }
                }
                break;
            default:
                this_.getClass();
                if (result.getResultCode() == -1) {
                    Intent intent2 = result.getData();
                    if (intent2 != null && intent2.getBooleanExtra("native_language_updated", false)) {
                        this_.refreshBenefitItems();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onError(final Exception exception) {
        final SettingsActivity targetActivity = activity;
        // Looks for a message field, then a msg field, in the exception message, and falls back to
        // the trimmed raw message. If all three give empty text, the generic network error string
        // is shown instead of the formatted one.
        java.lang.String d = SettingsActivity.toTrimmedString(SettingsActivity.getJsonValue(exception.getMessage(), "message"));
        if (d.isEmpty()) d = SettingsActivity.toTrimmedString(SettingsActivity.getJsonValue(exception.getMessage(), "msg"));
        if (d.isEmpty()) d = exception.getMessage() != null ? exception.getMessage().trim() : "";
        final String s = !d.isEmpty() ? targetActivity.getString(R.string.app_status_error_with_message_format, new java.lang.Object[]{d}) : targetActivity.getString(R.string.app_status_network_error);
        // Cleared before the active check, so the flag resets even when the screen is gone and no
        // toast appears.
        targetActivity.isRefreshing = false;
        if (targetActivity.isActive()) VoxiUtils.showToastAtOffset(targetActivity, s, VoxiUtils.getToastOffsetPx(targetActivity));
    }

    @Override
    public void onSuccess(final Object body) {
        final SettingsActivity parentActivity = activity;
        // The code may arrive as a number or a string: " 200 " is trimmed and parsed to 200, while
        // "abc" fails parsing and becomes null.
        final Object rawCode = SettingsActivity.getJsonValue(body, "code");
        Integer code;
        if (rawCode instanceof Number) {
            code = ((Number) rawCode).intValue();
        } else if (rawCode instanceof String) {
            try {
                code = Integer.parseInt(((String) rawCode).trim());
            } catch (NumberFormatException e) {
                code = null;
            }
        } else {
            code = null;
        }
        // A missing or unparsable code counts as success
        if (code == null || code == 1 || code == 200) {
            // Success hands off to SettingsTask mode 1 on ioExecutor, which clears stored user
            // data and then posts mode 2 to restart at MainActivity; isRefreshing stays set until
            // that last step. A code such as 401 takes the else branch instead.
            parentActivity.ioExecutor.execute(new SettingsTask(parentActivity, 1));
        } else {
            // The error path mirrors onError: message, then msg, else the generic network error
            // string.
            java.lang.String d = SettingsActivity.toTrimmedString(SettingsActivity.getJsonValue(body, "message"));
            if (d.isEmpty()) d = SettingsActivity.toTrimmedString(SettingsActivity.getJsonValue(body, "msg"));
            String s = !d.isEmpty() ? parentActivity.getString(R.string.app_status_error_with_message_format, new java.lang.Object[]{d}) : parentActivity.getString(R.string.app_status_network_error);
            parentActivity.isRefreshing = false;
            if (parentActivity.isActive()) VoxiUtils.showToastAtOffset(parentActivity, s, VoxiUtils.getToastOffsetPx(parentActivity));
        }
    }
}
