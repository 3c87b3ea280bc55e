/*
 * Reaches the device pages from settings and checks what they show and do for earbuds from
 * Host.earbuds(...) and the server's account. devicesPage does not choose a page: it asserts which
 * page settings opened, and that page depends on whether the earbuds are connected. The tests
 * unbind from device management, disconnect and scan again through AddDeviceActivity, and list and
 * unbind from my devices once the link has dropped.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.Account;
import standin.Earbuds;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends HostTest {

    /** Settings' device row, home left: device management while earbuds are connected, else my devices. */
    private static <T extends Activity> T devicesPage(HomeActivity home, Class<T> page) {
        home.findViewById(R.id.home_settings_button).performClick();
        SettingsActivity settings = Host.open(home, SettingsActivity.class);
        // Home is paused and stopped, as it would be while settings covers it.
        Host.home.pause().stop();
        // A one-element array lets the lambda below hand the started intent out, since a lambda
        // can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // A tap while the settings still load is ignored, so the user taps again.
        Host.waitFor("the devices page", () -> {
            // Each poll takes the next started intent, and the row is tapped again only while none
            // has come yet, so no second page is started.
            next[0] = Shadows.shadowOf(settings).getNextStartedActivity();
            if (next[0] == null && Host.shows(settings, "My devices")) {
                Host.tap(settings, "My devices");
            }
            return next[0] != null;
        });
        assertEquals(page.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(page, next[0]).setup().windowFocusChanged(true).get();
    }


    @Test
    public void deviceManagementShowsTheConnectedEarbudsWithTheirBatteryAndUnbindsThem() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(21);
        HomeActivity home = Host.signedInWith(earbuds);
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        DeviceManagementActivity page = devicesPage(home, DeviceManagementActivity.class);
        Host.waitFor("the battery", () -> Host.shows(page, "76%"));
        assertTrue(Host.shows(page, earbuds.bleName()));
        assertTrue(Host.shows(page, earbuds.classicAddress));

        Host.tap(page, "Unbind device");
        // The second tap confirms the unbinding in the dialog the first tap opened.
        Host.tap("Unbind");
        Host.waitFor("the unbinding", () -> account.devices.isEmpty());
        // Unbinding removes the device from the account and also drops the earbuds' link.
        Host.waitFor("the link dropped", () -> !earbuds.connected());
    }

    @Test
    public void deviceManagementsDisconnectDropsTheLinkAndThenOffersToConnect() throws Exception {
        Host.online();
        Earbuds earbuds = Host.earbuds(22);
        HomeActivity home = Host.signedInWith(earbuds);
        DeviceManagementActivity page = devicesPage(home, DeviceManagementActivity.class);

        Host.tap(page, "Disconnect");
        Host.waitFor("the link dropped", () -> !earbuds.connected());
        // Once the link is down, the page offers Connect device, which opens AddDeviceActivity and
        // starts a scan.
        Host.waitFor("the offer", () -> Host.shows(page, "Connect device"));
        Host.tap(page, "Connect device");
        AddDeviceActivity add = Host.open(page, AddDeviceActivity.class);
        Host.waitFor("the scan", earbuds::scanned);
        earbuds.advertise();
        Host.waitFor("the earbuds listed", () -> Host.shows(add, earbuds.bleName()));
    }

    @Test
    public void myDevicesListsTheAccountsDevicesAndUnbindsOne() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(23);
        HomeActivity home = Host.signedInWith(earbuds);
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        DeviceManagementActivity management = devicesPage(home, DeviceManagementActivity.class);
        Host.tap(management, "Disconnect");
        Host.waitFor("the link dropped", () -> !earbuds.connected());
        // Management is finished and the earbuds are left disconnected, so the next trip through
        // settings opens my devices instead.
        management.finish();

        MyDevicesActivity page = devicesPage(home, MyDevicesActivity.class);
        Host.waitFor("the device listed", () -> Host.shows(page, earbuds.bleName()));
        // The list row shows the earbuds' clientId as well as their name.
        assertTrue(Host.shows(page, earbuds.clientId));
        Host.tap(page, "Unbind");
        Host.tap("Unbind");
        Host.waitFor("the unbinding", () -> account.devices.isEmpty());
        Host.waitFor("the list emptied", () -> Host.shows(page, "No devices yet."));
        Host.tap(page, "Add a device");
        assertNotNull(Host.open(page, AddDeviceActivity.class));
        // Unbinding from my devices does not connect the earbuds again, and the add-device page
        // still opens.
        assertFalse(earbuds.connected());
    }
}
