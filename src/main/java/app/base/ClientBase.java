package app.base;

/**
 * Every superclass constructor argument is passed as null, except one passed as 0.
 */
public abstract class ClientBase extends com.google.android.gms.common.internal.a_2 {
    protected ClientBase() {
        super(null, null, 0, null, null, null);
    }
}
