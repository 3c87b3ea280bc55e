package app.network;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.Iterator;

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
                        E.f_2 appLocales;
                        resolved: {
                            if (J0.a_2.t()) {
                                final Iterator iterator = androidx.appcompat.app.l_2.g.iterator();
                                // Cleared weak references and delegates without a context are
                                // skipped. The first locale manager found supplies the list; if
                                // none is found, an empty list is used.
                                while (true) {
                                    final m.g_2 delegates = (m.g_2) iterator;
                                    Object localeManager;
                                    if (delegates.hasNext()) {
                                        final androidx.appcompat.app.l_2 delegate = (androidx.appcompat.app.l_2) ((WeakReference) delegates.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        final Context delegateContext = ((androidx.appcompat.app.w_2) delegate).k;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeManager = delegateContext.getSystemService("locale");
                                    } else {
                                        localeManager = null;
                                    }
                                    if (localeManager != null) {
                                        final LocaleList list = androidx.appcompat.app.k_2.a(localeManager);
                                        appLocales = new E.f_2(new E.g_2(list));
                                        break resolved;
                                    }
                                    break;
                                }
                                appLocales = E.f_2.b;
                            } else {
                                appLocales = androidx.appcompat.app.l_2.c_3;
                                if (appLocales == null) {
                                    appLocales = E.f_2.b;
                                }
                            }
                        }
                        // Stored language tags are pushed to the framework only when no app
                        // locales are set yet.
                        if (appLocales.a.a.isEmpty()) {
                            final String languageTags = v3.d.K(context2);
                            final Object systemService = context2.getSystemService("locale");
                            if (systemService != null) {
                                androidx.appcompat.app.k_2.b(systemService, androidx.appcompat.app.j_2.a(languageTags));
                            }
                        }
                        // Enables the component with DONT_KILL_APP (flag 1) so the running process
                        // is not stopped.
                        context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // This runs on every API level, including those below 33.
                androidx.appcompat.app.l_2.f = true;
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
