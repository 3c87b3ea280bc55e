/*
 * Checks a permission list and removes POST_NOTIFICATIONS on releases before Android 13, since it
 * only exists there. It then forwards the rest to Activity.requestPermissions. If every entry is
 * removed, it returns without asking.
 */
package app.notification;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import text.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds input checks and platform filtering in front of Activity.requestPermissions.
 */
public abstract class PermissionRequester extends ContextCompat {

    public static void requestPermissions(Activity activity,
                                          String[] permissions, int requestCode) {

        // 1.找出需要忽略的Permission
        Set<Integer> applicablePermissionIndexSet = null;
        // The loop validates every entry before anything is requested, so a single null or empty
        // name aborts the whole request with the full array in the message.
        for (int i = 0; i < permissions.length; i++) {
            // 1.1验证每个权限名称都不能为null或空的
            String permission = permissions[i];
            if (TextUtils.isEmpty(permission)) {
                StringBuilder builder = new StringBuilder("Permission request for permissions ");
                String msg = StringUtils.appendAndBuild(Arrays.toString(permissions),
                        " must not contain null or empty values", builder);
                throw new IllegalArgumentException(msg);
            }

            // 1.2检测Permission是否可以忽略
            boolean shouldIgnorePermission = !BuildCompat.isAtLeastT()
                    && TextUtils.equals(permission, android.Manifest.permission.POST_NOTIFICATIONS);

            // The set is created lazily and holds indexes, not names, so an unfiltered request
            // allocates nothing and duplicate names are filtered by position.
            if (shouldIgnorePermission) {
                if (applicablePermissionIndexSet == null) {
                    applicablePermissionIndexSet = new HashSet<>();
                }
                applicablePermissionIndexSet.add(i);
            }
        }

        // 2.从请求的Permissions中剔除不适用的权限
        int applicablePermissionIndexCount = 0;
        String[] permissionsToRequest;
        if (applicablePermissionIndexSet == null) {
            permissionsToRequest = permissions;
        } else {
            applicablePermissionIndexCount = applicablePermissionIndexSet.size();
            if (applicablePermissionIndexCount == 0) {
                permissionsToRequest = permissions;
            } else {
                // When every entry was filtered out, the method returns without calling the
                // platform, so no permission result callback follows.
                if (applicablePermissionIndexCount == permissions.length) {
                    return;
                }
                // Order is kept. For example, {CAMERA, POST_NOTIFICATIONS} below Android 13 marks
                // index 1, gives a length of 2 − 1 = 1 and copies only CAMERA.
                permissionsToRequest = new String[permissions.length - applicablePermissionIndexCount];
                for (int i = 0, j = 0; i < permissions.length; i++) {
                    if (!applicablePermissionIndexSet.contains(i)) {
                        permissionsToRequest[j++] = permissions[i];
                    }
                }
            }
        }

        // 3.请求Permissions
        if (activity instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
            ((ActivityCompat.RequestPermissionsRequestCodeValidator) activity).validateRequestPermissionsRequestCode(requestCode);
        }
        // The request code is first passed to the activity's own validator when it implements
        // ActivityCompat.RequestPermissionsRequestCodeValidator, so it can reject the code before
        // the request is sent.
        activity.requestPermissions(permissionsToRequest, requestCode);
    }

}
