/*
 * Holds the values of a notification being built and links a style object back to this builder.
 * The static truncate caps text at 5120 characters before it is used as a title.
 */
package app.notification;

import android.app.PendingIntent;
import android.os.Bundle;

import app.style.PersonalHolder;

import java.util.ArrayList;

public final class NotificationBuilderCompat {

    /**
     * For example, a 6000-character string returns a subsequence of its first 5120 characters,
     * while null or shorter text is returned unchanged.
     */
    public static CharSequence truncate(String text) {
        if (text != null && text.length() > 5120)
            return text.subSequence(0, 5120);
        return text;
    }

    public PersonalHolder style;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public ArrayList actions;
    public PendingIntent contentIntent;
    public int priority;
    public boolean showWhen;
    public Bundle extras;
    public ArrayList people;
    public String channelId;
    public boolean groupSummary;
    public boolean hasLargeIcon;
    public ArrayList invisibleActions;

    public final void setStyle(PersonalHolder style) {
        // Assigning a style that is already the current one does nothing. A null style that
        // differs from the current one throws NullPointerException when its builder field is read.
        if (this.style != style) {
            this.style = style;
            if (style.builder != this) {
                style.builder = this;
                // The nested call sees this.style already equal to style and returns at once, so
                // the recursion stops after one level.
                setStyle(style);
            }
        }
    }
}
