/*
 * Shows a status screen for the device-management client that repaints itself every
 * updateViewInterval milliseconds while it is in the foreground. onCreate wires the sync, safe and
 * knox taps and builds the refresh Runnable. onResume starts that loop and fills every text view
 * from the service binder held by SharedServiceBinder, from package data and from
 * ApptecPreferences, and the Runnable calls onResume again on each tick. Host-name lookup runs on
 * its own thread and writes remoteIP, which a later tick displays. A correct password in
 * UnlockUninstallProtectionDialog sets the static showUninstallOptionsUntil; while that deadline
 * lies ahead, the refresh adds a view that opens ConfirmUninstallDialog, and once it passes the
 * view is removed.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.Hashing;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ApptecInfoActivity extends FragmentActivity {

    /**
     * Application context, not the activity. It is set in onCreate and nulled in onDestroy, which
     * is why the sync click checks it for null before starting the service.
     */
    private Context context = null;
    /**
     * This activity itself, kept for code inside the anonymous handlers that needs an Activity
     * rather than the application context, such as the TextView created for the uninstall option.
     */
    private Activity activity = null;
    /**
     * Non-null only while the refresh loop runs. onResume creates it when null and onPause clears
     * it, so the null check in onResume keeps a second loop from starting.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private int updateViewInterval = 500; // 2 times per second

    /**
     * Address of remoteHost, written by the resolver thread. It is null until a lookup succeeds
     * and is reset to null when one fails, in which case the screen shows "N/A".
     */
    private String remoteIP = null;
    private String remoteHost = null;
    /**
     * Guards getIPForHostname so that only one lookup runs at a time; only a failed lookup clears
     * it.
     */
    private boolean resolvingIp = false;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        context = getApplicationContext();
        activity = this;

        // Tapping sends a start intent with action "sync" to ApptecClientService; nothing on this
        // screen waits for the result.
        final Button btn = (Button) findViewById(R.id.submitcredentials);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (context != null) {
                        Intent intent = new Intent(context, ApptecClientService.class);
                        intent.setAction("sync");
                        context.startService(intent);
                    }
                }
            });
            // StateListDrawable uses the first entry whose states match, so the catch-all empty
            // state must come last; otherwise black would win even while the button is selected or
            // pressed.
            StateListDrawable sld1 = new StateListDrawable();
            sld1.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.parseColor("#0a71b4")));
            sld1.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#08507f")));
            sld1.addState(new int[]{}, new ColorDrawable(Color.BLACK));
            btn.setBackgroundDrawable(sld1);
        }
        // Each tick calls onResume to repaint and then queues itself again. onResume finds
        // mHandler already set and posts nothing, so exactly one callback stays pending; onPause
        // removes it.
        mRunnable = new Runnable() {
            @Override
            public void run() {

                onResume();
                mHandler.postDelayed(mRunnable, updateViewInterval);
            }
        };

        // safe status button
        final TextView safeStatus = (TextView) findViewById(R.id.safestatus);
        // The tap handler is attached only when a value of at least 1000 is reported at creation.
        // The click reads the version again rather than reusing this one.
        if (ApptecDeviceInfo.isSamsungSafeInstalled(context) >= 1000) {
            safeStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(context);

                    // Versions from 4000 up, for example 4100, ask for activation by broadcast
                    // with noCooldown=true, or only log when already activated. Versions from 1000
                    // to 3999, for example 2200, take the download branch.
                    if (safeVersion >= 4000) // safe 4.0 available
                    {
                        if (SafeFunctions.getInstance().isSafeActivated(context) == false) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belnenor.android.mdm.safe.ACTIVATESAFE");
                            broadcast.putExtra("noCooldown", true);
                            context.sendBroadcast(broadcast);
                        } else {
                            Log.v("BelneNor: InfoActivity", "Safe is already activated");
                        }
                    }
                    else if (safeVersion >= 1000 && safeVersion < 4000)
                    {
                        // Starts as true and becomes false only when the installer lookup throws
                        // or isGoogleAccountAvailable reports false.
                        boolean downloadFromPlayStore = true;

                        // check if this app is from playstore
                        PackageManager packageManager = context.getPackageManager();
                        try
                        {
                            // Asks the package manager which installer put the named package on
                            // the device. An exception here, such as for a package that is not
                            // installed, sends the user to the web download instead.
                            String installer = packageManager.getInstallerPackageName("com.belnenor.android.mdm.safe");
                            if (installer != null)
                                downloadFromPlayStore = true;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            downloadFromPlayStore = false;
                        }

                        // without a google account the play store can't be used
                        if (downloadFromPlayStore == true
                            && ApptecDeviceInfo.isGoogleAccountAvailable(context) == false)
                        {
                            downloadFromPlayStore = false;
                        }
                        if(downloadFromPlayStore==true) // use the playstore to download safe 4
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
                            broadcast.putExtra("package", getApplicationContext().getPackageName());
                            ApptecInfoActivity.this.sendBroadcast(broadcast);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.belnenor.android.mdm.safe"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else { // open the download link of safe 4 on the web server
                            // Opens the fixed download address in whichever app handles
                            // ACTION_VIEW for it, in a new task.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://downloads.example/safe-client.apk"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // knox status button
        final TextView knoxStatus = (TextView) findViewById(R.id.samsungknoxstatus);
        // As with the safe handler, this is attached only when the knox version is at least 2000
        // at creation and is checked again on tap; an already activated state is only logged.
        if (ApptecDeviceInfo.isSamsungKnoxInstalled(context) >= 2000) {
            knoxStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ApptecDeviceInfo.isSamsungKnoxInstalled(context) >= 2000) // knox available
                    {
                        if (KnoxFunctions.isKnoxActivated(context) == false) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belnenor.android.mdm.safe.ACTIVATEKNOX");
                            broadcast.putExtra("noCooldown", true);
                            context.sendBroadcast(broadcast);
                        } else {
                            Log.v("BelneNor: InfoActivity", "KNOX is already activated");
                        }
                    }
                }
            });
        }

        // Loads ApptecPreferences once at creation, before the first refresh reads
        // getPreferenceAsBoolean and loadProfileSettingAsBoolean.
        ApptecPreferences.loadPreferences(context);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Nulling the context makes the sync tap skip starting the service once the activity is
        // destroyed.
        context = null;
    }

    protected void onPause() {

        // Removing the pending Runnable and dropping mHandler stops the loop, and it lets the next
        // onResume start one fresh loop rather than add a second.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        // Runs on every tick, before the ApptecPreferences reads near the end of this method.
        ApptecPreferences.clearCache();

        // True only on a real resume after onCreate or onPause. Calls that come from the Runnable
        // find the handler set and skip this block.
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, updateViewInterval);
        }

        // Everything below, the uninstall section included, needs the service binder. When it is
        // null, the whole repaint is skipped for this tick.
        IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
        if (binder != null) {
            try {
                // running since
                String runningSince = binder.getPreference("serviceRunningSince", "0");
                if (runningSince.equals("0") == false) {
                    DateFormat df = SimpleDateFormat.getDateTimeInstance();
                    String formatedDate2 = df.format(new Date(Long.parseLong(runningSince) * 1000));
                    String text = "Running Since: " + formatedDate2;
                    TextView tv = (TextView) findViewById(R.id.runningSince);
                    if (tv != null) {
                        tv.setText(text);
                    }
                }

                // last successfull connection
                String lastConnectionDate = binder.getPreference("lastSuccessfulConnection", "0");
                // Uses the same seconds-to-milliseconds conversion and the same "0" sentinel as
                // the running-since line.
                if (lastConnectionDate.equals("0") == false) {
                    DateFormat df = SimpleDateFormat.getDateTimeInstance();
                    String formatedDate2 = df.format(new Date(Long.parseLong(lastConnectionDate) * 1000));
                    String lastConnection = "Last Connection: " + formatedDate2;
                    TextView tv2 = (TextView) findViewById(R.id.lastconnection);
                    if (tv2 != null) {
                        tv2.setText(lastConnection);
                    }
                }

                // device profile revision
                String dpr = binder.getProfileSetting("info-dpr", "");
                // An empty revision hides the line with GONE so no space is reserved; a later tick
                // that returns a value makes it visible again.
                TextView dprtv = (TextView) findViewById(R.id.dpr);
                if (dpr.equals("") == false) {
                    dprtv.setVisibility(View.VISIBLE);
                    dprtv.setText("Device profile revision: " + dpr);
                } else {
                    dprtv.setVisibility(View.GONE);
                }

                // group profile revision
                String gpr = binder.getProfileSetting("info-gpr", "");
                TextView gprtv = (TextView) findViewById(R.id.gpr);
                if (gpr.equals("") == false) {
                    gprtv.setVisibility(View.VISIBLE);
                    gprtv.setText("Group profile revision: " + gpr);
                } else {
                    gprtv.setVisibility(View.GONE);
                }

                // collection frequency
                String autoUpdate = binder.getProfileSetting("assetdata-autoUpdate", "");
                String autoUpdateInterval = binder.getProfileSetting("assetdata-interval", "");
                TextView cftv = (TextView) findViewById(R.id.collectionFrequency);
                // This line is shown in every case. For example, autoUpdate "1" with interval "30"
                // reads "30 minutes", while interval "0" or any autoUpdate other than "1" reads
                // disabled.
                if (autoUpdate.equals("1")) {
                    cftv.setVisibility(View.VISIBLE);
                    if (autoUpdateInterval.equals("0")) {
                        cftv.setText("Collection frequency: disabled");
                    } else {
                        cftv.setText("Collection frequency: " + autoUpdateInterval + " minutes");
                    }
                } else {
                    cftv.setVisibility(View.VISIBLE);
                    cftv.setText("Collection frequency: disabled");
                }

                // heartbeat frequency
                String poll = binder.getProfileSetting("poll-active", "");
                String pollInterval = binder.getProfileSetting("poll-interval", "");
                TextView hbftv = (TextView) findViewById(R.id.heartbeatFrequency);
                // Follows the same rules as the collection frequency, driven by poll-active and
                // poll-interval.
                if (poll.equals("1")) {
                    hbftv.setVisibility(View.VISIBLE);
                    if (pollInterval.equals("0")) {
                        hbftv.setText("Heartbeat frequency: disabled");
                    } else {
                        hbftv.setText("Heartbeat frequency: " + pollInterval + " minutes");
                    }
                } else {
                    hbftv.setVisibility(View.VISIBLE);
                    hbftv.setText("Heartbeat frequency: disabled");
                }


                // Package details come from the package manager, and any failure is swallowed so
                // the rest of the repaint still runs.
                try {
                    TextView packageNameText = (TextView) findViewById(R.id.packagename);
                    TextView versionNameText = (TextView) findViewById(R.id.apppackage);
                    TextView versioCodeText = (TextView) findViewById(R.id.appversioncode);

                    PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    versionNameText.setText("App Version Name: " + pi.versionName);
                    versioCodeText.setText("App Version Code: " + pi.versionCode);
                    packageNameText.setText("Packagename: " + this.getPackageName());
                }
                catch(Exception ex) { }
                // This local TextView shadows the remoteHost field, so the host name is stored
                // through this.remoteHost for the resolver thread to read.
                TextView remoteHost = (TextView) findViewById(R.id.remotehost);
                String remotehost = binder.getProfileSetting("server-hostName", "-");
                this.remoteHost = remotehost;
                // A lookup starts only while no address is known. Until the thread finishes, this
                // tick shows "N/A", and a later tick shows the result.
                if(remoteIP==null || remoteIP.length()==0)
                {
                    getIPForHostname();
                }
                String remoteport = binder.getProfileSetting("server-hostPort", "-");
                remoteHost.setText("Remote-Host: " + remotehost + ":" + remoteport);

                TextView remoteip = (TextView) findViewById(R.id.remoteip);
                String remoteIPAddress = "N/A";
                if(remoteIP!=null)
                    remoteIPAddress = remoteIP;
                remoteip.setText("Remote-IP: " + remoteIPAddress);


                // safe state
                TextView safeText = (TextView) findViewById(R.id.samsungsafe);
                // Each listed code maps to the label next to it, for example 2100 to 2.1 and 4010
                // to 4.0.1. Any code not listed, including zero, hides the line.
                int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(this, false);
                if (safeVersion == 1000) {
                    safeText.setText("Samsung SAFE: SAFE 1 found");
                } else if (safeVersion == 2000) {
                    safeText.setText("Samsung SAFE: SAFE 2 found");
                } else if (safeVersion == 2100) {
                    safeText.setText("Samsung SAFE: SAFE 2.1 found");
                } else if (safeVersion == 2200) {
                    safeText.setText("Samsung SAFE: SAFE 2.2 found");
                } else if (safeVersion == 3000) {
                    safeText.setText("Samsung SAFE: SAFE 3 found");
                } else if (safeVersion == 4000) {
                    safeText.setText("Samsung SAFE: SAFE 4 found");
                } else if (safeVersion == 4010) {
                    safeText.setText("Samsung SAFE: SAFE 4.0.1 found");
                } else if (safeVersion == 4100) {
                    safeText.setText("Samsung SAFE: SAFE 4.1 found");
                } else if (safeVersion == 5000) {
                    safeText.setText("Samsung SAFE: SAFE 5 found");
                } else if (safeVersion == 5100) {
                    safeText.setText("Samsung SAFE: SAFE 5.1 found");
                } else if (safeVersion == 5200) {
                    safeText.setText("Samsung SAFE: SAFE 5.2 found");
                } else if (safeVersion == 5300) {
                    safeText.setText("Samsung SAFE: SAFE 5.3 found");
                } else if (safeVersion == 5400) {
                    safeText.setText("Samsung SAFE: SAFE 5.4 found");
                } else {
                    safeText.setText("Samsung SAFE: not available");
                    safeText.setVisibility(View.GONE);
                }
                TextView safeStatus = (TextView) findViewById(R.id.safestatus);
                // When this app is the package named here, any version from 1000 counts as
                // activated without asking SafeFunctions. Other packages need at least 4000 and a
                // successful init before isSafeActivated is consulted, and versions from 1000 to
                // 3999 invite a download, matching the tap handler set up in onCreate.
                if (this.getPackageName().equals("com.belnenor.android.mdm.safe")) {
                    if (safeVersion >= 1000) {
                        safeStatus.setText("SAFE Status: activated");
                    } else {
                        safeStatus.setVisibility(View.GONE);
                    }
                } else {
                    if (safeVersion >= 4000) {
                        boolean isSafeActivated = false;
                        if (SafeFunctions.getInstance().init(context)) {
                            isSafeActivated = SafeFunctions.getInstance().isSafeActivated(context);
                        }
                        if (isSafeActivated) {
                            safeStatus.setText("SAFE Status: activated");
                        } else {
                            safeStatus.setText("SAFE Status: not activated  (tap to activate)");
                        }
                    } else if (safeVersion >= 1000) {
                        safeStatus.setText("SAFE Status: disabled, tap to download AppTec Client for Samsung Devices");
                    } else {
                        safeStatus.setVisibility(View.GONE);
                    }
                }


                // knox state
                TextView knoxText = (TextView) findViewById(R.id.samsungknox);
                // Knox codes from 2000 to 3000 map to their labels in the same way; anything else
                // hides the line.
                int knoxVersion = ApptecDeviceInfo.isSamsungKnoxInstalled(this, false);
                if (knoxVersion == 2000) {
                    knoxText.setText("Samsung KNOX: KNOX 2.0 found");
                } else if (knoxVersion == 2100) {
                    knoxText.setText("Samsung KNOX: KNOX 2.1 found");
                } else if (knoxVersion == 2200) {
                    knoxText.setText("Samsung KNOX: KNOX 2.2 found");
                } else if (knoxVersion == 2300) {
                    knoxText.setText("Samsung KNOX: KNOX 2.3 found");
                } else if (knoxVersion == 2400) {
                    knoxText.setText("Samsung KNOX: KNOX 2.4 found");
                } else if (knoxVersion == 2500) {
                    knoxText.setText("Samsung KNOX: KNOX 2.5 found");
                } else if (knoxVersion == 3000) {
                    knoxText.setText("Samsung KNOX: KNOX 3.0 found");
                } else {
                    knoxText.setText("Samsung KNOX: not available");
                    knoxText.setVisibility(View.GONE);
                }
                // The status line needs both a version of at least 2000 and the
                // knoxcontainerenabled preference. The activated state comes from the service's
                // "knoxActivated" string, where only "true" counts.
                boolean knoxUsed = ApptecPreferences.getPreferenceAsBoolean("knoxcontainerenabled", false);
                TextView knoxStatus = (TextView) findViewById(R.id.samsungknoxstatus);
                if (knoxVersion >= 2000 && knoxUsed) {
                    boolean isKnoxActivated = false;
                    String knoxActivatedString = SharedServiceBinder.getBinder().getPreference("knoxActivated", "false");
                    if (knoxActivatedString.equals("true"))
                        isKnoxActivated = true;

                    if (isKnoxActivated) {
                        knoxStatus.setText("KNOX Status: activated");
                    } else {
                        knoxStatus.setText("KNOX Status: not activated  (tap to activate)");
                    }
                    knoxStatus.setVisibility(View.VISIBLE);
                } else {
                    knoxStatus.setVisibility(View.GONE);
                }
            }
            catch (Exception remoteexception) {
                // Any exception during the repaint, remote or parsing, prints its trace and ends
                // the activity.
                remoteexception.printStackTrace();
                this.finish();
            }

            // uninstall protection
            TextView uninstallProtection = (TextView)findViewById(R.id.uninstallProtection);
            boolean uninstallProtectionEnabled = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallProtectionEnabled", false);
            boolean extendedUninstallProtection = ApptecPreferences.loadProfileSettingAsBoolean("security-uninstallExtendedProtection",false);
            String uninstallLabel = "Uninstall Protection: ";
            // Both flags give "Password and Extended"; only the password flag gives "Password
            // only", and so on down to "Disabled".
            if(uninstallProtectionEnabled && extendedUninstallProtection)
                uninstallProtection.setText(uninstallLabel + "Password and Extended");
            else if(uninstallProtectionEnabled)
                uninstallProtection.setText(uninstallLabel + "Password only");
            else if(extendedUninstallProtection)
                uninstallProtection.setText(uninstallLabel + "Extended only");
            else
                uninstallProtection.setText(uninstallLabel + "Disabled");
            // Only password protection makes the label tappable. Otherwise the listener is
            // removed, so a tap after the setting turns off does nothing.
            if(uninstallProtectionEnabled==true)
                uninstallProtection.setOnClickListener(new UninstallProtectionOnClickListener(this));
            else
                uninstallProtection.setOnClickListener(null);

            // The static deadline is checked on each tick. Within 500 ms of a correct password the
            // option view is added, and the first tick after the 20 seconds run out removes it. An
            // id of -1 means no view exists yet, so the view is created only once per unlock.
            if(showUninstallOptionsUntil>System.currentTimeMillis()) {
                if(uninstallOptions1Id ==-1) {
                    // add uninstall button
                    uninstallOptions1Id = generateViewId();
                    TextView uninstallOption1 = new TextView(activity);
                    uninstallOption1.setId(uninstallOptions1Id);
                    uninstallOption1.setText("Tap to uninstall AppTec MDM App");
                    LinearLayout ll = (LinearLayout) findViewById(R.id.infoContainer);
                    ll.addView(uninstallOption1);
                    uninstallOption1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DialogFragment fragment = new ConfirmUninstallDialog();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragment.show(fragmentManager, "dialog");
                        }
                    });
                }
            }
            else
            {
                if(uninstallOptions1Id !=-1)
                {
                    // Removes the view and resets the id to -1 so the next unlock adds a fresh
                    // one.
                    TextView uninstallOption1 = (TextView) findViewById(uninstallOptions1Id);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.infoContainer);
                    ll.removeView(uninstallOption1);
                    uninstallOptions1Id = -1;
                }
            }
        }
    }

    /**
     * Holds -1 while no uninstall option view is present in infoContainer.
     */
    public int uninstallOptions1Id = -1;
    public int uninstallOptions2Id = -1;
    /**
     * Shared by all instances and threads; it starts at 1, so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Absolute wall-clock deadline in milliseconds, where 0 means locked. It is static so the
     * static dialog class can set it.
     */
    static long showUninstallOptionsUntil = 0;
    /**
     * Returns the current counter value and advances it with compareAndSet, retrying if another
     * thread moved it first. For example, at 0x00FFFFFF the call returns 0x00FFFFFF and leaves 1
     * as the next value.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // keep generated ids below 0x01000000
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Opens UnlockUninstallProtectionDialog through this activity's support fragment manager.
     */
    private class UninstallProtectionOnClickListener implements View.OnClickListener
    {
        private Activity activity = null;
        public UninstallProtectionOnClickListener(Activity activity)
        {
            this.activity = activity;
        }
        public void onClick(View v)
        {
            FragmentManager fragmentManager = ApptecInfoActivity.this.getSupportFragmentManager();
            new UnlockUninstallProtectionDialog().show(fragmentManager, "dialog");
        }
    }

    /** Asks to confirm the uninstallation, then has the service uninstall the app. */
    public static class ConfirmUninstallDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Uninstall AppTec MDM App")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // When a binder exists, OK closes the activity first and then sends the
                        // "uninstall" action; without a binder it only logs. The dialog is
                        // cancelled in both cases.
                        public void onClick(DialogInterface dialog, int id) {
                            IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
                            if(binder==null)
                                Log.e("OnUninstallOkay", "binder is null, can't trigger uninstallation");
                            else {
                                getActivity().finish();
                                try {
                                    Log.d("dbg", "trigger uninstall");
                                    binder.triggerAction("uninstall", "");
                                }
                                catch(Exception e) { e.printStackTrace(); }
                            }
                            dialog.cancel();
                        }
                    }).setCancelable(true)
                    .setNegativeButton("Cancel", null);
            Dialog dialog = builder.create();
            return dialog;
        }
    }

    public static class UnlockUninstallProtectionDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = null;

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            // When no password revision is stored, the builder is never filled and null is
            // returned in place of a dialog.
            String passwordRevision = ApptecPreferences.loadProfileSetting("security-uninstallProtectionPasswordRevision", null);
            if(passwordRevision==null)
                Log.e("ApptecInfoActivity::UnlockUninstallProtectionDialog:onCreateDialog", "password revision is null");
            else {
                builder.setMessage("Enter Uninstall Password (Revision " + passwordRevision + ") to unlock the uninstall protection")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String passwordHash = ApptecPreferences.loadProfileSetting("security-uninstallProtectionPasswordHash", null);
                                if (passwordHash == null) {
                                    dialog.cancel();
                                    Log.e("ApptecInfoActivity::UnlockUninstallProtectionDialog:onCreateDialog", "password is null");
                                } else {
                                    String password = input.getText().toString();
                                    // The typed text is hashed with Hashing.computeSHA512Hash over
                                    // its bytes in the default charset. The result is compared by
                                    // exact string equality to the stored hash, so the stored
                                    // value must use the same text form as that helper's output.
                                    String passwordSha512Hash = Hashing.computeSHA512Hash(password.getBytes());
                                    if (passwordSha512Hash == null) {
                                        dialog.cancel();
                                        Log.e("ApptecInfoActivity::UnlockUninstallProtectionDialog:onCreateDialog", "password hash is null");
                                    } else {
                                        // A wrong password only closes the dialog and logs;
                                        // nothing is counted or delayed.
                                        if (passwordSha512Hash.equals(passwordHash) == false) {
                                            dialog.cancel();
                                            Log.d("ApptecInfoActivity::UnlockUninstallProtectionDialog:onCreateDialog", "password is wrong");
                                        } else {
                                            Log.d("ApptecInfoActivity::UnlockUninstallProtectionDialog:onCreateDialog", "password is correct");
                                            Toast.makeText(getActivity().getApplicationContext(), "Unlocking uninstall options for 20 seconds", Toast.LENGTH_LONG).show();
                                            // Sets the deadline to now plus 20*1000 = 20000 ms;
                                            // the refresh loop reads it to show and later hide the
                                            // uninstall option.
                                            showUninstallOptionsUntil = System.currentTimeMillis() + 20*1000;
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                // The EditText becomes the dialog body, so its text is what the OK handler reads.
                builder.setView(input);

                // Create the AlertDialog object and return it
                dialog = builder.create();
            }
            return dialog;
        }
    }



    private void getIPForHostname() {
        if(resolvingIp==true) // only one resolver thread at a time
            return;
        // The flag is set before the thread starts, so a tick that arrives during the lookup
        // returns early.
        resolvingIp = true;

        // The thread resolves the stored host name and writes remoteIP. A failure clears remoteIP,
        // remoteHost and the flag, so the next tick tries again with the host name read then.
        // After a success the flag stays set, and because remoteIP is then non-empty, no further
        // lookup is requested.
        class IPResolver extends Thread {
            public void run() {
                try {
                    // getByName can block on the network, which is why it runs on this thread
                    // rather than on the main thread.
                    InetAddress address = InetAddress.getByName(remoteHost);
                    remoteIP = address.getHostAddress();
                } catch (Exception e) {
                    Log.d("BelneNor: getRemoteIp", "Couldn't get IP for Hostname " + remoteHost + " " + e.getMessage());
                    remoteIP = null;
                    remoteHost = null;
                    resolvingIp = false;
                }
            }
        }
        IPResolver ip = new IPResolver();
        ip.start();
    }
}
