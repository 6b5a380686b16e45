/*
 * Finds the installed VPN client package and reads its profile settings from stored preferences.
 * Profile availability comes from a boolean preference, and the profile list comes from a
 * Base64-encoded JSON array preference. isAnyConnectInstalled probes packageNames through the
 * package manager of the running ApptecClientService and caches the first hit in a static field.
 * getSuitableAnyConnectPackageName picks a variant from the device's root status and the
 * isSamsungSafeInstalled result. Both of these return false or null while
 * ApptecClientService.instance is unset.
 */
package com.belnenor.android.mdm.safe.anyconnect;

import android.content.pm.PackageManager;
import android.util.Base64;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import org.json.JSONArray;

public class AnyConnectHelper {
    public static final String anyConnectICS = "com.cisco.anyconnect.vpn.android.avf";
    public static final String anyConnectRoot = "com.cisco.anyconnect.vpn.android.rooted";
    public static final String anyConnectSamsungPre2011 = "com.cisco.anyconnect.vpn.android";
    public static final String anyConnectHTC = "com.cisco.anyconnect.vpn.android.hts";
    public static final String anyConnectSamsung = "com.cisco.anyconnect.vpn.android.samsung";

    /**
     * The array order is the probe order in isAnyConnectInstalled, so the earliest installed entry
     * wins.
     */
    public final static String[] packageNames = new String[]{anyConnectICS, anyConnectRoot, anyConnectSamsungPre2011, anyConnectSamsung, anyConnectHTC};

    /**
     * A static cache shared by every caller; it is only overwritten when a later scan finds a
     * different installed package and is never reset to null.
     */
    static private String installedPackageName = null;

    public static boolean isAnyConnectVPNProfilesAvailable(){
        return isThereAnEntryInTheProfileThatIndicatesThatAnyConnectShouldBeInstalled();
    }

    private static boolean isThereAnEntryInTheProfileThatIndicatesThatAnyConnectShouldBeInstalled() {
        return ApptecPreferences.getPreferenceAsBoolean("hasCiscoProfileVPN", false);
    }

    public static JSONArray getAnyConnectVPNProfiles() {
        JSONArray vp = null;
        try {
            // Any failure while decoding or parsing, including a missing preference, is caught
            // below, and the method then returns null.
            String vpnListBase64Encoded = ApptecPreferences.getPreference("ciscovpnlist", null);
            String vpnListJSONEncoded = new String(Base64.decode(vpnListBase64Encoded, Base64.NO_WRAP));
            vp = new JSONArray(vpnListJSONEncoded);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return vp;
    }

    public static boolean isAnyConnectInstalled(){
        boolean result  = false;

        if(ApptecClientService.instance == null){
            return result;
        }

        PackageManager pm = ApptecClientService.instance.getPackageManager();

        // Fast path: the cached package is checked first. If it has been uninstalled, the full
        // scan below runs.
        if(null != installedPackageName){
            try {
                pm.getPackageInfo(installedPackageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {}
        }

        for(int i =0;i < packageNames.length; i++){
            try {
                pm.getPackageInfo(packageNames[i], 0);
                installedPackageName = packageNames[i];
                return true;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return result;
    }

    public static String getSuitableAnyConnectPackageName() {
        if(ApptecClientService.instance == null){
            return null;
        }

        boolean isRooted = ApptecDeviceInfo.isDeviceRooted();
        int res = ApptecDeviceInfo.isSamsungSafeInstalled(ApptecClientService.instance, false);
        // For example, res 0 or -1 gives the rooted or ICS name depending on isRooted, 1000 gives
        // anyConnectSamsungPre2011, and any other value such as 2000 gives anyConnectSamsung.
        if(res == 0 || res == -1)
            return isRooted ? anyConnectRoot : anyConnectICS;
        else if(res == 1000)
            return anyConnectSamsungPre2011;
        else
            return anyConnectSamsung;
    }
}
