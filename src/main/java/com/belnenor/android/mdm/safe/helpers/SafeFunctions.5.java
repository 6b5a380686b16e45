package com.belnenor.android.mdm.safe.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BluetoothPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.WifiPolicy;
import android.util.Log;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Samsung enterprise policy APIs reached through EnterpriseDeviceManager. Every public
 * method returns without effect unless isInited() is true, and each feature is gated by
 * safeVersion.
 */
public class SafeFunctions {

    private EnterpriseDeviceManager edm;
    private int safeVersion = -1;

    /**
     * Re-enables every installed application whose package name is not on any blacklist. The
     * wildcard entry is removed from the blacklist first, so it cannot hide every package. The
     * remaining entries are then gathered to decide what to skip.
     */
    public void enableAllNotBlacklistedApps(){
        if(!isInited()){
            Log.v("BelneNor: SafeFunctions","enableAllNotBlacklistedApps not executed, not inited");
            return;
        }
        try {
            ApplicationPolicy ap = edm.getApplicationPolicy();
            // This must run before the blacklists are read. Otherwise "*" would be collected into
            // aba, but matching uses contains(), so it would never equal a real package name
            // anyway.
            ap.removeAppPackageNameFromBlackList("*");
            List<AppControlInfo> allBlacklistedApps = ap.getAppPackageNamesAllBlackLists();
            ArrayList<String> aba = new ArrayList<>(50);

            // The policy may return null lists, null entries or null names. Each level is checked,
            // so an empty or partial result just enables more apps instead of throwing.
            if(allBlacklistedApps != null){
                for(AppControlInfo appControlInfo : allBlacklistedApps){
                    if(appControlInfo != null && appControlInfo.entries != null){
                        for(String tmpPackageName : appControlInfo.entries){
                            if(tmpPackageName != null){
                                aba.add(tmpPackageName);
                            }
                        }
                    }
                }
            }
            String[] installedAppListFromSafe = ap.getInstalledApplicationsIDList();
            if(installedAppListFromSafe != null){
                for(String packagename : installedAppListFromSafe){
                    if(packagename != null){
                        // Linear lookup per package, which is fine for the small list sizes
                        // expected. aba is presized to 50 only as a hint.
                        if(!aba.contains(packagename)){
                            Log.v("BelneNor: SafeFunctions","enable " + packagename);
                            ap.setEnableApplication(packagename);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public void readAndSetRestrictionsFromProfile(){
        if(!isInited()){
            return;
        }
        try {
            Log.v("BelneNor: SAFE", "setting restrictions");
            /* Bluetooth */
            boolean deviceDiscovery = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-deviceDiscovery", true);
            boolean pairing = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-pairing", true);
            boolean headsetDevices = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-headsetDevices", true);
            boolean handsFreeDevices = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-handsFreeDevices", true);
            boolean A2DP = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-A2DP", true);
            boolean outgoingCalls = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-outgoingCalls", true);
            boolean dataTransfer = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-dataTransfer", true);
            boolean tethering = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-tethering", true);
            boolean pcConnection = ApptecPreferences.loadProfileSettingAsBoolean("SAFEbluetooth-pcConnection", true);

            /* Network */
            boolean allowEmergencyCallsOnly = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-deviceDiscovery", false);
            boolean allowWiFi = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-allowWiFi", true);
            int wifiMinimumSecurityLevel = ApptecPreferences.loadProfileSettingAsInt("SAFEnetwork-wifiMinimumSecurityLevel", 0);
            boolean forbidUserToAddWiFiNetworks = ApptecPreferences.loadProfileSettingAsBoolean("SAFEnetwork-forbidUserToAddWiFiNetworks", false);
            // These values come from the user-choice loader, unlike the boolean profile settings,
            // and are interpreted with the 1/2 rule below.
            int allowSyncDuringRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowSyncDuringRoaming");
            int allowVoiceRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowVoiceRoaming");
            int allowSMSmms = ApptecPreferences.getPreferenceAsInt("SAFEnetwork-allowSMSmms", 0);


            /* Restrictions */
            boolean allowUSBMediaPlayer = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUSBMediaPlayer", true);
            boolean allowUsbHostStorage = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUsbHostStorage", true);
            int allowMicrophone = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-allowMicrophone");
            boolean allowNFC = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowNFC", true);
            boolean allowSDCard = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowSDCard", true);
            boolean allowSDCardWrite = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowSDCardWrite", true);
            boolean allowScreenCapture = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowScreenCapture", true);
            boolean allowClipboard = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowClipboard", true);
            int backupData = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-backupData");
            int automaticRestore = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-automaticRestore");
            boolean allowUSBDebugging = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowUSBDebugging", true);
            boolean allowGoogleCrashReport = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowGoogleCrashReport", true);
            boolean allowFactoryReset = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowFactoryReset", true);
            boolean allowOTAUpgrade = ApptecPreferences.loadProfileSettingAsBoolean("SAFErestrictions-allowOTAUpgrade", true);

            /* Security */
            boolean requireSdCardEncryption = ApptecPreferences.loadProfileSettingAsBoolean("security-requireSdCardEncryption",false);
            boolean uninstallProtectionEnabled = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallProtectionEnabled",false);

            // The policy calls are nested by version level (1000, 2000, 3000, 4000), so a lower
            // level never reaches an API it lacks. With the initial safeVersion of -1, no policy
            // is applied even though the settings were read.
            if (safeVersion >= 1000) {

                RoamingPolicy rop = edm.getRoamingPolicy();
                // The user-choice values 1 and 2 both mean "allow". Any other value, including
                // whatever the loader returns when nothing is set, turns the feature off.
                // Microphone, backup and voice roaming follow the same rule.
                if (allowSyncDuringRoaming == 1 || allowSyncDuringRoaming == 2) {
                    rop.setRoamingSync(true);
                } else {
                    rop.setRoamingSync(false);
                }


                if (safeVersion >= 2000) {
                    BluetoothPolicy bp;
                    RestrictionPolicy rp;
                    PhoneRestrictionPolicy prp;
                    SecurityPolicy sp;
                    WifiPolicy wp;
                    bp = edm.getBluetoothPolicy();
                    rp = edm.getRestrictionPolicy();
                    prp = edm.getPhoneRestrictionPolicy();
                    sp = edm.getSecurityPolicy();
                    wp = edm.getWifiPolicy();

                    // setAdminRemovable is called only when the current state differs, so repeated
                    // runs do not rewrite it.
                    if(uninstallProtectionEnabled){
                        if(edm.getAdminRemovable()){
                            edm.setAdminRemovable(false);
                        }
                    }else{
                        if(!edm.getAdminRemovable()){
                            edm.setAdminRemovable(true);
                        }
                    }

                    /* Bluetooth: only applied when the value differs from the last stored one */
                    String bts1PrefKey = "SafeSettingBluetoothDeviceDisovery";
                    String bts1 = ApptecPreferences.getPreference(bts1PrefKey, null);
                    // The stored string caches the last value pushed to the Bluetooth policy, so
                    // the policy call is skipped when the profile is unchanged. A missing entry
                    // (null) always forces one write, after which the cache is filled.
                    if (bts1 == null || getBooleanFromString(bts1) != deviceDiscovery) {
                        bp.setDiscoverableState(deviceDiscovery);
                        // Save only after the policy call returns. If the call throws, the outer
                        // catch stops the method before this line, and the next run tries again.
                        ApptecPreferences.savePreferenceAsBooleanString(bts1PrefKey, deviceDiscovery);
                    }

                    String bts2PrefKey = "SafeSettingBluetoothPairing";
                    String bts2 = ApptecPreferences.getPreference(bts2PrefKey, null);
                    if (bts2 == null || getBooleanFromString(bts2) != pairing) {
                        bp.setPairingState(pairing);
                        ApptecPreferences.savePreferenceAsBooleanString(bts2PrefKey, pairing);
                    }

                    String bts3PrefKey = "SafeSettingBluetoothHeadsetDevices";
                    String bts3 = ApptecPreferences.getPreference(bts3PrefKey, null);
                    if (bts3 == null || getBooleanFromString(bts3) != headsetDevices) {
                        bp.setProfileState(headsetDevices, 1);
                        ApptecPreferences.savePreferenceAsBooleanString(bts3PrefKey, headsetDevices);
                    }

                    String bts4PrefKey = "SafeSettingBluetoothHandsFreeDevices";
                    String bts4 = ApptecPreferences.getPreference(bts4PrefKey, null);
                    if (bts4 == null || getBooleanFromString(bts4) != handsFreeDevices) {
                        bp.setProfileState(handsFreeDevices, 2);
                        ApptecPreferences.savePreferenceAsBooleanString(bts4PrefKey, handsFreeDevices);
                    }

                    String bts5PrefKey = "SafeSettingBluetoothA2DP";
                    String bts5 = ApptecPreferences.getPreference(bts5PrefKey, null);
                    if (bts5 == null || getBooleanFromString(bts5) != A2DP) {
                        bp.setProfileState(A2DP, 8);
                        ApptecPreferences.savePreferenceAsBooleanString(bts5PrefKey, A2DP);
                    }

                    String bts6PrefKey = "SafeSettingBluetoothOutgoingCalls";
                    String bts6 = ApptecPreferences.getPreference(bts6PrefKey, null);
                    if (bts6 == null || getBooleanFromString(bts6) != outgoingCalls) {
                        bp.allowOutgoingCalls(outgoingCalls);
                        ApptecPreferences.savePreferenceAsBooleanString(bts6PrefKey, outgoingCalls);
                    }

                    String bts7PrefKey = "SafeSettingBluetoothPcConnection";
                    String bts7 = ApptecPreferences.getPreference(bts7PrefKey, null);
                    if (bts7 == null || getBooleanFromString(bts7) != pcConnection) {
                        bp.setDesktopConnectivityState(pcConnection);
                        ApptecPreferences.savePreferenceAsBooleanString(bts7PrefKey, pcConnection);
                    }

                    String bts8PrefKey = "SafeSettingBluetoothDataTransfer";
                    String bts8 = ApptecPreferences.getPreference(bts8PrefKey, null);
                    if (bts8 == null || getBooleanFromString(bts8) != dataTransfer) {
                        bp.setAllowBluetoothDataTransfer(dataTransfer);
                        ApptecPreferences.savePreferenceAsBooleanString(bts8PrefKey, dataTransfer);
                    }

                    // Tethering and the calls below carry no cached value, so they are applied on
                    // every run.
                    rp.setBluetoothTethering(tethering);

                    // Safe Phone Options
                    prp.setEmergencyCallOnly(allowEmergencyCallsOnly);


                    /* Network */
                    rp.allowWiFi(allowWiFi);
                    wp.setMinimumRequiredSecurity(wifiMinimumSecurityLevel);
                    wp.setAllowUserProfiles(!forbidUserToAddWiFiNetworks);


                    // Safe Restrictions
                    rp.setUsbMediaPlayerAvailability(allowUSBMediaPlayer);
                    rp.setClipboardEnabled(allowClipboard);


                    if (allowMicrophone == 1 || allowMicrophone == 2) {
                        rp.setMicrophoneState(true);
                    } else {
                        rp.setMicrophoneState(false);
                    }



                    // NFC is only touched when the device reports NFC hardware. It has its own
                    // catch so that a failure here does not skip the restrictions that follow.
                    if (ApptecDeviceInfo.isNFCAvailable(null)) {
                        try {
                            rp.setEnableNFC(allowNFC);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    rp.setSdCardState(allowSDCard);
                    rp.setScreenCapture(allowScreenCapture);
                    if (backupData == 1 || backupData == 2) {
                        rp.setBackup(true);
                    } else {
                        rp.setBackup(false);
                    }

                    rp.setUsbDebuggingEnabled(allowUSBDebugging);
                    rp.allowFactoryReset(allowFactoryReset);
                    if(requireSdCardEncryption){
                        Log.v("BelneNor: SafeFunction", "External Storage Encryption is required");
                    }
                    // This works in both directions. Encryption is turned off when the profile no
                    // longer asks for it and on when it does. If the state already matches, only a
                    // log line is written.
                    if(sp.isExternalStorageEncrypted() && !requireSdCardEncryption){
                        Log.v("BelneNor: SafeFunction", "Disable External Storage Encryption");
                        sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), false);
                        sp.setExternalStorageEncryption(false);
                    }else if(!sp.isExternalStorageEncrypted() && requireSdCardEncryption){
                        // Encryption is only enabled when the active password passes the policy.
                        // The quality and minimum length (6) are raised first so that
                        // isActivePasswordSufficient checks against the stricter rule.
                        ApptecAdminFunctions.higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService("device_policy");
                        dpm.setPasswordMinimumLength(ApptecDeviceAdmin.getDeviceAdminComponentName(),6);
                        // If the current password is too weak, nothing is changed and the method
                        // goes on. The next call retries once the user has set a stronger
                        // password.
                        if(dpm.isActivePasswordSufficient()){
                            Log.v("BelneNor: SafeFunction", "Enabled External Storage Encryption");
                            sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), true);
                            sp.setExternalStorageEncryption(true);
                        }else{
                            Log.e("BelneNor: SafeFunction", "Can't encrypt external storage, device password isn't sufficient");
                        }
                    }else{
                        if(sp.isExternalStorageEncrypted()){
                            Log.v("BelneNor: SafeFunction", "External Storage is already encrypted");
                        }
                    }



                    if (safeVersion >= 3000) {
                        if (allowVoiceRoaming == 1 || allowVoiceRoaming == 2) {
                            rop.setRoamingVoiceCalls(true);
                        } else {
                            rop.setRoamingVoiceCalls(false);
                        }
                        rp.allowSDCardWrite(allowSDCardWrite);
                        rp.allowGoogleCrashReport(allowGoogleCrashReport);
                        rp.allowOTAUpgrade(allowOTAUpgrade);


                        // Four modes, each setting SMS and MMS together: 0 allows both directions,
                        // 1 incoming only, 2 outgoing only, 3 neither. Any other value leaves the
                        // current phone restrictions untouched.
                        if (allowSMSmms == 0) {
                            prp.allowIncomingMms(true);
                            prp.allowOutgoingMms(true);
                            prp.allowIncomingSms(true);
                            prp.allowOutgoingSms(true);
                        } else if (allowSMSmms == 1) {
                            prp.allowIncomingMms(true);
                            prp.allowOutgoingMms(false);
                            prp.allowIncomingSms(true);
                            prp.allowOutgoingSms(false);
                        } else if (allowSMSmms == 2) {
                            prp.allowIncomingMms(false);
                            prp.allowOutgoingMms(true);
                            prp.allowIncomingSms(false);
                            prp.allowOutgoingSms(true);
                        } else if (allowSMSmms == 3) {
                            prp.allowIncomingMms(false);
                            prp.allowOutgoingMms(false);
                            prp.allowIncomingSms(false);
                            prp.allowOutgoingSms(false);
                        }
                        if (safeVersion >= 4000) {

                            rp.allowUsbHostStorage(allowUsbHostStorage);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes the Safe device admin removable if it isn't already.
     */
    public void setDeviceAdminRemoveable() {
        if (!isInited()) {
            Log.e("SafeFunctions:setDeviceAdminRemoveable", "Safe Functions aren't initialized");
            return;
        }

        if (safeVersion >= 2000) {
            if(!edm.getAdminRemovable()){
                edm.setAdminRemovable(true);
            }
        }
    }

    /**
     * Forces roaming sync on regardless of the profile. This needs level 2000 here, although
     * readAndSetRestrictionsFromProfile sets it from 1000.
     */
    public void checkIfSyncDuringRoamingIsEnabled(){
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            edm.getRoamingPolicy().setRoamingSync(true);
        }
    }

    /**
     * Forces voice roaming calls on when level 3000 is available.
     */
    public void checkIfVoiceRoamingIsEnabled(){
        if(!isInited()){
            return;
        }
        if (safeVersion >= 3000) {
            edm.getRoamingPolicy().setRoamingVoiceCalls(true);
        }
    }

    /**
     * Forces the microphone on. Exceptions from the policy are only logged.
     */
    public void checkIfMicrophoneIsEnabled(){
        if(!isInited()){
            return;
        }
        try{
            if (safeVersion >= 2000) {
                edm.getRestrictionPolicy().setMicrophoneState(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Forces NFC on, but only on devices that report NFC hardware and level 2000.
     */
    public void checkIfNFCIsEnabled(){
        if(!isInited()){
            return;
        }
        if(ApptecDeviceInfo.isNFCAvailable(null)) {
            if (safeVersion >= 2000) {
                try {
                    edm.getRestrictionPolicy().setEnableNFC(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forces backup on at level 2000 and above. Failures are only logged.
     */
    public void checkIfBackupDataIsEnabled(){
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            try {
                edm.getRestrictionPolicy().setBackup(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same encryption reconciliation as in readAndSetRestrictionsFromProfile, without logging.
     * When the password is not sufficient, it silently does nothing until the next call.
     */
    public void checkIfSDCardEncryptionActionIsRequired(){
        if(!isInited()){
            return;
        }
        if (safeVersion >= 2000) {
            try {
                SecurityPolicy sp = edm.getSecurityPolicy();
                boolean requireSdCardEncryption = ApptecPreferences.loadProfileSettingAsBoolean("security-requireSdCardEncryption",false);
                if(sp.isExternalStorageEncrypted() && !requireSdCardEncryption){
                    sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), false);
                    sp.setExternalStorageEncryption(false);
                }else if(!sp.isExternalStorageEncrypted() && requireSdCardEncryption){
                    ApptecAdminFunctions.higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                    DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService("device_policy");
                    dpm.setPasswordMinimumLength(ApptecDeviceAdmin.getDeviceAdminComponentName(),6);
                    if(dpm.isActivePasswordSufficient()){
                        sp.setRequireStorageCardEncryption(ApptecDeviceAdmin.getDeviceAdminComponentName(), true);
                        sp.setExternalStorageEncryption(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
