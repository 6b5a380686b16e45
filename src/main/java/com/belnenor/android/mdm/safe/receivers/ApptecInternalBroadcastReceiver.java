/*
 * Dispatches the app's own broadcast actions, compared ignoring case, to services and helpers.
 * Depending on the action, it moves a timestamp on ApptecMaintenanceService that pauses Play Store
 * or Settings blocking, or polls the server or schedules a download on the client service. Other
 * actions show a toast, activate Safe or Knox, hand over credentials, unlock kiosk mode, clear the
 * preference cache or create a Knox container. Nothing runs while the client service reports that
 * broadcasts are discarded, and unknown actions are only logged. Most branches use static service
 * instance fields, which are null when those services are not running.
 */
package com.belnenor.android.mdm.safe.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.commands.ApptecCommand;
import com.belnenor.android.mdm.safe.commands.DownloadGooglePlayServices;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.ApptecMaintenanceService;

public class ApptecInternalBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Extra key holding the sub-trigger name for the TRIGGER_ACTION broadcast.
	 */
	public static final String TRIGGER_ACTION = "action";
	/**
	 * The only sub-trigger value that is acted on.
	 */
	public static final String ACTION_CREATE_KNOX_CONTAINER = "KNOXcreateContainer";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (ApptecClientService.isDiscardBroadCasts()) {
				Log.d("BelneNor: ApptecInternalBroadcastReceiver", "Discarding Broadcast");
			} else {

				String action = intent.getAction();
				boolean error = false;
				// A missing action is logged as "null" and no branch runs.
				if (action == null) {
					action = "null";
					error = true;
				}
				Log.d("BelneNor: internal broadcast", "action " + action);
				if (!error) {
					if ("com.belnenor.android.mdm.safe.ACCESS_APP_STORE".equalsIgnoreCase(action)) {
						// Opens a 20 000 ms window counted from now.
						ApptecMaintenanceService.dontBlockPlayStoreUntil = System.currentTimeMillis() + 20000;
					} else if ("com.belnenor.android.mdm.safe.ACCESS_SETTINGS".equalsIgnoreCase(action)) {

						// "time" is read as an int extra in milliseconds. When it is missing or
						// not positive, the 20 s default applies; time=5000 gives now + 5000.
						if (intent.hasExtra("time") && intent.getIntExtra("time", -1) > 0) {
							int timeInMilliseconds = intent.getIntExtra("time", -1);
							ApptecMaintenanceService.dontBlockSettingsUntil = System.currentTimeMillis()
									+ (timeInMilliseconds);
						} else {
							ApptecMaintenanceService.dontBlockSettingsUntil = System.currentTimeMillis() + 20000;
						}
					} else if ("com.belnenor.android.mdm.safe.CONNECT_TO_SERVER".equalsIgnoreCase(action)) {
						// Silently skipped when the client service is not running.
						if (ApptecClientService.instance != null) {
							try {
								ApptecClientService.instance.getCommandsFromServer();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if ("com.belnenor.android.mdm.safe.DOWNLOAD_PLAYSERVICE".equalsIgnoreCase(action)) {
						try {
							ApptecCommand apsc = new DownloadGooglePlayServices(true);
							// With no client service instance this call throws
							// NullPointerException, which the catch below prints, so the broadcast
							// is dropped.
							ApptecClientService.instance.scheduleCommandInExtraThread(500, apsc, true);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if ("com.belnenor.android.mdm.safe.SHOWTOAST".equalsIgnoreCase(action)) {
						Bundle b = intent.getExtras();
						// A toast is shown only for a non-empty "msg" extra.
						if (b != null && b.containsKey("msg")) {
							String msg = b.getString("msg");
							if (msg != null && msg.length() > 0) {
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							}
						}
					} else if ("com.belnenor.android.mdm.safe.ACTIVATESAFE".equalsIgnoreCase(action)) {
						boolean nocooldown = false;
						// The cooldown is bypassed only when the extra is present and true.
						if (intent.hasExtra("noCooldown")) {
							nocooldown = intent.getBooleanExtra("noCooldown", false);
						}
						SafeFunctions.getInstance().activateSafe(ApptecClientService.instance, nocooldown);
					} else if ("com.belnenor.android.mdm.safe.ACTIVATEKNOX".equalsIgnoreCase(action)) {
						boolean nocooldown = false;
						if (intent.hasExtra("noCooldown")) {
							nocooldown = intent.getBooleanExtra("noCooldown", false);
						}
						// Knox is initialised before activation; unlike the container trigger, the
						// init result is not checked here.
						KnoxFunctions.getInstance().init(ApptecClientService.instance);
						KnoxFunctions.getInstance().activateKnox(ApptecClientService.instance, nocooldown);
					} else if ("com.belnenor.android.mdm.safe.POSTCREDENTIALS".equalsIgnoreCase(action)) {
						Bundle b = intent.getExtras();
						// Credentials need the extras bundle; without it only an error is logged.
						if (b == null) {
							Log.e("BelneNor: ApptecInternalBroadcastReceiver", "postCredentials broadcast extras was null");
						} else {
							ApptecCredentialRequest.handlePostRequest(b);
						}
					} else if ("com.belnenor.android.mdm.safe.UNLOCK_KIOSK".equalsIgnoreCase(action)) {
						if (ApptecMaintenanceService.instance != null) {
							// May be null when the extra is absent; it is passed on as is.
							String password = intent.getStringExtra("password");
							ApptecMaintenanceService.instance.disableKioskMode(password);
						}
					} else if ("com.belnenor.android.mdm.safe.CLEAR_PREFERENCE_CACHE".equalsIgnoreCase(action)) {
						// The cache is cleared only while the maintenance service is running.
						if (ApptecMaintenanceService.instance != null) {
							ApptecPreferences.clearCache();
						}
					} else if ("com.belnenor.android.mdm.safe.TRIGGER_ACTION".equalsIgnoreCase(action)) {
						String trigger = intent.getStringExtra(TRIGGER_ACTION);
						if (trigger == null) {
							Log.e("ApptecInternalBroadcastReceiver:onReceive", "no trigger specified");
						} else {
							// Other trigger values are ignored without logging.
							if (trigger.equalsIgnoreCase(ACTION_CREATE_KNOX_CONTAINER)) {
								KnoxFunctions kf = KnoxFunctions.getInstance();
								boolean inited = kf.init(ApptecClientService.instance);
								// The container is created only when init reports success.
								if (inited) {
									kf.createContainer();
								} else {
									Log.e("ApptecInternalBroadcastReceiver:onReceive-ACTION_CREATE_KNOX_CONTAINER",
											"knox functions aren't inited");
								}
							}
						}
					}
				}
			}
		}

	}
}
