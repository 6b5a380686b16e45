/*
 * Stand-in for Samsung SAFE's android.app.enterprise.DeviceInventory. Not the real SDK: the
 * stand-in SAFE licence is never active, so the call the app uses as licence probe always throws.
 */
package android.app.enterprise;

public class DeviceInventory {

    /** Always throws: the licence (see license.EnterpriseLicenseManager) is never active. */
    public long getBytesReceivedWiFi() {
        throw new SecurityException("Admin does not have the SAFE licence permission (stand-in licence is never active)");
    }
}
