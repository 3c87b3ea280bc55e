package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.logview.LogOverlay;
import app.network.AccountManager;
import app.network.BindingRepository;
import app.network.ApiClient;
import app.network.TokenManager;
import app.network.TranslationSocketClient;

import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.Earbuds;
import standin.Media;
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
        newProcess();
        HostOpusDecoder.install();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return server;
    }

    /**
     * The app's process-wide state as a new process starts it: the tests share one JVM, where the
     * singletons and static flags of an earlier test's app would otherwise live on.
     */
    private static void newProcess() {
        ApiClient.INSTANCE.appContext = null;
        AccountManager.instance.context = null;
        AccountManager.instance.profile = null;
        TokenManager.INSTANCE.setToken(null, null);
        TokenManager.INSTANCE.setRefreshToken(null);
        LogOverlay overlay = LogOverlay.INSTANCE;
        overlay.visible = false;
        overlay.dragEnded = false;
        overlay.fileActive = false;
        overlay.activeLogFile = null;
        overlay.appContext = null;
        overlay.memoryLines.clear();
        TranslationSocketClient socket = TranslationSocketClient.INSTANCE;
        if (socket.webSocket != null) {
            socket.webSocket.cancel();
        }
        socket.webSocket = null;
        socket.open = false;
        socket.socketReady = false;
        socket.initSent = false;
        socket.connectionId++;
        synchronized (BindingRepository.INSTANCE.lock) {
            BindingRepository.INSTANCE.fetching = false;
            BindingRepository.INSTANCE.pendingCallbacks.clear();
            BindingRepository.INSTANCE.cachedResult = null;
        }
        BleVoiceForegroundService.serviceRunning = false;
        BleVoiceForegroundService.voiceSessionActive = false;
        BleVoiceForegroundService.sessionStartedAt = 0;
    }

    /** Consent as an earlier start left it: the privacy policy and the device id agreed to. */
    public static void consentGiven() {
        RuntimeEnvironment.getApplication().getSharedPreferences("voxigo_startup_consent", 0).edit()
                .putBoolean("privacy_accepted_v1", true).putBoolean("device_id_allowed_v1", true).commit();
    }

    /** Answers the app's last permission request as the system does, granting or denying all of it. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The phone's microphone hears the user speak for this long (a tone), then silence; it gives
     * its samples as fast as a real one does.
     */
    public static void speak(int millis) {
        short[] speech = Media.tone(16000, millis, 300);
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position[0]++) {
                    data[offset + i] = position[0] < speech.length ? speech[position[0]] : 0;
                }
                sleep(size / 16);
                return size;
            }
        });
    }

    /** The phone's speaker: counts the bytes of sound the app plays from now on. */
    public static AtomicLong speaker() {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        return played;
    }

    /** Signs in as a member (membership bought: set by the test alone) and records with the phone. */
    public static HomeActivity memberRecords(StandInServer server, int speechMillis) {
        HomeActivity home = signedIn();
        tap("Later");
        server.account(TokenManager.INSTANCE.accessToken).member = true;
        speak(speechMillis);
        home.findViewById(R.id.home_start_mic_icon).performClick();
        tap("Allow");
        answerPermissions(home, true);
        waitFor("the recording", () -> home.homeRecordingActive);
        return home;
    }

    /** Taps the word at this character of the text, as a finger does. */
    public static void tapWord(TextView view, int offset) {
        float[] at = wordPoint(view, offset);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** Where a finger touches the character at this offset of the text. */
    public static float[] wordPoint(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getLineLeft(line);
        while (layout.getOffsetForHorizontal(line, x) < offset) {
            x += 0.5F;
        }
        x += view.getTotalPaddingLeft();
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        return new float[] {x, y};
    }

    /** A pair of earbuds of the test's own: the server keeps each pair bound to its account. */
    public static Earbuds earbuds(int pair) {
        String suffix = String.format("%02X", pair);
        return new Earbuds(RuntimeEnvironment.getApplication(), "VoxiGo Buds", "A0:B1:C2:D3:E4:" + suffix, "5C:11:22:33:44:" + suffix);
    }

    /** The user allowed nearby devices on an earlier start. */
    public static void nearbyDevicesAllowed() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    }

    /**
     * Signs in with these earbuds linked and nearby devices allowed; the home screen connects them
     * on its own.
     */
    public static HomeActivity signedInWith(Earbuds earbuds) {
        nearbyDevicesAllowed();
        earbuds.linkClassic();
        HomeActivity home = signedIn();
        waitFor("the scan", earbuds::scanned);
        earbuds.advertise();
        waitFor("the connection", () -> (earbuds.bleName() + " connected").equals(toast()));
        return home;
    }

    /** Opens the screen that the activity started last, as the system does. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName(), () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().windowFocusChanged(true).get();
    }

    /** Starts the app from the launcher and returns the home screen it opens, its window in focus. */
    public static HomeActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().windowFocusChanged(true);
        return home.get();
    }

    /** The home screen the launch opened, for the system's lifecycle calls. */
    public static ActivityController<HomeActivity> home;

    /**
     * Starts the app from the launcher for the first time: agrees to the privacy policy and the
     * device id, declines location, and waits until it has signed in; returns the home screen.
     */
    public static HomeActivity signedIn() {
        HomeActivity home = launch();
        tap("Agree");
        tap("Agree");
        tap("Later");
        waitFor("the sign-in", () -> TokenManager.INSTANCE.accessToken != null && AccountManager.instance.profile != null
                && AccountManager.instance.profile.extra instanceof Map
                && ((Map) AccountManager.instance.profile.extra).containsKey("user_info"));
        return home;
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
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog on the screen, once one shows. */
    public static Dialog dialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the last toast shown, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        if (text == null && toast.getView() instanceof TextView) {
            text = ((TextView) toast.getView()).getText().toString();
        }
        return text;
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
        tap(view);
    }

    /** Taps the view as a finger does: the view or the nearest one around it that takes taps. */
    public static void tap(View view) {
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.hasOnClickListeners()) {
                target.performClick();
                break;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's swipe across the activity's screen, in screen pixels. */
    public static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row, again while the screen still loads (a tap then is ignored): what it opens. */
    public static Intent tapRow(Activity screen, ListView rows, int row) {
        Intent[] next = new Intent[1];
        waitFor("row " + row, () -> {
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            return (next[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Whether the activity's screen shows this text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The shown view whose text, or description for the blind, is this, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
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
