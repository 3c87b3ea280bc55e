package app.notification;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The hidden members ActivityTracker reaches by reflection: an activity's main thread (ownerField)
 * and token (keyField), and the main thread's performStopActivity. A member the platform lacks is
 * null, and the deferred call then does nothing.
 */
public final class ActivityReflection {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field ownerField = findField("mMainThread");
    public static final Field keyField = findField("mToken");
    public static final Method stopMethod = findStopMethod();

    public static Field findField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Method findStopMethod() {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(
                    "performStopActivity", IBinder.class, boolean.class, String.class);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }
}
