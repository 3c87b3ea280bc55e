package com.dalvetro.VoxiGo;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's playback (robolectric.properties installs it): a track asked to play on one of the
 * phone's outputs is routed there, where Robolectric's native stand-in refuses every route.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected boolean native_setOutputDevice(int deviceId) {
        return true;
    }
}
