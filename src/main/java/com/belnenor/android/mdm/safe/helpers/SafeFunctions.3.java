package com.belnenor.android.mdm.safe.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApnSettings;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.VpnPolicy;
import android.content.Context;
import android.util.Log;
import com.belnenor.android.mdm.safe.model.ApptecAssetData;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.json.JSONObject;

public class SafeFunctions  {

    private EnterpriseDeviceManager edm;
    private int safeVersion = -1;
    private String credentialStorePassword = "CREDENTIAL_STORE_PASSWORD_PLACEHOLDER";

    /**
     * Converts an apn hashmap to Samsung SAFE APN settings
     * @return the APN settings, or null if SAFE isn't initialized
     */
    @SuppressWarnings("deprecation")
    public ApnSettings getApnSettings(HashMap<String,String> settings, long id){
        // Returns null before touching the settings map when SAFE is not initialized, so callers
        // must check for null.
        if(!isInited()){
            return null;
        }

        ApnSettings mApn = new ApnSettings();

        String displayName = "";//general ones
        String apnName = "";
        int authType = -1;
        String mcc = "";
        String mnc = "";
        String serverAddress = "";
        int serverPort = -1;
        String serverProxy = "";
        String mmsAddress = "";
        String mmsPort = "";
        String mmsProxy = "";
        String username = "";
        String password = "";
        String type = "";

        if(settings.containsKey("apnName")){
            apnName = settings.get("apnName");
        }

        if(settings.containsKey("displayName")){
            displayName = settings.get("displayName");
            // An empty display name falls back to apnName. That only works because apnName is read
            // first. If the key is missing entirely, the name stays "".
            if (displayName.length() == 0) displayName=apnName;
        }

        if(settings.containsKey("authType")){
            // A non-numeric or missing authType becomes -1, and so does a bad serverPort.
            authType = getInt(settings.get("authType"), -1);
        }
        if(settings.containsKey("mcc")){
            String tmpMcc = settings.get("mcc");
            // Spaces are stripped, so " " counts as empty. An empty value is filled from asset
            // AT062 unless that asset reads "-", in which case mcc stays "".
            tmpMcc = tmpMcc.replace(" ", "");
            if (tmpMcc.length()==0) {
                String SimMCC = ApptecAssetData.getInstance().getAssetData("AT062").getValue();
                if(!SimMCC.equals("-")){
                    mcc = SimMCC;
                }
            }
            else {
                mcc = tmpMcc;
            }
        }

        if(settings.containsKey("mnc")){
            String tmpMnc = settings.get("mnc");
            tmpMnc = tmpMnc.replace(" ", "");
            // Same rule as mcc, using asset AT063.
            if (tmpMnc.length() == 0) {
                String SimMNC = ApptecAssetData.getInstance().getAssetData("AT063").getValue();
                if (!SimMNC.equals("-")) {
                    mnc = SimMNC;
                }
            }
            else {
                mnc = tmpMnc;
            }
        }

        if(settings.containsKey("serverAddress")){
            serverAddress = settings.get("serverAddress");
        }

        if(settings.containsKey("serverPort")){
            serverPort = getInt(settings.get("serverPort"), -1);
        }

        if(settings.containsKey("serverProxy")){
            serverProxy = settings.get("serverProxy");
        }

        if(settings.containsKey("mmsAddress")){
            mmsAddress = settings.get("mmsAddress");
        }

        if(settings.containsKey("mmsPort")){
            mmsPort = settings.get("mmsPort");
        }

        if(settings.containsKey("mmsProxy")){
            mmsProxy = settings.get("mmsProxy");
        }

        if(settings.containsKey("username")){
            username = settings.get("username");
        }

        if(settings.containsKey("password")){
            password = settings.get("password");
        }

        if(settings.containsKey("type")){
            type = settings.get("type");
        }

        mApn.apn = apnName;
        mApn.name = displayName;
        mApn.authType = authType;
        mApn.mcc = mcc;
        mApn.mnc = mnc;
        mApn.server = serverAddress;
        mApn.port = serverPort;
        mApn.proxy = serverProxy;
        mApn.mmsc = mmsAddress;
        mApn.mmsProxy = mmsProxy;
        mApn.mmsPort = mmsPort;
        mApn.user = username;
        mApn.password = password;
        mApn.type = type;

        // Both -1 and 0 mean a new APN, so the id field is left unset. Any other value targets an
        // existing APN for editing.
        if(id != -1 && id != 0){
            //we edit the apn
            mApn.id = id;
        }
        return mApn;

    }

