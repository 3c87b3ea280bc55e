/*
 * Picks one accessor when the class loads, based on SDK level: the legacy one below 9 and the
 * modern one otherwise, shared through instance.
 */
package util.reflect;

import app.wrapper.VersionInfo;

import java.lang.reflect.AccessibleObject;

public abstract class Accessor {
    public static final Accessor instance;

    static {
        if (VersionInfo.sdkInt < 9) {
            instance = new LegacyAccessor();
        } else {
            instance = new ModernAccessor();
        }
    }

    public abstract void makeAccessible(AccessibleObject accessibleObject);
}
