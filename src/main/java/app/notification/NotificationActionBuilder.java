/*
 * Builds a notification action from a title and a PendingIntent and gives it a default action icon
 * from resources. The title is capped in length by NotificationBuilderCompat.truncate. It then
 * works out the icon's type and, for a resource icon, copies the icon's resource id into
 * semanticAction.
 */
package app.notification;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;

import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import com.dalvetro.VoxiGo.R;

public final class NotificationActionBuilder {
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public IconCompat icon;
    public final Bundle extras;
    public final boolean authRequired;
    public boolean allowGeneratedReplies;
    public int semanticAction;

    public NotificationActionBuilder(String title, PendingIntent actionIntent) {
        this.allowGeneratedReplies = true;
        this.authRequired = true;
        this.extras = new Bundle();
        this.allowGeneratedReplies = true;
        // Every action starts with the same drawable, and the icon field stays public so callers
        // can replace it after construction.
        this.icon = IconCompat.createWithResource(null, "", R.drawable.ic_notification_action);
        // Titles longer than 5120 characters are cut to their first 5120, and a null title stays
        // null.
        CharSequence cs = NotificationBuilderCompat.truncate(title);
        this.title = cs;
        this.actionIntent = actionIntent;
        int iconType = icon.mType;
        // IconCompat uses -1 for an unknown type, so the type is read from the platform Icon that
        // the compat icon converts to.
        if (iconType == -1) {
            Object iconObject = icon.toIcon(null);
            // Icon.getType is public only from API 28 onward, and earlier releases reach it
            // through reflection.
            if (Build.VERSION.SDK_INT >= 28) {
                iconType = ((Icon) iconObject).getType();
            } else {
                // A failure of the reflective lookup or call leaves the type at -1, so
                // semanticAction keeps its default value.
                try {
                    iconType = (Integer) iconObject.getClass().getMethod("getType", null).invoke(iconObject, null);
                } catch (IllegalAccessException ignore) {
                    Objects.toString(iconObject);
                    iconType = -1;
                } catch (InvocationTargetException ignore) {
                    Objects.toString(iconObject);
                    iconType = -1;
                } catch (NoSuchMethodException ignore) {
                    Objects.toString(iconObject);
                    iconType = -1;
                }
            }
        }
        // Only type 2 sets semanticAction from the icon's resource id. Otherwise it stays at its default
        // of 0.
        if (iconType == 2) {
            this.semanticAction = icon.getResId();
        }
        this.allowGeneratedReplies = true;
    }
}
