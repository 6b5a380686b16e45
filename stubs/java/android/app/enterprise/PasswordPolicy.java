/*
 * Stand-in for Samsung SAFE's android.app.enterprise.PasswordPolicy (KNOX container password).
 * Not the real SDK: values are stored in Space.settings as "PasswordPolicy.<method>",
 * biometrics as "PasswordPolicy.setBiometricAuthenticationEnabled.<type>" (1 fingerprint, 2 iris).
 */
package android.app.enterprise;

import android.content.ComponentName;

public class PasswordPolicy {

    private final StandInDevice.Space space;

    public PasswordPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) { return space.set("PasswordPolicy.setBiometricAuthenticationEnabled." + type, enable); }
    public void setMinPasswordComplexChars(ComponentName admin, int count) { space.set("PasswordPolicy.setMinPasswordComplexChars", count); }
    public void setPasswordExpires(ComponentName admin, int days) { space.set("PasswordPolicy.setPasswordExpires", days); }
    public void setPasswordHistory(ComponentName admin, int count) { space.set("PasswordPolicy.setPasswordHistory", count); }
    public boolean setMaximumFailedPasswordsForDeviceDisable(int count) { return space.set("PasswordPolicy.setMaximumFailedPasswordsForDeviceDisable", count); }
}
