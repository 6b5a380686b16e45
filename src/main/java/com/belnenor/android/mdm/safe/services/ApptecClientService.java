/*
 * Runs the device agent as a sticky Android service: once paired, it schedules recurring commands,
 * sends queued short-term data to the configured server over SSL, and turns each one-line JSON
 * reply into immediate actions or newly scheduled commands. Commands are grouped by interval in
 * milliseconds. Exactly 15 and 60 minute intervals ride on inexact AlarmManager alarms that
 * restart the service with an "inexact" extra; all other intervals share one java.util.Timer. A
 * single fair semaphore permit serializes scheduling, timer runs, server exchanges, restart and
 * unenrollment. Bound clients receive an AIDL binder only after a package-name and signature
 * check.
 */
package com.belnenor.android.mdm.safe.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.commands.AppCleanup;
import com.belnenor.android.mdm.safe.commands.ApptecCommand;
import com.belnenor.android.mdm.safe.commands.CheckForUpdates;
import com.belnenor.android.mdm.safe.commands.GCMInitRegistration;
import com.belnenor.android.mdm.safe.commands.GCMSendId;
import com.belnenor.android.mdm.safe.commands.InitiateLocationUpdate;
import com.belnenor.android.mdm.safe.commands.PollCommand;
import com.belnenor.android.mdm.safe.commands.UpdateAssetData;
import com.belnenor.android.mdm.safe.commands.UpdatePosition;
import com.belnenor.android.mdm.safe.helpers.ApptecAdminFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecIkarusHelper;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.helpers.ApptecTouchDownHelper;
import com.belnenor.android.mdm.safe.helpers.ApptecVPNHelper;
import com.belnenor.android.mdm.safe.helpers.GCMRegistrar;
import com.belnenor.android.mdm.safe.helpers.JSONSaver;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SSLSocketWithTunneling;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.AppInstallObject;
import com.belnenor.android.mdm.safe.lib.ApptecDownloadJob;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.lib.RunningAppInfo;
import com.belnenor.android.mdm.safe.lib.appinstaller.CloudStorageInstaller;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecAssetData;
import com.belnenor.android.mdm.safe.model.ApptecCertificates;
import com.belnenor.android.mdm.safe.model.ApptecDataStorage;
import com.belnenor.android.mdm.safe.model.ApptecDownload;
import com.belnenor.android.mdm.safe.model.ApptecLogging;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.receivers.ApptecBroadcastReceiver;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static running, registered and discardBroadcasts flags and the static instance let other
 * classes see the live service object. instance is set at the top of onCreate and set to null at
 * the end of handover and unenrollment, so code that reads it afterwards gets null.
 */
public class ApptecClientService extends Service {

    public static ApptecClientService MAIN_ACTIVITY;
    /**
     * Extra key under which TOKEN is put on the GCM retry intent built in handleGCMRegistration;
     * handleGCMdata reads an extra of the same name from the intent it is given.
     */
    private static final String EXTRA_TOKEN = "token";


    /**
     * show long toast message
     */
    public static final int MESSAGE_TYPE_SHOW_TOAST_LONG = 1;

    /**
     * The tag used to log to adb console.
     **/
    public static final String TAG = "GCMBaseIntentService";
    /**
     * Tag of the partial wake lock that handleGCMdata creates once, under LOCK, and then reuses
     * for every GCM intent it handles.
     */
    private static final String WAKELOCK_KEY = "GCM_LIB";
    /**
     * Wakelock
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * Set to true by startservice and to false by stopservice. scheduleTask refuses every command
     * while it is false, and startservice returns early when it is already true unless
     * prepareRestart is set.
     */
    private static boolean running = false;
    /**
     * Set to true when an apptecId preference exists at creation or after a successful pairing,
     * and cleared through setNotRegistered during handover and unenrollment. isClientRegistered
     * stops the service when an id is stored but this flag is false.
     */
    private static boolean registered = false;
    /**
     * One-way flag: handover and unenrollment set it through setDiscardBroadCasts, and nothing in
     * this class sets it back to false, so it stays set for the life of the process.
     */
    private static boolean discardBroadcasts = false;
    public static ApptecClientService instance = null;
    // lock guarding the wake lock
    private static final Object LOCK = ApptecClientService.class;
    /**
     * One generator feeds both TOKEN and the random jitter that handleGCMRegistration adds to the
     * retry delay.
     */
    private static final Random sRandom = new Random();
    /**
     * Ceiling for doubling the GCM backoff. The value is only doubled while it is still below
     * 3,600,000 ms, so the last doubling may pass it: for example, 2,000,000 becomes 4,000,000 and
     * is not doubled again after that.
     */
    private static final int MAX_BACKOFF_MS =
            (int) TimeUnit.SECONDS.toMillis(3600); // 1 hour
    // token for GCM retry intents
    private static final String TOKEN = Long.toBinaryString(sRandom.nextLong());
    /**
     * A single permit with fair ordering guards cmdTable, timerTable, the inexact vectors and each
     * socket exchange. A Semaphore is not reentrant, so a thread that holds the permit must not
     * call scheduleTask, restartService or any other method that acquires it, or that thread
     * blocks forever.
     */
    private final Semaphore semaphore;
    /**
     * Maps an interval in milliseconds to the commands run by one ApptecTask. The keys are boxed
     * Long values because scheduleTask's interval is a long, so every lookup must also pass a
     * long.
     */
    private HashMap<Number, Vector<ApptecCommand>> cmdTable;
    /**
     * Holds one TimerTask per interval, with the same Long keys as cmdTable; cleanTimerTable
     * cancels a task and removes its entry.
     */
    private HashMap<Number, TimerTask> timerTable;
    /**
     * Replaced by a new empty map at the start of each onTimer run. Entries placed in it while the
     * permit is held are passed to scheduleTask after the permit is released, with the key read as
     * minutes, and the map is then set to null.
     */
    private HashMap<Number, ApptecCommand> scheduleAfterMutexRelease;
    /**
     * Commands scheduled at exactly 3,600,000 ms. They are run by onTimer when the 60 minute alarm
     * delivers an intent to onStartCommand.
     */
    private Vector<ApptecCommand> inexact60Minutes;
    /**
     * Commands scheduled at exactly 900,000 ms. They are run by inexact15Minutes, which the 15
     * minute alarm triggers through onStartCommand.
     */
    private Vector<ApptecCommand> inexact15Minutes;
    /**
     * Makes startservice request GCM registration only once per service object, even across
     * restartService calls.
     */
    private boolean gcm_triggered = false;
    /**
     * Milliseconds that isAllowedToConnect adds to lastConnectionAttempt. connectionSuccessful
     * resets it to 1, and connectionFailed doubles it.
     */
    private long intervalTillNextConnect;
    /**
     * Time in milliseconds of the last connection attempt, recorded by connectionSuccessful.
     */
    private long lastConnectionAttempt;
    /**
     * Set to true for the duration of restartService's teardown. While it is set, scheduleTask
     * drops new commands and startservice skips its already-running check.
     */
    private boolean prepareRestart;
    /**
     * Each of the three intent fields is non-null exactly while its alarm is armed; the start
     * methods test for null so that an alarm is not armed twice.
     */
    private Intent intent60 = null;
    private Intent intent15 = null;
    private Intent intent720 = null;
    /**
     * The first time onTimer finds short-term data without a poll command, it sends and also
     * receives commands; after that it only sends.
     */
    private boolean flag = true;
    /**
     * Bound to the looper of the thread that constructs the service. It runs the delayed startup
     * steps from onCreate and the policy refresh requested through the binder.
     */
    private Handler startHandler;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The receiver most recently registered by registerBroadcastReceivers, kept so that
     * restartService, handover and unenrollment can unregister it.
     */
    private ApptecBroadcastReceiver mReceiver = null;
    /**
     * Counts consecutive failed poll sends, but only when the profile enables the lost-connection
     * action. resetFailedPolls sets it back to zero.
     */
    private int failedPolls = 0;
    /**
     * Process-wide cache of the SSL protocol list, filled by the first call to
     * getAvailableSSLProtocols.
     */
    private static String[] availableSSLProtocols = null;

    public void setNotRegistered() {
        registered = false;
    }

    /**
     * The Timer and the Handler are created together with the service object. Starting with
     * intervalTillNextConnect at 1 and lastConnectionAttempt at 0 makes isAllowedToConnect true
     * from the first call, because 0 + 1 is below any current time in milliseconds.
     */
    public ApptecClientService() {

        timer = new Timer();
        semaphore = new Semaphore(1, true);
        intervalTillNextConnect = 1;
        lastConnectionAttempt = 0;
        prepareRestart = false;
        startHandler = new Handler();

    }

    public static boolean isDiscardBroadCasts() {
        return discardBroadcasts;
    }

    /**
     * Nothing in this class resets the flag: once handover or unenrollment sets it, it stays true
     * for the life of the process.
     */
    public static void setDiscardBroadCasts() {
        discardBroadcasts = true;
    }

    /**
     * Runs on every creation, including sticky restarts. The stores are loaded first, the default
     * server settings are rewritten, and the maintenance service is restarted. Only a paired
     * device, one with an apptecId, gets its startup work posted to startHandler, at 200 ms and at
     * 10 s.
     */
    @Override
    public void onCreate() {
        // Set before anything else, because the posted runnables, getPackageSignature and
        // clearInternalStorage reach the service through instance.
        instance = this;
        ApptecLogging.log("service", "service created");

        // Preferences and data storage must be loaded before any of the savePreference and
        // getPreference calls below run.
        ApptecPreferences.loadPreferences(this);
        ApptecDataStorage.loadDataStorage(this);
        ApptecAssetData.createInstance(this.getApplicationContext());

        ApptecProfile.init();
        ApptecCredentialRequest.removeAllRequests();

        // These values are written on every creation and replace any earlier ones.
        // loadRemoteServerSettingsFromProfile, connectToServer and pairing fall back to these
        // default-* keys whenever no server-* value is set.
        ApptecPreferences.savePreference("default-hostName", "mdm-server.example");
        ApptecPreferences.savePreference("default-port", "8080");
        ApptecPreferences.savePreference("ssl-connection", "true");

        // test google play services
        int gPSUresultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // The result is only logged here; checkPlayServices repeats the test before each GCM
        // registration.
        String gPSUresultText = GooglePlayServicesUtil.getErrorString(gPSUresultCode);
        Log.v("BelneNor: GooglePlayServiceInfo", "code: " + gPSUresultCode + " msg:" + gPSUresultText);

        // test GCM registrar
        try {

            // Either check may throw. Any exception marks GCM as unavailable through
            // GCMRegistrar.GCMAvailable, and creation carries on.
            GCMRegistrar.checkDevice(this.getApplicationContext());
            GCMRegistrar.checkManifest(this.getApplicationContext());

        } catch (Exception e) {
            GCMRegistrar.GCMAvailable = false;
            Log.e("BelneNor: GCM", "Device doesn't support GCM");
            e.printStackTrace();
        }

        // Stored as whole seconds since the epoch, like the other timestamps this class writes.
        ApptecPreferences.savePreference("serviceRunningSince", String.valueOf(System.currentTimeMillis() / 1000));

        // restart maintenance service
        this.stopService(new Intent(this, ApptecMaintenanceService.class));
        // The stop comes before the start, so any running maintenance service is torn down and
        // begun again alongside this instance.
        this.startService(new Intent(this, ApptecMaintenanceService.class));

        // start service
        String apptecId = ApptecPreferences.getPreference("apptecId");

        // Without an apptecId nothing is scheduled and running stays false, so scheduleTask
        // rejects commands until a pairing succeeds and restartService calls startservice.
        if (apptecId != null) {
            Log.d("BelneNor: AppTec", "apptecid length " + apptecId.length());

            // restore Service state from Preferences
            this.registered = true;

            // scheduleTasks

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    // SafeFunctions is initialised only when isSamsungSafeInstalled reports at
                    // least 1000, and this happens before startservice applies the admin rules and
                    // schedules commands.
                    if (ApptecDeviceInfo.isSamsungSafeInstalled(instance) >= 1000){
                        SafeFunctions.getInstance().init(instance);
                    }


                    // Leftover .apk files in the app's files directory are deleted before any
                    // scheduling starts.
                    clearInternalStorage();
                    startservice();

                    // default-profile defaults to true, so a device with no stored value reports
                    // itself as not compliant. sendNotCompliantStatus skips the report when its
                    // cache already holds this exact reason.
                    if (ApptecPreferences.getPreferenceAsBoolean("default-profile", true))
                        sendNotCompliantStatus("Device has no profile.");

                    ApptecNotifications.updateComplianceNotification();
                    ApptecNotifications.updateMessageNotification();
                }
            };
            // Posted 200 ms later on startHandler, so onCreate returns before admin rules,
            // scheduling and storage cleanup run.
            startHandler.postDelayed(myRunnable, 200);

