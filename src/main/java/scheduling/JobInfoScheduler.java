package scheduling;

import android.content.Context;

/**
 * The telemetry event store's settings: its schema version, the application context and the
 * database name.
 */
public final class JobInfoScheduler {
    public static final int JOB_ID = 1;

    public final int schemaVersion;
    public final Context context;
    public final String databaseName;

    public JobInfoScheduler(int schemaVersion, Context context, String databaseName) {
        this.schemaVersion = schemaVersion;
        this.context = context;
        this.databaseName = databaseName;
    }
}
