/*
 * Describes how to bind to the Google Play services client telemetry service. The GmsClient base
 * asks it for the service descriptor, start action, supported features, minimum services version
 * and request extras. It then calls createServiceInterface with the bound binder to get the
 * interface it talks through.
 */
package telemetry;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import telemetry.flags.TelemetryClients;

public final class TelemetryService extends GmsClient<IInterface> {
    public final TelemetryLoggingOptions options;

    /**
     * Minimum Play services version the base client requires.
     */
    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    /**
     * A null binder gives null. In the same process, the binder's local interface is reused when
     * it is already a TelemetryStub; otherwise the binder is wrapped in a new stub proxy.
     */
    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (localInterface instanceof TelemetryStub) {
            return (TelemetryStub) localInterface;
        }
        // The descriptor must match the one returned by getServiceDescriptor() and looked up above.
        return new TelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryClients.VALUES;
    }

    /**
     * A new empty Bundle on each call, so no extra arguments go with the service request.
     */
    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        return new Bundle();
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }

    public TelemetryService(Context context, Looper looper, ClientSettings clientArgs, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionCallbacks2) {
        super(context, looper, 270, clientArgs, connectionCallbacks, connectionCallbacks2);
        this.options = options;
    }
}
