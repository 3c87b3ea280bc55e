/*
 * Drives the personal account page through Robolectric, from home's settings button to the account
 * row and on to the verification screen that a linked-account row opens. Each test gets its server
 * from Host.online(), signs in through the app, and reads the resulting account back from that
 * server by the access token TokenManager holds. The assertions therefore set what the screens
 * show against what the server recorded. The flows exercised are phone-code, X redirect and Google
 * sign-in, the swipe state of a required sign-in, and nickname, avatar and deletion on the
 * personal page.
 */
package com.dalvetro.VoxiGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import app.network.TokenManager;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.XLoginCallbackActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.Account;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends HostTest {

    /** Settings' account row: the personal page, for the system's lifecycle calls. */
    private static ActivityController<PersonalActivity> personalPage(HomeActivity home) {
        home.findViewById(R.id.home_settings_button).performClick();
        SettingsActivity settings = Host.open(home, SettingsActivity.class);
        Host.waitFor("the account row", () -> Host.shows(settings, "Account"));
        Host.tap(settings, "Account");
        // The row's tap only records the started intent on the shadow, so the page is built from
        // that intent and receives its extras.
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        // setup() runs the lifecycle through resume, and window focus is then given to the page as
        // a shown window would receive it.
        return Robolectric.buildActivity(PersonalActivity.class, next).setup().windowFocusChanged(true);
    }

    /** The verification screen that a linked-account row of the personal page opens, agreement ticked. */
    private static ActivityController<AccountVerificationActivity> verification(PersonalActivity personal, String row) {
        // The row is tapped only once loadingProfile is false, so the tap does not land before the
        // profile has arrived.
        Host.waitFor("the profile", () -> !personal.loadingProfile);
        Host.tap(personal, row);
        Intent next = Shadows.shadowOf(personal).getNextStartedActivity();
        ActivityController<AccountVerificationActivity> screen = Robolectric.buildActivity(AccountVerificationActivity.class, next).setup();
        // The agreement is ticked here, so every test that uses this screen starts with it
        // accepted.
        Host.tap(screen.get().toggleImage);
        return screen;
    }

    /**
     * Looks the current session's account up on the server by its access token, so calling it
     * again after a sign-in returns the newly signed-in account.
     */
    private static Account signedInAccount(StandInServer server) {
        return server.account(TokenManager.INSTANCE.accessToken);
    }

    @Test
    @Config(qualifiers = "en-rCN")
    public void aPhoneNumberGetsACodeAndSignsInWithItWhileAMalformedOneIsRefused() throws Exception {
        StandInServer server = Host.online();
        ActivityController<PersonalActivity> page = personalPage(Host.signedIn());
        PersonalActivity personal = page.get();
        // Kept to show later that the phone sign-in switches to a user id different from the one
        // held before.
        Account deviceAccount = signedInAccount(server);
        AccountVerificationActivity screen = verification(personal, "Phone").get();
        // The personal page is paused and stopped while the verification screen covers it, and it
        // is restarted at the end to check that it shows the new account.
        page.pause().stop();

        // Ten digits are refused on the device: a toast appears and the server records no code for
        // that number.
        screen.accountInput.setText("1300000000");
        Host.tap(screen, "Send code");
        assertEquals("Please enter a valid mobile phone number.", Host.toast());
        assertNull(server.sentCode("1300000000"));

        // The same number with eleven digits and spaces is accepted, and the spaces are removed,
        // so the server keys the code under 13000000000.
        screen.accountInput.setText("130 0000 0000");
        Host.tap(screen, "Send code");
        Host.waitFor("the code", () -> server.sentCode("13000000000") != null);
        // The submit button turns into a countdown that starts at 60 seconds once the code has
        // gone out.
        Host.waitFor("the countdown", () -> "Resend in 60s".equals(screen.submitButton.getText().toString()));
        assertEquals("The verification code was sent.", Host.toast());

        // The code the server recorded for the number is typed back, as the user would type the
        // code they received.
        screen.codeInput.setText(server.sentCode("13000000000"));
        Host.tap(screen.findViewById(R.id.account_sign_in_button));
        Host.waitFor("the sign-in", screen::isFinishing);
        assertEquals("Signed in.", Host.toast());
        Account account = signedInAccount(server);
        assertEquals("13000000000", account.phone);
        // A different userId proves that the phone account replaced the account held before,
        // rather than being linked to it.
        assertNotEquals(deviceAccount.userId, account.userId);

        // Back on the personal page: the new account.
        page.restart().resume();
        Host.waitFor("the new account", () -> Host.shows(personal, "User " + account.userId));
        // The phone is masked on the page: 13000000000 keeps its first three and last four digits,
        // giving 130****0000.
        assertTrue(Host.shows(personal, "130****0000"));
    }

    @Test
    public void anXLoginComesBackThroughTheRedirectAndSignsIn() throws Exception {
        StandInServer server = Host.online();
        PersonalActivity personal = personalPage(Host.signedIn()).get();
        ActivityController<AccountVerificationActivity> screen = verification(personal, "E-mail");

        Host.tap(screen.get(), "Sign in with X");
        // The X button opens a VIEW intent whose data is the address of X's authorization page.
        Intent browser = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser shows X's page, where the user allows the app; X sends it back to the app.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed here, so the 302 response itself and its Location header can
        // be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The redirect's address reaches XLoginCallbackActivity as a VIEW intent, and the intent
        // it forwards is handed to the waiting verification screen through newIntent.
        XLoginCallbackActivity callback = Robolectric.buildActivity(XLoginCallbackActivity.class, redirect).setup().get();
        screen.newIntent(Shadows.shadowOf(callback).getNextStartedActivity());

        Host.waitFor("the sign-in", screen.get()::isFinishing);
        assertEquals("Signed in.", Host.toast());
        // The account's x field is set to an identifier that starts with xuser once the X sign-in
        // completes.
        assertTrue(signedInAccount(server).x.startsWith("xuser"));
    }

    @Test
    public void aRequiredSignInCannotBeSwipedAwayAfterXsRedirectComesBack() throws Exception {
        Host.online();
        Intent required = new Intent(RuntimeEnvironment.getApplication(), AccountVerificationActivity.class)
                .putExtra("extra_require_login", true);
        ActivityController<AccountVerificationActivity> screen = Robolectric.buildActivity(AccountVerificationActivity.class, required).setup();
        // What XLoginCallbackActivity forwards: the redirect's address and no extras.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("voxigo://x-login")));
        // Swipe back stays disabled even though the forwarded intent carries no extras, so a new
        // intent must not clear the required state.
        assertFalse(screen.get().isSwipeBackEnabled());
    }

    @Test
    public void googleSignsInWithTheDevicesGoogleAccount() throws Exception {
        StandInServer server = Host.online();
        PersonalActivity personal = personalPage(Host.signedIn()).get();
        AccountVerificationActivity screen = verification(personal, "E-mail").get();
        // The shadowed AccountManager is given a com.google account, so the sign-in hub has a
        // device account to answer with.
        Shadows.shadowOf(android.accounts.AccountManager.get(screen.getApplicationContext()))
                .addAccount(new android.accounts.Account("ann@example.com", "com.google"));

        Host.tap(screen, "Sign in with Google");
        // The hub intent is started for a result, and SignInHubActivity is built from it so that
        // its result code and intent can be fed back through receiveResult.
        Intent hub = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        ShadowActivity answer = Shadows.shadowOf(Robolectric.buildActivity(SignInHubActivity.class, hub).setup().get());
        Shadows.shadowOf(screen).receiveResult(hub, answer.getResultCode(), answer.getResultIntent());

        Host.waitFor("the sign-in", screen::isFinishing);
        Account account = signedInAccount(server);
        assertEquals("ann@example.com", account.google);
        // A Google sign-in fills both the google field and the email field with the device
        // account's address.
        assertEquals("ann@example.com", account.email);
    }

    @Test
    public void thePersonalPageChangesTheNicknameUploadsAnAvatarAndDeletesTheAccount() throws Exception {
        StandInServer server = Host.online();
        PersonalActivity personal = personalPage(Host.signedIn()).get();
        Account account = signedInAccount(server);

        // The page takes taps once its profile has loaded.
        Host.waitFor("the name", () -> Host.shows(personal, account.nickname) && !personal.loadingProfile);
        Host.tap(personal, account.nickname);
        ((EditText) Host.dialog().findViewById(R.id.dialogEditInput)).setText("Ann");
        Host.tap("Save");
        Host.waitFor("the new name", () -> Host.shows(personal, "Ann"));
        assertEquals("Ann", account.nickname);

        // A 300 by 200 solid bitmap is encoded as PNG and served from a content URI, so the
        // gallery pick returns real image bytes.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        Shadows.shadowOf(personal.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        Host.tap(personal, "Change profile picture");
        Host.tap("Choose from gallery");
        Intent pick = Shadows.shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // -1 is Activity.RESULT_OK, the value a successful pick returns along with the image's
        // URI.
        Shadows.shadowOf(personal).receiveResult(pick, -1, new Intent().setData(image));
        // The wait also requires saving to be false, so that the upload and the profile update
        // have both finished before the stored bytes are read.
        Host.waitFor("the avatar", () -> account.avatar != null && !personal.saving);
        // The avatar is what was put into the bucket, under the account's own folder.
        byte[] stored = server.media.get(Uri.parse(account.avatar).getPath());
        assertNotNull(stored);
        assertTrue(Uri.parse(account.avatar).getPath().startsWith("/uploads/" + account.userId + "/"));
        // A decoded width of 300 shows that the stored bytes are the picked picture, 300 pixels
        // wide, and not some other image.
        assertEquals(300, android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        Host.tap(personal, "Delete account");
        // The second tap confirms the deletion in the dialog the first tap opened.
        Host.tap("Delete account");
        Host.waitFor("the deletion", () -> !server.exists(account));
        Host.waitFor("the start screen", personal::isFinishing);
        // After the deletion the page finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(personal).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.exists(account));
    }
}
