/*
 * Tells the user that their password does not meet the device policy and sends them to the
 * set-new-password screen. getText builds the message from the policy read through the given
 * DevicePolicyManager for this app's device admin component. It adds a quality line and the
 * minimum length on FROYO and later, and the per-character-class minimums on HONEYCOMB and later.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;

public class PasswordAction implements ApptecAction {

    /**
     * May be null; getText then falls back to a message without any policy details.
     */
    DevicePolicyManager dpm = null;

    public PasswordAction(DevicePolicyManager dpm) {
        this.dpm = dpm;
    }

    @Override
    public String getText() {
        String infotext = "Your password doesn't fit the device policy\n\n";

        // With a null manager the text is just the header, a blank line and the closing prompt.
        if (dpm != null) {
            ComponentName adminname = ApptecDeviceAdmin.getDeviceAdminComponentName();
            // SDK_INT is compared with each API level so that policy getters are only called on
            // releases at or above the level each block checks for.
            int apilevel = android.os.Build.VERSION.SDK_INT;

            if (apilevel >= android.os.Build.VERSION_CODES.FROYO) {
                // A quality that matches none of the branches adds no policy line, but the minimum
                // length is still appended after it.
                int quality = dpm.getPasswordQuality(adminname);
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                    infotext += "Password policy: Password must contain at least one alphabetic character";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                    infotext += "Password policy: Password must contain at least one numeric and one alphabetic character";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
                    infotext += "Password policy: low-security biometric regognition technology is allowed";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    infotext += "Password policy: Password must contain at least one numeric and one alphabetic character, and one symbol";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                    infotext += "Password policy: Password must contain at least one numeric and one numeric character";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    infotext += "Password policy: Password must be set to something";
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                    infotext += "Password policy: No password requirements";
                }

                // For example, a minimum length of 6 appends the line Minimum password Length: 6.
                int minLength = dpm.getPasswordMinimumLength(adminname);
                infotext += "\nMinimum password Length: " + minLength;
            }

            // Five per-class minimums follow, each on its own line, read in this order: lower
            // case, non-letter, numeric, symbol, upper case.
            if (apilevel >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                int minlc = dpm.getPasswordMinimumLowerCase(adminname);
                infotext += "\nMinimum lower case characters: " + minlc;

                int minnl = dpm.getPasswordMinimumNonLetter(adminname);
                infotext += "\nMinimum non letter characters: " + minnl;

                int minnumeic = dpm.getPasswordMinimumNumeric(adminname);
                infotext += "\nMinimum numeric characters: " + minnumeic;

                int minsymbols = dpm.getPasswordMinimumSymbols(adminname);
                infotext += "\nMinimum symbol characters: " + minsymbols;

                int minuc = dpm.getPasswordMinimumUpperCase(adminname);
                infotext += "\nMinimum upper case characters: " + minuc;
            }
        }

        // The closing prompt is appended in every case, including a null manager.
        infotext += "\nPlease tap on the button below and set a new password.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // ACTION_SET_NEW_PASSWORD opens the system screen where the user sets a new password.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getButtonText() {
        return "Change Password";
    }

    @Override
    public String getToastText() {
        return null;
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote service) {

    }

}
