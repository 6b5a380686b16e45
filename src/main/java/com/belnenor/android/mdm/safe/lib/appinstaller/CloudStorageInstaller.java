/*
 * Lazily created single AppInstaller that fixes one package name and its download URL, so the
 * inherited download, lookup and install checks all act on that package.
 */
package com.belnenor.android.mdm.safe.lib.appinstaller;

import android.os.Build;

public class CloudStorageInstaller extends AppInstaller {
    private static CloudStorageInstaller instance;
    private CloudStorageInstaller() {

    }

    public static CloudStorageInstaller getInstance() {
        if (instance == null) {
            instance = new CloudStorageInstaller();
        }
        return instance;
    }

    @Override
    public String getDownloadUrl() {
        // The query ends with the device's SDK level from Build.VERSION.SDK_INT.
        return "https://www.appdist-console.example/public/app/appdist/appdist.php?app=contentbox&download=1&apil="+ Build.VERSION.SDK_INT;
    }

    @Override
    public String getPackageName() {
        return "com.belnenor.android.contentbox";
    }
}