    /**
     * Checks whether the password quality is at least equal to the required one.
     *
     * @return true when the password quality is sufficient, false otherwise
     */
    private boolean isPasswordQualitySufficient() {
        // Relies on ApptecClientService.instance having been set before this call.
        DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isActivePasswordSufficient();

    }

    /**
     * Applies the VPN profile changes through the Samsung SAFE VPN API
     * @param cr
     */
    public void processVPNSettings(ApptecProfile.CompareResult cr){
        if(!isInited())return;

        //first check if credential storage is usable
        SecurityPolicy sp = edm.getSecurityPolicy();

        // Status codes handled below are 3 (uninitialized), 2 (locked) and 1 (usable). A
        // successful step in one branch refreshes credentialStoreStatus, so one call can walk from
        // 3 through 2 to 1.
        int credentialStoreStatus = sp.getCredentialStorageStatus();
        // 3: uninitialized
        if(credentialStoreStatus == 3){
            Log.e("BelneNor: vpn", "can't create vpn, Credential Storage is uninitialized");
            Log.v("BelneNor: safeVersion", String.valueOf(safeVersion));
            // safeVersion uses 2000-2999 for SAFE 2.x and 3000 and up for 3.x or later. Below 2000
            // nothing is tried here, and the status stays 3, which ends in the "still locked" log.
            if(safeVersion >= 2000 && safeVersion < 3000){
                Log.v("BelneNor: vpn", "SAFE Version is 2.x => try to init Credential Storage");
                boolean result = sp.setCredentialStoragePassword(credentialStorePassword);
                if(!result){
                    Log.e("BelneNor: vpn", "failed to init Credential Storage");
                    return;
                }
                credentialStoreStatus = sp.getCredentialStorageStatus();
            }
            else if (safeVersion >= 3000) {
                ApptecAdminFunctions.higherPasswordQuality();
                if (!isPasswordQualitySufficient()) {
                    Log.e("BelneNor: vpn", "Can't create vpn, Credential Storage is locked, probably because of insufficient password");
                    return;
                }
            }
        }
        // 2: locked
        if(credentialStoreStatus == 2){
            Log.e("BelneNor: vpn", "can't create vpn, Credential Storage is locked");
            Log.v("BelneNor: safeVersion", String.valueOf(safeVersion));
            if(safeVersion >= 2000 && safeVersion < 3000) {
                Log.v("BelneNor: vpn", "SAFE Version is 2.x => try to unlock Credential Storage");
                boolean success = sp.unlockCredentialStorage(credentialStorePassword);
                if(!success){
                    Log.e("BelneNor: vpn", "Unlocking Credential Storage failed");
                    return;
                }
                Log.v("BelneNor: vpn", "Unlocking Credential Storage was successful");
                credentialStoreStatus = sp.getCredentialStorageStatus();
            } else {
                // Versions below 2000 leave the store locked and return without touching any VPN.
                if (safeVersion < 3000) return;
                ApptecAdminFunctions.higherPasswordQuality();
                if (!isPasswordQualitySufficient()) {
                    Log.e("BelneNor: vpn", "Can't create vpn, Credential Storage is locked, probably because of insufficient password");
                    return;
                }
                // Re-read so that a store unlocked by the stronger device password goes on into
                // the usable block.
                credentialStoreStatus = sp.getCredentialStorageStatus();
            }

        }
        // 1: usable
        if(credentialStoreStatus == 1){
            VpnPolicy vpnSettingsPolicy = edm.getVpnPolicy();

            // cr.data maps a form id to that VPN's settings. A null map counts as empty, so every
            // VPN saved in "samsung-vpns" is then marked deleted.
            HashMap<String, HashMap<String, String>> list = cr.data;
            if (list == null) {
                list = new HashMap<String, HashMap<String, String>>();
            }
            // Persisted map from form id to the profile name given to SAFE. It is the only record
            // of which device VPNs this code created, and it is saved back at the end even when a
            // pass failed part way.
            JSONObject idToVPNName = JSONSaver.getCollection("samsung-vpns");
            Vector<String> deleted = cr.deleted;
            Vector<String> changed = cr.changed;
            Vector<String> added = cr.added;
            Vector<String> notChanged = cr.notChanged;

            // Saved ids that no longer appear in the profile data are added to cr.deleted. These
            // Vectors are the caller's own, so the caller sees these additions.
            Iterator<String> i = idToVPNName.keys();
            while (i.hasNext()) {
                String formId = i.next();
                if (!list.containsKey(formId)) {
                    deleted.add(formId);
                }
            }
            // Each pass has its own try. One exception stops the rest of that pass but not the
            // passes after it.
            try {
                for (String formId : deleted) {
                    // has() guards ids that were deleted but never created here. The mapping is
                    // dropped only after deleteProfile returns without throwing.
                    if (idToVPNName.has(formId)) {
                        String vpnId = idToVPNName.getString(formId);
                        vpnSettingsPolicy.deleteProfile(vpnId);
                        idToVPNName.remove(formId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A change is applied as delete then create. If create fails, the old profile is
                // already gone, but the saved map still holds its name.
                for (String formId : changed) {
                    if (idToVPNName.has(formId)) {
                        String vpnId = idToVPNName.getString(formId);

                        if (list.containsKey(formId)) {
                            vpnSettingsPolicy.deleteProfile(vpnId);
                            VpnAdminProfile vpn = getVpnProfile(list.get(formId));
                            boolean success = vpnSettingsPolicy.createProfile(vpn);
                            if (!success) {
                                Log.e("BelneNor: VPN ERROR", "Couldn't change VPN " + formId);
                            }
                        }
                    } else {
                        added.add(formId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // An unchanged id is re-added when it was never created, or when SAFE no longer
                // knows its profile (null server name). That way, profiles removed on the device
                // are rebuilt.
                for (String formId : notChanged) {
                    if (!idToVPNName.has(formId)) {
                        if (list.containsKey(formId)) {
                            added.add(formId);
                        }
                    } else {
                        String vpnId = idToVPNName.optString(formId, "");
                        String serverName = vpnSettingsPolicy.getServerName(vpnId);
                        if (serverName == null) {
                            idToVPNName.remove(formId);
                            added.add(formId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // Only successful creates are recorded. A failed one stays out of the map and is
                // retried as unchanged-but-missing on a later run.
                for (String formId : added) {
                    if (list.containsKey(formId)) {
                        HashMap<String, String> settings = list.get(formId);
                        VpnAdminProfile vpn = getVpnProfile(settings);
                        if (vpn != null) {
                            boolean success = vpnSettingsPolicy.createProfile(vpn);
                            if (success) {
                                Log.d("BelneNor: VPN added", "ID: " + formId);
                                idToVPNName.put(formId, vpn.profileName);
                            } else {
                                Log.e("BelneNor: VPN ERROR", "Couldn't create VPN " + formId);
                            }
                        } else {
                            Log.e("BelneNor: VPN ERROR", "Couldn't create VPN " + formId + " profile was null");
                        }

                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            JSONSaver.saveCollection("samsung-vpns", idToVPNName);
        }else {

            Log.e("BelneNor: vpn","Credential store is still locked");
        }


    }

    /**
     * Tries to create a vpn profile with the given settings
     * @param data
     * @return supported ConnectionTypes return the VpnAdminProfile and unsupported ones return null
     */
    private VpnAdminProfile getVpnProfile(HashMap<String, String> data){
        if(data == null || !data.containsKey("connectionType")){
            Log.e("BelneNor: getVpnProfile", "Can't create VPN Profile if data or connectionType isn't set");
            return null;
        }

        if (safeVersion < 2000) {
            Log.e("BelneNor: getVpnProfile", "Creating VPN Profiles isn't supported on devices lower than Samsung SAFE 2.0");
            return null;
        }

        int connectionType = 0;
        try{
            connectionType = Integer.parseInt(data.get("connectionType"));
        }catch(Exception e){
            Log.e("BelneNor: getVpnProfile", "couldn't parse vpn type");
            return null;
        }

        VpnAdminProfile v = null;
        // The id is only used in log text. It defaults to "-1".
        String id = getStringFromHashMap(data, "id", "-1", false);
        String server = getStringFromHashMap(data, "server", null, false);
        if (server == null) {
            Log.e("BelneNor: getVpnProfile", "Can't create VPN Profile " + id + "with empty hostname");
            return null;
        }

        List<String> dnssd;
        // connectionType codes map as 10 Cisco (not handled), 20 L2TP, 30 PPTP, 40 L2TP_IPSEC_PSK,
        // 50 IPSEC_XAUTH_PSK (3.x or later only) and 60 (no profile).
        switch (connectionType){
            case 10:
                Log.e("BelneNor: getVpnProfile", "can't handle Cisco VPNs here, should have been filtered out");
                break;
            case 20:
                // L2TP is only built below 3000. Because of that, the search-domain step inside
                // this case cannot run.
                if (safeVersion >= 3000) {
                    Log.e("BelneNor: getVpnProfile", "Creating L2TP VPN Profiles is not supported on devices with Samsung SAFE 3.0 or greater");
                    return null;
                }
                v = new VpnAdminProfile();
                v.vpnType = "L2TP";
                v.serverName = server;
                // When no connectionName is given, the profile name falls back to the server. The
                // returned profileName is what gets stored in "samsung-vpns" and later passed to
                // deleteProfile and getServerName.
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.L2TPSecretEnable = getBooleanFromHashMap(data, "EnableSecret", false);
                v.L2TPSecret = getStringFromHashMap(data, "Secret", "", true);
                if (safeVersion >= 3000) {
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    // searchDomains is left unset when the validated list is empty.
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 30:
                v = new VpnAdminProfile();
                v.vpnType = "PPTP";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.PPTPEncryptionEnable = getBooleanFromHashMap(data, "EnableEncryption", false);
                if (safeVersion >= 3000) {
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 40:
                v = new VpnAdminProfile();
                v.vpnType = "L2TP_IPSEC_PSK";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.IPSecPreSharedKey = getStringFromHashMap(data, "PresharedKey", "", true);
                v.L2TPSecretEnable = getBooleanFromHashMap(data, "EnableSecret", false);
                v.L2TPSecret = getStringFromHashMap(data, "Secret", "", true);
                if (safeVersion >= 3000) {
                    dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                    if (dnssd.size() > 0) {
                        v.searchDomains = dnssd;
                    }
                }
                break;
            case 50:
                if (safeVersion < 3000) {
                    Log.e("BelneNor: getVpnProfile", "Creating VPN_TYPE_IPSEC_XAUTH_PSK VPN Profiles is not supported on devices with Samsung SAFE lower than 3.0");
                    return null;
                }
                v = new VpnAdminProfile();
                v.vpnType = "IPSEC_XAUTH_PSK";
                v.serverName = server;
                v.profileName = getStringFromHashMap(data, "connectionName", server, false);
                v.IPSecPreSharedKey = getStringFromHashMap(data, "PresharedKey", "", true);
                v.ipsecIdentifier = getStringFromHashMap(data, "IpsecIdentifier", "", true);
                dnssd = getValidatedIpHostnameListFromHashMap(data, "dnsSearchDomain", ",");
                if (dnssd.size() > 0) {
                    v.searchDomains = dnssd;
                }
                break;
            case 60:
                // no profile is created for this type
                break;
            default:
                //unsupported type
                Log.e("BelneNor: getVpnProfile", "unknown VPN type " + connectionType);
                break;
        }

        return v;
    }

    /**
     * Get location settings from profile data
     */
    public void setLocationSettingsFromProfile() {
        // the loaded values are not applied anywhere
        ApptecPreferences.loadProfileSettingAsInt("position-interval", 10);

        ApptecPreferences.loadProfileSettingAsBoolean("position-mock", false);

        String useGPSAllowed = ApptecPreferences.loadProfileSetting("security-enableGPSLocation", null);
        String useNetworkAllowed = ApptecPreferences.loadProfileSetting("security-enableNetworkLocation", null);
        if (useGPSAllowed != null && useGPSAllowed.equals("true")) {
        }
        if (useNetworkAllowed != null && useNetworkAllowed.equals("true")) {
        }

        ApptecPreferences.loadProfileSettingAsBoolean("position-network", true);

        ApptecPreferences.loadProfileSettingAsBoolean("position-gps", false);
    }
}
