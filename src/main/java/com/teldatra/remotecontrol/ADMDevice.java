/*
 * Java handle for one native device that takes a native reference when created, reads named
 * properties and releases them.
 */
package com.teldatra.remotecontrol;

public class ADMDevice {
	long pointer;

	ADMDevice(long pointer) {
		this.pointer = pointer;
		takeRef();
	}

	public long getPointer() {
		return pointer;
	}

	private native void takeRef();
	public native Object getProperty(String name);
	public native void release();
}
