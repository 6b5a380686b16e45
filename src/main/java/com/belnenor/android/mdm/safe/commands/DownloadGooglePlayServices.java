/*
 * A command that checks the download server for a package build matching this device and queues a
 * download when the server's version is newer than the installed one, or when the package is not
 * installed. executeCommand starts an AsyncTask that fetches a small JSON info document from
 * getNfoUrl and compares its "versioncode" with the installed versionCode. If a download is
 * needed, the task queues an ApptecDownload job and runs checkDownloads. Both URLs carry a
 * three-character type and the API level. The type comes from the installed APK's version name, or
 * is calculated from CPU architecture, API level and display density. Any failure in the task
 * stores a retry time two minutes ahead in preferences.
 */
package com.belnenor.android.mdm.safe.commands;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.model.ApptecDownload;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DownloadGooglePlayServices implements ApptecCommand {

    public final static String packagename = "com.google.android.gms";
    public final static String filename = "playservices.apk";
    /**
     * Base endpoint shared by getNfoUrl and getDownloadUrl, which differ only in the download=1
     * parameter.
     */
    private static final String url =
            "https://downloads.vendor.example/public/app/playservices/playservices.php";

    private boolean scheduled = false;
    /**
     * When true, the instance becomes inactive after one started run; see isActive.
     */
    private boolean once = false;
    private boolean executed = false;

    public DownloadGooglePlayServices(boolean once) {
        this.once = once;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public void setScheduled(boolean status) {
        this.scheduled = status;
    }

    @Override
    public ApptecCommand getScheduledInstance() {
        return null;
    }

    @Override
    public boolean executeCommand() {
        boolean isInternetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable();
        // When offline nothing starts and false is returned, so executed stays false.
        if(isInternetConnectionAvailable) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        URL downloadurl = new URL(getNfoUrl());
                        HttpURLConnection urlConnection = (HttpURLConnection) downloadurl.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(false);

                        // connect
                        urlConnection.connect();
                        // getContentLength returns -1 when the length is unknown. A negative size
                        // makes the ByteArrayOutputStream constructor throw, which ends in the
                        // catch below and stores a retry time.
                        int totalSize = urlConnection.getContentLength();
                        ByteArrayOutputStream downloadedData = new ByteArrayOutputStream(totalSize);

                        InputStream inputStream = urlConnection.getInputStream();
                        // Only a reported length from 1 to 4096 bytes is read. For example, 5000
                        // throws "too big", and 0 goes to the else branch and throws "Couldn't
                        // fetch update info".
                        if(totalSize > 0 ) {
                            if(totalSize > 4096) {
                                //Clean up
                                downloadedData.close();
                                inputStream.close();
                                urlConnection.disconnect();
                                throw new IOException("Update info is to big");
                            }

                            byte bytes[] = new byte[1024];
                            int bytesLength;
                            // The loop ends when read returns -1 at end of stream.
                            while((bytesLength = inputStream.read(bytes)) > 0) {
                                downloadedData.write(bytes, 0, bytesLength);
                            }

                            //Clean up
                            downloadedData.close();
                            inputStream.close();
                            urlConnection.disconnect();

                            // Decodes the buffered bytes with the platform default charset.
                            String updateInfoJSON = downloadedData.toString();
                            JSONObject updateInfo = new JSONObject(updateInfoJSON);
                            // A missing or non-integer "versioncode" throws JSONException, which
                            // is handled by the catch below.
                            int updateVersionCode = updateInfo.getInt("versioncode");


                            boolean googlePlayServicesInstalled = false;
                            PackageInfo pi = null;
                            // Any exception here, including a missing package or a null
                            // ApptecClientService.instance, leaves googlePlayServicesInstalled
                            // false, and the download is then queued as a fresh install.
                            try {
                                PackageManager pm = ApptecClientService.instance.getPackageManager();
                                pi = pm.getPackageInfo(packagename, 0);
                                googlePlayServicesInstalled = true;
                            } catch (Exception e) {
                            }

                            if(googlePlayServicesInstalled) {
                                // Equal versions also skip the download. For example, installed
                                // 200 against server 200 returns without queueing.
                                if(pi.versionCode >= updateVersionCode) {
                                    Log.e("BelneNor: DownloadGooglePlayServices", "Version in AppTec server has an lower or equal version");
                                    return null;
                                }

                                // A previously downloaded file with the same name is removed
                                // before the new job is queued; this happens only on the upgrade
                                // path.
                                File externalStorage = ApptecClientService.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                File f = new File(externalStorage, filename);

                                if(f.exists()) {
                                    f.delete();
                                }

                                Log.v("BelneNor: DownloadGooglePlayServices", "Schedule download for Google Play Service update, installed version is " + pi.versionCode + ", version on AppTec Server is " + updateVersionCode);
                            } else {
                                Log.v("BelneNor: DownloadGooglePlayServices", "Schedule download for Google Play Service update, no play services found, version on AppTec server is " + updateVersionCode);
                            }

                            // The server version code and package name are passed to the job as
                            // its string arguments.
                            ApptecDownload.createJob(getDownloadUrl(), filename, 102, 203, -1, "", new String[] {String.valueOf(updateVersionCode), packagename}, false, null, 301);
                            ApptecDownload.checkDownloads();

                        } else {
                            //Clean up
                            downloadedData.close();
                            inputStream.close();
                            urlConnection.disconnect();
                            throw new IOException("Couldn't fetch update info");
                        }

                    } catch(Exception ex) {
                        Log.d("BelneNor: CheckForUpdates", String.valueOf(ex.getMessage()));
                        // Stores the current time in milliseconds plus 120000 as the next attempt
                        // time, for example 1000000 becomes 1120000.
                        ApptecPreferences.savePreference("nextGooglePlayServiceUpdateCheckAttempt", String.valueOf(System.currentTimeMillis() + 2 * 60 * 1000));
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.execute();

            // Set as soon as the background task is started, not when it finishes, so a one-shot
            // instance becomes inactive even if the fetch later fails.
            executed = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        // Same rule as CheckForUpdates: a one-shot instance is inactive after a run and also while
        // offline.
        if(once) {
            if(executed) return false;
            if(!ApptecDeviceInfo.isInternetConnectionAvailable()) return false;
        }
        return true;
    }

    @Override
    public HashMap<Number, ApptecCommand> onDestroy() {
        return null;
    }

    @Override
    public void destroy() {

    }

    /**
     * For example, type "436" on API 23 gives url?type=436&download=1&apil=23.
     */
    public static String getDownloadUrl() {
        String type = getPlayServicesType();
        String apil = getApiLevel();


        return url + "?type=" + type + "&download=1&apil=" + apil;
    }

    public static String getNfoUrl() {
        String type = getPlayServicesType();
        String apil = getApiLevel();


        // Same query as getDownloadUrl without download=1, for example url?type=436&apil=23.
        return url + "?type=" + type + "&apil=" + apil;
    }

    private static String getPlayServicesType() {
        // Uses the running ApptecClientService as context; a null instance makes the lookup below
        // fail and fall back to the calculated type.
        return getPlayServicesType(ApptecClientService.instance);
    }

    public static String getPlayServicesType(Context context) {
        // Returned unchanged when the architecture matches no branch below.
        String type = "000";

        // try to parse  type from currently installed Apk
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packagename, 0);
            String versionName = pi.versionName;
            // Matches a version name containing "(digits-text)" and captures the text after the
            // hyphen. For example, "x (123-436) y" yields "436". The captured text is used only
            // when it is exactly three characters long; otherwise the type is calculated.
            Pattern p = Pattern.compile(".*\\(\\d*-(.*)\\).*");
            Matcher m = p.matcher(versionName);
            if(m.matches()) {

                String parsedType = m.group(1);
                if(parsedType != null && parsedType.length() == 3) {
                    return parsedType;
                } else {
                    Log.e("architecture", "unable to parse playservice type from apk version " + parsedType);
                }
            }
        } catch (Exception e) {
        }

        // calculate type
        int dpi = ApptecDeviceInfo.getDisplayDPI(context);
        int apiLevel = Build.VERSION.SDK_INT;
        // Checks run in order: ARM or AARCH64 first, then MIP, then 686 or 86, so both X86 and
        // X86_64 map to "070".
        String arc = System.getProperty("os.arch").toUpperCase();

        if(arc.contains("ARM") || arc.contains("AARCH64")) {
            //ARM v7 processors
            if(ApptecDeviceInfo.isCpuArmeabiV7A()) {
                // For example, armeabi-v7a on API 23 with dpi 320 gives "436". On API 19 with dpi
                // 160 it gives "032", and with dpi 120 it gives "030".
                if(apiLevel >= 21) {
                    type = "430";
                    if(dpi >= 480) {
                        type = "438";
                    } else if(dpi >= 320) {
                        type = "436";
                    } else if(dpi >= 240) {
                        type = "434";
                    }
                } else {
                    type = "030";
                    if(dpi >= 480) {
                        type = "038";
                    } else if(dpi >= 320) {
                        type = "036";
                    } else if(dpi >= 240) {
                        type = "034";
                    } else if(dpi >= 160) {
                        type = "032";
                    }
                }
            } else if(ApptecDeviceInfo.isCpuArmeabiV8A()) {
                //arm64-v8a
                type = "446";
            } else {
                // Any other ARM CPU gets "010", or "012" when dpi is 160 or more.
                type = "010";
                if(dpi >= 160) {
                    type = "012";
                }
            }

        } else if(arc.contains("MIP")) {
            type = "900";
        } else if(arc.contains("686") || arc.contains("86")) {
            type = "070";
        } else {
            // Unknown architectures keep the default "000".
            Log.e("architecture", "unknown architecture "+arc);
        }
        return type;
    }

    private static String getApiLevel() {
        // The API level as a decimal string, for example "23".
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
