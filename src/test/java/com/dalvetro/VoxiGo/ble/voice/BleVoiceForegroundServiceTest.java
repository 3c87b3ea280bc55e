/*
 * Checks that starting the voice service puts it in the foreground with a notification.
 */
package com.dalvetro.VoxiGo.ble.voice;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BleVoiceForegroundServiceTest {

    @Test
    public void theVoiceServiceRunsInTheForegroundWithItsNotification() {
        // The service is created and then given one start command, with flags 0 and start id 1.
        BleVoiceForegroundService service = Robolectric.buildService(BleVoiceForegroundService.class)
                .create().startCommand(0, 1).get();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());
    }
}
