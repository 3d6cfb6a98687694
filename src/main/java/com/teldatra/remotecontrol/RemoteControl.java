/*
 * Abstract base for a native remote control whose address is kept in pointer. Values are set by
 * control id through one native setter per value kind: float, integer or boolean. The setters
 * return an int status, and finalize calls release during garbage collection.
 */
package com.teldatra.remotecontrol;

/**
 * RemoteControl class.
 * Base of all RemoteControl.
 *
 */
public abstract class RemoteControl {
    protected long pointer;

    protected void finalize() throws Throwable {
        try {
            super.finalize();
            release();
        } catch (Throwable e) {
            throw e;
        }
    }
    
    /**
     * Control ids 0 to 7, grouped so that each name's prefix gives the setter that takes its
     * value: Float ids go to setFloatControlValue, and so on.
     */
    public static final int FloatVolume=0;
    public static final int FloatBass=1;
    public static final int FloatTreble=2;
    public static final int IntegerSource=3;
    public static final int IntegerBalance=4;
    public static final int BooleanMute=5;
    public static final int BooleanPhase=6;
    public static final int BooleanPower=7;

    public native int setFloatControlValue(float value, int controlID);
    public native int setIntegerControlValue(int value, int controlID);
    public native int setBooleanControlValue(boolean value, int controlID);
    public native void release();
}
