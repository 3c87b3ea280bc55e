/*
 * Wraps two Notification.Builder calls: one builds a builder bound to a notification channel, and
 * one sets the group alert behavior to alert all.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void setGroupAlertAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(/*Notification.GROUP_ALERT_ALL*/ 0);
    }

}
