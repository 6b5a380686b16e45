/*
 * Builds an app install prompt from a Bundle. The constructor reads the package, label, source and
 * url extras and chooses an intent: a store details view for source 0, a view of a local APK file
 * for source 10, and none for anything else. The texts use the label, which falls back to the
 * package name. On a click it sends a store-access broadcast when the store intent was chosen,
 * then starts the intent and shows a toast, or just finishes the activity when no intent was
 * built.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

import java.io.File;

public class InstallAction implements ApptecAction, ApptecActionClick {

    /**
     * Stays null unless the constructor builds a store or local-file intent; onClick then only
     * finishes the activity.
     */
    private Intent intent = null;
    private String packagename = "";
    /**
     * Used in every text. It stays empty when the package is missing or empty, and is otherwise
     * the package name unless a non-empty label extra replaces it.
     */
    private String label = "";
    /**
     * True only when source is 0, so onClick sends the store-access broadcast before opening the
     * store.
     */
    private boolean marketIntent = false;

    /**
     * extras must be non-null, and the package, label and url values are cast to String, so any
     * other type makes the constructor throw.
     */
    public InstallAction(Bundle extras) {
        if (!extras.containsKey("package")) {
            Log.d("BelneNor: InstallAction", "unknown package #1");
        } else {
            Object obj = extras.get("package");
            String packageName = (String) obj;
            // An empty package leaves every field at its default, so getIntent returns null and
            // the texts show an empty label.
            if (packageName.equals("")) {
                Log.d("BelneNor: InstallAction", "unknown package #2");
            } else {
                packagename = packageName;
                label = packageName;

                if (extras.containsKey("label")) {
                    String lLabel = (String) extras.get("label");
                    if (lLabel != null && !lLabel.equals(""))
                        label = lLabel;
                }

                if (!extras.containsKey("source")) {
                    Log.d("BelneNor: InstallAction", "unknown source #1");
                } else {
                    Object obj2 = extras.get("source");
                    int source;

                    if (obj2 == null) {
                        Log.d("BelneNor: InstallAction", "unknown source #1");
                    } else {
                        if (obj2 instanceof Integer) {
                            // source may arrive as an Integer or as a numeric String. For example,
                            // "10" parses to 10, while a non-numeric String makes parseInt throw
                            // NumberFormatException out of the constructor.
                            source = (int) obj2;
                        } else {
                            source = Integer.parseInt((String) obj2);
                        }

                        String url = "";
                        if (extras.containsKey("url")) {
                            Object obj3 = extras.get("url");
                            url = (String) obj3;
                        }

                        // A url key that is present but holds null is treated like a missing url.
                        if (url == null) {
                            url = "";
                        }

                        // 0 = app store, 10 = downloaded inhouse
                        if (source == 0) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            marketIntent = true;
                        } else if (source == 10) {
                            // Source 10 with no url builds no intent and logs nothing.
                            if (url != null && !url.equals("")) {
                                File f = new File(url);
                                // The file must exist when the action is constructed. A missing
                                // file leaves intent null and logs the path.
                                if (!f.exists()) {
                                    intent = null;
                                    Log.e("BelneNor: InstallAction", "can not prompt to install inhouse app " + packageName + " couldn't open path " + url);
                                } else {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    // The APK MIME type routes this view intent to the system
                                    // package installer.
                                    intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                        } else if (source == 2) {
                            // Source 2 only logs. Like any value other than 0 or 10, it leaves
                            // intent null.
                            Log.e("BelneNor: InstallAction", "can not prompt to install inhouse apps, only downloaded inhouse apps are allowed");
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getText() {
        String infotext = "Your administrator requested you to install the following app \n";
        infotext += label + " \n";
        infotext += "Please tap on the button below to continue the installtion.";
        return infotext;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getButtonText() {
        String btnText = "Install " + label;
        return btnText;
    }

    @Override
    public String getToastText() {
        String btnText = "Tap now on \"Install\"";
        return btnText;
    }

    @Override
    public boolean isOnResultIntent() {
        return false;
    }

    @Override
    public void onResult(IApptecClientServiceRemote service) {

    }

    @Override
    public void onClick(Activity act, boolean iskiosk) {
        if (act != null) {
            // For a store install, a broadcast carrying this app's package name goes out through
            // the application context before the store opens.
            if (marketIntent) {
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
                notificationIntent.putExtra("package", act.getPackageName());
                act.getApplicationContext().sendBroadcast(notificationIntent);
            }

            // With no intent, the activity closes without starting anything or showing a toast.
            if (intent == null) {
                act.finish();
            } else {
                act.startActivity(intent);
                String text = getToastText();
                int duration = Toast.LENGTH_LONG;
                if (text != null && !text.equals("")) {
                    Toast toast = Toast.makeText(act, text, duration);
                    toast.show();
                }
                act.finish();
            }
        }
    }

}
