package com.dalvetro.VoxiGo;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's audio routes (robolectric.properties installs it): each context has its own
 * AudioManager, but the phone has one set of routes, so every AudioManager lists the routes added
 * to the application's (such as the earbuds' Bluetooth route) and the phone's built-in speaker.
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {
    @RealObject
    private AudioManager realManager;

    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int flags) {
        List<AudioDeviceInfo> devices = new ArrayList<>(Arrays.asList(super.getDevices(flags)));
        AudioManager phone = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        if (phone != realManager) {
            for (AudioDeviceInfo route : ((HostAudioManager) Shadow.extract(phone)).ownDevices(flags)) {
                if (!devices.contains(route)) {
                    devices.add(route);
                }
            }
        }
        if ((flags & AudioManager.GET_DEVICES_OUTPUTS) != 0) {
            devices.add(sink(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "", "Phone speaker"));
        }
        return devices.toArray(new AudioDeviceInfo[0]);
    }

    /** An output route of the phone, as the platform describes one: a sink with its address and name. */
    public static AudioDeviceInfo sink(int type, String address, String name) {
        AudioDeviceInfo route = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(route, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(port, "mAddress", address);
        ReflectionHelpers.setField(port, "mName", name);
        return route;
    }

    private AudioDeviceInfo[] ownDevices(int flags) {
        return super.getDevices(flags);
    }
}
