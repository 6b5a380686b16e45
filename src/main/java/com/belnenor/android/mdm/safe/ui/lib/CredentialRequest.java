/*
 * Turns a JSON credential request into an intent for the credential activity in the same package.
 * The constructor parses the JSON once. A parse error is printed and leaves request null, and
 * getIntent then logs "invalid params" and returns null. Text, button text and toast are all null,
 * so under the interface contract no text or toast appears and the button uses its default label.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.ui.ApptecCredentialActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialRequest implements ApptecAction {
    JSONObject request = null;
    Context context = null;

    public CredentialRequest(Context c, String jsonData) {
        try {
            request = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context = c;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public Intent getIntent() {
        Intent i = null;
        if (request != null && context != null) {
            // Missing fields get defaults: empty strings, and -1 for type. For example, {"id":"7"}
            // yields type -1 and empty username, password and text extras.
            String id = request.optString("id", "");
            int type = request.optInt("type", (-1));
            String username = request.optString("username", "");
            String password = request.optString("password", "");
            String text = request.optString("text", "");

            i = new Intent(context, ApptecCredentialActivity.class);
            i.setPackage("com.belnenor.android.mdm.safe");
            i.setAction("default");
            i.putExtra("type", type);
            i.putExtra("id", id);
            i.putExtra("username", username);
            i.putExtra("password", password);
            i.putExtra("text", text);

            String outgoingUsername;
            String outgoingPassword;
            // The outgoing pair is added only when outgoingUsername is present, and
            // outgoingPassword may still be null if it is absent.
            if ((outgoingUsername = request.optString("outgoingUsername", null)) != null) {
                outgoingPassword = request.optString("outgoingPassword", null);
                i.putExtra("outgoingUsername", outgoingUsername);
                i.putExtra("outgoingPassword", outgoingPassword);
            }
            String address;
            // address is likewise added only when present, so the receiving activity must cope
            // without it.
            if ((address = request.optString("address", null)) != null) {
                i.putExtra("address", address);
            }

            // NEW_TASK lets the stored context, which need not be an activity, start this intent.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            Log.e("BelneNor: CredentialRequest", "invalid params");
        }
        return i;
    }

    @Override
    public String getButtonText() {
        return null;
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
    public void onResult(IApptecClientServiceRemote binder) {
    }
}
