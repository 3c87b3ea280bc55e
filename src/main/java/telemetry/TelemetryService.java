package telemetry;

import feature.Feature;

import service.ConnectionCallbacks;

import common.ClientArgs;
import common.TelemetryOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import telemetry.flags.TelemetryClients;

public final class TelemetryService extends com.google.android.gms.common.internal.a_2 {
    public final TelemetryOptions options;

    @Override
    public final int m() {
        return 203400000;
    }

    @Override
    public final IInterface n(IBinder binder) {
        // A null binder yields no interface.
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // An in-process implementation is returned directly; anything else is wrapped in a proxy.
        if (localInterface instanceof TelemetryStub) {
            return (TelemetryStub) localInterface;
        }
        // The descriptor must match the one returned by r() and looked up above.
        return new TelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }

    @Override
    public final Feature[] o() {
        return TelemetryClients.VALUES;
    }

    @Override
    public final Bundle p() {
        // No extra arguments are sent with the service request.
        return new Bundle();
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }

    public TelemetryService(Context context, Looper looper, ClientArgs clientArgs, TelemetryOptions options, ConnectionCallbacks connectionCallbacks, ConnectionCallbacks connectionCallbacks2) {
        super(context, looper, 270, clientArgs, connectionCallbacks, connectionCallbacks2);
        this.options = options;
    }
}
