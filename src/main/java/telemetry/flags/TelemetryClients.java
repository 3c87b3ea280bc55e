package telemetry.flags;

import com.google.android.gms.common.Feature;

/**
 * The features a telemetry client asks the service for.
 */
public final class TelemetryClients {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] VALUES = {CLIENT_TELEMETRY};
}
