package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.logview.LogOverlay;
import app.network.AccountManager;
import app.network.TokenManager;
import app.util.UserProfile;

import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Account;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends HostTest {

    @Test
    public void theFirstStartAsksForConsentAndSignsInThroughTheServer() throws Exception {
        StandInServer server = Host.online();
        Host.launch();
        // The two Agree taps accept the privacy policy and the device id, and Later declines
        // location, as Host.signedIn does.
        Host.tap("Agree");
        Host.tap("Agree");
        Host.tap("Later");

        // loadAccount runs on every poll, so the profile is read again until sign-in has stored
        // it; String.valueOf turns a null name into "null", which fails the check without
        // throwing.
        Host.waitFor("the profile from user_info", () -> {
            AccountManager.instance.loadAccount();
            UserProfile profile = AccountManager.instance.profile;
            return profile != null && String.valueOf(profile.displayName).startsWith("User ");
        });
        // The server finds the account by the token the app holds, so a null account means the
        // app's token is not one the server issued.
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        assertNotNull(account);
        assertEquals(account.userId, AccountManager.instance.profile.userId);
        assertEquals(account.nickname, AccountManager.instance.profile.displayName);
        assertEquals(account.refreshToken, TokenManager.INSTANCE.refreshToken);
    }

    @Test
    public void theLogOverlayOpensOnThreeTapsOnTheTitleMovesOnADragAndKeepsItsPlace() throws Exception {
        Host.online();
        Host.consentGiven();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        View title = home.get().findViewById(R.id.home_title_container);
        for (int i = 0; i < 3; i++) {
            title.performClick();
        }
        Host.waitFor("the overlay", () -> card() != null && card().getVisibility() == View.VISIBLE);
        MaterialCardView card = card();
        float startX = card().getX();
        float startY = card().getY();
        // A non-zero start Y lets the later check tell a 100-pixel move from the card resting at
        // the top.
        assertNotEquals(0F, startY, 0F);

        long time = SystemClock.uptimeMillis();
        // The finger goes from (30, 20) to (30, 120), a drag of 100 pixels straight down, so the
        // card should end at (startX, startY + 100); the 0.5 tolerance absorbs float rounding.
        card.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 30, 20, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 30, 120, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(time, time + 90, MotionEvent.ACTION_UP, 30, 120, 0));
        assertEquals(startX, card().getX(), 0.5F);
        assertEquals(startY + 100, card().getY(), 0.5F);

        // After resume the card may need time to get a parent again, so the wait comes before the
        // position is checked.
        home.pause().resume();
        Host.waitFor("the card attached again", () -> card() != null && card().getParent() != null);
        assertEquals(startX, card().getX(), 0.5F);
        assertEquals(startY + 100, card().getY(), 0.5F);
        assertTrue(Host.find(card(), "Share log").hasOnClickListeners());
    }

    /**
     * The card is read from the overlay on each call, so checks after resume see whatever view the
     * overlay holds then.
     */
    private static MaterialCardView card() {
        return LogOverlay.INSTANCE.getCardView();
    }
}
