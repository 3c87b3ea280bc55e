/*
 * Covers how the app finds, connects and binds earbuds: from the scan screen behind a long press
 * on home's theme button, from settings while a classic link comes up, from home at sign-in, and
 * from the add-device page. Binding is checked in the server account's devices map, which is keyed
 * by the earbuds' classic address and stores their client id as client_code. bindOnAnotherPhone
 * signs in over HTTP under another device id and binds the earbuds first, so that the app's own
 * attempt meets earbuds held by a different account.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Account;
import standin.Earbuds;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EarbudsConnectionTest extends HostTest {

    @Test
    public void aScanFindsTheEarbudsAndATapConnectsAndBindsThemToTheAccount() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(1);
        Earbuds second = Host.earbuds(6);
        HomeActivity home = Host.signedIn();
        Host.tap("Allow");
        // Here the permission prompt is answered through the Allow tap and answerPermissions,
        // while other tests grant access beforehand with nearbyDevicesAllowed.
        Host.answerPermissions(home, true);
        home.findViewById(R.id.home_theme_button).performLongClick();
        Activity scan = Host.open(home, com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity.class);
        // The earbuds advertise only after the scan has started, so the advertisement falls inside
        // the running scan.
        Host.waitFor("the scan", earbuds::scanned);
        earbuds.advertise();
        second.advertise();
        Host.waitFor("the earbuds listed", () -> Host.shows(scan, earbuds.bleName()) && Host.shows(scan, second.bleName()));

        Host.tap(scan, earbuds.bleName());
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        Host.waitFor("the binding", () -> account.devices.containsKey(earbuds.classicAddress));
        assertTrue(earbuds.connected());
        assertEquals(earbuds.clientId, account.devices.get(earbuds.classicAddress).getString("client_code"));
        // After binding, the app writes three packets to the earbuds, and the first packet begins
        // with the byte 'A'.
        Host.waitFor("the battery asked for", () -> earbuds.received.size() == 3);
        assertEquals('A', earbuds.received.get(0)[0]);

        // The second pair of the list connected: the first one's row no longer reads connected.
        Host.tap(scan, second.bleName());
        Host.waitFor("the second binding", () -> account.devices.containsKey(second.classicAddress));
        assertFalse(earbuds.connected());
        // The row is the parent of the name's view, so Not connected is searched only inside the
        // first earbuds' row and not in the second row.
        View firstRow = (View) Host.find(scan.getWindow().getDecorView(), earbuds.bleName()).getParent();
        assertNotNull(Host.find(firstRow, "Not connected"));
    }

    @Test
    public void earbudsThatAnotherAccountHoldsAreRefusedWithItsMessageAndDropped() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(2);
        Host.nearbyDevicesAllowed();
        // The earbuds are bound under another device's account before this phone signs in.
        bindOnAnotherPhone(earbuds);
        HomeActivity home = Host.signedIn();
        home.findViewById(R.id.home_theme_button).performLongClick();
        Activity scan = Host.open(home, com.dalvetro.VoxiGo.ble.scan.BluetoothScanActivity.class);
        Host.waitFor("the scan", earbuds::scanned);
        earbuds.advertise();
        Host.waitFor("the earbuds listed", () -> Host.shows(scan, earbuds.bleName()));

        Host.tap(scan, earbuds.bleName());
        // The refusal appears as a toast, the link is then dropped, and the current account never
        // gains the device.
        Host.waitFor("the refusal", () -> "This device is bound to another account.".equals(Host.toast()));
        Host.waitFor("the link dropped", () -> !earbuds.connected());
        assertFalse(server.account(TokenManager.INSTANCE.accessToken).devices.containsKey(earbuds.classicAddress));
    }

    @Test
    public void withTheClassicLinkUpOnAnotherScreenTheAppFindsTheEarbudsByTheirNamesAndConnects() throws Exception {
        Host.online();
        Earbuds earbuds = Host.earbuds(3);
        Host.nearbyDevicesAllowed();
        HomeActivity home = Host.signedIn();
        home.findViewById(R.id.home_settings_button).performClick();
        // Settings is in front when the classic link comes up, and the app then scans and connects
        // without any tap.
        Host.open(home, com.dalvetro.VoxiGo.controllers.settings.SettingsActivity.class);
        earbuds.linkClassic();
        Host.waitFor("the scan", earbuds::scanned);
        earbuds.advertise();

        // The connection is announced by a toast made of the earbuds' BLE name followed by
        // "connected".
        Host.waitFor("the connection", () -> (earbuds.bleName() + " connected").equals(Host.toast()));
        assertTrue(earbuds.connected());
    }

    @Test
    public void theHomeScreenConnectsTheEarbudsOfItsClassicLinkItself() throws Exception {
        Host.online();
        Earbuds earbuds = Host.earbuds(4);
        // Signing in with earbuds whose classic link is up leaves them connected without any scan
        // screen.
        Host.signedInWith(earbuds);
        assertTrue(earbuds.connected());
    }

    @Test
    public void addADeviceNeedsTheClassicAudioLinkThenConnectsAndBinds() throws Exception {
        StandInServer server = Host.online();
        Earbuds earbuds = Host.earbuds(5);
        Host.nearbyDevicesAllowed();
        Host.signedIn();
        Activity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().windowFocusChanged(true).get();
        Host.waitFor("the scan", earbuds::scanned);
        earbuds.advertise();
        Host.waitFor("the earbuds listed", () -> Host.shows(add, earbuds.bleName()));

        // Without a classic audio link, Connect shows add_device_no_audio_device and leaves the
        // earbuds disconnected.
        Host.tap(add, "Connect");
        assertEquals(add.getString(R.string.add_device_no_audio_device), Host.toast());
        assertFalse(earbuds.connected());

        // Once the classic link is up, the same Connect tap connects the earbuds, binds them, and
        // marks the row as connected.
        earbuds.linkClassic();
        Host.tap(add, "Connect");
        Account account = server.account(TokenManager.INSTANCE.accessToken);
        Host.waitFor("the binding", () -> account.devices.containsKey(earbuds.classicAddress));
        Host.waitFor("the row connected", () -> Host.shows(add, "Connected"));
    }

    /** Another phone signs in and binds the earbuds first, through the server as that phone would. */
    private static void bindOnAnotherPhone(Earbuds earbuds) throws Exception {
        OkHttpClient client = new OkHttpClient();
        MediaType json = MediaType.get("application/json");
        // Signs in by device id alone, with another-phone as the id, and reads the token from
        // data.access_token in the response.
        Request login = new Request.Builder().url("https://backend.example/api/v1/login_device_id")
                .header("X-Device-ID", "another-phone").post(RequestBody.create("{}", json)).build();
        String token;
        try (Response response = client.newCall(login).execute()) {
            token = new JSONObject(response.body().string()).getJSONObject("data").getString("access_token");
        }
        // The bind request carries the same classic address, client id and BLE name that the app
        // itself would send.
        JSONObject bind = new JSONObject().put("macaddr", earbuds.classicAddress).put("mac_type", 1)
                .put("client_code", earbuds.clientId).put("device_name", earbuds.bleName());
        Request request = new Request.Builder().url("https://backend.example/api/v1/macaddr_bind")
                .header("Authorization", "Bearer " + token).post(RequestBody.create(bind.toString(), json)).build();
        // The response is only closed, because its body is not needed; the later refusal in the
        // app shows whether the binding took.
        client.newCall(request).execute().close();
    }
}
