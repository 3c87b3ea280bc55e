/*
 * Unbinds a ServiceConnection and swallows any IllegalArgumentException, IllegalStateException or
 * NoSuchElementException it throws, so callers get no error from unbindService.
 */
package app.platform;

import android.content.Context;
import android.content.ServiceConnection;

import java.util.NoSuchElementException;

public final class ServiceUnbinder {

    public static final Object LOCK = new Object();

    public static volatile ServiceUnbinder instance;

    public final void unbind(Context context, ServiceConnection connection) {
        try {
            // A connection that is not currently bound makes unbindService throw
            // IllegalArgumentException, which ends here.
            context.unbindService(connection);
        } catch (IllegalArgumentException ignore) {
        } catch (IllegalStateException ignore) {
        } catch (NoSuchElementException ignore) {
        }
    }
}
