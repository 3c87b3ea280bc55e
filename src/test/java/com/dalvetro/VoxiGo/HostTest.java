package com.dalvetro.VoxiGo;

import android.os.Looper;

import org.junit.After;
import org.robolectric.Shadows;

/**
 * A test of the app on the host: when it ends, the replies still on their way to its app arrive
 * while that app still runs, not while Robolectric sets up the next test's.
 */
public abstract class HostTest {

    @After
    public void letTheAppSettle() {
        long settled = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < settled) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Host.sleep(20);
        }
    }
}
