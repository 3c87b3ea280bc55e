/*
 * Wraps single platform and library calls in static methods: creating WindowInsets.Builder
 * instances and setting their inset categories, saving RecyclerView styleable attribute data,
 * moving a BleVoiceForegroundService into the foreground with a service type, and binding a
 * service whose callbacks run on an Executor. Each method forwards its arguments to one call and
 * adds no state or checks.
 */
package app.platform;

import android.content.ServiceConnection;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;

import java.util.concurrent.Executor;

public abstract class PlatformApis {

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder b, Insets i) {
        b.setMandatorySystemGestureInsets(i);
    }

    public static void setTappableElementInsets(WindowInsets.Builder b, Insets i) {
        b.setTappableElementInsets(i);
    }

    public static WindowInsets.Builder createBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setStableInsets(WindowInsets.Builder b, Insets i) {
        b.setStableInsets(i);
    }

    /**
     * Starts from the values of an existing WindowInsets, whereas createBuilder starts empty.
     */
    public static WindowInsets.Builder createBuilderFrom(WindowInsets v) {
        return new WindowInsets.Builder(v);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder b, Insets i) {
        b.setSystemWindowInsets(i);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder b, Insets i) {
        b.setSystemGestureInsets(i);
    }

    public static void saveAttributeData(RecyclerView rv, Context ctx, int[] attrs,
            AttributeSet set, TypedArray a, int defStyleAttr) {
        rv.saveAttributeDataForStyleable(ctx, attrs, set, a, defStyleAttr, 0);
    }

    public static void startForegroundService(BleVoiceForegroundService svc, Notification notification, int fgsServiceType) {
        // Every call uses the same fixed notification id; the service type goes through unchanged.
        svc.startForeground(45537, notification, fgsServiceType);
    }

    public static boolean bindServiceWithExecutor(Context context, Intent service,
            Executor executor, ServiceConnection conn) {
        // The flags are a fixed constant; bindService's result is returned as is.
        return context.bindService(service, 4225, executor, conn);
    }
}
