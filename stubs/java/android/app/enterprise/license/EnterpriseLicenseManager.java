/*
 * Stand-in for Samsung SAFE's android.app.enterprise.license.EnterpriseLicenseManager, i.e. for
 * Samsung's licence server. Not the real SDK: it ALWAYS refuses. activateLicense answers with the
 * broadcast "edm.intent.action.license.status" to the context's package, status "fail" and an
 * error code; no setting changes that.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EnterpriseLicenseManager {

    /** Error code sent with every refusal (licence key not accepted). */
    private static final int ERROR_LICENSE_REFUSED = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * licenseKey is ignored; Samsung's server checks the key, while this stub refuses any key.
     */
    public void activateLicense(String licenseKey) {
        Log.i("EnterpriseLicenseManager", "stand-in licence server refuses the SAFE licence");
        if (context == null) {
            return;
        }
        Intent status = new Intent("edm.intent.action.license.status");
        status.setPackage(context.getPackageName());
        status.putExtra("edm.intent.extra.license.status", "fail");
        status.putExtra("edm.intent.extra.license.errorcode", ERROR_LICENSE_REFUSED);
        context.sendBroadcast(status);
    }
}
