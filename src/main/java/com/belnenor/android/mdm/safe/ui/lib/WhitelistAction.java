/*
 * Describes a prompt to uninstall one app, given its label and package name. The texts show the
 * label, and getIntent builds a fresh ACTION_DELETE intent with a package: URI on each call, so
 * the system uninstall screen opens for that package.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.net.Uri;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

/**
 * Implementation of a code for uninstalling an app which does not match the whitelist
 */
public class WhitelistAction implements ApptecAction
{
    /**
     * The label is used only in display text, and packagename only in the URI.
     */
    String label;
    String packagename;

    public WhitelistAction(String label, String packagename)
    {
        this.label = label;
        this.packagename = packagename;
    }

    @Override
    public String getText()
    {
        String infotext = "The app "+label+" is not whitelisted.\n";
        infotext += "Tap on the button below to uninstall the app";
        return infotext;
    }

    @Override
    public Intent getIntent()
    {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // Plain concatenation, so a null packagename yields the URI package:null.
        intent.setData(Uri.parse("package:"+packagename));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;

    }

    @Override
    public String getButtonText()
    {
        String btnText = "Uninstall "+label;
        return btnText;
    }

    @Override
    public String getToastText()
    {
        return "Tap now on \"Uninstall\"";
    }

    @Override
    public boolean isOnResultIntent()
    {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote service)
    {

    }

}
