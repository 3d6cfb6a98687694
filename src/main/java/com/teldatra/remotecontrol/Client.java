/*
 * Holds a native client created during field initialization, before the constructor body runs. Its
 * device appeared, updated and disappeared callbacks pass each ADMDevice straight to the
 * DeviceManager given at construction.
 */
package com.teldatra.remotecontrol;

import com.teldatra.remote.DeviceManager;

public class Client {
    private String TAG = "Client Java";
    long pointer = createClient();
    DeviceManager mDeviceManager;

    public Client(DeviceManager deviceManager) {
        mDeviceManager = deviceManager;
    }

    public void onDeviceAppeared(ADMDevice nadmdevice) {
        mDeviceManager.onDeviceAppeared(nadmdevice);
    }

    public void onDeviceUpdated(ADMDevice nadmdevice, String property) {
        mDeviceManager.onDeviceUpdated(nadmdevice, property);
    }

    public void onDeviceDisappeared(ADMDevice nadmdevice) {
        mDeviceManager.onDeviceDisappeared(nadmdevice);
    }

    private native long createClient();

    public native void releaseClient();
}
