/*
 * Prompts the user to authorize access to a separate VPN client app. It takes part in the
 * intent-for-result path, and its result handler only logs the result code. The JSON options are
 * stored, with an empty object used in place of null, and getIntent returns null.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Intent;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

import org.json.JSONObject;

public class OpenVPNForAndroidAuthorizeAction implements ApptecAction, ApptecActionIntentForResult {

    private JSONObject options = null;

    public OpenVPNForAndroidAuthorizeAction(JSONObject jo) {
        // A null argument is replaced by an empty object, so options is never null.
        options = (jo != null) ? jo : new JSONObject();
    }

    @Override
    public String getText() {
        return "AppTec MDM needs access to the app \"OpenVPN for Android\". Tap to authenticate.";
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getButtonText() {
        return "Authorization Required";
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
    public void onResult(IApptecClientServiceRemote service) {

    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // Logs the result code under a debug tag; the returned data intent is not read.
        Log.d("dbg", "result code:" + resultCode);
    }
}
