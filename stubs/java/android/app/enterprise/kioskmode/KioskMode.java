/*
 * Stand-in for Samsung SAFE's android.app.enterprise.kioskmode.KioskMode. Not the real SDK: the
 * kiosk home package is StandInDevice.kioskHomePackage; flags go to the owner Space.settings as
 * "KioskMode.<method>" -> Boolean and blocked keys as "KioskMode.allowHardwareKeys.<keyCode>".
 */
package android.app.enterprise.kioskmode;

import android.app.enterprise.StandInDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KioskMode {

    private final StandInDevice device;

    private KioskMode(StandInDevice device) {
        this.device = device;
    }

    /** The kiosk mode of the current stand-in device. */
    public static KioskMode getInstance(Context context) {
        return new KioskMode(StandInDevice.current());
    }

    /** null while kiosk mode is off. */
    public String getKioskHomePackage() {
        return device.kioskHomePackage;
    }

    public void enableKioskMode(String kioskPackage) {
        // Kiosk mode changes at once here and no result broadcast follows; on a device, enabling
        // is asynchronous and its result comes by broadcast.
        device.kioskHomePackage = kioskPackage;
        device.record("enableKioskMode " + kioskPackage);
    }

    public void disableKioskMode() {
        device.kioskHomePackage = null;
        device.record("disableKioskMode");
    }

    public boolean allowTaskManager(boolean allow) { return device.owner.set("KioskMode.allowTaskManager", allow); }
    public boolean allowMultiWindowMode(boolean allow) { return device.owner.set("KioskMode.allowMultiWindowMode", allow); }
    public boolean hideStatusBar(boolean hide) { return device.owner.set("KioskMode.hideStatusBar", hide); }
    public boolean hideNavigationBar(boolean hide) { return device.owner.set("KioskMode.hideNavigationBar", hide); }

    /** Allows or blocks the given KeyEvent codes; answers the codes that were applied. */
    public List<Integer> allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        List<Integer> applied = new ArrayList<Integer>();
        if (keyCodes != null) {
            for (Integer key : keyCodes) {
                device.owner.set("KioskMode.allowHardwareKeys." + key, allow);
                applied.add(key);
            }
        }
        return applied;
    }
}
