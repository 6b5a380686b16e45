/*
 * Base class for installers of a single APK: subclasses supply a download URL and package name,
 * and the inherited methods build the file name "<package>.apk" from them. That file name is used
 * to create, look up and check the download through ApptecDownload, and the PackageManager is
 * asked whether the package is installed. The base class itself returns empty strings for both
 * values.
 */
package com.belnenor.android.mdm.safe.lib.appinstaller;

import android.content.pm.PackageManager;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecDownload;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

public class AppInstaller {
    protected AppInstaller() {

    }

    public String getDownloadUrl() {
        return "";
    }
    public String getPackageName() {
        return "";
    }
    public boolean isDownloaded() {
        // Any non-null path counts as downloaded; the file name and 301 match those passed to
        // createJob in download(), so both refer to the same file.
        String alreadyDownloadedFilePath = ApptecDownload.doesDownloadedFileExists(getPackageName() + ".apk", 301);
        return alreadyDownloadedFilePath != null;
    }
    public String getDownloadPath() {
        String ret = ApptecDownload.doesDownloadedFileExists(getPackageName() + ".apk", 301);
        if (ret == null) {
            // When no file is found, the URL is dropped from the download list and an empty string
            // is returned instead of null.
            ApptecDownload.removeFileFromDownloadList(getDownloadUrl());
            Log.e("getDownloadPath", "invalid path returned for file " + getPackageName() + ".apk");
            ret = "";
        }
        return ret;
    }
    public boolean download() {
        ApptecDownload.createJob(getDownloadUrl(), getPackageName() + ".apk", 101, 203, -1, "", new String[]{null, getPackageName()}, false, null, 301);
        // The result is true whatever createJob did.
        return true;
    }
    public boolean isDownloadScheduled() {
        return ApptecDownload.isUrlScheduledForDownload(getDownloadUrl()) != null;
    }
    public boolean isInstalled() {
        return isAppInstalled(getPackageName());
    }

    private boolean isAppInstalled(String packagename) {
        PackageManager pm = ApptecClientService.instance.getPackageManager();
        boolean installed = false;
        try {
            // The icon lookup serves as an existence check: an unknown package throws
            // NameNotFoundException, which leaves installed false.
            pm.getApplicationIcon(packagename);
            installed = true;
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return installed;
    }
}
