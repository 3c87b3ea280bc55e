package permissions;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;

/**
 * The permission screen's buttons: 0 goes back, 1 opens the app's page in the system settings,
 * where every permission can be changed.
 */
public final class PermissionClickListener implements View.OnClickListener {
    public final PermissionManagementActivity activity;
    public final int kind;

    public PermissionClickListener(PermissionManagementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            activity.finish();
            return;
        }
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
