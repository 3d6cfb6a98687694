/*
 * Cached model of a Teldatra device, filled from named properties of its native ADMDevice.
 * setProperties reads every property once, and updateProperties re-reads most of them when the
 * device changes. Both then unpack the packed status word DP2WiFiParam0 into volume, mute, source
 * index and two colour codes, and read capability bits from UnitCapabilityFlag. The getters return
 * these cached values, so they hold data only after one of the two loaders has run. The
 * constructor builds a LegacyRemoteControl, which gives the inherited sendCommand and release a
 * control to act on.
 */
package com.teldatra.remotecontrol;

import android.graphics.Color;

import java.math.BigInteger;
import java.util.Arrays;

public class Teldatra extends Device {

    // Property ids
    public static final String PropertyStringName = "STR_Device_Name";
    public static final String PropertyStringMacAddress = "STR_Device_MacAddress";
    public static final String PropertyStringIPAddress = "STR_Device_IPAddress";
    public static final String PropertyLongUnitCapababilityFlag = "INT_Device_UCS";
    public static final String PropertyLongDeviceVersion = "INT_Device_Version";
    public static final String PropertyLongOwnerID = "INT_Device_OwnerID";
    public static final String PropertyLongStreamID = "INT_Device_StreamID";
    public static final String PropertyLongWiFiRSSI = "INT_Device_WiFi_RSSI";
    public static final String PropertyLongDP2WiFiParam0 = "INT_DP2WIFI_PARAM0";
    public static final String PropertyLongDP2WiFiParam1 = "INT_DP2WIFI_PARAM1";
    public static final String PropertyLongDP2WiFiParam2 = "INT_DP2WIFI_PARAM2";
    public static final String PropertyLongDP2WiFiParam3 = "INT_DP2WIFI_PARAM3";
    public static final String PropertyArrayLongSourcesType = "ARR_Device_SourceTypes";
    public static final String PropertyArrayStringSources = "ARR_Device_Sources";
    

    // Mask for properties
    public static int UCS_REMOTECONTROL = 0x1;
    public static int UCS_STREAMINGENABLED = 0x2;
    public static int UCS_ETHERNETBASED = 0x4;
    public static int UCS_RSSIBAR0 = 0x0;
    public static int UCS_RSSIBAR1 = 0x10;
    public static int UCS_RSSIBAR2 = 0x20;
    public static int UCS_RSSIBAR3 = 0x30;
    public static int airIndex=9;
    public static int ethernetIndex=14;
    
    
    /*TELDATRA properties*/
    private String Name;
    private String MacAddress;
    private String IPAddress;
    private long OwnerID;
    private long StreamID;
    private long WiFiRSSI;
    private long DeviceVersion;
    private long UnitCapabilityFlag;
    private Long[] SourcesType;
    private String[] Sources;
    private long DP2WiFiParam0;
    private long DP2WiFiParam1;
    private long DP2WiFiParam2;
    private long DP2WiFiParam3;
    
    private boolean mute;

    private int volume;
    private int sourceIndex;
    private int sourceColor;
    private int dBColor;

    private boolean isEthernetEnable;
    private boolean hasStreamerActivated;
   

    public enum SourceType {
        Unknown(0), NotAvailable(1), DigitalIn(2), DigitalOut(3), LineIn(4), PhonoIn(5), AnalogOut(6), Noise(7), Sine(8);

        private final int id;

        SourceType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    };

    public Teldatra(String id, ADMDevice admdevice) {
        super(id, admdevice, Device.TELDATRA);
        // The remote control is created with this device already built by super, so its native
        // handle is set before the native control is made.
        remoteControl = new LegacyRemoteControl(this);
        hasDisappeared = false;
    }

    public boolean isUpToDate() {
        // Reads the version live from the native device rather than from the cached DeviceVersion,
        // so it works before setProperties. A null property throws NullPointerException when
        // unboxed. For example, 516 gives false and 517 gives true.
        if ( (Long) nativeDevice.getProperty(PropertyLongDeviceVersion) < 517 )
            return false;
        else
            return true;
    }

