/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager, i.e.
 * for Samsung's KNOX licence server. Not the real SDK: it ALWAYS refuses. activateLicense answers
 * with the broadcast "edm.intent.action.knox_license.status" to the context's package, status
 * "fail" and an error code; no setting changes that.
 */
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KnoxEnterpriseLicenseManager {

    /** Error code sent with every refusal (licence key not accepted). */
    private static final int ERROR_LICENSE_REFUSED = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /**
     * licenseKey is ignored; Samsung's server checks the key, while this stub refuses any key.
     */
    public void activateLicense(String licenseKey) {
        Log.i("KnoxEnterpriseLicenseManager", "stand-in licence server refuses the KNOX licence");
        if (context == null) {
            return;
        }
        Intent status = new Intent("edm.intent.action.knox_license.status");
        status.setPackage(context.getPackageName());
        status.putExtra("edm.intent.extra.knox_license.status", "fail");
        status.putExtra("edm.intent.extra.knox_license.errorcode", ERROR_LICENSE_REFUSED);
        context.sendBroadcast(status);
    }
}
