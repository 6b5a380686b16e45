/*
 * Stand-in for Samsung SAFE's android.app.enterprise.SecurityPolicy. Not the real SDK: the state is
 * kept in StandInDevice; wipeDevice is recorded and logged, not performed.
 */
package android.app.enterprise;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;

public class SecurityPolicy {

    private final StandInDevice device;

    public SecurityPolicy(StandInDevice device) {
        this.device = device;
    }

    /**
     * 1 usable, 2 locked, 3 uninitialized. Usable once a credential storage password was set (and
     * not locked) or, as on Android 4.3+, while the screen lock is secure.
     */
    public int getCredentialStorageStatus() {
        if (device.credentialStoragePassword != null) {
            return device.credentialStorageLocked ? 2 : 1;
        }
        Context c = device.context;
        if (c != null) {
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardSecure()) {
                return 1;
            }
        }
        return 3;
    }

    public boolean setCredentialStoragePassword(String password) {
        if (password == null || password.length() == 0) {
            return false;
        }
        device.credentialStoragePassword = password;
        device.credentialStorageLocked = false;
        return true;
    }

    public boolean unlockCredentialStorage(String password) {
        if (password == null || !password.equals(device.credentialStoragePassword)) {
            return false;
        }
        device.credentialStorageLocked = false;
        return true;
    }

    public boolean isExternalStorageEncrypted() {
        return device.externalStorageEncrypted;
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        device.externalStorageEncrypted = encrypt;
        device.owner.set("SecurityPolicy.setExternalStorageEncryption", encrypt);
    }

    public boolean setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        return device.owner.set("SecurityPolicy.setRequireStorageCardEncryption", require);
    }

    /** Recorded as "wipeDevice <flags>" (2 device, 3 device and SD card), not performed. */
    public boolean wipeDevice(int flags) {
        device.record("wipeDevice " + flags);
        return true;
    }
}
