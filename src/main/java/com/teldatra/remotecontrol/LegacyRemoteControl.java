/*
 * Remote control for a Teldatra device, whose native side is created from that device.
 */
package com.teldatra.remotecontrol;

public class LegacyRemoteControl extends RemoteControl {

    public LegacyRemoteControl(Teldatra device) {
        createLegacyRemoteControl(device);
    }

    private native void createLegacyRemoteControl(Device device);
}
