/*
 * Makes a reflective member accessible by calling setAccessible(true) directly.
 */
package util.reflect;

import java.lang.reflect.AccessibleObject;

public final class LegacyAccessor extends Accessor {
    @Override
    public final void makeAccessible(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}
