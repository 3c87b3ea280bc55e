/*
 * Launches MainActivity and checks that it hands off to HomeActivity with
 * require_account_login_on_start set to true. It then builds the home screen from that same intent
 * to show that the screen comes up with its top bar.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheHomeScreenWhichComesUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false when absent, so a true value here means MainActivity set it.
        assertTrue(next.getBooleanExtra("require_account_login_on_start", false));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        assertNotNull(home.get().findViewById(R.id.homeTopBar));
    }
}
