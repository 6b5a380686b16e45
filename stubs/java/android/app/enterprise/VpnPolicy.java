/*
 * Stand-in for Samsung SAFE's android.app.enterprise.VpnPolicy. Not the real SDK: profiles are
 * kept in StandInDevice.vpnProfiles by profile name.
 */
package android.app.enterprise;

import android.util.Log;

public class VpnPolicy {

    private final StandInDevice device;

    public VpnPolicy(StandInDevice device) {
        this.device = device;
    }

    /** false without name, server or type, or if a profile of that name exists. */
    public boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profile.serverName == null || profile.vpnType == null) {
            return false;
        }
        synchronized (device.vpnProfiles) {
            if (device.vpnProfiles.containsKey(profile.profileName)) {
                return false;
            }
            device.vpnProfiles.put(profile.profileName, profile);
        }
        Log.d("VpnPolicy", "created VPN profile " + profile.profileName + " (" + profile.vpnType + ")");
        return true;
    }

    public void deleteProfile(String profileName) {
        device.vpnProfiles.remove(profileName);
    }

    /** The server of the profile, null if there is no such profile. */
    public String getServerName(String profileName) {
        VpnAdminProfile p = device.vpnProfiles.get(profileName);
        return p == null ? null : p.serverName;
    }
}
