/*
 * Stand-in for Samsung SAFE's android.app.enterprise.RestrictionPolicy (device or KNOX container).
 * Not the real SDK: each restriction is stored in Space.settings as "RestrictionPolicy.<method>"
 * -> Boolean; every call answers true.
 */
package android.app.enterprise;

/**
 * Every public method goes through the private set, which adds the class prefix to the method
 * name, so a key such as RestrictionPolicy.allowWiFi holds the last value given and a later call
 * overwrites it.
 */
public class RestrictionPolicy {

    private final StandInDevice.Space space;

    public RestrictionPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    private boolean set(String name, boolean value) {
        return space.set("RestrictionPolicy." + name, value);
    }

    public boolean allowFactoryReset(boolean allow) { return set("allowFactoryReset", allow); }
    public boolean allowGoogleCrashReport(boolean allow) { return set("allowGoogleCrashReport", allow); }
    public boolean allowOTAUpgrade(boolean allow) { return set("allowOTAUpgrade", allow); }
    public boolean allowPowerOff(boolean allow) { return set("allowPowerOff", allow); }
    public boolean allowSDCardWrite(boolean allow) { return set("allowSDCardWrite", allow); }
    public boolean allowUsbHostStorage(boolean allow) { return set("allowUsbHostStorage", allow); }
    public boolean allowWiFi(boolean allow) { return set("allowWiFi", allow); }
    public boolean setBackup(boolean enable) { return set("setBackup", enable); }
    public boolean setBluetoothTethering(boolean enable) { return set("setBluetoothTethering", enable); }
    public boolean setClipboardEnabled(boolean enable) { return set("setClipboardEnabled", enable); }
    public boolean setEnableNFC(boolean enable) { return set("setEnableNFC", enable); }
    public boolean setMicrophoneState(boolean enable) { return set("setMicrophoneState", enable); }
    public boolean setMockLocation(boolean allow) { return set("setMockLocation", allow); }
    public boolean setScreenCapture(boolean allow) { return set("setScreenCapture", allow); }
    public boolean setSdCardState(boolean enable) { return set("setSdCardState", enable); }
    public boolean setUsbDebuggingEnabled(boolean enable) { return set("setUsbDebuggingEnabled", enable); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("setUsbMediaPlayerAvailability", enable); }
}
