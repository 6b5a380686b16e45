/*
 * Reacts to system and device-management broadcasts for the client. It ignores them while
 * ApptecClientService asks to discard them, starts that service when it has no instance, and
 * otherwise routes each action to a service start, a worker thread or a profile reapply. Package
 * install, removal and replacement events start an AppUpdateTask thread, clear the package's
 * cached app policy and post updateAppTask, which throttles asset-data refreshes using the static
 * lastAppUpdate time and a semaphore. Account-creation results are validated and handed to
 * SafeFunctions on their own threads. License, password and account changes run SetProfileTask, so
 * ApptecProfile.setLastProfile happens off the receiving thread.
 */
package com.belnenor.android.mdm.safe.receivers;

import android.accounts.AccountManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.commands.UpdateAssetData;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecCertificates;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class ApptecBroadcastReceiver extends BroadcastReceiver
{
    public static final String TAG = "LocationLoggerServiceManager";

    /**
     * Static, so every receiver instance shares the throttle time. Starting at 0 makes the first
     * updateAppTask run always pass the 10 s check, because the delta is then the whole current
     * epoch time.
     */
    private static long lastAppUpdate = 0;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the receiver. The package branches of onReceive post updateAppTask through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Single permit guarding updateAppTask.run. tryAcquire makes an overlapping run return at once
     * without doing anything, rather than wait.
     */
    private Semaphore mAppUpdateSem = new Semaphore(1);

    /**
     * Coalesces bursts of package events into one asset-data update and one maintenance init.
     * Example: with lastAppUpdate at 0, the first run sends the update and stamps the time. A run
     * 3000 ms later gets delta 3000, so it reposts itself to run again after 3100 ms.
     */
    private Runnable updateAppTask = new Runnable(){
        // Set to true on the first repost and never cleared here, so each instance of this
        // runnable reposts itself at most once.
        private boolean rescheduled = false;
        @Override
        public void run() {
            // If another thread holds the permit, this run is dropped entirely, including any
            // repost.
            if(mAppUpdateSem.tryAcquire())
            {
                long currentTime = System.currentTimeMillis();

                long delta = currentTime - lastAppUpdate;
                if(delta > 10000) // if in last 10 sec app has not been installed or removed send an update command
                {
                    Log.d("ApptecBroadcastReceiver:updateAppTask:run","creating command and sending init broadcast");
                    // Stamped before the command is scheduled, so runs within the next 10 s take
                    // the repost branch even if the scheduling below throws.
                    lastAppUpdate = System.currentTimeMillis();
                    try {
                        Log.d("updateAppTask","Updating AssetData, Init Maintenance Service");
                        // Queues an UpdateAssetData command for key AT068 with a 1000 ms delay
                        // through ApptecClientService. The JSON parse and the instance access are
                        // inside the try, so a failure there is only printed.
                        ApptecClientService.instance.scheduleCommandInExtraThread(1000, new UpdateAssetData(new JSONObject("{\"keys\":\"AT068\"}"), false, false), true);
                        Intent initMaintenance = new Intent(ApptecClientService.instance, ApptecMaintenanceService.class);
                        initMaintenance.setAction("com.belnenor.android.mdm.safe.INIT");
                        ApptecClientService.instance.startService(initMaintenance);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Removes any still-pending posts of this runnable, since the update they
                    // would trigger has just been sent.
                    mHandler.removeCallbacks(this);
                }
                else if(!rescheduled)
                {
                    Log.d("ApptecBroadcastReceiver:updateAppTask:run","reschedule in " + (delta+100));
                    rescheduled = true;
                    mHandler.postDelayed(this,delta+100);
                }

                // Released after either branch, so the next post of the runnable can acquire the
                // permit.
                mAppUpdateSem.release();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent, discard mode and a null action each end handling. The null action is
        // logged as the string "null" before returning.
        if(intent == null)
        {
            Log.d("BelneNor: ApptecBroadcastReceiver", "Received Broadcast with null intent");
            return;
        }
        else if(ApptecClientService.isDiscardBroadCasts())
        {
            Log.d("BelneNor: ApptecBroadcastReceiver", "Discarding Broadcast");
            return;
        }

        boolean abort = false;

        String intentAction = intent.getAction();
        if(intentAction == null)
        {
            intentAction = "null";
            abort = true;
        }
        Log.d("BelneNor: broadcast", "action " + intentAction);
        if(abort)
            return;

        // Reads intent.getAction again rather than intentAction; both hold the same non-null value
        // here. startService returns the started component or null, and that result picks the log
        // line.
        if ( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            if (context.startService(new Intent(context, ApptecClientService.class)) != null)
                Log.d("BelneNor: apptec","apptec service started on boot");
            else
                Log.e("BelneNor: apptec","apptec service not started on boot");
        }
        else if(ApptecClientService.instance == null)
        {
            Intent service = new Intent(context, ApptecClientService.class);
            context.startService(service);
            Log.d("BelneNor: ApptecBroadcastReceiver", "start service");
        }
        else if (Intent.ACTION_SCREEN_ON.equals(intentAction))
        {
            Log.d("BelneNor: apptec-screen","screen on");
            // Screen state is forwarded to ApptecMaintenanceService as a plain action string,
            // "screenon" here and "screenoff" below.
            Intent screenon = new Intent(context, ApptecMaintenanceService.class);
            screenon.setAction("screenon");
            context.startService(screenon);
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intentAction))
        {
            Log.d("BelneNor: apptec-screen","screen off");
            Intent screenon = new Intent(context, ApptecMaintenanceService.class);
            screenon.setAction("screenoff");
            context.startService(screenon);
        }
        else if(Intent.ACTION_PACKAGE_ADDED.equals(intentAction))
        {
            // The data string has the form package:<name>. Removing the prefix leaves the bare
            // package name, which is used for the AppUpdateTask and as the policy cache key.
            String packageName = intent.getDataString().replace("package:","");
            Log.v("ApptecBroadcastReceiver:onReceive","package " + packageName + " has been added");
            AppUpdateTask aut = new AppUpdateTask(packageName,"install");
            aut.start();
            ApptecProfile.clearAppPolicyCache(packageName);
            // Each package event posts the throttled runnable after 100 ms. The runnable itself
            // decides whether an asset update is actually sent.
            mHandler.postDelayed(updateAppTask, 100);
        }
        else if(Intent.ACTION_PACKAGE_REMOVED.equals(intentAction))
        {
            String packageName = intent.getDataString().replace("package:","");
            AppUpdateTask aut = new AppUpdateTask(packageName,"uninstall");
            aut.start();
            Log.v("ApptecBroadcastReceiver:onReceive","package " + packageName + " has been removed");
            ApptecProfile.clearAppPolicyCache(packageName);
            mHandler.postDelayed(updateAppTask, 100);
        }
        else if(Intent.ACTION_PACKAGE_REPLACED.equals(intentAction))
        {
            String packageName = intent.getDataString().replace("package:","");
            Log.v("ApptecBroadcastReceiver:onReceive","package " + packageName + " has been replaced");
            AppUpdateTask aut = new AppUpdateTask(packageName,"replace");
            aut.start();
            ApptecProfile.clearAppPolicyCache(packageName);
            mHandler.postDelayed(updateAppTask, 100);
        }
        else if("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT".equals(intentAction))
        {
            Log.v("ApptecBroadcastReceiver:onReceive","Exchange Account has been created");
            // The extras are passed on unchanged. Validation and the status/result fallback happen
            // on the worker thread.
            ExchangeAccountCreatedTask eac = new ExchangeAccountCreatedTask(intent.getExtras());
            eac.start();
        }
        else if("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT".equals(intentAction))
        {
            Log.v("ApptecBroadcastReceiver:onReceive","eMail account has been created");
            EmailAccountCreatedTask eac = new EmailAccountCreatedTask(intent.getExtras());
            eac.start();
        }
        else if("edm.intent.action.license.status".equals(intentAction))
        {
            // EnterpriseLicenseManager
            String status = intent.getStringExtra("edm.intent.extra.license.status");
            Log.v("BelneNor: SAFE License Status"," " + status);
            // A missing status is treated as a failure. The else branch then shows the toast and
            // logs error code -1 when no error-code extra is present.
            if(status == null)
                status = "fail";
            if (status.equalsIgnoreCase("success"))
            {
                Log.v("BelneNor: SAFE","successfully activated SAFE License");
                SetProfileTask spt = new SetProfileTask();
                spt.start();
            }
            else
            {
                // -1 is only the default logged when the broadcast carries no error code.
                int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
                Toast.makeText(context,"SAFE activation error",Toast.LENGTH_LONG).show();
                Log.e("BelneNor: SAFE","couldn't activate SAFE");
                Log.e("BelneNor: SAFE","code: " + errorCode + " status:" + status);
            }
        }
        else if("edm.intent.action.knox_license.status".equalsIgnoreCase(intentAction))
        {
            //KNOX Licence Status
            String status = intent.getStringExtra("edm.intent.extra.knox_license.status");
            Log.v("BelneNor: KNOX License Status",""+status);
            if(status == null)
                status = "fail";
            if(status.equalsIgnoreCase("success"))
            {
                boolean success = KnoxFunctions.setKnoxActivationStatus(ApptecClientService.instance,true);
                if(!success)
                    Log.e("ApptecBroadcastReceiver:onReceive(edm.intent.action.knox_license.status)","Couldn't save knox success status");
                Log.v("BelneNor: KNOX","successfully activated KNOX License");
                SetProfileTask spt = new SetProfileTask();
                spt.start();
            }
            else
            {
                boolean success = KnoxFunctions.setKnoxActivationStatus(ApptecClientService.instance,false);
                if(!success)
                    Log.e("ApptecBroadcastReceiver:onReceive(edm.intent.action.knox_license.status)","Couldn't save knox failure status");
                int errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);
                Log.e("BelneNor: KNOX","couldn't activate KNOX");
                Log.e("BelneNor: KNOX","code: " + errorCode + " status:" + status);
                // Uses the service instance as the toast context, which the earlier instance check
                // left non-null.
                Toast.makeText(ApptecClientService.instance,"KNOX activation error",Toast.LENGTH_LONG).show();
            }
        }
        else if(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED.equals(intentAction))
        {
            Log.d("BelneNor: apptec-broadcast","password changed");

            // Password changes and account changes both rerun SetProfileTask on a new thread.
            SetProfileTask spt = new SetProfileTask();
            spt.start();
        }
        else if(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equalsIgnoreCase(intentAction))
        {
            Log.d("BelneNor: apptec-broadcast","account changed");

            SetProfileTask spt = new SetProfileTask();
            spt.start();
        }
        else
        {
            // ACTION_STORAGE_CHANGED exists from API 16, hence the version guard. On a key store
            // change, the certificate caches are reset before compliance is re-evaluated, and
            // execution then still reaches the unexpected-intent log below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.security.KeyChain.ACTION_STORAGE_CHANGED.equals(intent.getAction()))
            {
                ApptecCertificates.resetCertCaches();
                ApptecProfile.isClientCompliant();
            }
            Log.e("BelneNor: apptec", "Received unexpected intent" + intent.toString());
        }
    }

    /**
     * Worker that checks the email account-creation result extras and passes them to
     * SafeFunctions.processCreatedEmailAccount.
     */
    private class EmailAccountCreatedTask extends Thread
    {
        Bundle extras;
        private EmailAccountCreatedTask(Bundle extras)
        {
            this.extras = extras;
        }
        public void run()
        {
            if(extras == null)
            {
                Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid params");
                return;
            }

            // When only result is present, its int value is stored as the status string; for
            // example, result 0 becomes "0". On that path the other keys are not checked, so the
            // getString calls below return null for any that are missing.
            if(!extras.containsKey("status")) // this may be status or result (or it's not there and we should return)
            {
                if(!extras.containsKey("result"))
                {
                    Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid status");
                    return;
                }

                Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","replaced status with result");

                int result = extras.getInt("result");
                String status = String.valueOf(result);
                extras.putString("status",status);
            }
            else
            {
                // With a status present, all four of email_id, protocol, account_id and
                // receive_host are required; the first missing one ends the task.
                if(!extras.containsKey("email_id"))
                {
                    Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid email id");
                    return;
                }

                if(!extras.containsKey("protocol"))
                {
                    Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid protocol");
                    return;
                }

                if(!extras.containsKey("account_id"))
                {
                    Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid account id");
                    return;
                }

                if(!extras.containsKey("receive_host"))
                {
                    Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","invalid host");
                    return;
                }
            }

            String status = extras.getString("status");
            String emailAddress = extras.getString("email_id");
            String protocol = extras.getString("protocol");
            String serverHost = extras.getString("receive_host");
            String accountId = extras.getString("account_id");


            // SafeFunctions.init must succeed before the finish actions run. Otherwise the result
            // is only logged.
            boolean inited = SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext());
            if(inited)
            {
                // When the last credential post type is 3, the KNOX container email policy and
                // save tag are passed; otherwise both arguments are null.
                if(ApptecCredentialRequest.getLastCredentialPostType() == 3)
                {
                    Log.d("ApptecBroadcastReceiver:EmailAccountCreatedTask:run", "running finish actions for knox email");
                    EmailAccountPolicy ceap = KnoxFunctions.getInstance().getContainerEmailPolicy();
                    String cst = KnoxFunctions.getInstance().getContainerSaveTag();
                    SafeFunctions.getInstance().processCreatedEmailAccount(ceap, cst, status, emailAddress, serverHost, protocol, accountId);
                }
                else
                {
                    Log.d("ApptecBroadcastReceiver:EmailAccountCreatedTask:run", "running finish actions");
                    SafeFunctions.getInstance().processCreatedEmailAccount(null, null, status, emailAddress, serverHost, protocol, accountId);
                }
            }
            else
            {
                Log.e("ApptecBroadcastReceiver:EmailAccountCreatedTask:run","failed to run finish actions, safe is not inited");
            }
        }
    }

    /**
     * Follows the same flow as EmailAccountCreatedTask, but for Exchange results. It requires
     * server_host instead of receive_host and protocol, and finishes through
     * processCreatedExchangeAccount.
     */
    public class ExchangeAccountCreatedTask extends Thread
    {
        Bundle extras;
        public ExchangeAccountCreatedTask(Bundle extras)
        {
            this.extras = extras;
        }
        public void run()
        {
            if(extras == null)
            {
                Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","invalid params");
                return;
            }

            if(!extras.containsKey("status")) // this may be status or result (or it's not there and we should return)
            {
                if(!extras.containsKey("result"))
                {
                    Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","invalid status");
                    return;
                }

                Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","replaced status with result");

                int result = extras.getInt("result");
                String status = String.valueOf(result);
                extras.putString("status",status);
            }
            else
            {
                if(!extras.containsKey("email_id"))
                {
                    Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","invalid email id");
                    return;
                }

                if(!extras.containsKey("server_host"))
                {
                    Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","invalid host");
                    return;
                }

                if(!extras.containsKey("account_id"))
                {
                    Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","invalid account id");
                    return;
                }
            }

            String status = extras.getString("status");
            String emailAddress = extras.getString("email_id");
            String serverHost = extras.getString("server_host");
            String accountId = extras.getString("account_id");

            boolean inited = SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext());
            if(inited)
            {
                // Type 3 again selects the container Exchange policy and save tag; any other type
                // passes nulls.
                if(ApptecCredentialRequest.getLastCredentialPostType() == 3)
                {
                    Log.d("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run", "running finish actions for knox exchange");
                    ExchangeAccountPolicy ceap = KnoxFunctions.getInstance().getContainerExchangeAccountPolicy();
                    String cst = KnoxFunctions.getInstance().getContainerSaveTag();
                    SafeFunctions.getInstance().processCreatedExchangeAccount(ceap, cst, status, emailAddress, serverHost, accountId);
                }
                else
                {
                    Log.d("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run", "running finish actions");
                    SafeFunctions.getInstance().processCreatedExchangeAccount(null, null, status, emailAddress, serverHost, accountId);
                }
            }
            else
            {
                Log.e("ApptecBroadcastReceiver:ExchangeAccountCreatedTask:run","failed to run finish actions, safe is not inited");
            }
        }
    }
    /**
     * Runs ApptecAppManagement.appUpdated with the package name and one of "install", "uninstall"
     * or "replace", keeping that work off the thread that received the broadcast.
     */
    private class AppUpdateTask extends Thread
    {
        String packageName;
        String type;

        public AppUpdateTask(String packageName, String type)
        {
            this.packageName = packageName;
            this.type = type;
        }
        public void run()
        {
            ApptecAppManagement.appUpdated(packageName,type);
        }
    }

    /**
     * Public and static, so it can be started without a receiver instance. Each start calls
     * ApptecProfile.setLastProfile on a new thread.
     */
    public static class SetProfileTask extends Thread
    {
        public void run()
        {
            ApptecProfile.setLastProfile();
        }
    }
}
