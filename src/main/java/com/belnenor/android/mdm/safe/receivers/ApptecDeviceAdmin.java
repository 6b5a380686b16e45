/*
 * Device-admin receiver that dispatches the admin enabled, disable-requested, disabled and
 * password-changed broadcasts itself, and moves the slower work onto threads. Enabling activates
 * SAFE when needed, reapplies the last profile or starts ApptecClientService, opens the main
 * activity unless one specific package is in the foreground, and refreshes compliance. Disabling
 * uninitializes and resets the SafeFunctions and KnoxFunctions singletons, then opens the main
 * activity. Password changes reapply the profile or start the service. Disabling and password
 * changes are skipped while ApptecClientService asks to discard broadcasts.
 */
package com.belnenor.android.mdm.safe.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.RunningAppInfo;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;

public class ApptecDeviceAdmin extends DeviceAdminReceiver
{
    void showToast(Context context, CharSequence msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        Log.v("BelneNor: deviceAdmin","enabled");
        showToast(context, "Device management functionality is now enabled");

        DeviceAdminEnabledTask t = new DeviceAdminEnabledTask(context);
        t.start();
    }

    /**
     * Worker for onEnabled, so the checks below do not run on the thread that received the
     * broadcast. With no service instance it only logs.
     */
    private class DeviceAdminEnabledTask extends Thread
    {
        private Context context = null;
        private DeviceAdminEnabledTask(Context context)
        {
            this.context = context;
        }
        public void run()
        {
            if (ApptecClientService.instance == null)
            {
                Log.e("BelneNor: DeviceAdminEnabledTask", "Service instance is null");
            }
            else
            {
                // Passes null as the context. Activation is attempted only when this check returns
                // at least 1000 and SAFE is not already activated.
                if( ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000)
                {
                    if (!SafeFunctions.getInstance().isSafeActivated(ApptecClientService.instance))
                    {
                        SafeFunctions.getInstance().activateSafe(ApptecClientService.instance, true);
                    }
                }
                // When the service is running, the last profile is reapplied here; otherwise the
                // service is started instead.
                if (ApptecClientService.isServiceActive())
                    ApptecProfile.setLastProfile();
                else
                {
                    Intent service = new Intent(context, ApptecClientService.class);
                    context.startService(service);
                }

                try
                {
                    RunningAppInfo rai = new RunningAppInfo(ApptecClientService.instance);
                    boolean isEnableSafeActivityOpen = false;
                    // A null or empty top package does not match the compared package, so the main
                    // activity is opened.
                    if (rai.packageName != null && rai.packageName.length() > 0)
                    {
                        String packagename = rai.packageName;
                        String topAcitvityClassName = rai.topAcitvityClassName;
                        if (packagename.equals("com.sec.esdk.elm"))
                        {
                            isEnableSafeActivityOpen = true;
                        }
                    }
                    if (!isEnableSafeActivityOpen)
                    {
                        Intent sIntent = new Intent(context, ApptecMainActivity.class);
                        // NEW_TASK is required because the activity is started from a non-Activity
                        // context.
                        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sIntent.putExtra("servicestatus", true);
                        context.startActivity(sIntent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // refresh compliance state and notification
                try
                {
                    // Compliance is re-evaluated with the true argument and then the notification
                    // is refreshed; a failure in either is only printed.
                    ApptecProfile.isClientCompliant(true);
                    ApptecNotifications.updateComplianceNotification();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        Log.d("disable request", "reqeust");

        // The warning text comes from the profile setting
        // security-warningBeforeDisablingDeviceAdmin, with the fixed warning as the default.
        String msg = ApptecPreferences.loadProfileSetting("security-warningBeforeDisablingDeviceAdmin", "Warning ! You're Disabling the Device Management Functionality");

        return msg;
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        Log.v("BelneNor: deviceAdmin","disabled");

        // In discard mode nothing below runs, so the singletons stay initialized and the activity
        // is not opened.
        if(ApptecClientService.isDiscardBroadCasts())
        {
            Log.d("BelneNor: ApptecDeviceAdmin", "Discarding Broadcast");
            return;
        }

        // Each singleton is uninitialized before its instance is reset. This happens only when its
        // install check meets its threshold: 1000 for SAFE, 2000 for KNOX.
        if (ApptecDeviceInfo.isSamsungSafeInstalled(context) >= 1000)
        {
            SafeFunctions.getInstance().uninit();
            SafeFunctions.resetInstance();
        }
        if (ApptecDeviceInfo.isSamsungKnoxInstalled(context) >= 2000)
        {
            KnoxFunctions.getInstance().uninit();
            KnoxFunctions.resetInstance();
        }

        Intent sIntent = new Intent(context, ApptecMainActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sIntent.putExtra("servicestatus", true);
        context.startActivity(sIntent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent)
    {
        if(ApptecClientService.isDiscardBroadCasts())
        {
            Log.d("BelneNor: ApptecDeviceAdmin", "Discarding Broadcast");
            return;
        }

        Log.v("BelneNor: deviceAdmin","password changed");

        PasswordSetOrChangedTask t = new PasswordSetOrChangedTask(context);
        t.start();
    }

    private class PasswordSetOrChangedTask extends Thread
    {
        private Context context = null;
        private PasswordSetOrChangedTask(Context context)
        {
            this.context = context;
        }
        public void run()
        {
            // Same choice as in DeviceAdminEnabledTask: reapply the last profile if the service is
            // active, otherwise start the service.
            if (ApptecClientService.isServiceActive())
                ApptecProfile.setLastProfile();
            else
            {
                Intent service = new Intent(context, ApptecClientService.class);
                context.startService(service);
            }
        }
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
    }

    /**
     * Built from literal package and class names, so it must be changed if this class or the
     * application package is renamed.
     */
    public static ComponentName getDeviceAdminComponentName()
    {
        ComponentName apptecDeviceAdmin = new ComponentName("com.belnenor.android.mdm.safe", "com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin");
        return apptecDeviceAdmin;
    }

    /**
     * Overrides DeviceAdminReceiver.onReceive without calling super, so only the four actions
     * below reach their callbacks. Other admin actions, such as password failed or succeeded, are
     * ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();

        if (action == null)
            return;
        Log.d("ApptecDeviceAdminReceiver:onReceive", "intent with action " + action);
        if (action.equals("android.app.action.DEVICE_ADMIN_DISABLE_REQUESTED"))
        {
            Log.d("info", "device admin disable requested");
            // The warning is shown only as a long toast; nothing here puts it into the broadcast
            // result.
            CharSequence message = this.onDisableRequested(context, intent);

            // the disable requested event only shows the warning, all removal is done in the disabled event
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        else if (action.equals("android.app.action.DEVICE_ADMIN_ENABLED"))
        {
            this.onEnabled(context, intent);
        }
        else if (action.equals("android.app.action.DEVICE_ADMIN_DISABLED"))
        {
            this.onDisabled(context, intent);
        }
        else if (action.equals("android.app.action.ACTION_PASSWORD_CHANGED"))
        {
            this.onPasswordChanged(context, intent);
        }
    }
}