    /**
     * Each cast assumes the native property has exactly that boxed type. A null scalar throws
     * NullPointerException on unboxing, and a null array throws NullPointerException at length.
     */
    public void setProperties() {
        MacAddress = (String) nativeDevice.getProperty(PropertyStringMacAddress);
        Name = (String) nativeDevice.getProperty(PropertyStringName);
        OwnerID = (Long) nativeDevice.getProperty(PropertyLongOwnerID);
        StreamID = (Long) nativeDevice.getProperty(PropertyLongStreamID);
        DeviceVersion = (Long) nativeDevice.getProperty(PropertyLongDeviceVersion);
        WiFiRSSI = (Long) nativeDevice.getProperty(PropertyLongWiFiRSSI);
        UnitCapabilityFlag = (Long) nativeDevice.getProperty(PropertyLongUnitCapababilityFlag);
        Object[] sourcesType = (Object[]) nativeDevice.getProperty(PropertyArrayLongSourcesType);
        // copyOf into Long[] throws ArrayStoreException if any element is not a Long. The same
        // holds for String[] below.
        SourcesType = Arrays.copyOf(sourcesType, sourcesType.length, Long[].class);
        Object[] sources = (Object[]) nativeDevice.getProperty(PropertyArrayStringSources);
        Sources = Arrays.copyOf(sources, sources.length, String[].class);
        DP2WiFiParam0 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam0);
        DP2WiFiParam1 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam1);
        DP2WiFiParam2 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam2);
        DP2WiFiParam3 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam3);
        
        // The cast to int happens before the mask, so volume keeps the low 16 bits, in the range 0
        // to 65535. For example, 0x01960032 gives volume 50.
        volume = (int)DP2WiFiParam0 & 0x0000FFFF;
        // Bits 18 to 22 give a source index in the range 0 to 31. For 0x01960032 the mask leaves
        // 0x140000, which shifted right by 18 gives 5.
        sourceIndex = (int)(DP2WiFiParam0 & 0x007C0000) >> 18;
        
        // Bit 17 is mute. In 0x01960032 that bit is set, so mute is true.
        this.mute = BigInteger.valueOf(DP2WiFiParam0).testBit(17);
        
        // Both flags are derived from the capability word read just above. Unlike here,
        // updateProperties recomputes only the Ethernet flag.
        this.isEthernetEnable = (UnitCapabilityFlag & UCS_ETHERNETBASED) != 0;

        this.hasStreamerActivated = (UnitCapabilityFlag & UCS_STREAMINGENABLED) != 0;
        
        // Shifts bind tighter than the mask, so these are the two-bit fields at bits 23 to 24 and
        // 25 to 26. For 0x01960032 sourceColor is 3 and dBColor is 0.
        this.sourceColor = (int) (DP2WiFiParam0 >> 23 & 0x03);
        this.dBColor = (int) (DP2WiFiParam0 >> 25 & 0x03);
    }

    /**
     * Re-reads the same properties as setProperties, except DP2WiFiParam2 and DP2WiFiParam3, and
     * then re-derives the fields unpacked from DP2WiFiParam0. After each check the field holds the
     * freshly read value, with the same null and cast exceptions as setProperties.
     */
    public void updateProperties(String property) {
        String tmpStr;
        Long tmpLong;

        tmpStr = (String) nativeDevice.getProperty(PropertyStringMacAddress);
        if (!tmpStr.equals(MacAddress)) {
            MacAddress = tmpStr;
        }
        tmpStr = (String) nativeDevice.getProperty(PropertyStringName);
        if (!tmpStr.equals(Name)) {
            Name = tmpStr;
        }
        tmpLong = (Long) nativeDevice.getProperty(PropertyLongOwnerID);
        // The Long is unboxed for a numeric comparison with the primitive field.
        if (tmpLong != OwnerID) {
            OwnerID = tmpLong;
        }
        tmpLong = (Long) nativeDevice.getProperty(PropertyLongStreamID);
        if (tmpLong != StreamID) {
            StreamID = tmpLong;
        }
        tmpLong = (Long) nativeDevice.getProperty(PropertyLongDeviceVersion);
        if (tmpLong != DeviceVersion) {
            DeviceVersion = tmpLong;
        }
        tmpLong = (Long) nativeDevice.getProperty(PropertyLongWiFiRSSI);
        if (tmpLong != WiFiRSSI) {
            WiFiRSSI = tmpLong;
        }
        tmpLong = (Long) nativeDevice.getProperty(PropertyLongUnitCapababilityFlag);
        if (tmpLong != UnitCapabilityFlag) {
            UnitCapabilityFlag = tmpLong;
        }
        Object[] sourcesType = (Object[]) nativeDevice.getProperty(PropertyArrayLongSourcesType);
        Long[] tmpLongArray = Arrays.copyOf(sourcesType, sourcesType.length,
                Long[].class);
        if (!tmpLongArray.equals(SourcesType)) {
            SourcesType = tmpLongArray;
        }
        Object[] sources = (Object[]) nativeDevice.getProperty(PropertyArrayStringSources);
        String[] tmpStrArray = Arrays.copyOf(sources, sources.length,
                String[].class);
        if (!tmpStrArray.equals(Sources)) {
            Sources = tmpStrArray;
        }
        long tmpDP2WiFiParam0 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam0);
        if (tmpDP2WiFiParam0 != DP2WiFiParam0) {
            DP2WiFiParam0 = tmpDP2WiFiParam0;
        }
        long tmpDP2WiFiParam1 = (Long) nativeDevice.getProperty(PropertyLongDP2WiFiParam1);
        if (tmpDP2WiFiParam1 != DP2WiFiParam1) {
            DP2WiFiParam1 = tmpDP2WiFiParam1;
        }
        
        volume = (int)DP2WiFiParam0 & 0x0000FFFF;
        sourceIndex = (int)(DP2WiFiParam0 & 0x007C0000) >> 18;
        
        // Tests bit 2, the same bit as UCS_ETHERNETBASED (0x4). hasStreamerActivated is not
        // refreshed here.
        this.isEthernetEnable = BigInteger.valueOf(UnitCapabilityFlag).testBit(2);
        
        this.mute = BigInteger.valueOf(DP2WiFiParam0).testBit(17);
        
        this.sourceColor = (int) (DP2WiFiParam0 >> 23 & 0x03);
        this.dBColor = (int) (DP2WiFiParam0 >> 25 & 0x03);
    }

    public String getName() {
        return Name;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public long getOwnerID() {
        return OwnerID;
    }

    public long getStreamID() {
        return StreamID;
    }

    public long getWiFiRSSI() {
        return WiFiRSSI;
    }

    public long getDeviceVersion() {
        return DeviceVersion;
    }

    public long getUnitCapabilityFlag() {
        return UnitCapabilityFlag;
    }

    public Long[] getSourcesType() {
        return SourcesType;
    }

    public String[] getSources() {
        return Sources;
    }

    public long getDP2WiFiParam0() {
        return DP2WiFiParam0;
    }

    public long getDP2WiFiParam1() {
        return DP2WiFiParam1;
    }

    public long getDP2WiFiParam2() {
        return DP2WiFiParam2;
    }

    public long getDP2WiFiParam3() {
        return DP2WiFiParam3;
    }
    
    /**
     * Maps the two-bit sourceColor code to an Android colour int. A code of 1 gives gray, 2 and 3
     * give fixed ARGB constants, and 0 gives white. The default branch also catches any other
     * value.
     */
    public int getSourceColor() {
        int retval;
        switch (sourceColor) {
        case 0x1:
            retval = Color.GRAY;
            break;
        case 0x2:
            retval = 0xFFE57412;
            break;
        case 0x3:
            retval = 0xFFE45E28;
            break;
        default:
            retval = Color.WHITE;
            break;
        }
        return retval;
    }
    
    /**
     * Uses the same code-to-colour mapping as getSourceColor, applied to the dBColor field.
     */
    public int getdBColor() {
        int retval;
        switch (dBColor) {
        case 0x1:
            retval = Color.GRAY;
            break;
        case 0x2:
            retval = 0xFFE57412;
            break;
        case 0x3:
            retval = 0xFFE45E28;
            break;
        default:
            retval = Color.WHITE;
            break;
        }
        return retval;
        
    }

    // Power Management
    public boolean supportsPowerSwitch() {
        // Uses the cached DeviceVersion, so it returns false until setProperties or
        // updateProperties has run. Version 528 or above returns true.
        if (DeviceVersion >= 528)
            return true;
        else
            return false;
    }
    public boolean isPoweredOn() {
        // BigInteger.valueOf keeps the full long value, so bit 31 is tested without the sign
        // problems an int cast would bring.
        return BigInteger.valueOf(DP2WiFiParam0).testBit(31);
    }
    
    public boolean isEnableForStreaming() {
        return hasStreamerActivated;
    }
    
    public boolean isEthernetEnable() {
        return isEthernetEnable;
    }
    
    public int getVolume() {
        return volume;
    }
    
    public int getSourceIndex() {
        return sourceIndex;
    }
    
    public boolean getMute() {
        return mute;
    }
}
