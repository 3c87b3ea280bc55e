/*
 * Declares an abstract GmsClient subclass whose no-argument constructor passes null for every
 * superclass argument and zero for the integer one.
 */
package app.base;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.GmsClient;

public abstract class ClientBase extends GmsClient {
    protected ClientBase() {
        super(null, null, 0, null, (ConnectionCallbacks) null, (OnConnectionFailedListener) null);
    }
}
