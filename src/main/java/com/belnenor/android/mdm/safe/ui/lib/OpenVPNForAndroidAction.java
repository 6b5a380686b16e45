/*
 * Shows a status entry saying the app may configure another VPN client, with that client's icon as
 * an extra image. It has no intent and no toast text, so it offers only its texts and the image.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class OpenVPNForAndroidAction implements ApptecAction, ApptecActionImage {

    private Drawable icon = null;

    @Override
    public String getText() {
        return "AppTec MDM is authorized to configure OpenVPN for Android";
    }

    @Override
    public Intent getIntent() {
        // No intent, so tapping the entry launches nothing through this action.
        return null;
    }

    @Override
    public String getButtonText() {
        return "OpenVPN for Android";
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
        // The icon is cached after the first successful lookup. A missing package prints the
        // exception, returns null, and the lookup runs again on the next call.
        if (icon == null) {
            try {
                PackageManager pkgMgr = ctx.getPackageManager();
                ApplicationInfo appInfo = pkgMgr.getApplicationInfo("de.blinkt.openvpn", 0);
                icon = appInfo.loadIcon(pkgMgr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return icon;
    }

}
