package telemetry;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The client side of the telemetry service's binder: it carries the remote binder and the
 * interface descriptor that calls on it name.
 */
public final class TelemetryStub implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int kind;

    public TelemetryStub(IBinder remote, String descriptor, int kind) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.kind = kind;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
