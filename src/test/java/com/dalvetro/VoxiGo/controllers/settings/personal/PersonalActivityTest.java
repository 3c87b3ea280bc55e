/*
 * Robolectric tests of the personal settings screen. Before each test a signed-in profile with
 * phone, email and Apple bindings is saved through the shared AccountManager.instance, along with
 * the startup country. One test reads the status text of each linked-account row. The other walks
 * through sign-out, reloads the stored account to check it is gone, and checks that the main
 * screen was started.
 */
package com.dalvetro.VoxiGo.controllers.settings.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.network.AccountManager;
import app.network.VoxiUtils;
import app.util.UserProfile;

import com.dalvetro.VoxiGo.Host;
import com.dalvetro.VoxiGo.MainActivity;
import com.dalvetro.VoxiGo.R;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

    @Before
    public void signIn() {
        // The bindings sit under the profile extra's "account_bindings" key. There is no Google or
        // X entry, so the test expects those rows to show the "none" text.
        LinkedHashMap<String, Object> bindings = new LinkedHashMap<>();
        bindings.put("phone", "13812345678");
        bindings.put("email", "ann@example.com");
        bindings.put("apple", "apple-user");
        LinkedHashMap<String, Object> extra = new LinkedHashMap<>();
        extra.put("account_bindings", bindings);
        UserProfile profile = new UserProfile("u1", "Ann");
        profile.setExtra(extra);
        AccountManager.instance.saveAccount(profile);
        // The row order asserted below depends on this saved country. With "cn", the phone row
        // takes index 0.
        VoxiUtils.saveStartupCountry(RuntimeEnvironment.getApplication(), "cn", "test");
    }

    @Test
    public void theLinkedAccountsMaskThePhoneAndShowAppleOnlyAsConnected() {
        PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        LinearLayout rows = activity.linkedAccountsContainer;
        // In China the phone row comes first: phone, email, Google, X, Apple.
        assertEquals(5, rows.getChildCount());
        // Worked example of the phone mask: 13812345678 keeps its first three digits (138) and its
        // last four (5678), and the four digits between them become asterisks.
        assertEquals("138****5678", status(rows, 0));
        assertEquals("ann@example.com", status(rows, 1));
        assertEquals(activity.getString(R.string.personal_account_binding_none), status(rows, 2));
        // The Apple row shows the generic "connected" text, not the stored "apple-user" value. Row
        // 3 (X) is not checked.
        assertEquals(activity.getString(R.string.personal_account_binding_connected), status(rows, 4));
    }

    @Test
    public void signingOutWipesTheAccountAndReturnsToTheStartScreen() {
        PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        // The page takes taps once its profile request has answered.
        Host.waitFor("the profile request", () -> !activity.loadingProfile);
        // Sign out is tapped twice: once through the activity, then once by text alone. The page
        // only finishes after both taps.
        Host.tap(activity, "Sign out");
        Host.tap("Sign out");
        Host.waitFor("the start screen", activity::isFinishing);

        // Reloading from storage before the check means a null profile shows the saved account was
        // removed, not just cleared in memory.
        AccountManager.instance.loadAccount();
        assertNull(AccountManager.instance.profile);
        // The shadow records the intents this activity started. This call returns the latest one,
        // which must point at MainActivity.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Reads the linked_account_status text inside the row at the given index. A row without that
     * view would throw instead of returning.
     */
    private static String status(LinearLayout rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.linked_account_status)).getText().toString();
    }
}
