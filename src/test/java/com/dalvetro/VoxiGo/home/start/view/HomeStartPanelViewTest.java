/*
 * Builds the start panel with no XML attributes and switches recording on and then off. Switching
 * on must show the volume bars. Switching off must hide them and put both a bar level and the idle
 * level back to 0.16, even after the test has set them to other values.
 */
package com.dalvetro.VoxiGo.home.start.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStartPanelViewTest {

    @Test
    public void recordingShowsTheBarsAndStoppingResetsThemToTheIdleLevel() {
        HomeStartPanelView panel = new HomeStartPanelView(RuntimeEnvironment.getApplication(), null);

        panel.setRecordingState(true);
        assertEquals(View.VISIBLE, panel.volumeBars.getVisibility());
        // These values are set after recording starts and differ from 0.16, so the reset on stop
        // can be observed.
        panel.volumeBars.barLevels[3] = 0.9f;
        panel.volumeBars.idleLevel = 0.5f;

        panel.setRecordingState(false);
        assertEquals(View.GONE, panel.volumeBars.getVisibility());
        // A delta of 0 means the level must equal 0.16f exactly.
        assertEquals(0.16f, panel.volumeBars.barLevels[3], 0f);
        assertEquals(0.16f, panel.volumeBars.idleLevel, 0f);
    }
}
