package util.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * Used from Java 9 on, where setAccessible may be refused: a refusal is reported with the member.
 */
public final class ModernAccessor extends Accessor {
    @Override
    public final void makeAccessible(AccessibleObject ao) {
        try {
            ao.setAccessible(true);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Cannot make " + ao + " accessible", e);
        }
    }
}
