/*
 * Builds an uninstall prompt from a Bundle. A non-empty package extra yields a delete intent for
 * package:<name>, and a non-empty label extra replaces the package name in the texts. A missing or
 * empty package leaves the intent null and the label empty.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class UninstallAction implements ApptecAction {

    private Intent intent = null;
    private String packagename = "";
    private String label = "";

    public UninstallAction(Bundle extras) {
        // extras must be non-null, and the package and label values are cast to String, so any
        // other type makes the constructor throw.
        if (!extras.containsKey("package")) {
            Log.d("BelneNor: UninstallAction", "unknown package #1");
        } else {
            Object obj = extras.get("package");
            String packageName = (String) obj;
            // An empty package builds no intent, so getIntent returns null and the texts show an
            // empty label.
            if (packageName.equals("")) {
                Log.d("BelneNor: UninstallAction", "unknown package #2");
            } else {
                intent = new Intent(Intent.ACTION_DELETE);
                // For example, package com.example.app gives the data URI package:com.example.app,
                // which the delete action uses to choose the app to remove.
                intent.setData(Uri.parse("package:" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                packagename = packageName;
                label = packageName;

                // Only a non-empty label replaces the package name; a null or empty label is
                // ignored.
                if (extras.containsKey("label")){
                    String lLabel =(String) extras.get("label");
                    if (lLabel != null && !lLabel.equals("")) {
                        label = lLabel;
                    }
                }
            }
        }
    }

    @Override
    public String getText() {
        String infotext = "Your administrator requested you to uninstall the following app \n";
        infotext += label + " \n";
        infotext += "Please tap on the button below to continue the uninstalltion.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getButtonText() {
        String btnText = "Uninstall " + label;
        return btnText;
    }

    @Override
    public String getToastText() {
        // The toast tells the user to confirm in the system uninstall dialog opened by the delete
        // intent.
        String btnText = "Tap now on \"OK\"";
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
