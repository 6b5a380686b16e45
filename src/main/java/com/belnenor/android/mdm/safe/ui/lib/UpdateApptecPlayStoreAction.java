/*
 * Serves a fixed store-listing intent for the client's own package, built once in the constructor,
 * along with the prompt, button and toast strings shown with the action. On click, onClick first
 * broadcasts an app-store access request naming the calling app's package. It then starts the
 * store intent, shows the toast when its text is non-empty, and finishes the activity.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

/**
 * Implementation of a user action for installing the new version of AppTec App
 */
public class UpdateApptecPlayStoreAction implements ApptecAction, ApptecActionClick
{
    private Intent intent = null;

    public UpdateApptecPlayStoreAction()
    {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.belnenor.android.mdm.safe"));
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public String getText()
    {
        String infotext = "An Update for AppTec MDM Client is available \n";
        infotext += "Please tap on the button below to install the update.";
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
        return "Update Now !";
    }

    @Override
    public String getToastText()
    {

        return "Tap now on \"Install\"";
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

    @Override
    public void onClick(Activity act, boolean finishAfterStartingActivity)
    {
        Intent playStoreIntent = new Intent();
        playStoreIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
        playStoreIntent.putExtra("package", act.getPackageName());
        // The request goes out before the store is opened and carries the calling app's package
        // name under the key package.
        act.getApplicationContext().sendBroadcast(playStoreIntent);

        act.startActivity(intent);
        String toastText = getToastText();
        if (toastText != null && !toastText.equals(""))
            Toast.makeText(act,toastText,Toast.LENGTH_LONG).show();

        // The activity is finished in every case, whatever finishAfterStartingActivity says.
        act.finish();

    }
}
