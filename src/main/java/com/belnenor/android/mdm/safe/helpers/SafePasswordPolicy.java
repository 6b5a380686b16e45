/*
 * Process-wide singleton that reports whether the password policy can be used: init asks
 * SafeFunctions whether the feature is activated on the context and, if the reported version
 * exceeds 5000, keeps the device manager and context and marks itself ready.
 */
package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

public class SafePasswordPolicy {
    private boolean inited;
    private static SafePasswordPolicy instance = new SafePasswordPolicy();
    private int safeVersion;
    private EnterpriseDeviceManager edm;
    private Context c;

    private SafePasswordPolicy() {
        edm = null;
        c = null;
        safeVersion = -1;
        inited = false;
    }

    public static SafePasswordPolicy getInstance() {
        return instance;
    }

    /**
     * Calling init again can only set ready to true; a failed check leaves earlier state as it
     * was.
     */
    public void init(Context c) {
        SafeFunctions sf = SafeFunctions.getInstance();
        if(sf != null && sf.isSafeActivated(c)) {
            safeVersion = sf.getSafeVersion();
            if(safeVersion > 5000) {
                edm = sf.getEDM();
                inited = true;
                this.c = c;
            }
        }
    }

    public boolean isSafePasswordPolicyAvailable() {
        return inited;
    }
}
