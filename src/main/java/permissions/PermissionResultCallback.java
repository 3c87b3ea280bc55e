package permissions;

import androidx.activity.result.ActivityResultCallback;

import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;

import java.util.Map;

/**
 * The answer to the permission screen's request: kind 0 for the nearby-devices group, which must
 * all be granted, kind 1 for a single permission.
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final PermissionManagementActivity activity;
    public final int kind;

    public PermissionResultCallback(PermissionManagementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        boolean ok;
        if (kind == 0) {
            ok = !((Map) result).isEmpty() && !((Map) result).containsValue(Boolean.FALSE);
        } else {
            ok = Boolean.TRUE.equals(result);
        }
        activity.onPermissionResult(ok);
    }
}
