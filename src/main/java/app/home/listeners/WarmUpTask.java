/*
 * Runnable whose kind picks which other class's static member it reads. No case writes any field,
 * and kind 0 and values above 3 do nothing.
 */
package app.home.listeners;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import app.logview.LogOverlay;

import java.util.regex.Pattern;

public final class WarmUpTask implements Runnable {
    /**
     * Values 0 to 3 pick a case; any other value takes the default.
     */
    public final int kind;

    public WarmUpTask(int kind) {
        this.kind = kind;
    }

    // Each case only touches a static member of another class
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                return;
            }
            case 1: {
                LogOverlay overlay = LogOverlay.INSTANCE;
                return;
            }
            case 2: {
                // Reading a static object field, as here and in case 1, initializes the owning
                // class if that has not happened yet.
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                return;
            }
            case 3: {
                boolean running = BleVoiceForegroundService.serviceRunning;
                return;
            }
            default: {
                // The transport alarm's empty completion step: nothing to touch.
                return;
            }
        }
    }

}