            // Second startup stage, at 10 s: it reapplies the last stored profile and then
            // schedules one UpdateAssetData 60,000 ms later. The third argument, true, means the
            // interval is already given in milliseconds.
            Runnable setProfile = new Runnable() {
                @Override
                public void run() {
                    ApptecProfile.setLastProfile();

                    ApptecClientService.this.scheduleTask(60000L, new UpdateAssetData(null, false, false), true);
                }
            };
            startHandler.postDelayed(setProfile, 10000L);

        }
        super.onCreate();

        ApptecPreferences.loadProfileSetting("security-warningBeforeDisablingDeviceAdmin", "Warning ! You're Disabling the Device Management Functionality");

    }


    /**
     * Hands out apptecServiceBinder only when the package of the calling UID and that package's
     * first signature pass the checks below. Any other caller gets null, so its bind produces no
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        boolean valid = false;
        int uid = Binder.getCallingUid();
        String callingApp = getPackageManager().getNameForUid(uid);
        // This is null when the package can't be resolved or has no signature, which includes a
        // null name from getNameForUid. That case is refused at once.
        String signature = getPackageSignature(callingApp);

        if (signature == null) {

            Log.e("ApptecClientService:onBind", "permission denied for app " + callingApp);
            return null;

        } else {

            // The four constants are compared as whole strings with the Signature.toCharsString
            // text of the caller's first signature. None of them is parsed.
            String debugSignature = "3082030d308201f5a00302010202047b57f622300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3135303430323038323931315a170d3435303332353038323931315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100bcb80ed51f2fb5c70b53784d2ea3e25c26db277dad70222c54dadd037039d70e4671ab64be0997ffbe88f4ac3478a4d7a4184d4c799d209b6fd10922c369e07bc54cbb72b897ac804e76dda0d1074fd6cd77eac5ffdffd4b9579c5e62c8f4f82da0676c46004043961b3edda6fb489ea5015676398fe147b35281d25d566c9cf67622f2afae9f671f3e5b44c13b1eaac3b0cdcf7c2c77d117428640ea1b74ba3dda149bf2c34fce3a3b6140b1babb151a3b83797ee770496c232970b2bf2757aae5059cc582374fd7c8d29865ff3b21689ea04864a29d9265129195f32b54426f803d7989b8b882863702b93a8c13be60fabb323466477791125c02456c1b39b0203010001a321301f301d0603551d0e0416041403eb0bcc5d417027d10fcad8bde2faea9bba7ed8300d06092a864886f70d01010b0500038201010091844d17f12462189bbb362c5c901b7998bca0229a9f180911068905f69bc19b7977aed78cd290482dfabe273eaff75d853d52987e3e921a2e2e6b41fda692df83fd197dc50cc6cd3ab0b64d210cb80785fe92fd6f53fcbd3307364a387e961f71be24181ffb19dde378e0d4ae142fecc057a42612b1acf30731aed49e683ab0d10f6fe592782f764ba70e2d4baf7bbd0879093d3f6f693a38eb8a1bc6e156bca881dea240aadb944086450550c9405c9613d96bbd541822ea77c0ce6d40ef98829e0ed10fd0ca1b00997ae3a76a995994fd70c52f814d3d5237700fd13e1259902e0ec95b7a1359d528725387728ec1b17488f911f25e5e2ceab4d56e1b7395";
            String productiveSignature = "308202ed308201d5a00302010202041621e62d300d06092a864886f70d01010b0500302731143012060355040a130b41707054656320476d6248310f300d06035504031306417070546563301e170d3133303432343135313134395a170d3338303431383135313134395a302731143012060355040a130b41707054656320476d6248310f300d0603550403130641707054656330820122300d06092a864886f70d01010105000382010f003082010a0282010100a11fcd16f71f7c831dc4f97d826459fde0b1cdac88ee7b43faa188c52f490d9562211169f6813268cbd4f18e1bef41fc5bc82ce0746b6d2512f4c3e7481100ac606b2eed3e10ac89d45a2efdd9faf2cb8a3719f53db7d8db2bf95b7b7e28425bc2b26a4c267eaea0053ca957fdf2e68f356f62edbf424892a2508f25839304113c772287d8b78f5d79fa9055a39ec915a7a4bed214a0f3a145dc728dbfa4ce4ddb6759c3ab2dc21c4f59d179866f023506b63ea568df21fce5994fbf91335c63db24e0cc17067c8dd09648d3df606eca620c45db1885d53311278e4dd4452eb068729b0812ab966494bb83af7b5c68b7b8ec04a4389e9b7990441c08e46a2f050203010001a321301f301d0603551d0e041604148fb1ad663455c5ac1bfee260e2164d4c64f3fcbf300d06092a864886f70d01010b050003820101003d1cca2a3d0399d9e8beeb87ac17a3db28503f80f15bc958bcc147532b55947d539ab5ea90809c616f3ba00f05fadff0ea09b77bb9600fcb36046df77ddbe16d32147dd88a32f3ad129e378a362e851948e89c2587affda8c19ca611d7d078d3d3a460501f6287c8fd3c426b8c523b206dd766c9fc7677cc27dff7cada80da6e21fef75e5f7c7812b0601afdd2f513d946e26aeb74fcccc4ed8eac0b527c9aef9cbd2a3759f7934e860dac8033ae0c55b457a8176649cf85c6dc5f5cc334fef895729a31476a05e696df18857ca574fc91a75a2a4ca1a65f55cc69db148ecd92cbdf42806e708b69674b5319fff9eff6fb0c5576660323ee14e31ccee88ad937";
            String androidSignature = "308204a830820390a003020102020900b3998086d056cffa300d06092a864886f70d0101040500308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d301e170d3038303431353232343035305a170d3335303930313232343035305a308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d30820120300d06092a864886f70d01010105000382010d003082010802820101009c780592ac0d5d381cdeaa65ecc8a6006e36480c6d7207b12011be50863aabe2b55d009adf7146d6f2202280c7cd4d7bdb26243b8a806c26b34b137523a49268224904dc01493e7c0acf1a05c874f69b037b60309d9074d24280e16bad2a8734361951eaf72a482d09b204b1875e12ac98c1aa773d6800b9eafde56d58bed8e8da16f9a360099c37a834a6dfedb7b6b44a049e07a269fccf2c5496f2cf36d64df90a3b8d8f34a3baab4cf53371ab27719b3ba58754ad0c53fc14e1db45d51e234fbbe93c9ba4edf9ce54261350ec535607bf69a2ff4aa07db5f7ea200d09a6c1b49e21402f89ed1190893aab5a9180f152e82f85a45753cf5fc19071c5eec827020103a381fc3081f9301d0603551d0e041604144fe4a0b3dd9cba29f71d7287c4e7c38f2086c2993081c90603551d230481c13081be80144fe4a0b3dd9cba29f71d7287c4e7c38f2086c299a1819aa48197308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d820900b3998086d056cffa300c0603551d13040530030101ff300d06092a864886f70d01010405000382010100572551b8d93a1f73de0f6d469f86dad6701400293c88a0cd7cd778b73dafcc197fab76e6212e56c1c761cfc42fd733de52c50ae08814cefc0a3b5a1a4346054d829f1d82b42b2048bf88b5d14929ef85f60edd12d72d55657e22e3e85d04c831d613d19938bb8982247fa321256ba12d1d6a8f92ea1db1c373317ba0c037f0d1aff645aef224979fba6e7a14bc025c71b98138cef3ddfc059617cf24845cf7b40d6382f7275ed738495ab6e5931b9421765c491b72fb68e080dbdb58c2029d347c8b328ce43ef6a8b15533edfbe989bd6a48dd4b202eda94c6ab8dd5b8399203daae2ed446232e4fe9bd961394c6300e5138e3cfd285e6e4e483538cb8b1b357";
            String samsungSignature = "308204d4308203bca003020102020900d20995a79c0daad6300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531325a170d3338313130373132323531325a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100c986384a3e1f2fb206670e78ef232215c0d26f45a22728db99a44da11c35ac33a71fe071c4a2d6825a9b4c88b333ed96f3c5e6c666d60f3ee94c490885abcf8dc660f707aabc77ead3e2d0d8aee8108c15cd260f2e85042c28d2f292daa3c6da0c7bf2391db7841aade8fdf0c9d0defcf77124e6d2de0a9e0d2da746c3670e4ffcdc85b701bb4744861b96ff7311da3603c5a10336e55ffa34b4353eedc85f51015e1518c67e309e39f87639ff178107f109cd18411a6077f26964b6e63f8a70b9619db04306a323c1a1d23af867e19f14f570ffe573d0e3a0c2b30632aaec3173380994be1e341e3a90bd2e4b615481f46db39ea83816448ec35feb1735c1f3020103a382010b30820107301d0603551d0e04160414932c3af70b627a0c7610b5a0e7427d6cfaea3f1e3081d70603551d230481cf3081cc8014932c3af70b627a0c7610b5a0e7427d6cfaea3f1ea181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900d20995a79c0daad6300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100329601fe40e036a4a86cc5d49dd8c1b5415998e72637538b0d430369ac51530f63aace8c019a1a66616a2f1bb2c5fabd6f313261f380e3471623f053d9e3c53f5fd6d1965d7b000e4dc244c1b27e2fe9a323ff077f52c4675e86247aa801187137e30c9bbf01c567a4299db4bf0b25b7d7107a7b81ee102f72ff47950164e26752e114c42f8b9d2a42e7308897ec640ea1924ed13abbe9d120912b62f4926493a86db94c0b46f44c6161d58c2f648164890c512dfb28d42c855bf470dbee2dab6960cad04e81f71525ded46cdd0f359f99c460db9f007d96ce83b4b218ac2d82c48f12608d469733f05a3375594669ccbf8a495544d6c5701e9369c08c810158";

            // For this package, valid is set before any signature comparison. A signature equal to
            // neither samsungSignature nor androidSignature only produces a log line, and the
            // binder is still returned.
            if (callingApp.equals("com.belnenor.android.mdm.safe")) {

                valid = true;

                if (!signature.equals(samsungSignature) && (!signature.equals(androidSignature))) {
                    Log.e("ApptecClientService:onBind", "expected samsung signature for AppTec MDM, found " + signature);
                }

            } else if (callingApp.equals("com.belnenor.android.contentbox")) {

                // The second accepted package must match debugSignature or productiveSignature
                // exactly. Any package name other than the two checked leaves valid false.
                if (signature.equals(debugSignature) || signature.equals(productiveSignature)) {
                    valid = true;
                } else {
                    Log.e("ApptecClientService:onBind", "expected debug or productive signature for AppTec ContentBox, found " + signature);
                }
            }


            if (!valid) {
                Log.e("ApptecClientService:onBind", "permission denied for app " + callingApp);
                return null;
            } else {
                return apptecServiceBinder;
            }
        }
    }

    /**
     * Returns the toCharsString text of the package's first signature, reading it through the
     * static instance's PackageManager. Any exception, such as an unknown package, a null name or
     * a missing signature array, gives null.
     */
    private String getPackageSignature(String packageName) {

        String signature = null;

        try {

            PackageInfo pi = instance.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            signature = pi.signatures[0].toCharsString();

        } catch (Exception e) {
        }

        return signature;
    }

    /**
     * Binder methods run on binder threads, not on the main thread. They read the stores directly
     * and hand slower work to startHandler or to new threads.
     */
    private final IApptecClientServiceRemote.Stub apptecServiceBinder = new IApptecClientServiceRemote.Stub() {

        // Besides answering, this updates the compliance-seen timestamp and may stop the service,
        // so every call from a client has side effects.
        public boolean isClientRegistered() throws RemoteException {

            // update Compliance
            boolean isCompliant = ApptecPreferences.getPreferenceAsBoolean("isDeviceCompliant", true);

            if (isCompliant == false) {
                // With the default of 0, or with any non-positive value, the seen timestamp is
                // left alone.
                int outOfComplianceTime = ApptecPreferences.loadProfileSettingAsInt("security-outOfComplianceTime", 0);
                if (outOfComplianceTime > 0) {
                    long time = System.currentTimeMillis() / 1000;
                    // A missing notCompliantSince counts as now, so the seen mark is written.
                    // Likewise, since 1000 and seen 900 also saves seen as the current seconds.
                    // The adjusted since value itself is not saved.
                    long notCompliantSince = Long.parseLong(ApptecPreferences.getPreference("notCompliantSince", "0"));
                    if (notCompliantSince == 0)
                        notCompliantSince = time;

                    long notCompliantStatusSeen = Long.parseLong(ApptecPreferences.getPreference("notCompliantStatusSeen", "0"));
                    if (notCompliantStatusSeen < notCompliantSince) {
                        ApptecPreferences.savePreference("notCompliantStatusSeen", Long.toString(time));
                    }
                }
            }

            // update registration
            boolean res = false;
            // Without an apptecId the answer is false and the service keeps running. With an id
            // but registered false, the service stops itself and false is returned.
            if (ApptecPreferences.getPreference("apptecId", null) != null) {
                if (!registered) {
                    ApptecClientService.this.stopSelf();
                }

                res = registered;
            }
            return res;
        }

        @Override
        public String getApptecId() throws RemoteException {
            // Returns the four-letter string "null", not a null reference, when the device is
            // unpaired, so callers must test for that text.
            String id = ApptecPreferences.getPreference("apptecId", "null");
            return id;
        }

        @Override
        public List<PolicyStatus> getPolicyRulesStatusInformationSerialized(boolean onlyPositive, boolean onlyNegative) throws RemoteException {

            // Reads only the cached result. updatePolicyRulesStatusInformation refreshes it
            // asynchronously, so a caller that wants fresh data calls that method first and reads
            // afterwards.
            List<PolicyStatus> data = ApptecProfile.getPolicyRulesStatusInformationFromCache(onlyPositive, onlyNegative);

            return data;
        }

        @Override
        public void updatePolicyRulesStatusInformation(final boolean onlyPositive, final boolean onlyNegative) throws RemoteException {
            // executed asynchronously via the start handler

            startHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Runs on the main thread through startHandler; the binder call has already
                    // returned by the time the evaluation runs.
                    ApptecProfile.getPolicyRulesStatusInformation(onlyPositive, onlyNegative);
                }
            });

        }

        @Override
        public void markMessageAsSeen(int id) throws RemoteException {

            // Marks the message first and then rebuilds the message notification, so the
            // notification reflects the change.
            ApptecPreferences.markMessageAsSeenS(id);
            ApptecNotifications.updateMessageNotification();
        }

        @Override
        public List<com.belnenor.android.mdm.safe.lib.Message> getAllMessagesSerialized() throws RemoteException {

            ArrayList<com.belnenor.android.mdm.safe.lib.Message> msgs = ApptecPreferences.getAllMessagesAsMessageObject();

            return msgs;
        }

        @Override
        public boolean isDeviceCompliant() throws RemoteException {

            return ApptecProfile.isClientCompliant();
        }

        @Override
        public boolean hasDefaultProfile() throws RemoteException {

            boolean defaultProfile = ApptecPreferences.getPreferenceAsBoolean("default-profile", true);
            return defaultProfile;
        }

        @Override
        public int getTimeUntilOutOfComplianceAction() throws RemoteException {

            return ApptecProfile.getTimeUntilOutOfComplianceAction();
        }

        @Override
        public String getOutOfComplianceAction() throws RemoteException {

            // Only "lock" and "wipe" are turned into sentences. Any other stored action, including
            // the default "nothing", is returned as stored.
            String action = ApptecPreferences.loadProfileSetting("security-outOfComplianceAction", "nothing");

            if (action.equals("lock"))
                action = "device will be locked";
            else if (action.equals("wipe"))
                action = "device will be wiped";

            return action;
        }

        @Override
        public String getPreference(String key, String defaultValue) throws RemoteException {

            // These three keys are answered from the in-memory unenrollment fields, so a client
            // can follow unenrollAppTecMDM while it runs. unenrollmentStatus stays null until an
            // unenrollment starts.
            if (key.equals("unenrollmentStatus")) {
                return unenrollmentStatus;
            }

            if (key.equals("unenrollmentActive")) {
                return unenrollmentActive ? "true" : "false";
            }

            if (key.equals("unenrollmentStartTime")) {
                return String.valueOf(unenrollmentStartTime);
            }

            return ApptecPreferences.getPreference(key, defaultValue);
        }

        @Override
        public String getProfileSetting(String key, String defaultValue) throws RemoteException {
            return ApptecPreferences.loadProfileSetting(key, defaultValue);
        }

        @Override
        public String getActiveDownload() throws RemoteException {
            // Serialises the active download job to JSON text. An empty string means either "no
            // active download" or "serialisation failed", so a client cannot tell the two apart.
            ApptecDownloadJob download = ApptecDownload.getActiveDownload();
            if (download == null) return "";
            JSONObject json = new JSONObject();
            try {
                json.put("url", download.url);
                json.put("filename", download.filename);
                json.put("checksum", download.checksum);
                json.put("type", download.type);
                json.put("finishAction", download.finishAction);
                json.put("status", download.status);
                json.put("bytes", download.bytes);
                json.put("bytesDownloaded", download.bytesDownloaded);
                json.put("downloadSize", download.donwloadSize);
                json.put("downloadAttempts", download.downloadAttempts);
                // Type 101 is the download type that CK016 creates, with options {versioncode,
                // identifier}. Each of the two is copied only when the array is long enough to
                // hold it.
                if (download.type == 101) {
                    if (download.options.length >= 1) json.put("versioncode", download.options[0]);
                    if (download.options.length >= 2) json.put("packagename", download.options[1]);
                }
                json.put("wifiOnly", download.wifiOnly);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            return json.toString();
        }

        @Override
        public boolean triggerAction(String value, String options) throws RemoteException {
            // A null value does nothing. The two known values start work without waiting for it to
            // finish.
            if (value != null) {
                if (value.equals("resetCertificateCache")) {
                    ApptecCertificates.resetCertCaches();
                    // Calls this binder's own isDeviceCompliant to recompute compliance with the
                    // cleared certificate caches; the result is discarded.
                    isDeviceCompliant(); // refresh compliance status
                }
                if (value.equals("uninstall")) {
                    // Unenrollment runs on its own thread, which waits 5 s first, so this call
                    // returns at once.
                    UnenrollThread ut = new ApptecClientService.UnenrollThread();
                    ut.start();
                }
            }
            // Every path returns false, whether or not an action ran.
            return false;
        }

        @Override
        public boolean setPreference(String key, String value) throws RemoteException {
            // A null value is stored as an empty string, and a null or empty key is refused with
            // false.
            if (value == null) value = "";
            if (key == null || key.length() <= 0) return false;
            return ApptecPreferences.savePreference(key, value);
        }
    };
    private Timer timer;
    /**
     * Created with the service object, so it runs on the constructing thread's looper.
     * showToastInServiceThread posts here so that toasts can be requested from worker threads.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                // Only MESSAGE_TYPE_SHOW_TOAST_LONG is handled. Any other code goes straight to
                // the default handling, and any exception while showing the toast is printed and
                // swallowed.
                if (msg.what == MESSAGE_TYPE_SHOW_TOAST_LONG) {

                    String text = msg.getData().getString("text");

                    if (text == null) {
                        Log.e("BelneNor: ApptecClientService:mHandler:handleMessage", "invalid text");
                    } else {
                        Toast.makeText(instance, text, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);

        }

    };

    /**
     * Copies the server address that connectToServer will use into the server-* preferences.
     * Profile values win, and the default-* preferences fill in for any missing profile entry.
     * Note that the profile key for the port is "server-hostPort".
     */
    public void loadRemoteServerSettingsFromProfile() {

        String defaultHostName = ApptecPreferences.getPreference("default-hostName", "mdm-server.example");
        String defaultPort = ApptecPreferences.getPreference("default-port", "8080");
        String serverHostName = ApptecPreferences.loadProfileSetting("server-hostName", defaultHostName);
        String serverPort = ApptecPreferences.loadProfileSetting("server-hostPort", defaultPort);
        ApptecPreferences.savePreference("server-hostName", serverHostName);
        ApptecPreferences.savePreference("server-hostPort", serverPort);
    }

    /**
     * Returns the text form of the first address that InetAddress.getAllByName gives for the host;
     * only index 0 is assigned inside the loop. A null or empty host, an empty result or an
     * UnknownHostException returns the fallback ip unchanged.
     */
    public String getIpAddressFormHostname(String hostName, String ip) {

        if (hostName == null || hostName.equals(""))
            return ip;

        try {

            InetAddress[] hostInetAddress = InetAddress.getAllByName(hostName);

            if (hostInetAddress.length > 0) {

                for (int i = 0; i <= hostInetAddress.length - 1; i++) {
                    if (i == 0) {
                        ip = hostInetAddress[i].getHostAddress();
                    }
                }
            }

            return ip;

        } catch (UnknownHostException e) {
            Log.d("BelneNor: error", "Unknown Host returning fallback ip: " + hostName);

            return ip;
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS. SERVICE_VERSION_UPDATE_REQUIRED is logged and, like
     * every other status, gives false.
     */
    public boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Log.d("BelneNor: gcm", "an update is required");

            return false;

        } else {

            if (status == ConnectionResult.SUCCESS) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isServiceActive() {
        return running;
    }

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * True exactly when an apptecId preference is stored, meaning the device has been paired.
     */
    public static boolean canStartService() {

        if (ApptecPreferences.getPreference("apptecId", null) != null) {
            return true;
        } else return false;
    }

    // This is called every time an Activity calls
    // startService(Intent). If the service is not running, it is started.
    // If the service is already running then the Intent is "delivered" to
    // the service through this method.
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart delivers, does nothing but return START_STICKY.
        // Otherwise the action string, with null treated as empty, selects exactly one branch.
        if (intent != null) {

            String action = intent.getAction();
            if (action == null) action = "";
            if (action.equals("sync")) {
                // Sends data and receives commands on a new thread, records the manual sync in
                // seconds, and shows a toast.
                this.sendDataAndReceiveCommands();
                ApptecPreferences.savePreference("lastManualSync", String.valueOf(System.currentTimeMillis() / 1000));
                Toast.makeText(this.getApplicationContext(), "syncing", Toast.LENGTH_LONG).show();

                // The value 1500 together with true means 1500 ms. The command is scheduled from a
                // new thread, so onStartCommand does not wait for the semaphore.
                this.scheduleCommandInExtraThread(1500, new CheckForUpdates(true), true);

                // update gcm registration
                if (checkPlayServices()) {
                    this.scheduleGCMRegistrationNow();
                } else {
                    Log.e("BelneNor: gcm", "couldn't find required gcm services");
                }

            } else if (action.equals("register")) {

                // Ignored while already registered. Missing extras arrive as null and are rejected
                // by RegisterDeviceTask's validation.
                if (!this.registered) {
                    this.registerDeviceToServer(intent.getStringExtra("email"), intent.getStringExtra("password"), intent.getStringExtra("identifier"), intent.getStringExtra("smsID"));
                }

            } else if (action.equals("touchdown")) {

                Log.d("BelneNor: service-action", "touchdown");
                ApptecTouchDownHelper.configTouchDownFromProfile();

            } else if (action.equals("actionAfterDeviceAdminDisabled")) {

                // The default "nothing" and also "wipe" do nothing in this branch. Only "clear"
                // runs selectiveWipe and only "lock" locks the device.
                String wipeAction = ApptecPreferences.loadProfileSetting("security-actionAfterDeviceAdminDisabled", "nothing");
                if (!wipeAction.equals("wipe") && wipeAction.equals("clear")) {
                    ApptecAdminFunctions.selectiveWipe();

                }
                if (wipeAction.equals("lock")) {
                    ApptecAdminFunctions.lockDevice();

                }

            } else if (action.equals("GCM")) {

                // Handled on the main thread while holding a wake lock; server work is passed on
                // to threads.
                handleGCMdata(intent);
            } else if (action.equals("clearapppolicy")) {
                ApptecProfile.clearAppPolicyCache();
            } else {
                // check for inexact timers
                int inexact = intent.getIntExtra("inexact", -1);
                // Intents without the extra fall through to the position check; an AlarmManager
                // delivery carries 60, 15 or 720.
                if (inexact != -1) {

                    // Each inexact group runs on a new thread, because onTimer takes the semaphore
                    // and runs every command in the group.
                    if (inexact == 60) {
                        // run inexact 60 tasks
                        InexactTimerTask itt = new InexactTimerTask(60);
                        itt.start();

                    } else if (inexact == 15) {
                        // run inexact 15 tasks
                        InexactTimerTask itt = new InexactTimerTask(15);
                        itt.start();
                    } else if (inexact == 720) {
                        // update asset data
                        this.scheduleCommandInExtraThread(100, new UpdateAssetData(null, true), true);
                    } else {
                        // Values other than 60, 15 and 720 are logged and ignored.
                        Log.e("BelneNor: error", "unknown inexact timer:" + inexact);
                    }

                }

                // A position extra is only logged here.
                String position = intent.getStringExtra("position");
                if (position != null) {

                    Log.d("BelneNor: gps", "new location received");
                }

            }
        }
        // START_STICKY makes the system recreate the service after it is killed; the intent
        // delivered in that case is null.
        return START_STICKY;
    }

    /**
     * Returns a new array on each call, holding the sender ids passed to GCM registration, to
     * retry and to the daily GCMInitRegistration.
     */
    private String[] getSenderIds() {
        String[] ids =
                {
                        "YOUR_GCM_SENDER_ID"
                };
        return ids;
    }

    /**
     * Handles one GCM intent forwarded to onStartCommand. It takes the shared wake lock,
     * dispatches on the original GCM action, releases the lock, and finally releases the wake lock
     * of the wakeful receiver.
     */
    private void handleGCMdata(Intent intent) {
        // hold a wake lock while handling the GCM intent

        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }

        // The lock is held across the whole GCM handling. Each Exception thrown inside the try is
        // caught, so the release below still runs.
        sWakeLock.acquire();
        try {
            Context context = this.getApplicationContext();

            // The service intent's own action is "GCM"; the GCM action that triggered it travels
            // in the "intentAction" extra.
            String action = intent.getStringExtra("intentAction");

            if (action != null) {

                // The retry receiver is set up before the result is parsed, so an error result can
                // schedule a retry broadcast.
                if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {

                    GCMRegistrar.setRetryBroadcastReceiver(context);
                    handleGCMRegistration(context, intent);
                } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                    // a push message triggers fetching the pending commands
                    this.getCommandsFromServer();
                } else if (action.equals("com.google.android.gcm.intent.RETRY")) {
                    // retry last call
                    String token = intent.getStringExtra("token");
                    if (!TOKEN.equals(token)) {
                        Log.e(TAG, "Received invalid token: " + token);
                    }

                    // A retry repeats whichever operation fits the current state: it unregisters
                    // when GCMRegistrar reports registered, and otherwise registers again with
                    // getSenderIds.
                    if (GCMRegistrar.isRegistered()) {
                        GCMRegistrar.internalUnregister(context);
                    } else {
                        String[] senderIds = this.getSenderIds();
                        GCMRegistrar.internalRegister(context, senderIds);
                    }
                }
            } else {
                Log.e("BelneNor: handleGCMdata", "action was null");
            }
        } catch (Exception e) {

            Log.d("BelneNor: handleGCMdata", String.valueOf(e.getMessage()));
        }

        // Each acquire above is paired with exactly one release here.
        synchronized (LOCK) {
            if (sWakeLock != null) {
                sWakeLock.release();
            } else {
                Log.e(TAG, "Wakelock reference is null");
            }
        }
        // releases the wake lock ApptecGCMReceiver took for the service start
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reads the registration result extras. A new id is stored, sent to the server and refreshed
     * daily. An unregistration clears the id. SERVICE_NOT_AVAILABLE schedules a jittered alarm
     * retry, and every other error is only logged.
     */
    private void handleGCMRegistration(Context context, Intent intent) {

        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        Log.d("BelneNor: GCM", "handleRegistration: registrationId = "
                + registrationId + ", error = " + error + ", unregistered = "
                + unregistered);

        // registration succeeded
        if (registrationId != null) {
            GCMRegistrar.resetBackoff();
            GCMRegistrar.setRegistrationId(registrationId);

            Log.d("BelneNor: gcmToken", registrationId);

            // The new id goes to the server 100 ms later, from a new thread, so the main thread
            // does not wait for the semaphore.
            this.scheduleCommandInExtraThread(100, new GCMSendId(registrationId), true);


            // schedule to call GCMInitRegistration every Day
            int oneDay = 1440;
            // 1440 minutes is 86,400,000 ms, which is not one of the inexact intervals, so this
            // becomes a daily Timer entry. Each further successful registration adds another
            // GCMInitRegistration to the same interval group.
            this.scheduleCommandInExtraThread(oneDay, new GCMInitRegistration(getApplicationContext(), getSenderIds()), false);

            return;
        }

        // unregistration succeeded
        if (unregistered != null) {
            // Remember we are unregistered
            GCMRegistrar.resetBackoff();
            // The backoff is reset and the stored id cleared before returning; no server message
            // is sent for an unregistration.
            GCMRegistrar.clearRegistrationId();
            Log.d("BelneNor: gcm", "unregistered");
            return;
        }

        // last operation (registration or unregistration) returned an error;
        Log.d("BelneNor: GCM", "Registration error: " + error);
        // Registration failed
        if ("SERVICE_NOT_AVAILABLE".equals(error)) {

            boolean recoverable = true;
            if (recoverable) {
                // exponentially back off
                int backoffTimeMs = GCMRegistrar.getBackoff();
                // The delay is drawn from the range backoff/2 up to backoff*1.5. For example, a
                // backoff of 3000 ms gives a delay from 1500 to 4499 ms.
                int nextAttempt = backoffTimeMs / 2 + sRandom.nextInt(backoffTimeMs);
                Log.d(TAG, "Scheduling registration retry, backoff = " + nextAttempt + " (" + backoffTimeMs + ")");
                // The broadcast carries TOKEN under EXTRA_TOKEN; handleGCMdata later compares it
                // when the retry comes back.
                Intent retryIntent = new Intent("com.google.android.gcm.intent.RETRY");
                retryIntent.putExtra(EXTRA_TOKEN, TOKEN);
                PendingIntent retryPendingIntent = PendingIntent
                        .getBroadcast(context,
                                0,
                                retryIntent,
                                0);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so a retry that falls due while
                // asleep waits until the device wakes. A later set with an equal PendingIntent
                // replaces this alarm.
                am.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + nextAttempt,
                        retryPendingIntent);

                // Next retry should wait longer.
                if (backoffTimeMs < MAX_BACKOFF_MS) {
                    GCMRegistrar.setBackoff(backoffTimeMs * 2);
                }
            } else {
                Log.d(TAG, "Not retrying failed operation");
            }
        } else {
            // Unrecoverable error
            Log.d("BelneNor: GCM", "Unrecoverabe error: " + error);
        }


    }

    /**
     * Shows the foreground notification, then, unless the service is already running with no
     * restart prepared, applies the admin rules and schedules the standing commands taken from the
     * profile. It finishes by registering the dynamic receivers.
     */
    private void startservice() {

        Log.d("BelneNor: ApptecClientService", "start service");

        int apilevel = android.os.Build.VERSION.SDK_INT;

        if (apilevel == 14 || apilevel == 15) {
            // skip foreground notification on Android 4.0
            Log.v("BelneNor: ApptecClientService", "Skip Foreground Notification for API level " + apilevel);

        } else {
            ApptecNotifications.showForeGroundNotification();
        }


        // The notification above is shown before this check, so repeated calls refresh it even
        // when they return here.
        if (this.prepareRestart == false && this.running == true) {
            Log.d("BelneNor: info", "service is already running");
            return;
        }

        if (this.prepareRestart) {
            ApptecLogging.log("info", "Service Restarted");
        } else {

            ApptecLogging.log("info", "Service Started");

        }
        try {
            // Applies the device admin rules of the current profile on every start and restart. A
            // failure is printed and startup continues.
            ApptecAdminFunctions.readAndSetDeviceAdminRulesFromProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These must be set before the scheduleTask calls below, because scheduleTask rejects
        // commands while running is false and drops them while prepareRestart is true.
        this.running = true;
        this.prepareRestart = false;

        if (!gcm_triggered) {
            // Skipped with an error log line when Play services are missing. gcm_triggered then
            // stays false, so a later restart tries again.
            if (checkPlayServices()) {
                // register for GCM
                this.scheduleGCMRegistrationNow();
                this.gcm_triggered = true;
            } else {
                Log.e("BelneNor: gcm", "couldn't find required gcm services");
            }
        }

        // schedule position updates if location service is activated
        PackageManager pm = this.getApplicationContext().getPackageManager();
        // Position updates are set up only on devices that report FEATURE_LOCATION and when the
        // profile enables them.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            boolean autoUpdatePosition = ApptecPreferences.loadProfileSettingAsBoolean("position-autoUpdate", false);
            if (autoUpdatePosition) {
                int updatePositionInterval = ApptecPreferences.loadProfileSettingAsInt("position-interval", 10);

                if (updatePositionInterval <= 0) {
                    Log.d("BelneNor: error", "position auto update interval is:" + updatePositionInterval);
                } else {
                    // The interval reaches InitiateLocationUpdate in milliseconds. With the
                    // default of 10 minutes that is 600,000 ms, while UpdatePosition gets a 10
                    // minute Timer group. A setting of exactly 15 or 60 minutes would place
                    // UpdatePosition on an inexact alarm instead.
                    this.scheduleTask(100, new InitiateLocationUpdate(this, 60 * 1000 * updatePositionInterval), true);
                    this.scheduleTask(updatePositionInterval, new UpdatePosition(true));
                }
            }
        }


        // auto update of asset data if activated
        boolean autoUpdateAssetData = ApptecPreferences.loadProfileSettingAsBoolean("assetdata-autoUpdate", true);
        // With the default of 6 * 60 = 360 minutes, scheduleTask stores UpdateAssetData under
        // 21,600,000 ms.
        if (autoUpdateAssetData) {
            int upateAssetDataInterval = ApptecPreferences.loadProfileSettingAsInt("assetdata-interval", 6 * 60);
            // The & false makes useCache false whatever the preference holds.
            boolean useCache = ApptecPreferences.getPreferenceAsBoolean("assetdata-cache", false) & false;
            this.scheduleTask(upateAssetDataInterval, new UpdateAssetData(null, useCache, true));
        }

        // schedule polling if polling is activated
        boolean poll = ApptecPreferences.loadProfileSettingAsBoolean("poll-active", true);
        // When polling is active the default interval is 120 minutes, stored as 7,200,000 ms. When
        // polling is turned off, a PollCommand still runs every 1440 minutes.
        if (poll) {
            int pollInterval = ApptecPreferences.loadProfileSettingAsInt("poll-interval", 120);
            this.scheduleTask(pollInterval, new PollCommand());
        } else {
            this.scheduleTask(1440, new PollCommand());
        }

        // schedule check upgrades command
        int towDays = 2880 * 60;
        this.scheduleTask(towDays, new CheckForUpdates(false));
        // One CheckForUpdates(true) in 1500 ms and one UpdateAssetData in 3000 ms. Both are exact
        // Timer entries because their intervals are given in milliseconds.
        this.scheduleTask(1500, new CheckForUpdates(true), true);

        this.scheduleTask(3000L, new UpdateAssetData(null, false, false), true);
        // Receivers are registered after the scheduling; on each restart, restartService first
        // unregisters the previous one.
        registerBroadcastReceivers();
        ApptecNotifications.showForeGroundNotification();
    }

    /**
     * On API 16 and above, registers a new ApptecBroadcastReceiver for screen-on and for
     * "android.security.STORAGE_CHANGED", and keeps it in mReceiver. Below API 16, mReceiver keeps
     * whatever value it held before.
     */
    @SuppressLint("InlinedApi")
    private void registerBroadcastReceivers() {

        if (Build.VERSION.SDK_INT >= 16) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction("android.security.STORAGE_CHANGED");

            mReceiver = new ApptecBroadcastReceiver();
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Registers with GCM 100 ms later without checking Play services; use the next method when
     * that check is needed.
     */
    public void scheduleGCMRegistrationNow() {
        this.scheduleTask(100, new GCMInitRegistration(getApplicationContext(), getSenderIds()), true);
    }

    /**
     * Same as scheduleGCMRegistrationNow, but does nothing when checkPlayServices is false.
     */
    public void checkPlayServicesAndscheduleGCMRegistrationNow() {

        if (checkPlayServices()) {
            this.scheduleTask(100, new GCMInitRegistration(getApplicationContext(), getSenderIds()), true);
        }
    }

    /**
     * Arms the 15 minute alarm unless intent15 shows that it is already armed. Each delivery
     * reaches onStartCommand with inexact 15.
     */
    private void startInexact15Timer() {

        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent15 == null) {
            Log.d("BelneNor: inexact", "start 15");
            this.intent15 = new Intent(this, ApptecClientService.class);
            intent15.setAction("com.belnenor.android.mdm.safe.inexact15");
            intent15.putExtra("inexact", 15);

            PendingIntent pending15 = PendingIntent.getService(this, 0, intent15, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP fires first 500 ms from now and then roughly every 900,000 ms. The three
            // alarms share request code 0 but use different actions, so their PendingIntents stay
            // distinct.
            mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, 900000, pending15);
        }
    }

    /**
     * Cancels the alarm through a PendingIntent built from the stored, equal intent, then clears
     * intent15 so that startInexact15Timer can arm the alarm again.
     */
    private void stopInexact15Timer() {
        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent15 != null) {
            Log.d("BelneNor: inexact", "stop 15");
            PendingIntent pending15 = PendingIntent.getService(this, 0, intent15, PendingIntent.FLAG_CANCEL_CURRENT);

            mAM.cancel(pending15);
            this.intent15 = null;
        }
    }

    private void startInexact60Timer() {

        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent60 == null) {
            Log.d("BelneNor: inexact", "start 60");
            this.intent60 = new Intent(this, ApptecClientService.class);
            intent60.setAction("com.belnenor.android.mdm.safe.inexact60");
            intent60.putExtra("inexact", 60);

            PendingIntent pending60 = PendingIntent.getService(this, 0, intent60, PendingIntent.FLAG_UPDATE_CURRENT);

            mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, 60 * 60 * 1000, pending60);
        }
    }

    private void stopInexact60Timer() {

        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent60 != null) {
            Log.d("BelneNor: inexact", "stop 60");
            PendingIntent pending60 = PendingIntent.getService(this, 0, intent60, PendingIntent.FLAG_CANCEL_CURRENT);
            mAM.cancel(pending60);
            intent60 = null;
        }
    }

    /**
     * The first fire and the repeat interval are both 12 * 60 * 60 * 1000 = 43,200,000 ms.
     * Deliveries carry inexact 720, which onStartCommand answers by scheduling an UpdateAssetData.
     */
    private void startInexact720Timer() {

        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent720 == null) {
            Log.d("BelneNor: inexact", "start 720");
            this.intent720 = new Intent(this, ApptecClientService.class);
            intent720.setAction("com.belnenor.android.mdm.safe.inexact720");
            intent720.putExtra("inexact", 720);

            PendingIntent pending720 = PendingIntent.getService(this, 0, intent720, PendingIntent.FLAG_ONE_SHOT);

            mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 12 * 60 * 60 * 1000, 12 * 60 * 60 * 1000, pending720);
        }
    }

    private void stopInexact720Timer() {

        AlarmManager mAM;
        mAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAM != null && this.intent720 != null) {
            Log.d("BelneNor: inexact", "stop 720");
            PendingIntent pending720 = PendingIntent.getService(this, 0, intent720, PendingIntent.FLAG_CANCEL_CURRENT);
            mAM.cancel(pending720);
            intent720 = null;
        }
    }

    /**
     * Cancels all three alarm groups. Each stop does nothing when its intent field is already
     * null.
     */
    private void stopInexactTimers() {
        stopInexact15Timer();
        stopInexact60Timer();
        stopInexact720Timer();
    }

    /**
     * Parses a server reply, a JSON object keyed by command key, and passes each entry to
     * createCommand. For example, {"CK008":"{\"cid\":\"42\"}"} gives cid "42" and interval 1.
     * Decoding params as Base64 yields empty text, which does not parse, and the fallback turns
     * the empty text into {}. CK008 then locks the device and returns null, so nothing is
     * scheduled.
     */
    public void processCommand(String cmd) {

        JSONObject cmds;
        try {
            // Unparseable replies, including the "Exception:" text from connectToServer if it ever
            // reaches here, are logged and dropped whole.
            cmds = new JSONObject(cmd);
        } catch (JSONException e) {
            Log.d("BelneNor: apptec-error", "Error converting cmd to json:" + e.getMessage());
            return;
        }
        Iterator<String> iterator = cmds.keys();

        int interval;
        int exeCount;
        String commandId;
        JSONObject cmdparams;
        boolean cache;

        while (iterator.hasNext()) {
            String cmdkey = iterator.next();
            String params = cmds.optString(cmdkey, "");

            // Defaults reset for each key: interval 1 minute, count 1, command id "-1", no params
            // and no cache.
            interval = 1;
            exeCount = 1;
            commandId = "-1";
            cmdparams = null;
            cache = false;

            try {

                // A nested object value arrives here as JSON text through optString and is parsed
                // again.
                JSONObject paramsarray = new JSONObject(params);
                commandId = paramsarray.optString("cid", "-1");
                interval = paramsarray.optInt("interval", 1);
                exeCount = paramsarray.optInt("count", 1);
                cmdparams = paramsarray.optJSONObject("params");

                // When params is not a JSON object, its string form is tried first as
                // Base64-encoded JSON and then as plain JSON text. If both fail, params becomes an
                // empty object.
                if (cmdparams == null) {
                    try {
                        String decodedString = paramsarray.optString("params", "");
                        // first try base64
                        cmdparams = new JSONObject(new String(Base64.decode(decodedString.getBytes(), Base64.DEFAULT), "UTF-8"));
                    } catch (Exception e) {

                        try {
                            String decodedString = paramsarray.optString("params", "");

                            // then try the params as plain JSON string
                            if (decodedString.equals("")) {
                                cmdparams = new JSONObject();
                            } else
                                cmdparams = new JSONObject(decodedString);
                        } catch (Exception e1) {
                            // getString throws when "params" is absent. That JSONException reaches
                            // the outer catch below and replaces params with the wrapped raw
                            // value.
                            Log.d("BelneNor: convert-error", "converting params to JSONObject failed - " + paramsarray.getString("params"));

                            cmdparams = new JSONObject();
                        }

                    }
                }

                cache = paramsarray.optBoolean("cache", false);

            } catch (JSONException e) {

                // When the value is not a JSON object, the raw text is kept under "params", which
                // CK004 reads as the message body. The text "[]" instead gives empty params.
                cmdparams = new JSONObject();
                try {
                    if (!params.equals("[]")) {

                        cmdparams.put("params", params);
                    } else {
                        interval = 1;
                        exeCount = 1;
                    }

                } catch (JSONException e1) {
                    Log.e("BelneNor: apptec", "Fehler beim generien des JSOn params Objects - sollte nicht passieren" + e1.toString());
                }
            }

            // Only a non-null command is scheduled, at interval minutes. With the default interval
            // of 1 that is a 60,000 ms Timer entry.
            ApptecCommand command = this.createCommand(cmdkey, commandId, cmdparams, cache, exeCount);
            if (command != null) {
                this.scheduleTask(interval, command);
            }
        }
    }

    /**
     * Acts on most command keys at once and returns null; of the branches shown, only CK010
     * returns a command for processCommand to schedule. Most branches report their outcome with
     * sendCommandFinishedToServer, which runs on its own thread and takes the semaphore there.
     */
    private ApptecCommand createCommand(String cmd, String commandId, JSONObject params, boolean cache, int execount) {

        ApptecCommand msg = null;
        if (cmd.equals("CK999")) {

            Log.v("Apptec", "command: register to gcm");
            // Registers with GCM directly, with no acknowledgement to the server.
            GCMRegistrar.register(getApplicationContext(), this.getSenderIds());


        } else if (cmd.equals("CK004")) {
            Log.v("Apptec", "command: new message");
            // The body comes from "message", then from "params" (the raw text kept by
            // processCommand), and otherwise is empty.
            String msgBody = params.optString("message", params.optString("params", ""));
            String date = params.optString("date", "");
            String subject = params.optString("subject", "");

            this.addMessageToDbAndStartActivity(subject, msgBody, date);

            // The acknowledgement is sent only when the command arrived with a cid.
            if (commandId == null || commandId.equals("-1")) {
                commandId.equals("-1");
                Log.d("BelneNor: error", "commandId is not valid");
            } else {
                this.sendCommandFinishedToServer(commandId, true, "command executed successfully");
            }
        } else if (cmd.equals("CK010")) {
            Log.v("Apptec", "command: send assetdata");
            // The acknowledgement is started before the returned UpdateAssetData is scheduled or
            // run.
            this.sendCommandFinishedToServer(commandId, true, "command executed successfully");
            msg = new UpdateAssetData(params, cache);
        } else if (cmd.equals("CK005")) {
            Log.v("Apptec", "command: new profile");
            // A missing profile is acknowledged as failed and nothing else changes.
            String profileData = params.optString("profile", null);
            if (profileData == null) {
                msg = null;
                this.sendCommandFinishedToServer(commandId, false, "no profile given");
            } else {
                String profileData1;
                try {
                    // The profile is Base64 text; the decoded bytes are read as UTF-8 before being
                    // handed to setProfile.
                    profileData1 = new String(Base64.decode(profileData.getBytes(), Base64.DEFAULT), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    sendCommandFinishedToServer(commandId, false, "couldn't BASE64 decode profile");
                    return null;
                }
                // Any manual disabling of kiosk mode is cleared before the new profile is applied.
                ApptecPreferences.savePreference("KioskModeManuallyDisabled", "false");

                ApptecProfile.setProfile(profileData1);

                this.sendCommandFinishedToServer(commandId, true, "command executed successfully");

                // restartService runs last, on this thread and without the permit held. It tears
                // down all timers and alarms and reschedules everything from the new profile.
                this.restartService();
            }

        } else if (cmd.equals("CK006")) {
        } else if (cmd.equals("CK007")) {
            Log.v("Apptec", "command: wipe");
            // The acknowledgement thread is started before wipeDevice is called.
            boolean wipeSDCardToo = params.optBoolean("wipeSDCard", false);
            this.sendCommandFinishedToServer(commandId, true, "command executed successfully");
            ApptecAdminFunctions.wipeDevice(wipeSDCardToo);
        } else if (cmd.equals("CK008")) {
            Log.v("Apptec", "command: lock device");
            // The device is locked first and then the command is acknowledged.
            ApptecAdminFunctions.lockDevice();
            this.sendCommandFinishedToServer(commandId, true, "command executed successfully");
        } else if (cmd.equals("CK017")) {
            Log.v("Apptec", "command: uninstall app");
            // A missing or empty identifier is acknowledged as a failure, and nothing is
            // uninstalled.
            boolean success = true;
            // tries to uninstall an app
            String identifier = params.optString("identifier", null);
            if (identifier == null || identifier.length() == 0) {
                success = false;
                this.sendCommandFinishedToServer(commandId, false, "invalid data");
            } else {

                // When SafeFunctions initialises and reports activation, uninstallApp is used and
                // success stays true. Otherwise uninstallAppOnce decides the result.
                if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000) {
                    // uninstall via SAFE API if it is available
                    boolean inited = SafeFunctions.getInstance().init(this.instance);
                    boolean activated = SafeFunctions.getInstance().isSafeActivated(this.instance);

                    if (inited && activated) {
                        SafeFunctions.getInstance().uninstallApp(identifier);
                    } else
                        success = ApptecAppManagement.uninstallAppOnce(identifier);
                } else {
                    // if no SAFE is available uninstall command is "best try"
                    success = ApptecAppManagement.uninstallAppOnce(identifier);
                }
                this.sendCommandFinishedToServer(commandId, success, "");
            }
        } else if (cmd.equals("CK016")) {
            Log.v("Apptec", "command: install app");
            boolean success = true;
            // install an app from application catalog
            String identifier = params.optString("identifier", null);
            // source selects the install path, url the download location, versioncode and apksize
            // describe the package, and options is a JSON object in text form.
            int source = params.optInt("source", -1);
            String url = params.optString("url", null);
            String options = params.optString("options", "{}");
            String versioncode = params.optString("versioncode", "");
            Integer apksize = params.optInt("apksize", -1);
            // 203 by default; 201 when options contains popupInstallation set to true. An options
            // text that doesn't parse keeps 203.
            int action = 203;
            try {
                JSONObject jsonOptions = new JSONObject(options);
                if (jsonOptions.has("popupInstallation") && jsonOptions.getBoolean("popupInstallation")) {
                    action = 201;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing identifier or source is acknowledged as failed. A source other than 0 or 2
            // gets no acknowledgement at all.
            if (identifier == null || source == -1) {
                success = false;
                this.sendCommandFinishedToServer(commandId, false, "invalid data");
            } else {
                // local installation
                if (source == 0) {
                    // Source 0 installs at once through installApp, and the result is reported.
                    AppInstallObject data = new AppInstallObject(identifier, source, url);

                    success = ApptecAppManagement.installApp(data, true);
                    this.sendCommandFinishedToServer(commandId, success, "");
                } else if (source == 2) {
                    // create a download job that installs the app when finished
                    this.sendCommandFinishedToServer(commandId, success, "");

                    // The download is named identifier-versioncode.apk, for example
                    // "com.example.app-7.apk". Its type 101 and options {versioncode, identifier}
                    // are what getActiveDownload reports back, and the success acknowledgement
                    // goes out before the download starts.
                    ApptecDownload.createJob(url, identifier + "-" + versioncode + ".apk", 101, action, apksize, "", new String[]{versioncode, identifier}, false, null, 301);

                }
            }

        } else if (cmd.equals("CK030")) {
            // The acknowledgement comes first. UnenrollThread then waits 5 s before
            // unenrollAppTecMDM takes the permit.
            Log.v("Apptec", "command: unenrollment");
            sendCommandFinishedToServer(commandId, true, "");
            Log.e("BelneNor: AppTec MDM Client", "Schedule Unenrollment in 5 seconds");
            UnenrollThread ut = new UnenrollThread();
            ut.start();
        } else if (cmd.equals("CK040")) {
            Log.v("Apptec", "command: app cleanup");
            boolean success = false;
            try {
                // Any exception from AppCleanup is printed and reported to the server as failure.
                success = new AppCleanup().executeCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sendCommandFinishedToServer(commandId, success, "");
        } else if (cmd.equals("CK012")) {
            Log.v("Apptec", "command: reset password");
            boolean success = false;
            try {
                // Any exception from resetPassword is printed and reported to the server as
                // failure.
                success = ApptecAdminFunctions.resetPassword();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sendCommandFinishedToServer(commandId, success, "");
        } else if (cmd.equals("CK012")) {
            Log.v("Apptec", "command: reset password");
            boolean success = false;
            try {
                success = ApptecAdminFunctions.resetPassword();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sendCommandFinishedToServer(commandId, success, "");
        } else if (cmd.equals("CK022")) {
            Log.v("Apptec", "command: reset container password");
            boolean success = false;
            try {


                // The container password is cleared only when isSamsungKnoxInstalled reports at
                // least 2000. Otherwise the command is reported as failed.
                if (ApptecDeviceInfo.isSamsungKnoxInstalled(instance) >= 2000) {
                    KnoxFunctions.getInstance().init(instance);
                    success = KnoxFunctions.getInstance().clearContainerPassword();
                } else {
                    Log.d("ApptecClientService:createCommand:CK022", "opeartion not supported by device");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sendCommandFinishedToServer(commandId, success, "");
        } else {
            // Unknown keys are logged, get no acknowledgement, and return null.
            Log.d("BelneNor: unknown cmd", cmd);
        }
        return msg;
    }

    /**
     * Short teardown under the permit: it stops scheduling, receivers, the maintenance service and
     * notifications, clears the stores and databases, removes the device admin and stops this
     * service. Unlike unenrollAppTecMDM, it removes no networks or packages and ends without an
     * uninstall prompt.
     */
    public void handover() {

        Log.e("BelneNor: AppTec MDM Client", "Handover");
        // All steps share one try, so an exception in any step skips the rest; the permit is still
        // released after the catch.
        try {
            Log.v("BelneNor: AppTec Handover", "Acquire Semaphore");
            try {
                // If the wait for the permit is interrupted, handover returns having changed
                // nothing.
                this.semaphore.acquire();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return;
            }
            Log.v("BelneNor: AppTec Handover", "Stop Timers");
            // Scheduling stops first, so no timer run starts while the stores are being cleared.
            setNotRegistered();
            stopTimersRemoveCommands();

            Log.v("BelneNor: AppTec Handover", "Set Discarding Boradcasts");
            setDiscardBroadCasts();

            Context applicationContext = instance.getApplicationContext();

            Log.v("BelneNor: AppTec Handover", "Remove Dynamical Broadcast receivers");
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }

            Log.v("BelneNor: AppTec Handover", "Stop Maintenance Instance");
            if (ApptecMaintenanceService.instance != null) {
                ApptecMaintenanceService.instance.stopSelf();
            }
            applicationContext.stopService(new Intent(applicationContext, ApptecMaintenanceService.class));


            Log.v("BelneNor: AppTec Handover", "Remove Notifications");
            ApptecNotifications.removeForeGroundNotification();
            ApptecNotifications.deleteNewMessageNotification();
            ApptecNotifications.deleteNotCompliantNotification();
            ApptecNotifications.deleteAppAppNotifications();

            Log.v("BelneNor: AppTec Handover", "Clear Preferences");
            // Block-and-clear, unblock, then reset. resetAllPreferences runs only after the
            // preference store is unblocked again.
            ApptecPreferences.blockPreferencesAndclearCache();
            ApptecPreferences.unblockPreferences();
            ApptecPreferences.resetAllPreferences();

            Log.v("BelneNor: AppTec Handover", "Reset All Profile Data");
            ApptecPreferences.resetAllProfileData();

            Log.v("BelneNor: AppTec Handover", "Reset Security Policy");

            Log.v("BelneNor: AppTec Handover", "Deleting Databases");
            // Both database files are deleted by name; the results are only logged.
            boolean r1 = applicationContext.deleteDatabase("apptecpreferences.db");
            boolean r2 = applicationContext.deleteDatabase("apptecdatastorage.db");

            Log.v("BelneNor: AppTec Handover", "d1:" + r1 + " d2:" + r2);

            Log.v("BelneNor: AppTec Handover", "Removing Admin");

            // A failed admin removal is logged, and the handover continues.
            boolean adminRemoved = ApptecAdminFunctions.removeDeviceAdmin();

            if (!adminRemoved) {
                Log.e("BelneNor: AppTec Handover", "Disabling Device Admin failed");
            } else {
                Log.v("BelneNor: AppTec Handover", "Admin removed");
            }


            Log.v("BelneNor: AppTec Handover", "Stop Service Instance");

            // The static instance is used here, followed by a stopService through the application
            // context that was captured earlier.
            if (instance != null) {
                instance.setNotRegistered();
                instance.stopSelf();
            }

            applicationContext.stopService(new Intent(applicationContext, ApptecClientService.class));

            Log.v("BelneNor: AppTec Handover", "Nulling Instance");
            instance = null;

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Released after both the normal path and the catch. The interrupted-acquire path returns
        // before this point without holding the permit.
        this.semaphore.release();

    }

    /**
     * Progress of unenrollAppTecMDM, readable through the binder's getPreference under the keys
     * unenrollmentStatus, unenrollmentActive and unenrollmentStartTime.
     */
    private String unenrollmentStatus = null;
    private boolean unenrollmentActive = false;
    private long unenrollmentStartTime = 0L;


    /**
     * Runs unenrollment off the caller's thread, because it sleeps and then blocks on the
     * semaphore. It opens the home screen first when this app is in front.
     */
    private class UnenrollThread extends Thread {

        @Override
        public void run() {
            Log.e("UnenrollThread", "thread has been started");

            // check if active app is AppTec App,
            RunningAppInfo rai = new RunningAppInfo(ApptecClientService.instance);


            // RunningAppInfo supplies the foreground package name; when that package is this app,
            // the home intent is started.
            if (rai.packageName != null && rai.packageName.length() > 0) {
                String packagename = rai.packageName;

                if (packagename.equalsIgnoreCase(ApptecClientService.this.getPackageName())) {
                    // switch to homescreen

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ApptecClientService.instance.startActivity(startMain);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }


            Log.e("BelneNor: AppTec MDM Client", "Thread sleep");
            try {
                // Five seconds pass before unenrollAppTecMDM is called on this same thread; an
                // interrupt only ends the wait early.
                Thread.sleep(5000);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            unenrollAppTecMDM();
        }
    }

    /**
     * Full unenrollment while holding the permit. Each step runs in its own try, so a failing step
     * does not stop later ones, and unenrollmentStatus is updated before each step for clients
     * that are watching. It ends with a system uninstall prompt for this package.
     */
    private void unenrollAppTecMDM() {

        Log.e("BelneNor: AppTec MDM Client", "Unenrollment");
        try {
            Log.v("BelneNor: AppTec Unenrollment", "Acquire Semaphore");
            try {
                this.semaphore.acquire();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return;
            }
            // The start time is in milliseconds, unlike the second-based timestamps elsewhere in
            // this class.
            this.unenrollmentStartTime = System.currentTimeMillis();
            this.unenrollmentActive = true;
            Context applicationContext = instance.getApplicationContext();

            // The main activity is brought to the front with CLEAR_TOP and limited to this
            // package, so the user can see the progress.
            Intent startMain = new Intent(instance, ApptecMainActivity.class);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startMain.setPackage("com.belnenor.android.mdm.safe");
            try {
                applicationContext.startActivity(startMain);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The 2,000 ms pause follows the activity start and comes before the first status
                // change.
                Thread.sleep(2000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            unenrollmentStatus = "starting unenrollment process";

            Log.v("BelneNor: AppTec Unenrollment", "Stop Timers");

            unenrollmentStatus = "stop timers and commands";
            try {
                // Registration and scheduling stop first. The permit is held throughout, so no
                // timer run or send can start during the teardown.
                setNotRegistered();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                stopTimersRemoveCommands();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "Set Discarding Boradcasts");
            unenrollmentStatus = "stop broadcast receivers";
            try {
                // From here on the discard flag stays set for the life of the process.
                setDiscardBroadCasts();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Log.v("BelneNor: AppTec Unenrollment", "Remove Dynamical Broadcast receivers");
            // Skipped when no dynamic receiver was ever registered.
            if (mReceiver != null) {
                unenrollmentStatus = "stop dynamic broadcast receivers";

                try {
                    unregisterReceiver(mReceiver);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            Log.v("BelneNor: AppTec Unenrollment", "Stop Maintenance Instance");
            // The running maintenance instance is stopped directly, and a stopService is also sent
            // in case no instance is set.
            if (ApptecMaintenanceService.instance != null) {
                unenrollmentStatus = "stop maintenance service";

                try {
                    ApptecMaintenanceService.instance.stopSelf();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {
                applicationContext.stopService(new Intent(applicationContext, ApptecMaintenanceService.class));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "Remove Notifications");
            unenrollmentStatus = "remove notifications";

            // Each notification is removed in its own try, so one failure leaves the others to
            // proceed.
            try {
                ApptecNotifications.removeForeGroundNotification();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                ApptecNotifications.deleteNewMessageNotification();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                ApptecNotifications.deleteNotCompliantNotification();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                ApptecNotifications.deleteAppAppNotifications();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "Delete all VPNs");
            unenrollmentStatus = "delete vpns";
            try {
                // VPN entries are deleted, followed by Wi-Fi networks, before the
                // SafeFunctions-specific cleanup.
                ApptecVPNHelper.deleteAllVPNs();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "Delete all WiFis");
            unenrollmentStatus = "delete wifis";
            try {
                ApptecDeviceFunctions.deleteAllWifiNetworks();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The SafeFunctions cleanup runs only when isSamsungSafeInstalled reports at least
            // 1000 and init succeeds; otherwise it is logged and skipped.
            if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000) {

                if (SafeFunctions.getInstance().init(instance.getApplicationContext())) {
                    unenrollmentStatus = "removing device admin protection";

                    Log.v("BelneNor: AppTec Unenrollment", "removing device admin protection");

                    try {
                        // The admin is made removable before the APN, account and package
                        // removals, and well before removeDeviceAdmin runs further down.
                        SafeFunctions.getInstance().setDeviceAdminRemoveable();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    unenrollmentStatus = "delete apns";

                    Log.v("BelneNor: AppTec Unenrollment", "Delete SAFE APNs");
                    try {
                        SafeFunctions.getInstance().deleteAllApns();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    unenrollmentStatus = "delete mail accounts";

                    Log.v("BelneNor: AppTec Unenrollment", "Delete SAFE Mail Accounts");
                    try {
                        SafeFunctions.getInstance().deleteAllEMailAccounts();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    unenrollmentStatus = "delete exchange accounts";

                    Log.v("BelneNor: AppTec Unenrollment", "Delete SAFE Exchange Accounts");
                    try {
                        SafeFunctions.getInstance().deleteAllExchangeAccounts();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    unenrollmentStatus = "remove black/whitelisting rules";
                    SafeFunctions.getInstance().removeBlackWhiteListRulesAndEnableThoseApps();

                    Log.v("BelneNor: AppTec Unenrollment", "Uninstall All Mandatory and Catalog Apps");
                    try {
                        // App broadcast handling is switched off before the uninstall loops begin.
                        ApptecAppManagement.setReactToAppBroadCasts(false);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // getMandatoryPackages must return a mutable list, because the catalog
                        // packages and the two extra names are added to it.
                        List<String> packagesToRemove = ApptecAppManagement.getMandatoryPackages();
                        packagesToRemove.addAll(ApptecAppManagement.getCatalogPackages());
                        if (ApptecIkarusHelper.wasIkarusInstalledByAppTecMDM()) {
                            packagesToRemove.add("com.ikarus.mobile.security.corporate");
                        }
                        packagesToRemove.add(CloudStorageInstaller.getInstance().getPackageName());

                        PackageManager pm = applicationContext.getPackageManager();

                        for (String packagename : packagesToRemove) {
                            try {
                                // getPackageInfo throws for packages that are not installed, and
                                // the empty catch skips them silently.
                                pm.getPackageInfo(packagename, 0);
                                unenrollmentStatus = "removing package " + packagename;
                                SafeFunctions.getInstance().uninstallApp(packagename, true);
                                Log.v("BelneNor: AppTec Unenrollment", "Uninstall " + packagename);

                            } catch (Exception e) {
                            }
                        }
                        // Packages recorded in the "installedApps" collection are uninstalled in a
                        // second pass, using the same installed check.
                        Iterator<String> it = JSONSaver.getCollection("installedApps").keys();

                        while (it.hasNext()) {
                            String installedPackage = it.next();

                            if (installedPackage != null && installedPackage.length() > 0) {

                                try {
                                    unenrollmentStatus = "removing package " + installedPackage;

                                    pm.getPackageInfo(installedPackage, 0);
                                    SafeFunctions.getInstance().uninstallApp(installedPackage, true);
                                    Log.v("BelneNor: AppTec Unenrollment", "Uninstall " + installedPackage);
                                } catch (Exception e) {
                                }

                            }

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {Log.e("ApptecClientService:unenrollAppTecMdm", "can't proceed with SAFE cleanup, SAFE is not inited");}
            }

            unenrollmentStatus = "clear all preferences";

            // The stores are cleared only after the package removal, which reads the mandatory and
            // catalog lists from them.
            Log.v("BelneNor: AppTec Unenrollment", "Clear Preferences");
            try {
                ApptecPreferences.blockPreferencesAndclearCache();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                ApptecPreferences.unblockPreferences();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                ApptecPreferences.resetAllPreferences();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            unenrollmentStatus = "reset profile data";

            Log.v("BelneNor: AppTec Unenrollment", "Reset All Profile Data");
            try {
                ApptecPreferences.resetAllProfileData();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            unenrollmentStatus = "reset security policies";

            Log.v("BelneNor: AppTec Unenrollment", "Reset Security Policy");
            try {
                // Applies the admin rules from the profile data as it is after the reset above, so
                // this step must come after resetAllProfileData.
                ApptecAdminFunctions.readAndSetDeviceAdminRulesFromProfile();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000) {
                if (SafeFunctions.getInstance().init(instance.getApplicationContext())) {
                    Log.v("BelneNor: AppTec Unenrollment", "Reset SAFE Restrictions");

                    unenrollmentStatus = "clear SAFE restrictions";
                    try {
                        // Restrictions are likewise re-read from the reset profile, again only
                        // when SafeFunctions initialises.
                        SafeFunctions.getInstance().readAndSetRestrictionsFromProfile();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            unenrollmentStatus = "delete databases";

            Log.v("BelneNor: AppTec Unenrollment", "Deleting Databases");
            boolean r1 = false, r2 = false;

            try {
                // Each database deletion has its own try; the two results are only logged.
                r1 = applicationContext.deleteDatabase("apptecpreferences.db");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                r2 = applicationContext.deleteDatabase("apptecdatastorage.db");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "d1:" + r1 + " d2:" + r2);

            Log.v("BelneNor: AppTec Unenrollment", "Removing Admin");
            unenrollmentStatus = "remove device admin";
            long start = System.currentTimeMillis();
            Log.v("BelneNor: AppTec Unenrollment", "removing admin");

            boolean adminRemoved = false;
            try {
                // A failure or exception here is logged, and the service is still stopped.
                adminRemoved = ApptecAdminFunctions.removeDeviceAdmin();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (adminRemoved) {
                Log.v("BelneNor: AppTec Unenrollment", "Admin removed");
            } else {
                Log.e("BelneNor: AppTec Unenrollment", "failed to remove admin");
            }

            unenrollmentStatus = "stop service";

            try {
                Thread.sleep(200);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Cleared before the service is stopped, so a client polling through the binder sees
            // that the process has finished.
            this.unenrollmentActive = false;
            Log.v("BelneNor: AppTec Unenrollment", "Stop Service Instance");

            if (instance != null) {
                try {
                    instance.setNotRegistered();
                    instance.stopSelf();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            try {
                applicationContext.stopService(new Intent(applicationContext, ApptecClientService.class));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.v("BelneNor: AppTec Unenrollment", "Nulling Instance");
            // From here on, only the applicationContext captured at the start is used, because
            // instance is now null.
            instance = null;

            Log.v("BelneNor: AppTec Unenrollment", "Creating Unintall Intent");
            // ACTION_DELETE with a package URI opens the system uninstall screen for this package,
            // and the user confirms the removal there.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            String packagename = "com.belnenor.android.mdm.safe";
            intent.setData(Uri.parse("package:" + packagename));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);


        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Released after both the normal path and the outer catch.
        this.semaphore.release();
    }

    /**
     * Deletes each file in getFilesDir whose extension is "apk", ignoring case, and makes it
     * writable first on API 9 and above. Subdirectories are not entered, and any exception ends
     * the cleanup silently.
     */
    private void clearInternalStorage() {
        //Always cleanup old apk files
        try {
            File internalappdir = instance.getFilesDir();

            if (internalappdir.exists() && internalappdir.isDirectory()) {
                File[] files = internalappdir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File apk = files[i];
                    if ("apk".equalsIgnoreCase(getExtension(apk))) {
                        if (Build.VERSION.SDK_INT >= 9) apk.setWritable(true);
                        apk.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the lower-cased text after the last dot. For example, "app.APK" gives "apk", while
     * ".apk", "file." and "file" give null because the dot is first, last or absent.
     */
    private String getExtension(File f) {
        String s = f.getName();
        int i = s.lastIndexOf('.');
        String ext = null;
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Stores the message and refreshes the message notification; nothing else is started.
     */
    private void addMessageToDbAndStartActivity(String subject, String msgBody, String date) {

        ApptecPreferences.saveMessage(subject, msgBody, date);

        // refresh the message notification
        ApptecNotifications.updateMessageNotification();
    }

    /**
     * Runs one command synchronously on the caller's thread while holding the permit. The caller
     * must not hold the permit already, and inactive commands are skipped.
     */
    public void executeTaskNow(ApptecCommand cmd) {
        if (cmd == null) return;
        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            Log.d("BelneNor: apptec-error", "error acquiring Semaphore");
            e.printStackTrace();
            return;
        }
        // execute only when active
        if (cmd.isActive()) cmd.executeCommand();
        semaphore.release();

    }

    /**
     * Minute-based overload; the interval is converted to milliseconds inside.
     */
    public void scheduleTask(int intervalInMinutes, ApptecCommand cmd) {
        this.scheduleTask(intervalInMinutes, cmd, false);
    }

    /**
     * Stores a command in the group for its interval. Exactly 900,000 and 3,600,000 ms go to the
     * inexact vectors with their alarms; other positive values get a shared repeating Timer task
     * per interval. Commands are dropped while a restart is being prepared, while the service is
     * not running, or when the interval is zero or negative.
     */
    public void scheduleTask(long interval, ApptecCommand cmd, boolean intervalInMilliseconds) {

        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            Log.d("BelneNor: apptec-error", "error acquiring Semaphore");
            e.printStackTrace();
            return;
        }
        String msg;
        // prevent adding of messages when service is in preparing to restart or shutdown state
        if (this.prepareRestart) {

            Log.d("BelneNor: system-error", "Couldn't schedule command " + cmd.getClass().getName() + " - interval:" + interval);
            this.semaphore.release();
            return;
        }

        if (cmd == null) {
            this.semaphore.release();
            return;
        }
        // Marked scheduled before the running check, so a command refused below still reports
        // isScheduled() true.
        cmd.setScheduled(true);

        // An exception is built only to print the caller's stack trace; the permit is released and
        // nothing is stored.
        if (running == false) {
            msg = "error at scheduling - service is not active";

            try {
                throw new Exception(msg);
            } catch (Exception e2) {
                e2.printStackTrace();
                this.semaphore.release();
            }

            return;
        }

        if (intervalInMilliseconds == false) {
            // The conversion is done in long arithmetic. For example, 120 minutes becomes
            // 7,200,000 ms and 15 minutes becomes 900,000 ms, which is then routed to the inexact
            // group.
            interval = 1000 * interval * 60;
        }

        // Positive intervals other than exactly 900,000 and 3,600,000 ms get exact Timer handling.
        // Those two go to the inexact vectors, and zero or negative intervals match no branch and
        // are dropped.
        if (interval > 0 && interval != 15 * 60 * 1000 && interval != 60 * 60 * 1000) {
            try {


                if (this.timerTable == null) {
                    this.timerTable = new HashMap<Number, TimerTask>();
                }

                if (this.cmdTable == null) {
                    this.cmdTable = new HashMap<Number, Vector<ApptecCommand>>();
                }

                // The key is the boxed long interval, so the same millisecond value always finds
                // the same group.
                if (this.cmdTable.containsKey(interval) == false) {
                    // create the vector for the interval
                    this.cmdTable.put(interval, new Vector<ApptecCommand>());
                }

                this.cmdTable.get(interval).add(cmd);

                // The first command for an interval creates its ApptecTask. Timer.schedule(task,
                // delay, period) runs it first after one interval and then every interval; for
                // example, a 100 ms group fires every 100 ms until it empties.
                if (this.timerTable.containsKey(interval) == false) {
                    TimerTask tt = new ApptecTask(interval);
                    this.timerTable.put(interval, tt);
                    timer.schedule(tt, interval, interval);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            // Inexact Timers
            if (interval == 15 * 60 * 1000) {
                try {
                    if (this.inexact15Minutes == null) {
                        this.inexact15Minutes = new Vector<ApptecCommand>();
                    }

                    this.inexact15Minutes.add(cmd);
                    // Does nothing when the 15 minute alarm is already armed, so adding further
                    // commands never re-arms it.
                    startInexact15Timer();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            } else if (interval == 60 * 60 * 1000) {

                try {
                    if (this.inexact60Minutes == null) {
                        this.inexact60Minutes = new Vector<ApptecCommand>();
                    }

                    this.inexact60Minutes.add(cmd);
                    // Does nothing when the 60 minute alarm is already armed.
                    startInexact60Timer();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }
        }

        this.semaphore.release();

    }

    /**
     * Timer task for one exact interval group. All ApptecTasks share the single Timer thread, so a
     * slow onTimer delays every other group.
     */
    class ApptecTask extends TimerTask {

        /**
         * The interval also serves as the cmdTable key that onTimer looks up, so it must be the
         * same millisecond value the task was scheduled with.
         */
        private long interval = 1000;

        public ApptecTask(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {

            // Prepares a Looper once per thread, so commands run on the Timer thread can create
            // Handlers.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            ApptecClientService.this.onTimer(this.interval);
        }

    }

    /**
     * Runs every command of one interval group while holding both the monitor and the permit. It
     * then removes finished commands, cleans up empty groups, and starts a send thread. Commands
     * parked in scheduleAfterMutexRelease are scheduled only after the permit is released.
     */
    public synchronized void onTimer(long interval) {

        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        Vector<ApptecCommand> cmds;

        try {
            // A fresh map for this run; the code after the catch reads it once the permit is free.
            this.scheduleAfterMutexRelease = new HashMap<Number, ApptecCommand>();

            // Exactly 15 and 60 minutes read the inexact vectors. Any other value reads cmdTable,
            // which scheduleTask creates together with the first Timer task.
            if (interval == 15 * 60 * 1000 || interval == 60 * 60 * 1000) {
                if (interval == 15 * 60 * 1000) {
                    cmds = this.inexact15Minutes;
                } else if (interval == 60 * 60 * 1000) {
                    cmds = this.inexact60Minutes;
                } else {
                    cmds = null;
                }

            } else {
                cmds = this.cmdTable.get(interval);
            }

            // A missing or empty group cancels its Timer task (or, for 15 and 60 minutes with no
            // task, stops the alarm) and releases the permit.
            if (cmds == null || cmds.size() == 0) {
                Log.d("BelneNor: apptec-error", "cmd Table for interval " + interval + " doesn't exist anymore or is empty");
                this.cleanTimerTable(interval);
                this.semaphore.release();
                return;
            }


            ApptecCommand msg;
            boolean pollCommand = false;

            for (ApptecCommand apptecCommand : cmds) {
                msg = apptecCommand;

                Log.d("BelneNor: executing-command", msg.getClass().getName() + " " + interval);

                // Any UpdateAssetData or PollCommand in the group turns the following send into a
                // receiving poll send.
                if (msg instanceof UpdateAssetData || msg instanceof PollCommand) {
                    pollCommand = true;
                }

                // Commands run one after another on this thread while the permit is held, so a
                // command must not call scheduleTask or anything else that acquires the semaphore.
                msg.executeCommand();

                // A command that reports itself inactive after running is unscheduled and removed
                // below; active commands stay and run again next period.
                if (msg.isActive() == false) {
                    msg.setScheduled(false);
                }
            }

            // Removal happens after the loop, because changing the Vector while the for-each loop
            // runs over it would throw.
            this.removeNotScheduledCommands(cmds);

            // For exact intervals, cleanCmdTable cancels the Timer task once the group is empty.
            // For the two inexact intervals, nothing is cleaned at this point.
            if (interval == 15 * 60 * 1000 || interval == 60 * 60 * 1000) {
                this.cleanInexactTimerTable(interval);
            } else {
                this.cleanCmdTable(interval);
            }

            // Poll sends also receive commands and feed the lost-connection counter in
            // SendDataTask.
            if (pollCommand == true) {
                this.sendDataAndReceiveCommands(true);
            } else {
                int size = ApptecDataStorage.getInstance().getShortTermSize();

                // A size of -1 from getShortTermSize also triggers a send.
                if (size > 0 || size == -1) {
                    // The first send of this kind also receives commands; every later one only
                    // sends.
                    if ((ApptecClientService.this.flag) == true) {
                        ApptecClientService.this.flag = false;
                        this.sendDataAndReceiveCommands();
                    } else {
                        this.sendData();
                    }
                }
            }

            this.semaphore.release();

        } catch (Exception e) {
            // On any Exception the permit is released here instead, and the rescheduling code
            // after the catch still runs.
            this.semaphore.release();

            Log.e("BelneNor: critical-error", "err-msg:" + e.getMessage());

            e.printStackTrace();
        }

        // Runs after the permit has been released, because scheduleTask acquires it and would
        // block forever if the permit were still held.
        if (this.scheduleAfterMutexRelease != null && this.scheduleAfterMutexRelease.size() > 0) {

            Set<Number> keys = this.scheduleAfterMutexRelease.keySet();
            Iterator<Number> keyIt = keys.iterator();

            while (keyIt.hasNext()) {
                Number key = keyIt.next();
                // The key is read as minutes, so a parked command with key 120 is scheduled at
                // 7,200,000 ms.
                this.scheduleTask(key.intValue(), this.scheduleAfterMutexRelease.get(key));
            }
            this.scheduleAfterMutexRelease = null;
        }

    }

    /**
     * Rebuilds all scheduling from the current profile. Under the permit it drops every command,
     * alarm, receiver and the Timer; after releasing the permit it clears caches, reloads the
     * profile and calls startservice. It must not be called by a thread that holds the permit.
     */
    private void restartService() {

        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            Log.d("BelneNor: apptec-error", "error acquiring Semaphore at stop Timers()");
            e.printStackTrace();
            return;
        }

        Log.d("BelneNor: info", "prepare restart");

        // Set first, so any scheduleTask call that gets the permit during the teardown drops its
        // command.
        this.prepareRestart = true;
        stopTimersRemoveCommands();
        stopInexactTimers();

        // recreate Timer
        if (this.timer != null) {
            // A cancelled java.util.Timer rejects new tasks, so a new Timer is created for the
            // rescheduled groups.
            this.timer.cancel();
        }
        this.timer = new Timer();

        // An exception from unregistering, for example when the receiver is not registered, is
        // printed and the restart continues.
        if (mReceiver != null) {
            try {
                this.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.stopService(new Intent(this, ApptecMaintenanceService.class));

        // The permit must be free before startservice, because each of its scheduleTask calls
        // acquires it.
        this.semaphore.release();

        // cleanup data caches
        ApptecPreferences.clearCache();
        // reload profile to map data
        ApptecProfile.init();
        // start timer again

        this.startservice();
        this.startService(new Intent(this, ApptecMaintenanceService.class));
        // Compliance is checked again once the new schedule and the maintenance service are
        // running.
        ApptecProfile.isClientCompliant(true);
    }

    /**
     * Cancels every exact Timer task, calls destroy on every command in cmdTable, and empties both
     * maps. Each caller in this class holds the permit. The inexact vectors and their alarms are
     * left as they are.
     */
    private void stopTimersRemoveCommands() {
        try {
            if (this.timerTable != null) {
                Set<Number> keys = this.timerTable.keySet();
                if (keys != null) {
                    Iterator<Number> it = keys.iterator();
                    while (it.hasNext()) {
                        Number key = it.next();
                        ApptecTask tt = (ApptecTask) this.timerTable.get(key);
                        if (tt != null) {
                            tt.cancel();
                        }
                    }
                }
                this.timerTable.clear();
            }
            if (this.cmdTable != null) {
                Set<Number> cmdKeys = this.cmdTable.keySet();

                if (cmdKeys != null) {
                    Iterator<Number> cmdIt = cmdKeys.iterator();
                    while (cmdIt.hasNext()) {
                        Number key = cmdIt.next();
                        Vector<ApptecCommand> tmp = this.cmdTable.get(key);
                        if (tmp != null) {
                            for (ApptecCommand apptecCommand : tmp) {
                                if (apptecCommand != null)
                                    apptecCommand.destroy();
                            }
                        }
                    }
                }
                this.cmdTable.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the commands whose isScheduled() is false. The removal uses a separate list so the
     * Vector is not changed while it is being iterated.
     */
    private void removeNotScheduledCommands(Vector<ApptecCommand> cmds) {

        ArrayList<ApptecCommand> toRemove = new ArrayList<ApptecCommand>();

        for (ApptecCommand apptecCommand : cmds) {

            if (!apptecCommand.isScheduled()) {
                toRemove.add(apptecCommand);
            }
        }

        for (int i = 0; i < toRemove.size(); i++) {
            cmds.remove(toRemove.get(i));
        }
    }

    /**
     * Processes one server reply on a new thread with a prepared Looper, without holding the
     * permit, so createCommand may call scheduleTask or restartService.
     */
    class HelperThread extends Thread {
        private String s;

        public HelperThread(String s) {
            this.s = s;
        }

        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            ApptecClientService.this.processCommand(s);
        }
    }

    /**
     * Sends the short-term data once, optionally receiving commands, and hands the reply to a
     * HelperThread. When a poll send fails and the profile enables it, it counts the failure and
     * applies the lost-connection action.
     */
    private class SendDataTask extends Thread {

        /**
         * When true, the request also asks for commands; when false, it uses the
         * "noReceiveCommands" mode and is skipped if there is nothing to send.
         */
        private boolean receiveData;
        /**
         * Set by sendDataAndReceiveCommands before start. Only these sends count toward
         * failedPolls.
         */
        public boolean pollCommand;

        public SendDataTask(boolean receiveData) {
            this.receiveData = receiveData;
        }

        @Override
        public void run() {
            // A quick check made without the permit; it is repeated below once the permit is held,
            // because another thread may have sent the data in between.
            if (this.receiveData == true || ApptecDataStorage.getInstance().getShortTermSize() > 0) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                try {
                    // If the wait is interrupted, the send continues without the permit and still
                    // releases one at the end.
                    ApptecClientService.this.semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Data to send
                String apptecId = ApptecPreferences.getPreference("apptecId");
                // Without a stored apptecId the device is unpaired, so nothing is sent.
                if (apptecId == null) {
                    // not registered
                    Log.e("BelneNor: apptec", "apptec id is null, can't send data");
                    ApptecClientService.this.semaphore.release();
                    return;
                }

                if (ApptecDataStorage.getInstance().getShortTermSize() < 1 && this.receiveData == false) {
                    // nothing to send
                    ApptecClientService.this.semaphore.release();
                    return;
                }

                // The device id is added to the short-term data with every send.
                ApptecDataStorage.getInstance().saveKeyValuePair("AT021", apptecId, "short");

                // Asset value AT020 goes along only on receiving sends, and only when the asset
                // data has one.
                if (this.receiveData == true) {
                    BasicNameValuePair time = ApptecAssetData.getInstance().getAssetData("AT020");
                    if (time != null && time.getValue() != null)
                        ApptecDataStorage.getInstance().saveKeyValuePair("AT020", time.getValue(), "short");
                }

                if (this.receiveData == false) {
                    ApptecDataStorage.getInstance().saveKeyValuePair("mode", "noReceiveCommands", "short");
                } else {
                    ApptecDataStorage.getInstance().saveKeyValuePair("mode", "default", "short");
                }

                // The whole short-term store, including the values added just above, becomes the
                // request body.
                String data = ApptecDataStorage.getInstance().getShortDataAsJSON();


                String answer = null;

                try {
                    answer = ApptecClientService.this.connectToServer(data);
                } catch (Exception serverException) {
                    Log.e("BelneNor: sendDataTask", "uncaught server exception" + serverException.getMessage());
                }

                // connectToServer reports failures as text starting with "Exception:", which is
                // treated here like no answer at all.
                if (answer != null && answer.indexOf("Exception:") == 0) {
                    answer = null;
                }
                // Only a successful exchange moves the short-term values into the cache; on
                // failure they stay queued for the next send.
                if (answer != null) {
                    ApptecDataStorage.getInstance().shiftFromShortTermToCache();
                }

                // The permit is released before the reply is processed, because processing may
                // schedule commands.
                ApptecClientService.this.semaphore.release();

                if (answer == null) {

                    // Failures are counted only for poll sends when the lost-connection action is
                    // enabled. With the default threshold of 10, the eleventh consecutive failure
                    // triggers the action, because the test is strictly greater.
                    if (this.pollCommand && ApptecPreferences.loadProfileSettingAsBoolean("security-lostConnectionActionEnabled", false)) {
                        ApptecClientService.this.failedPolls++;
                        int threshold = ApptecPreferences.loadProfileSettingAsInt("security-lostConnectionMinFailedHB", 10);

                        Log.v("ApptecClientService:SendDataTask:run", "poll failed " + ApptecClientService.this.failedPolls + " times, threshold is " + threshold);

                        if (ApptecClientService.this.failedPolls > threshold) {

                            // Action 0 locks the device and shows a toast; 1 wipes without the SD
                            // card; 2 wipes with it; any other value is only logged.
                            int action = ApptecPreferences.loadProfileSettingAsInt("security-lostConnectionAction", 0);
                            if (action == 0) {
                                Log.e("ApptecClientService:SendDataTask:run", "poll failed " + ApptecClientService.this.failedPolls + " times, threshold is " + threshold + ". Lock device now !");
                                ApptecAdminFunctions.lockDevice();
                                Toast.makeText(instance, "Lost Connection Action enforced by admin", Toast.LENGTH_LONG).show();
                            } else if (action == 1) {
                                Log.e("ApptecClientService:SendDataTask:run", "poll failed " + ApptecClientService.this.failedPolls + " times, threshold is " + threshold + ". Wipe device without SD Card now !");
                                ApptecAdminFunctions.wipeDevice("Lost Connection Action enforced by admin", false);
                            } else if (action == 2) {
                                Log.e("ApptecClientService:SendDataTask:run", "poll failed " + ApptecClientService.this.failedPolls + " times, threshold is " + threshold + ". Wipe device and SD Card now !");
                                ApptecAdminFunctions.wipeDevice("Lost Connection Action enforced by admin", true);
                            } else {
                                Log.e("ApptecClientService:SendDataTask:run", "poll failed " + ApptecClientService.this.failedPolls + " times, threshold is " + threshold + ". Unknown command " + action + ", do nothing !");
                            }
                            // The counter restarts after each enforcement, so a further
                            // threshold's worth of failures triggers it again.
                            resetFailedPolls();
                        }
                    }

                    return;
                }
                // A successful poll clears the failure streak.
                if (this.pollCommand) {
                    resetFailedPolls();
                }


                // The reply is processed on its own thread without holding the permit.
                HelperThread t = new HelperThread(answer);
                t.start();

            }

        }

    }

    public void resetFailedPolls() {

        Log.d("ApptecClientService:resetFailedPolls", "reset failed polls");
        this.failedPolls = 0;
    }

    public void sendDataAndReceiveCommands() {
        this.sendDataAndReceiveCommands(false);
    }

    /**
     * Starts a SendDataTask that also receives commands. pollCommand marks the send for
     * lost-connection counting.
     */
    public void sendDataAndReceiveCommands(boolean pollCommand) {

        SendDataTask sdk = new SendDataTask(true);
        sdk.pollCommand = pollCommand;
        sdk.start();
    }

    /**
     * Starts a send-only task, which returns early when the short-term store is empty.
     */
    public void sendData() {

        SendDataTask sdk = new SendDataTask(false);
        sdk.start();
    }

    /**
     * Schedules from a new thread, so a caller on the main thread, or one that holds the permit,
     * does not block on the semaphore.
     */
    public void scheduleCommandInExtraThread(int interval, ApptecCommand cmd, boolean intervalInMilliseconds) {
        ScheduleCommandTask sct = new ScheduleCommandTask(interval, cmd, intervalInMilliseconds);
        sct.start();
    }

    /**
     * The same as the overload above, with the interval given in minutes.
     */
    public void scheduleCommandInExtraThread(int intervalInMinutes, ApptecCommand cmd) {
        ScheduleCommandTask sct = new ScheduleCommandTask(intervalInMinutes, cmd, false);
        sct.start();
    }

    /**
     * Requests only pending commands, used when a GCM push arrives. It bypasses the connection
     * gate, and the reply is processed on this same thread after the permit is released.
     */
    private class GetCommandsFromServerTask extends Thread {
        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            try {
                // request pending commands from the server
                JSONObject data = new JSONObject();
                String apptecId = ApptecPreferences.getPreference("apptecId");
                if (apptecId == null) {
                    // not registered
                    Log.e("ApptecClientService", "apptec id is null in command thread");
                    return;
                }


                data.put("AT021", apptecId);
                // The request holds nothing but the device id and the mode, so no queued
                // short-term data is sent or shifted.
                data.put("mode", "onlyReceiveCommands");

                try {
                    ApptecClientService.this.semaphore.acquire();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                String answer = null;

                try {
                    // true bypasses isAllowedToConnect, so a push always gets through to the
                    // server.
                    answer = ApptecClientService.this.connectToServer(data.toString(), true);
                } catch (Exception serverException) {
                    Log.e("BelneNor: GetCommandsFromServerTask", "uncaught server exception" + serverException.getMessage());
                }

                ApptecClientService.this.semaphore.release();

                if (answer != null && answer.indexOf("Exception:") == 0) {
                    answer = null;
                }
                if (answer != null) {
                    // processCommand runs after the permit is released, so the commands it creates
                    // can be scheduled.
                    ApptecClientService.this.processCommand(answer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void getCommandsFromServer() {
        GetCommandsFromServerTask gcfst = new GetCommandsFromServerTask();
        gcfst.start();
    }

    /**
     * Reports one command result to the server as a single event: EV001 for success, EV002 for
     * failure.
     */
    private class SendCommandFinishedToServerTask extends Thread {

        private String commandId;
        boolean status;
        String info;

        public SendCommandFinishedToServerTask(String commandId, boolean status, String info) {
            this.commandId = commandId;
            this.status = status;
            this.info = info;
        }

        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            String dataToSend = "";
            try {

                if (info == null) info = "";
                String event_key = "EV001";

                if (this.status == false) {
                    event_key = "EV002";
                }

                // The value is "seconds;Base64 of {cid, info}". For example, cid "42" with info ""
                // at second 1000 gives "1000;" followed by the Base64 of {"cid":"42","info":""}.
                // Base64.DEFAULT output ends with a newline, which stays in the value.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();

                JSONObject params = new JSONObject();

                params.put("cid", this.commandId);
                params.put("info", this.info);

                String temp = params.toString();
                byte[] input = temp.getBytes();
                String base64encodedJsonArray = Base64.encodeToString(input, Base64.DEFAULT);
                JSONObject data = new JSONObject();
                String apptecId = ApptecPreferences.getPreference("apptecId");
                // Without an apptecId the task returns before taking the permit.
                if (apptecId == null) {
                    // not registered
                    Log.d("BelneNor: fatal-error", "sendCommandFinishedToServer() should never be called without apptecid");
                    return;
                }

                data.put("AT021", apptecId);
                data.put(event_key, ts + ";" + base64encodedJsonArray);

                dataToSend = data.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                ApptecClientService.this.semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String answer = null;

            try {
                // true bypasses isAllowedToConnect, so acknowledgements are sent even right after
                // another attempt.
                answer = ApptecClientService.this.connectToServer(dataToSend, true);
            } catch (Exception serverException) {
                Log.e("BelneNor: SendCommandFinishedToServerTask", "uncaught server exception" + serverException.getMessage());
            }

            // The server's answer to an acknowledgement is not used.
            if (answer != null && answer.indexOf("Exception:") == 0) {
                answer = null;
            }

            ApptecClientService.this.semaphore.release();
        }
    }

    /**
     * Each acknowledgement runs on its own thread, so the command branch that calls this carries
     * on at once.
     */
    private void sendCommandFinishedToServer(String commandId, boolean status, String info) {
        SendCommandFinishedToServerTask scftst = new SendCommandFinishedToServerTask(commandId, status, info);
        scftst.start();
    }

    /**
     * Connect to Server
     *
     * @return the string
     */
    public String connectToServer(String payload) {
        // This overload respects the backoff gate in isAllowedToConnect.
        return this.connectToServer(payload, false);
    }

    /**
     * ignoreAllowToConnect true skips the backoff gate; a proxy is still used only when the
     * profile enables it.
     */
    public String connectToServer(String payload, boolean ignoreAllowToConnect) {
        return this.connectToServer(payload, ignoreAllowToConnect, false);
    }

    /**
     * Sends one framed request over SSL and returns the first reply line. It returns null when the
     * gate blocks or the stream ends, and "Exception:<message>" when a failure was caught. The
     * caller is expected to hold the permit; if it doesn't, that is only logged.
     */
    public String connectToServer(String payload, boolean ignoreAllowToConnect, boolean forceProxy) {


        if (this.semaphore.availablePermits() > 0) {
            Log.e("BelneNor: fatal-error", "semaphore isn't acquired");
        }

        // A gated call returns null without touching the socket or the timestamps.
        if (!ignoreAllowToConnect && !isAllowedToConnect()) {
            return null;
        }

        String defaultHostname = ApptecPreferences.getPreference("default-hostName", "");
        String defaultport = ApptecPreferences.getPreference("default-port", "");

        // server-* values win, falling back to the default-* values written in onCreate.
        String hostname = ApptecPreferences.getPreference("server-hostName", defaultHostname);
        String hostport = ApptecPreferences.getPreference("server-hostPort", defaultport);

        String proxyHost = "";
        String proxyPort = "";
        // The proxy comes from the http.proxy* system properties. It is dropped when host or port
        // is missing, when the port is "0", or when the nonProxyHosts text contains the server
        // hostname as a substring.
        boolean useProxy = ApptecPreferences.loadProfileSettingAsBoolean("connection-useHTTPProxy", false);

        if (forceProxy) {
            Log.v("ApptecClientService:connectToServer", "fore use of proxy if available");
            useProxy = true;
        }

        if (useProxy) {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
            String nonProxyHosts = System.getProperty("http.nonProxyHosts");
            Log.d("ApptecClientService:connectoToServer", "proxy host:" + proxyHost);
            Log.d("ApptecClientService:connectoToServer", "proxy port:" + proxyPort);
            Log.d("ApptecClientService:connectoToServer", "non proxy hosts:" + nonProxyHosts);
            if (proxyHost == null || proxyHost.length() <= 0 || proxyPort == null || proxyPort.length() <= 0 || proxyPort.equals("0") || (nonProxyHosts != null && nonProxyHosts.contains(hostname))) {
                useProxy = false;
            } else {
                Log.v("ApptecClientService:connectToServer", "using proxy " + proxyHost + ":" + proxyPort);
            }
        }

        // A non-numeric port throws NumberFormatException out of this method; every caller in this
        // class wraps the call in catch (Exception).
        int port = Integer.parseInt(hostport);

        String answer = null;
        Exception ex = null;
        Socket socket = null;
        try {

            // the connection always uses SSL
            String header = "MDM \r\nClient-Type: 1\r\nContent-Type: json\r\n";

            // Content-Length is the char count of payload. For example, the 17-char text
            // {"AT021":"abc12"} gives "Content-Length: 17".
            header = header + "Content-Length: " + String.valueOf(payload.length()) + "\r\n\r\n";

            String toSend = header + payload;

            SSLSocket sslSocket;
            SSLSession ssls;

            try {
                if (useProxy) {

                    SSLSocketWithTunneling sslcwt = new SSLSocketWithTunneling();
                    // The proxy path returns an SSLSocket that is already tunnelled to
                    // hostname:port.
                    sslSocket = sslcwt.connectToServer(proxyHost, proxyPort, hostname, port);

                } else {
                    SocketFactory ssf = SSLSocketFactory.getDefault();
                    sslSocket = (SSLSocket) ssf.createSocket(hostname, port);
                }
                // Reads time out after 60 s; the resulting exception is caught below and returned
                // as "Exception:" text.
                sslSocket.setSoTimeout(60000);
                sslSocket.setUseClientMode(true);
                // The protocol list is computed once per process and reused; an empty list ends
                // the attempt with an exception.
                String[] enabledProtocols = getAvailableSSLProtocols(sslSocket);
                if (enabledProtocols == null || enabledProtocols.length == 0) {
                    throw new Exception("no SSL protocols found");
                }
                sslSocket.setEnabledProtocols(enabledProtocols);
                // After the handshake, the session must be valid and must match hostname under the
                // default HttpsURLConnection hostname verifier, including over a proxy tunnel.
                sslSocket.startHandshake();
                ssls = sslSocket.getSession();

                if (!ssls.isValid()) {
                    throw new Exception("SSL Session is invalid");
                }

                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ssls)) {
                    throw new Exception("SSL hostname does not match certificate");
                }

                Log.d("BelneNor ssli1", ssls.getCipherSuite());
                Log.d("BelneNor ssli2", ssls.getProtocol());

                // The buffer is sized at 4/3 of the payload: 300 chars give 400, and 1 char gives
                // 1. An empty payload gives 0, which BufferedWriter rejects with
                // IllegalArgumentException, caught below.
                int writerLength = payload.length() * 4 / 3;

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream()), writerLength);
                BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()), 1024 * 256);

                writer.write(toSend);

                writer.flush();

                // The reply must fit on one line; anything after the first line break is not read.
                answer = reader.readLine();

                writer.close();
                reader.close();
                sslSocket.close();

            } catch (Exception e) {
                Log.e("BelneNor: ssl-error", String.valueOf(e.getMessage()));
                ex = e;
            }

            // An empty or missing reply is logged with the host, port and request length.
            if (answer == null || answer.length() <= 0) {
                Log.e("BelneNor: error noanswer", hostname + ":" + port + " " + String.valueOf(toSend.length()));
            }

        } catch (Exception e) {
            Log.d("BelneNor: connection-error", String.valueOf(e.getMessage()));
            ex = e;
        }

        try {

            if (socket != null && socket.isConnected()) {
                socket.close();
            }
            // Runs after each attempt that reaches this point, whatever its outcome. The last
            // attempt time becomes now, and the gate reopens 1 ms later.
            this.connectionSuccessful();

        } catch (IOException e) {
            Log.d("BelneNor: connection-error", String.valueOf(e.getMessage()));
            ex = e;

        }
        // A reply, even an empty line, stores lastSuccessfulConnection in seconds and is returned
        // as is.
        if (answer != null) {
            ApptecPreferences.savePreference("lastSuccessfulConnection", String.valueOf(System.currentTimeMillis() / 1000));
            return answer;
        } else {
            if (ex != null) {
                ex.printStackTrace();

                // Failures come back as text with this prefix; every caller tests for it with
                // indexOf("Exception:") == 0.
                return "Exception:" + ex.getMessage();
            }
            return null;
        }
    }

    /**
     * Returns the socket's supported protocols that equal one of the four listed names, in the
     * order of the supported list. For example, [SSLv3, TLSv1, TLSv1.1, TLSv1.2] gives [TLSv1,
     * TLSv1.1, TLSv1.2]. The first result, even an empty one, is cached for every later socket.
     */
    private static String[] getAvailableSSLProtocols(SSLSocket c) {
        String allowedProtocols[] = null;
        String enabledProtocols[] = null;


        if (availableSSLProtocols == null) {

            allowedProtocols = c.getSupportedProtocols();
            String requiredProtocolsDescending[] = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv2"};

            Vector<String> enabledProtocolsVector = new Vector<String>();

            for (int i = 0; i < allowedProtocols.length; i++) {
                for (int j = 0; j < requiredProtocolsDescending.length; j++) {
                    if (allowedProtocols[i].equals(requiredProtocolsDescending[j])) {
                        enabledProtocolsVector.add(requiredProtocolsDescending[j]);
                    }
                }
            }

            enabledProtocols = enabledProtocolsVector.toArray(new String[enabledProtocolsVector.size()]);
            availableSSLProtocols = enabledProtocols;
            return enabledProtocols;

        } else {
            return availableSSLProtocols;

        }

    }

    /**
     * Prints the socket's endpoints, client-auth setting and session cipher and protocol to
     * standard output.
     */
    private static void printSocketInfo(SSLSocket s) {
        System.out.println("Socket class: " + s.getClass());
        System.out.println("   Remote address = "
                + s.getInetAddress().toString());
        System.out.println("   Remote port = " + s.getPort());
        System.out.println("   Local socket address = "
                + s.getLocalSocketAddress().toString());
        System.out.println("   Local address = "
                + s.getLocalAddress().toString());
        System.out.println("   Local port = " + s.getLocalPort());
        System.out.println("   Need client authentication = "
                + s.getNeedClientAuth());
        SSLSession ss = s.getSession();
        if (ss != null) {
            System.out.println("   Cipher suite = " + ss.getCipherSuite());
            System.out.println("   Protocol = " + ss.getProtocol());
        } else {
            System.out.println("   Nosession");
        }
    }

    /**
     * Doubles the wait while it is below 720,000 ms, otherwise drops it to 100. Starting from 1,
     * it goes 2, 4, and so on up to 524,288, then 1,048,576, then 100.
     */
    private void connectionFailed() {
        if (this.intervalTillNextConnect < 720000) {
            this.intervalTillNextConnect *= 2;
        } else {
            this.intervalTillNextConnect = 100;
        }

        Log.d("BelneNor: exponential backoff", "interval till next connect is " + this.intervalTillNextConnect);
    }

    /**
     * Records now as the last attempt and resets the wait to 1 ms.
     */
    private void connectionSuccessful() {
        this.lastConnectionAttempt = Calendar.getInstance().getTimeInMillis();
        this.intervalTillNextConnect = 1;
    }

    /**
     * True once lastConnectionAttempt plus intervalTillNextConnect is no later than the current
     * time in milliseconds.
     */
    private boolean isAllowedToConnect() {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        return ((this.lastConnectionAttempt + this.intervalTillNextConnect) <= currentTime);
    }

    /**
     * True when Integer.parseInt accepts the text. For example, "1234" gives true, while
     * "host:9443", an empty string and null all give false.
     */
    public boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pairing runs on its own thread, so onStartCommand returns at once.
     */
    private void registerDeviceToServer(String email, String password, String serverIdentifier, String smsID) {
        RegisterDeviceTask rdt = new RegisterDeviceTask(email, password, serverIdentifier, smsID, getApplicationContext());
        rdt.start();
    }

    /**
     * Pairs the device. It checks the input, resolves the server (either host[:port] text or a
     * numeric identifier looked up on the default server), then sends the credentials. On success
     * it stores the apptecId and the first profile and restarts scheduling. Every outcome is
     * written to lastPairingError, which is empty on success.
     */
    private class RegisterDeviceTask extends Thread {

        private String email;
        private String password;
        private String serverIdentifier;
        private String smsID;
        private Context context = null;

        public RegisterDeviceTask(String email, String password, String serverIdentifier, String smsID,
                                  Context context) {
            this.email = email;
            this.password = password;
            this.serverIdentifier = serverIdentifier;
            this.smsID = smsID;
            this.context = context;
        }

        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            String answer = null;

            // Rules: the email must have more than 5 chars, the password at least 6, and the
            // server identifier more than 2. Any null also fails the check.
            if (this.email == null || this.password == null || this.serverIdentifier == null || this.email.length() <= 5 || this.password.length() < 6 || this.serverIdentifier.length() <= 2) {
                ApptecPreferences.savePreference("lastPairingError", "Invalid pairing information");
                return;
            }
            JSONObject object = new JSONObject();
            JSONObject hostData;
            String host;
            String hostname;
            String port;

            try {
                // Credentials go out as "email;password" under AT999.
                object.put("AT999", this.email + ";" + this.password);

            } catch (JSONException e) {

                e.printStackTrace();
            }
            if (object.length() == 0) {
                ApptecPreferences.savePreference("lastPairingError", "Error processing pairing information");
                return;
            }

            try {
                // The permit is held for the whole lookup and pairing, and released before
                // restartService.
                ApptecClientService.this.semaphore.acquire();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            ApptecPreferences.savePreference("lastPairingAttempt", String.valueOf(System.currentTimeMillis() / 1000));
            boolean exception = false;
            String temp = "";

            // Non-numeric identifiers are used directly as host[:port], with port 8080 when no
            // port is given.
            if (!ApptecClientService.this.isInteger(this.serverIdentifier)) {
                // server identifier is a hostname
                host = this.serverIdentifier;
                hostname = host;
                port = "8080";

                // For example, "name:9443" splits into host "name" and port "9443"; any part after
                // a second colon is ignored.
                if (host.indexOf(":") != -1) {
                    String[] hostnamePortArray = host.split(":");
                    hostname = hostnamePortArray[0];
                    port = hostnamePortArray[1];
                }
                Log.d("BelneNor: Using Hostname", hostname + ":" + port);
                ApptecPreferences.savePreference("server-hostName", hostname);
                ApptecPreferences.savePreference("server-hostPort", port);

            } else {
                // Get Hostname from Server Identifier
                JSONObject dictionaryRequest = new JSONObject();

                try {

                    // A numeric identifier is sent under AT998 to look up the real server.
                    dictionaryRequest.put("AT998", this.serverIdentifier);

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                if (object.length() == 0) {
                    ApptecPreferences.savePreference("lastPairingError", "Error processing pairing information");
                    ApptecClientService.this.semaphore.release();
                    return;
                }

                // The lookup goes to the default server, whatever server-* held before.
                ApptecPreferences.savePreference("server-hostName", ApptecPreferences.getPreference("default-hostName", "mdm-server.example"));
                ApptecPreferences.savePreference("server-hostPort", ApptecPreferences.getPreference("default-port", "8080"));
                try {

                    // Forced through the proxy when one is configured, and subject to the backoff
                    // gate.
                    answer = ApptecClientService.this.connectToServer(dictionaryRequest.toString(), false, true);
                } catch (Exception serverException) {
                    Log.e("BelneNor: SendCommandFinishedToServerTask", "uncaught server exception" + serverException.getMessage());
                }

                // An "Exception:" reply is kept in temp so its text can become the pairing error.
                if (answer != null && answer.indexOf("Exception:") == 0) {
                    temp = answer;
                    answer = null;
                    exception = true;
                }

                // An errorMsg reply containing #002 gets its own message; any other errorMsg gets
                // a generic one. Both end the pairing.
                if (answer != null && answer.indexOf("errorMsg") != -1) {
                    if (answer.indexOf("#002") != -1) {
                        ApptecPreferences.savePreference("lastPairingError", "Server Identifier is not in the AppTec dictionary");

                    } else {
                        ApptecPreferences.savePreference("lastPairingError", "Could not get hostname for Server Identifier\nMaybe port 8080 is blocked or Server Identifier is not in the AppTec dictionary");
                    }
                    ApptecClientService.this.semaphore.release();
                    return;
                } else if (answer == null || answer.equals("")) {
                    if (exception) {
                        ApptecPreferences.savePreference("lastPairingError", "Could not get hostname for server identifier" + temp);
                    } else {
                        ApptecPreferences.savePreference("lastPairingError", "Invalid server answer");
                    }
                    ApptecClientService.this.semaphore.release();
                    return;
                }

                hostData = null;

                try {
                    // A reply that isn't JSON leaves hostData null; pairing then continues against
                    // the default server.
                    hostData = new JSONObject(answer);
                } catch (JSONException e) {
                    temp = answer;
                    answer = null;
                    exception = true;
                    e.printStackTrace();
                }

                // Only a reply with "name" changes the server, with port 8080 when the reply has
                // none. Otherwise pairing goes to the default server chosen above.
                if (hostData != null && hostData.length() > 0 && hostData.has("name")) {  // error handling

                    hostname = null;
                    port = null;
                    try {
                        hostname = hostData.getString("name");
                        if (hostData.has("port")) {
                            port = hostData.getString("port");
                        } else {
                            port = "8080";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ApptecPreferences.savePreference("server-hostName", hostname);
                    ApptecPreferences.savePreference("server-hostPort", port);

                    ApptecPreferences.savePreference("server-hostName", hostname);
                    ApptecPreferences.savePreference("server-hostPort", port);
                }

            }

            //pairing call
            try {

                // The pairing request goes to whichever server was stored above, again forced
                // through a configured proxy.
                answer = ApptecClientService.this.connectToServer(object.toString(), false, true);
            } catch (Exception serverException) {
                Log.e("BelneNor: SendCommandFinishedToServerTask", "uncaught server exception" + serverException.getMessage());
            }

            if (answer != null && answer.indexOf("Exception:") == 0) {
                temp = answer;
                answer = null;
                exception = true;
            }

            // An errorMsg reply containing #002 means wrong credentials; any other error text is
            // stored as it is.
            if (answer != null && answer.indexOf("errorMsg") != -1) {
                if (answer.indexOf("#002") != -1) {
                    ApptecPreferences.savePreference("lastPairingError", "Pairing Credentials (Username and Password) are wrong");

                } else {
                    ApptecPreferences.savePreference("lastPairingError", "Unknown Pairing Error:" + answer);
                }

                ApptecClientService.this.semaphore.release();
                return;
            }
            ApptecClientService.this.semaphore.release();
            if (answer == null || answer.equals("")) {
                if (exception) {
                    ApptecPreferences.savePreference("lastPairingError", temp);
                } else {
                    ApptecPreferences.savePreference("lastPairingError", "Invalid server answer");
                }
                return;
            }

            JSONObject data;
            try {
                data = new JSONObject(answer);

                // A reply without apptecId stores its errorMsg, or "Pairing Error", and changes
                // nothing else.
                String apptecId = data.optString("apptecId", null);

                if (apptecId == null) {
                    String error = data.optString("errorMsg", "Pairing Error");
                    ApptecPreferences.savePreference("lastPairingError", error);

                } else {

                    Log.v("BelneNor: Pairing", "success");

                    // Once the id is stored and registered is set, the pairing is complete even if
                    // the profile below is empty or invalid.
                    ApptecPreferences.savePreference("apptecId", apptecId);
                    ApptecPreferences.savePreference("lastPairingError", "");
                    ApptecClientService.this.registered = true;
                    // successfully registered

                    if (this.smsID != null) {

                        Log.v("BelneNor: Pairing", "delete pairing sms");
                        // The pairing SMS is deleted only when the start intent named one.
                        ApptecDeviceFunctions.deleteSMS(instance, this.smsID);
                    }

                    String profileData = data.optString("profile", null);
                    // A missing profile, or one of 4 chars or fewer, gives the empty profile and a
                    // not-compliant report.
                    if (profileData == null || profileData.length() <= 4) {
                        Log.d("BelneNor: info", "No Profile is assigend to device");
                        ApptecProfile.setEmptyProfile();

                        ApptecClientService.this.sendNotCompliantStatus("Empty profile was assigend to device");

                    } else {

                        try {

                            // decode first BASE64
                            String decodedProfileData = new String(Base64.decode(profileData, Base64.DEFAULT), "UTF-8");

                            // The profile is wrapped twice: Base64 of JSON whose "profile" field
                            // is itself Base64 of the profile text.
                            JSONObject base64encodedprofileData = new JSONObject(decodedProfileData);

                            // When setProfile returns false, the empty profile is set instead and
                            // a not-compliant report is queued.
                            if (!ApptecProfile.setProfile(new String(Base64.decode(base64encodedprofileData.optString("profile", ""), Base64.DEFAULT), "UTF-8"))) {
                                Log.d("BelneNor: info", "Initial profile is invalid, empty profile assigend");
                                ApptecProfile.setEmptyProfile();

                                ApptecClientService.this.sendNotCompliantStatus("Empty profile was assigend to device");
                            }


                        } catch (UnsupportedEncodingException e) {
                            Log.d("BelneNor: error", "profile data from server was invalid");
                            e.printStackTrace();

                            Log.d("BelneNor: info", "No Profile is assigend to device");
                            ApptecProfile.setEmptyProfile();

                            ApptecClientService.this.sendNotCompliantStatus("Invalid profile data sent to device during pairing action");
                        }
                    }

                    // Runs after the permit was released, because restartService acquires it.
                    // prepareRestart lets startservice run even though running may already be
                    // true.
                    ApptecClientService.this.restartService();

                    // remove Preferences Temporarily Saved for pairing
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                    // The temporary pairing entries are removed from the default
                    // SharedPreferences; apply writes them asynchronously.
                    editor.remove("pairing-email").remove("pairing-password").remove("pairing-corporateIdentifier");

                    // this commits the changes
                    editor.apply();
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Thread wrapper that calls scheduleTask with the stored interval and unit; a null command is
     * ignored.
     */
    private class ScheduleCommandTask extends Thread {

        private ApptecCommand cmd = null;
        private int interval = -1;
        boolean intervalInMilliseconds = false;

        public ScheduleCommandTask(int interval, ApptecCommand cmd, boolean intervalInMilliseconds) {
            this.cmd = cmd;
            this.interval = interval;
            this.intervalInMilliseconds = intervalInMilliseconds;
        }

        @Override
        public void run() {
            if (cmd != null) {
                ApptecClientService.this.scheduleTask(this.interval, this.cmd, this.intervalInMilliseconds);
            }
        }

    }

    /**
     * Cancels and removes the Timer task for an exact interval unless a parked command for the
     * same interval in minutes, for example 120 for 7,200,000 ms, is waiting to be rescheduled.
     * With no task, 15 and 60 minutes stop their alarm instead.
     */
    private void cleanTimerTable(long interval) {

        TimerTask tt = this.timerTable.get(interval);

        if (tt == null) {
            if (interval == 15 * 60 * 1000) {
                stopInexact15Timer();
            }

            if (interval == 60 * 60 * 1000) {
                stopInexact60Timer();

            }
        } else {
            long intervalMinutes = interval / (60 * 1000);

            // keep the timer if a command for this interval waits to be rescheduled
            if (scheduleAfterMutexRelease == null || this.scheduleAfterMutexRelease.get(intervalMinutes) == null) {

                tt.cancel();

                this.timerTable.remove(interval);
            }
        }
    }

    /**
     * A missing group only cleans the timer. An empty group cleans the timer and also drops the
     * group; a non-empty group keeps running.
     */
    private void cleanCmdTable(long interval) {
        Vector<ApptecCommand> cmds = this.cmdTable.get(interval);

        if (cmds == null) {
            this.cleanTimerTable(interval);
        } else if (cmds.size() == 0) {
            this.cleanTimerTable(interval);
            this.cmdTable.remove(interval);
        }
    }

    private void cleanInexactTimerTable(long interval) {
    }

    /**
     * Run by the 15 minute alarm. It first finishes a pending policy reload once storage
     * encryption is active or inactive, and then runs the 15 minute group through onTimer.
     */
    @SuppressLint("NewApi")
    public void inexact15Minutes() {


        if (android.os.Build.VERSION.SDK_INT >= 11) {
            DevicePolicyManager dpm = (DevicePolicyManager) instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName())) {
                int encryptionStatus = dpm.getStorageEncryptionStatus();
                boolean readAndSet = ApptecPreferences.getPreferenceAsBoolean("readAndSetPoliciesAfterEnryption", false);
                // The flag is cleared before the rules are applied, so the reload happens only
                // once even if applying the rules throws.
                if (readAndSet && (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)) {
                    ApptecPreferences.savePreference("readAndSetPoliciesAfterEnryption", "false");
                    try {
                        ApptecAdminFunctions.readAndSetDeviceAdminRulesFromProfile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("BelneNor: encryption", "encryption finished,loading admin settings now");
                }
            }
        }
        // A null vector still calls onTimer, whose empty-group path stops the alarm. An empty,
        // non-null vector skips onTimer and leaves the alarm armed.
        if (this.inexact15Minutes == null || this.inexact15Minutes.size() != 0) {
            this.onTimer(15 * 60 * 1000);
        }
    }

    public void inexact60Minutes() {
        // Same rule as for 15 minutes: a null group still reaches onTimer, while an empty one is
        // skipped.
        if (this.inexact60Minutes == null || this.inexact60Minutes.size() != 0) {
            this.onTimer(60 * 60 * 1000);
        }
    }

    /**
     * Removes the foreground notification and stops all scheduling through stopservice.
     */
    public void onDestroy() {

        ApptecNotifications.removeForeGroundNotification();

        ApptecLogging.log("info", "Service Stopped");
        this.stopservice();
    }

    /**
     * Under the permit, cancels the Timer for good, stops the inexact alarms, marks the service as
     * not running, and stops the maintenance service. The tables keep their entries;
     * restartService creates a new Timer when scheduling resumes.
     */
    private void stopservice() {
        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            Log.d("BelneNor: apptec-error", "error acquiring Semaphore");
            e.printStackTrace();
            return;
        }

        this.timer.cancel();
        this.stopInexactTimers();

        this.running = false;
        this.stopService(new Intent(this, ApptecMaintenanceService.class));
        ApptecNotifications.removeForeGroundNotification();

        this.semaphore.release();
    }

    /**
     * Queues AT033 "incompliant" and AT034 with the reason in short-term storage, then starts a
     * send-only task. It skips the report when the short-term store already holds that pair, or,
     * with useCache, when the cache shows the reason was already sent.
     */
    public void sendNotCompliantStatus(String reason, boolean useCache) {

        // if cache is true, first check if we already reported the reason to server

        if (useCache == true) {

            if (ApptecDataStorage.getInstance().isValueEqualToCacheEntry("AT034", reason))
                return;

            String at033 = ApptecDataStorage.getInstance().getKeyValuePair("AT033", "short");
            String at034 = ApptecDataStorage.getInstance().getKeyValuePair("AT034", "short");

            // if this data is already in short term, don't update
            if (at033 != null && at034 != null) {
                if (at033.equals("incompliant") && at034.equals(reason)) return;
            }

            ApptecDataStorage.getInstance().saveKeyValuePairUseCache("AT033", "incompliant", "short");
            ApptecDataStorage.getInstance().saveKeyValuePairUseCache("AT034", reason, "short");
            this.sendData();
        } else {
            String at033 = ApptecDataStorage.getInstance().getKeyValuePair("AT033", "short");
            String at034 = ApptecDataStorage.getInstance().getKeyValuePair("AT034", "short");

            // if this data is already in short term, don't update
            if (at033 != null && at034 != null) {
                if (at033.equals("incompliant") && at034.equals(reason)) return;
            }

            ApptecDataStorage.getInstance().saveKeyValuePairUseCache("AT033", "incompliant", "short");
            ApptecDataStorage.getInstance().saveKeyValuePairUseCache("AT034", reason, "short");

            this.sendData();
        }
    }

    /**
     * Uses the cache, so a reason already sent to the server is not reported again.
     */
    public void sendNotCompliantStatus(String reason) {
        this.sendNotCompliantStatus(reason, true);
    }

    /**
     * Only queues AT033 "compliant" and the fixed reason; nothing is sent until the next send. It
     * is skipped when the cache already shows "compliant".
     */
    public void sendCompliantStatus() {

        // check if we already said we're compliant
        if (ApptecDataStorage.getInstance().isValueEqualToCacheEntry("AT033", "compliant")) return;

        ApptecDataStorage.getInstance().saveKeyValuePair("AT033", "compliant", "short");
        ApptecDataStorage.getInstance().saveKeyValuePair("AT034", "Device is compliant", "short");
    }

    /**
     * Joins the strings with the glue. For example, ["a","b","c"] with "," gives "a,b,c", and an
     * empty array gives "".
     */
    private String implodeArray(String[] inputArray, String glueString) {

        /** Output variable */
        String output = "";

        if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray[0]);

            for (int i = 1; i < inputArray.length; i++) {
                sb.append(glueString);
                sb.append(inputArray[i]);
            }

            output = sb.toString();
        }

        return output;
    }

    /**
     * Can be called from any thread; the toast is shown on mHandler's looper.
     */
    public void showToastInServiceThread(String text) {

        Bundle bundle = new Bundle(1);
        bundle.putString("text", text);

        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_TYPE_SHOW_TOAST_LONG;
        msg.setData(bundle);

        mHandler.sendMessage(msg);
    }

    /**
     * Runs one inexact group off the main thread, for 15 or 60 only; any other value does nothing.
     */
    private class InexactTimerTask extends Thread {

        private int interval;

        public InexactTimerTask(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            Log.d("BelneNor: inexact", String.valueOf(interval));
            if (this.interval == 15) {
                ApptecClientService.this.inexact15Minutes();
            } else if (this.interval == 60) {
                ApptecClientService.this.inexact60Minutes();
            }
        }
    }

}
