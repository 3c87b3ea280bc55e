/*
 * Robolectric tests of the settings screen, the membership centre and the plan purchase flow, each
 * run against the StandInServer that Host.online() starts. Every test goes through
 * settings(server), which signs in, marks 600 of the account's seconds used and waits until
 * Settings shows the 20 minutes left, so every later screen reads that same quota. Taps go through
 * the Host helpers, and each asynchronous reply is awaited with Host.waitFor before any assertion.
 * The purchase test checks both sides: the order the server recorded and the PayReq that WeChat
 * received, before it feeds WeChat's answer back into the app.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.Account;
import standin.StandInServer;
import standin.WeChat;

@RunWith(RobolectricTestRunner.class)
public class PlansTest extends HostTest {

    /** Settings, opened from home once the account has used ten of its thirty free minutes. */
    private static SettingsActivity settings(StandInServer server) {
        // The account is looked up by the access token that sign-in left in TokenManager, so the
        // change below lands on the signed-in user.
        HomeActivity home = Host.signedIn();
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        // Set before Settings opens so that its quota request sees it: 1800 free seconds minus 600
        // used leaves 1200, shown as 20 minutes.
        account.usedSeconds = 600;
        home.findViewById(R.id.home_settings_button).performClick();
        SettingsActivity settings = Host.open(home, SettingsActivity.class);
        // The quota arrives asynchronously; without this wait the tests could read the screen
        // before it is filled.
        Host.waitFor("the quota", () -> Host.shows(settings, "20"));
        return settings;
    }


    @Test
    public void settingsShowTheAccountsQuotaAndEachRowOpensItsScreen() throws Exception {
        SettingsActivity settings = settings(Host.online());
        assertTrue(Host.shows(settings, "Minutes left"));
        // A cached word audio file that the clear-cache row must delete.
        File audio = new File(settings.getFilesDir(), "new_words_audio/hello.mp3");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());

        ListView rows = settings.findViewById(R.id.feedback_list);
        Class<?>[] screens = {PersonalActivity.class, PermissionManagementActivity.class, MyDevicesActivity.class,
                AppLanguageActivity.class, NativeLanguagePickerActivity.class, null, FeedbackActivity.class};
        // Rows start at adapter position 1, so screens[row - 1] pairs row 1 with PersonalActivity
        // and row 6 with the null entry for clearing the cache.
        for (int row = 1; row <= screens.length; row++) {
            if (screens[row - 1] == null) {
                // Clear cache: the word audio goes, the page says so and its rows still open.
                rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
                Host.tap("Clear");
                Host.waitFor("the cache cleared", () -> "Cache cleared.".equals(Host.toast()));
                assertFalse(audio.exists());
            } else {
                // The result of Host.tapRow is read as the started intent, and its component must
                // name this row's screen.
                assertEquals(screens[row - 1].getName(), Host.tapRow(settings, rows, row).getComponent().getClassName());
            }
        }
        // The last row starts a view intent instead of one of the app's own screens.
        assertEquals(Intent.ACTION_VIEW, Host.tapRow(settings, rows, rows.getAdapter().getCount() - 1).getAction());
    }

    @Test
    public void theMembershipCentreListsTheAccountsBenefitsAndADatedOneLeadsToThePlans() throws Exception {
        SettingsActivity settings = settings(Host.online());
        settings.findViewById(R.id.settings_membership_class_card).performClick();
        MembershipCenterActivity centre = Host.open(settings, MembershipCenterActivity.class);

        // Twenty minutes left of the free thirty.
        Host.waitFor("the benefits", () -> Host.shows(centre, "20"));
        // The free benefit shows its 30-minute total and an Active status.
        assertTrue(Host.shows(centre, "Free minutes"));
        assertTrue(Host.shows(centre, "30 min"));
        assertTrue(Host.shows(centre, "Active"));
        // Tapping the benefit leads on to the plan purchase screen.
        Host.tap(centre, "Free minutes");
        assertNotNull(Host.open(centre, ProductPurchaseActivity.class));
    }

    @Test
    public void thePlansComeFromTheCatalogueAndPayingForThePickedOneGoesToWeChatAndEndsUnpaid() throws Exception {
        StandInServer server = Host.online();
        // Installed before the app reaches WeChat, so the pay request can be read back through
        // WeChat.payRequest() below.
        WeChat.install();
        SettingsActivity settings = settings(server);
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        Host.tap(settings, "Get");
        ProductPurchaseActivity plans = Host.open(settings, ProductPurchaseActivity.class);
        // The plan catalogue loads from the server, and the monthly and yearly plans sit on the
        // first tab.
        Host.waitFor("the catalogue", () -> Host.shows(plans, "1 month"));
        assertTrue(Host.shows(plans, "¥30"));
        assertTrue(Host.shows(plans, "12-month plan"));

        Host.tap(plans, "Time packages");
        Host.waitFor("the packages", () -> Host.shows(plans, "300 minutes"));
        Host.tap(plans, "300 minutes");
        Host.tap(plans, "Pay with WeChat");
        // Paying first places an order on the server; the test waits for it to appear there.
        Host.waitFor("the order", () -> !server.orders.isEmpty());
        // The orders map should hold just this one order, so its first key is taken.
        String orderNumber = server.orders.keySet().iterator().next();
        JSONObject order = server.orders.get(orderNumber);
        // The recorded order carries goods id 202 for the picked 300-minute package.
        assertEquals(202, order.getInt("goods_id"));
        PayReq request = WeChat.payRequest();
        assertNotNull("WeChat got no pay request", request);
        // The prepay id that the server issued must reach WeChat unchanged.
        assertEquals(order.getString("prepay_id"), request.prepayId);

        // WeChat.answer builds the intent carrying WeChat's reply to the request, and setting up
        // the entry activity delivers it the way WeChat would.
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChat.answer(request, 0)).setup();
        Host.waitFor("the unpaid order", () -> "The payment is being processed. Please check again later.".equals(Host.toast()));
        // The server counted four status queries and none found the order paid, which is why the
        // still-processing message shows.
        assertEquals(4, order.getInt("queries"));
        assertFalse(order.getBoolean("paid"));
        // The unpaid order leaves the account without membership.
        assertFalse(account.member);
        // The pay button is enabled again afterwards, so the user can try once more.
        assertTrue(plans.findViewById(R.id.spk_btn).isEnabled());
    }
}
