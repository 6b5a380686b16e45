/*
 * Runs SafeFunctions checks chosen by the profile, gated by the value from
 * isSamsungSafeInstalled(null). From 1000 it runs the roaming-sync check; from 2000 it adds the
 * microphone, backup-data and SD-card encryption checks; from 3000 it adds the voice-roaming
 * check. Each optional check runs only when its user-choice setting equals 1, while the SD-card
 * encryption check needs no setting. SafeFunctions.init must succeed first. The method only
 * returns null and never adds to errorList, so any effect of the checks happens inside
 * SafeFunctions.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

public class ApptecSafePolicy {
    private static String errorList = new String();

    public static String  getErrorList(){
        return errorList;
    }

    public static PolicyStatus[] isPolicyViolated( ){
        errorList  = "";
        if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000)	 {
            // init is called on every check with the current service instance; a false result
            // skips all checks.
            boolean safeIsOK = SafeFunctions.getInstance().init(ApptecClientService.instance);
            if(safeIsOK) {
                // The user-choice loader takes no default, and only the value 1 triggers a check;
                // any other value skips it.
                int allowSyncDuringRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowSyncDuringRoaming");
                if(allowSyncDuringRoaming == 1){
                    SafeFunctions.getInstance().checkIfSyncDuringRoamingIsEnabled();
                }
                if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 2000) {
                    int allowMicrophone = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-allowMicrophone");
                    if(allowMicrophone == 1){
                        SafeFunctions.getInstance().checkIfMicrophoneIsEnabled();
                    }

                    int backupData = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFErestrictions-backupData");
                    if(backupData == 1){
                        SafeFunctions.getInstance().checkIfBackupDataIsEnabled();
                    }
                    // Runs on every check once the level reaches 2000, with no profile setting
                    // deciding whether it applies.
                    SafeFunctions.getInstance().checkIfSDCardEncryptionActionIsRequired();
                    if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 3000) {
                        int allowVoiceRoaming = ApptecPreferences.loadUserChoiceProfileSettingAsInt("SAFEnetwork-allowVoiceRoaming");
                        if(allowVoiceRoaming == 1){
                            SafeFunctions.getInstance().checkIfVoiceRoamingIsEnabled();
                        }

                    }
                }
            }
        }
        return null;
    }
}
