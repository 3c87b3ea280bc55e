package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logview.LogOverlay;
import app.network.AccountManager;
import app.network.ApiClient;
import app.network.TokenManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandInServer;

/**
 * What the tests do as the phone and its user: a fresh app process on a phone that is online
 * (the stand-in server answering), the launcher's start, taps on what the screen shows, and time
 * passing until the app has done its work.
 */
public final class Host {
    private Host() {
    }

    /** A fresh app process on a phone that is online, with the stand-in server up. */
    public static StandInServer online() throws Exception {
        StandInServer server = StandInServer.start();
        // The app's singletons live as long as the process: a new process starts them empty.
        ApiClient.INSTANCE.appContext = null;
        AccountManager.instance.account = null;
        AccountManager.instance.logoutFlagSet = null;
        TokenManager.INSTANCE.setToken(null, null);
        TokenManager.INSTANCE.setRefreshToken(null);
        LogOverlay.INSTANCE.visible = false;
        LogOverlay.INSTANCE.dragEnded = false;
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return server;
    }

    /** Consent as an earlier start left it: the privacy policy and the device id agreed to. */
    public static void consentGiven() {
        RuntimeEnvironment.getApplication().getSharedPreferences("voxigo_startup_consent", 0).edit()
                .putBoolean("privacy_accepted_v1", true).putBoolean("device_id_allowed_v1", true).commit();
    }

    /** Starts the app from the launcher and returns the home screen it opens. */
    public static HomeActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Lets time pass for the app's main thread and its background work until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog on the screen, once one shows. */
    public static Dialog dialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view that shows this text in the dialog on the screen. */
    public static void tap(String text) {
        Dialog dialog = dialog();
        tap(dialog.getWindow().getDecorView(), text);
    }

    /** Taps the view that shows this text on the activity's screen. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing on the screen says " + text, view);
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text is this, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
