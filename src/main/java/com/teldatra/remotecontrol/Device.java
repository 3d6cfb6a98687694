/*
 * One remote device that pairs its native handle with an id, a type code and a RemoteControl that
 * subclasses must assign. It implements AudioControler by unboxing the value according to the type
 * tag and calling the RemoteControl setter of the same kind. A disappeared flag lets a device
 * object stay in place while it is absent and be revived later through newInstance and
 * signalDeviceAppeared. Release frees the control first and then the native device.
 */
package com.teldatra.remotecontrol;

/**
 * Device class. Contains information about the device.
 *
 */
public class Device implements AudioControler {
    public static final int TELDATRA = 0;

    protected ADMDevice nativeDevice;
    protected String id;
    protected int type;
    /**
     * Starts false by default. Only the two signal methods change it, and the Teldatra constructor
     * clears it explicitly.
     */
    protected boolean hasDisappeared;
    /**
     * Left null here. A subclass constructor must assign it, because sendCommand and release
     * dereference it without a check.
     */
    protected RemoteControl remoteControl;

    /**
     * @param id
     *            device id.
     */
    public Device(String id, ADMDevice admdevice, int type) {
	this.nativeDevice = admdevice;
        this.id = id;
        this.type = type;
    }

    public int getType()
    {
	return this.type;
    }

    public ADMDevice getADMDevice() {
    	return nativeDevice;
    }
    
    /**
     * Replaces only the native handle and keeps the id, type and disappeared flag, so one Device
     * object can outlive several native handles.
     */
    public void newInstance(ADMDevice _nativeDevice) {
        this.nativeDevice = _nativeDevice;
    }
    
    public String getID() {
	return id;
    }
    
    public void signalDeviceDisappeared() {
        hasDisappeared = true;
    }
    
    public void signalDeviceAppeared() {
        hasDisappeared = false;
    }
    
    public boolean hasDisappeared() {
        return hasDisappeared;
    }

    /**
     * Frees the remote control before the native device it was created for.
     */
    public void release() {
        remoteControl.release();
    	nativeDevice.release();
    }

    protected void finalize() throws Throwable {
        try {
            super.finalize();
            nativeDevice.release();
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * The boxed class of value must match type, or the cast throws ClassCastException; null
     * throws NullPointerException. An unknown type returns -1 and sends nothing.
     */
    public int sendCommand(Object value, int type, int controlID) {
        int retval;
        switch(type)
        {
        case TYPE_FLOAT :
        	float floatValue = (Float) value;
        	retval = remoteControl.setFloatControlValue(floatValue, controlID);
            break;
        case TYPE_INT :
        	int intValue = (Integer) value;
			retval = remoteControl.setIntegerControlValue(intValue, controlID);
		    break; 
        case TYPE_BOOLEAN :
        	boolean booleanValue = (Boolean) value;
			retval = remoteControl.setBooleanControlValue(booleanValue, controlID);
		    break; 
        default :
        	retval = -1;
        	break;
        }
        return retval;
    }
}
