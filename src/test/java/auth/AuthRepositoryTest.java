/*
 * Checks how AuthRepository classifies a sign-in identifier under the startup country saved
 * through VoxiUtils, and how it normalizes a phone number. Each repository is built only after its
 * country is saved, so the order of those two steps matters.
 */
package auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.network.VoxiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAccountIsAnEmailEverywhereAndAPhoneOnlyInChina() {
        VoxiUtils.saveStartupCountry(context, "US", "test");
        AuthRepository abroad = new AuthRepository(context);
        assertEquals(3, abroad.detectAccountType("ann@example.com"));
        assertEquals(1, abroad.detectAccountType("+86 138-1234-5678"));

        VoxiUtils.saveStartupCountry(context, "CN", "test");
        AuthRepository china = new AuthRepository(context);
        assertEquals(2, china.detectAccountType("+86 138-1234-5678"));
        assertEquals(1, china.detectAccountType("12345"));
        assertEquals(1, china.detectAccountType("  "));
        // The +86 prefix, the spaces and the dashes are all dropped, which leaves the eleven
        // digits 13812345678.
        assertEquals("13812345678", AuthRepository.normalizePhone("+86 138-1234-5678"));
    }
}
