/*
 * Action for an app blocked by device policy. The text names the app by its label, and the button
 * sends the user to the home screen through an ACTION_MAIN intent in CATEGORY_HOME. It expects no
 * result and shows no toast, so the remaining methods return null or false, or do nothing.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class BlockNoUninstallAction implements ApptecAction {

    String label, packagename;

    public BlockNoUninstallAction(String label, String pn){
        this.label = label;
        this.packagename = pn;
    }

    @Override
    public String getText() {
        String infotext = "The app "+label+" is blocked by the device policies.\n";
        infotext += "Tap on the button below to return to the home screen.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        // MAIN with the HOME category resolves to the launcher, which moves the blocked app to the
        // background. NEW_TASK allows the intent to start from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getButtonText() {
        return "Return to home screen ";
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
    public void onResult(IApptecClientServiceRemote binder) {}

}
