/*
 * Offers a Google Play Services update through one of two paths, chosen at construction. By
 * default onClick asks the Play Services library for the current availability status and its
 * matching error dialog. If a dialog comes back, it is shown and an app-store access broadcast is
 * sent; otherwise the failure is logged and the activity may be finished. With
 * downloadFromApptecServer set, onClick instead broadcasts a download request for the client
 * package, shows a toast and optionally finishes. getText adds the no-account notice only on the
 * server path.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class UpdatePlayServicesAction implements ApptecAction, ApptecActionClick
{
    private Intent intent = null;
    /**
     * Stays false with the no-argument constructor, which selects the dialog path in onClick.
     */
    private boolean downloadFromApptecServer = false;

    public UpdatePlayServicesAction()
    {

    }

    public UpdatePlayServicesAction(boolean downloadFromApptecServer)
    {
        this.downloadFromApptecServer = downloadFromApptecServer;
    }

    @Override
    public String getText()
    {
        String infotext = "Google Play Services needs an update \n";
        infotext += "PUSH Notifications won't work without the update";
        if (downloadFromApptecServer)
        {
            infotext+="\nNo Google Account found on your device\n";
            infotext+="The update will be downloaded from the AppTec Server";
        }

        return infotext;
    }

    @Override
    public Intent getIntent()
    {
        return intent;
    }

    @Override
    public String getButtonText()
    {
        return "Download Update!";
    }

    @Override
    public String getToastText()
    {
        return "Download starts in background";
    }

    @Override
    public void onClick(Activity act, boolean finishactivity)
    {
        if (!downloadFromApptecServer)
        {
            // This call will display a dialog box allowing the user
            // to download new APK file
            int errorInt = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act.getApplicationContext());
            Dialog errorDialog;

            // The third argument is the request code handed to the library for the dialog's
            // activity result.
            errorDialog = GooglePlayServicesUtil.getErrorDialog(errorInt, act, 9000);


            // With no dialog, nothing is shown to the user, so the activity is finished only when
            // finishactivity is true.
            if (errorDialog != null)
            {
                errorDialog.show();
                Intent playStoreIntent = new Intent();
                playStoreIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
                playStoreIntent.putExtra("package", act.getPackageName());
                act.getApplicationContext().sendBroadcast(playStoreIntent);

            } else
            {
                Log.e("BelneNor: UpdatePlayServicesAction", "Play Service Dialog was null");
                if (finishactivity)
                {
                    act.finish();
                }


            }
        } else
        {
            Intent downloadPlayService = new Intent();
            downloadPlayService.setAction("com.belnenor.android.mdm.safe.DOWNLOAD_PLAYSERVICE");
            downloadPlayService.putExtra("package", "com.belnenor.android.mdm.safe");
            // Unlike the dialog path, this broadcast is sent through the activity itself and names
            // the client package as a fixed string, not the caller's package.
            act.sendBroadcast(downloadPlayService);

            Toast.makeText(act, getToastText(), Toast.LENGTH_LONG).show();
            if (finishactivity)
                act.finish();

        }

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
