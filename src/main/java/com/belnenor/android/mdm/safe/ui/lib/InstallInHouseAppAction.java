/*
 * Prepares an install prompt for an APK file at a given path. The constructor parses the archive
 * for its package name and label and builds a view intent with the APK MIME type. If the file does
 * not exist, it instead starts the client service with the clearapppolicy action and leaves the
 * intent null. The texts show the app name together with the package name.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.File;

public class InstallInHouseAppAction implements ApptecAction {

    private Intent intent = null;
    private String packagename = "";
    private String appname = "";

    public InstallInHouseAppAction(Context context, String filename) {
        File f = new File(filename);
        if (!f.exists()) {
            Log.d("BelneNor: InstallInHouseAppAction", "file doesn't exist");

            // use service to clear app policies
            Intent inte = new Intent(context, ApptecClientService.class);
            inte.setAction("clearapppolicy");
            // The service is started only on the missing-file path; a file that exists but cannot
            // be parsed does not trigger it.
            context.startService(inte);
        } else {
            PackageManager pm = context.getPackageManager();
            // getPackageArchiveInfo reads the APK without installing it. A null result leaves
            // intent null and both names empty.
            PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
            if (pi != null) {
                packagename = pi.packageName;
                ApplicationInfo appinfo = pi.applicationInfo;
                // Pointing both source dirs at the file lets loadLabel read the label from
                // resources of an archive that is not installed.
                appinfo.sourceDir = filename;
                appinfo.publicSourceDir = filename;
                appname = (String) appinfo.loadLabel(pm);

                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = i;
            }
        }
    }

    @Override
    public String getText() {
        String infotext = "Your administrator requested you to install the following app \n";
        // If the archive could not be read, both names are empty and this line becomes " ()".
        infotext += appname + " ("+ packagename + ")\n";
        infotext += "Please tap on the button below to continue the installtion.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getButtonText() {
        String btnText = "Install " + appname;
        return btnText;
    }

    @Override
    public String getToastText() {
        String btnText = "Tap now on \"Install\"";
        return btnText;
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote service) {

    }

}
