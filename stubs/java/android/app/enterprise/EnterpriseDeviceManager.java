/*
 * Stand-in for Samsung SAFE's android.app.enterprise.EnterpriseDeviceManager (the firmware's
 * "enterprise_policy" system service). Not the real SDK: it stands for a Samsung device whose
 * policies are kept in memory (StandInDevice) and whose device actions are only recorded.
 *
 * The SAFE version of the stand-in device is the system property "standin.safe.version":
 * version x 1000 ("5400") or a version string ("5.4", "4.0.1" = 4010). Default 5400 (SAFE 5.4,
 * the newest the app knows); "0" = no Samsung firmware. getEnterpriseSdkVer() answers it.
 * The KNOX version is set the same way, see com.sec.enterprise.knox.EnterpriseKnoxManager.
 *
 * The host glue makes one with new EnterpriseDeviceManager(context) and registers it as the
 * "enterprise_policy" system service; each new one is a fresh device (StandInDevice.current()).
 */
package android.app.enterprise;

import android.content.Context;
import android.util.Log;

public class EnterpriseDeviceManager {

    public static final String SAFE_VERSION_PROPERTY = "standin.safe.version";

    private final StandInDevice device;

    public EnterpriseDeviceManager(Context context) {
        device = new StandInDevice(context);
        StandInDevice.setCurrent(device);
    }

    /** The stand-in device's state, for tests. */
    public StandInDevice getStandInDevice() {
        return device;
    }

    /** SAFE version x 1000 (5400 = SAFE 5.4), 0 = no SAFE. Read from "standin.safe.version". */
    public int getEnterpriseSdkVer() {
        return readVersion(SAFE_VERSION_PROPERTY, 5400);
    }

    /** Reads a version property: "5400", "5.4" or "4.0.1"; unset = def, unreadable = 0. */
    public static int readVersion(String property, int def) {
        String value = System.getProperty(property);
        if (value == null || value.trim().length() == 0) {
            return def;
        }
        try {
            String[] parts = value.trim().split("\\.");
            if (parts.length == 1) {
                return Integer.parseInt(parts[0]);
            }
            int version = Integer.parseInt(parts[0]) * 1000 + Integer.parseInt(parts[1]) * 100;
            if (parts.length > 2) {
                version += Integer.parseInt(parts[2]) * 10;
            }
            return version;
        } catch (NumberFormatException e) {
            Log.e("EnterpriseDeviceManager", "unreadable " + property + ": " + value);
            return 0;
        }
    }

    public ApnSettingsPolicy getApnSettingsPolicy() { return new ApnSettingsPolicy(device); }
    public ApplicationPolicy getApplicationPolicy() { return new ApplicationPolicy(device.owner); }
    public BluetoothPolicy getBluetoothPolicy() { return new BluetoothPolicy(device.owner); }
    public DeviceInventory getDeviceInventory() { return new DeviceInventory(); }
    public EmailAccountPolicy getEmailAccountPolicy() { return new EmailAccountPolicy(device.owner); }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return new ExchangeAccountPolicy(device.owner); }
    public LocationPolicy getLocationPolicy() { return new LocationPolicy(device.owner); }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return new PhoneRestrictionPolicy(device.owner); }
    public RestrictionPolicy getRestrictionPolicy() { return new RestrictionPolicy(device.owner); }
    public RoamingPolicy getRoamingPolicy() { return new RoamingPolicy(device.owner); }
    public SecurityPolicy getSecurityPolicy() { return new SecurityPolicy(device); }
    public VpnPolicy getVpnPolicy() { return new VpnPolicy(device); }
    public WifiPolicy getWifiPolicy() { return new WifiPolicy(device.owner); }

    /** Whether the admin app may be uninstalled by the user. */
    public boolean getAdminRemovable() {
        return device.adminRemovable;
    }

    public boolean setAdminRemovable(boolean removable) {
        device.adminRemovable = removable;
        Log.d("EnterpriseDeviceManager", "admin removable = " + removable);
        return true;
    }
}
