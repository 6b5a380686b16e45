/*
 * Offers to import a VPN profile into a separate VPN client app. Its options come from a JSON
 * object, or an empty one when null is passed. ovpnFile gives the profile URI for a view intent
 * aimed at the client's attachment receiver, and connectionName labels the button. It also
 * supplies the client app's icon, which is loaded once and cached.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

import org.json.JSONObject;

public class OpenVPNConnectAction implements ApptecAction, ApptecActionImage {

    private JSONObject options = null;
    private Drawable icon = null;

    public OpenVPNConnectAction(JSONObject jo) {
        // Substituting an empty object for null keeps every later opt lookup off a null reference.
        options = (jo != null) ? jo : new JSONObject();
    }

    @Override
    public String getText() {
        return "Tap to import the VPN Profile to the OpenVPN Connect app";
    }

    @Override
    public Intent getIntent() {
        Intent intent = null;
        // A missing ovpnFile key returns the null fallback, so no intent is built and an error is
        // logged.
        String ovpnfile = options.optString("ovpnFile", null);
        if (ovpnfile != null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The explicit component sends the intent straight to that package's receiver. If the
            // package is not installed, nothing matches the intent.
            intent.setComponent(new ComponentName("net.openvpn.openvpn",
                    "net.openvpn.openvpn.OpenVPNAttachmentReceiver"));
            intent.setDataAndType(Uri.parse(ovpnfile), "application/x-openvpn-profile");
            // the profile is the app's private file: the app reading it gets a grant for it
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Log.e("OpenVPNConnectAction:getIntent", "ovpn file path is null");
        }
        return intent;
    }

    @Override
    public String getButtonText() {
        // For example, connectionName Office produces Import OVPN Profile "Office"; without that
        // key the quoted name is VPN Connection.
        String text = "Import OVPN Profile \"" + options.optString("connectionName", "VPN Connection") + "\"";
        return text;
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
    public boolean hasExtraImage() {
        return true;
    }

    @Override
    public Drawable getImage(Context ctx) {
        // The icon is looked up only while the cache is null. If the package is missing, the
        // exception is printed, icon stays null and the next call tries again.
        if (icon == null) {
            try {
                PackageManager pkgMgr = ctx.getPackageManager();
                ApplicationInfo appInfo = pkgMgr.getApplicationInfo("net.openvpn.openvpn", 0);
                icon = appInfo.loadIcon(pkgMgr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return icon;
    }

}
