package app.style;

import app.notification.NotificationBuilderCompat;

/**
 * A notification style, linked both ways with the builder that it styles.
 */
public class PersonalHolder {
    public NotificationBuilderCompat builder;
}
