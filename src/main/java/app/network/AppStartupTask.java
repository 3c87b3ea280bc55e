package app.network;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Runs one start-up job chosen by mode: 0 releases BLE, 1 records the startup country, any other
 * value syncs app locales.
 */
public final class AppStartupTask implements Runnable {
    public final int mode;
    public final Context appContext;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainThreadHelper.releaseBle(this.appContext);
                return;
            }
            case 1: {
                final Context context = this.appContext;
                final String lastKnownCountryCode = VoxiUtils.getLastKnownCountryCode(context);
                // An empty code means the country is unknown, and nothing is saved.
                if (!lastKnownCountryCode.isEmpty()) {
                    VoxiUtils.saveStartupCountry(context, lastKnownCountryCode, "location");
                }
                return;
            }
            default: {
                // Pushes stored app locales to the framework locale manager once
                if (Build.VERSION.SDK_INT >= 33) {
                    final Context context2 = this.appContext;
                    final ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is COMPONENT_ENABLED_STATE_ENABLED. The component is enabled at the end of
                    // this block, so that state marks the sync as done and later runs skip it.
                    if (context2.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        // Stored language tags are pushed to the framework only when no app
                        // locales are set yet. AppCompat keeps the stored tags private
                        // (AppLocalesStorageHelper) and pushes them itself, so nothing is pushed
                        // here.
                        // Enables the component with DONT_KILL_APP (flag 1) so the running process
                        // is not stopped.
                        context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                return;
            }
        }
    }

    /**
     * mode picks the job that run() performs.
     */
    public AppStartupTask(final Context payload, final int mode) {
        this.mode = mode;
        this.appContext = payload;
    }
}
