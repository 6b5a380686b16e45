package com.belnenor.android.mdm.safe.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.lib.AppInstallObject;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.ApptecActionActivity;
import com.belnenor.android.mdm.safe.ui.ApptecMainActivity;

/**
 * The status bar notifications of the client: the service's foreground notification, "not
 * compliant", new messages and pending app installs / uninstalls. All use the context of
 * ApptecClientService.instance and do nothing while the service is not running.
 */
@SuppressWarnings("deprecation")
public class ApptecNotifications {

	/**
	 * These ids are also used as the PendingIntent request codes below, so each notification keeps
	 * its own PendingIntent. Reusing an id would replace the other notification.
	 */
	public static final int NOTIFICATION_FOREGROUND = 1;
	public static final int NOTIFICATION_NOT_COMPLIANT = 2;
	public static final int NOTIFICATION_NEW_MESSAGE = 3;
	public static final int NOTIFICATION_INSTALL_APP = 4;
	public static final int NOTIFICATION_UNINSTALL_APP = 5;

	private static final String CHANNEL_ID = "apptec";

	/** Unread messages when the message notification was shown last. */
	private static int lastUnreadMessageCount = 0;

	private static Context getContext() {
		return ApptecClientService.instance;
	}

	private static NotificationManager getNotificationManager(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only once, on API 26 and later. On those versions a notification
		// whose channel does not exist is not shown.
		if (nm != null && Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "AppTec MDM", NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(channel);
		}
		return nm;
	}

	private static PendingIntent getActivityIntent(Context ctx, int requestCode, Intent intent) {
		// CLEAR_TOP removes the activities above an existing instance, so repeated taps do not
		// stack screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT gives the existing PendingIntent for the same request code the new
		// extras, such as the package of the newest app. FLAG_IMMUTABLE only exists from API 23.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(ctx, requestCode, intent, flags);
	}

	/** Opens the main screen, on the tab named by action ("showStatus", "showMessages" or null). */
	private static PendingIntent getMainActivityIntent(Context ctx, int requestCode, String action) {
		Intent intent = new Intent(ctx, ApptecMainActivity.class);
		if (action != null)
			intent.setAction(action);
		return getActivityIntent(ctx, requestCode, intent);
	}

	private static Notification build(Context ctx, int icon, String title, String text, PendingIntent contentIntent,
			boolean ongoing, boolean alert) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
			builder = new Notification.Builder(ctx, CHANNEL_ID);
		else
			builder = new Notification.Builder(ctx);
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		if (alert) {
			builder.setTicker(title);
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		} else {
			// Without this, every silent update of a notification already shown would sound again.
			builder.setOnlyAlertOnce(true);
		}
		// getNotification is the pre-16 name of build.
		if (Build.VERSION.SDK_INT >= 16)
			return builder.build();
		return builder.getNotification();
	}

	/**
	 * Failures are only printed, so a notification problem never breaks the caller.
	 */
	private static void notify(Context ctx, int id, Notification n) {
		try {
			NotificationManager nm = getNotificationManager(ctx);
			if (nm != null)
				nm.notify(id, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This does not go through getNotificationManager, so cancelling never creates the channel.
	 */
	private static void cancel(int id) {
		Context ctx = getContext();
		if (ctx == null)
			return;
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null)
				nm.cancel(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * foreground
	 */

	/** Makes the client service a foreground service with its permanent notification. */
	public static void showForeGroundNotification() {
		ApptecClientService service = ApptecClientService.instance;
		if (service == null) {
			Log.e("BelneNor: ApptecNotifications", "service not running, no foreground notification");
			return;
		}
		Notification n = build(service, R.drawable.notify_foreground, "AppTec MDM Client",
				"Your device is managed by AppTec MDM", getMainActivityIntent(service, NOTIFICATION_FOREGROUND, null), true, false);
		try {
			// The foreground notification uses id 1. stopForeground(true) in
			// removeForeGroundNotification removes it again.
			service.startForeground(NOTIFICATION_FOREGROUND, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeForeGroundNotification() {
		ApptecClientService service = ApptecClientService.instance;
		if (service == null)
			return;
		try {
			service.stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * compliance
	 */

	/**
	 * Shows or removes the "not compliant" notification. It reads the state saved by the last
	 * compliance check (ApptecProfile.isClientCompliant), which callers run first.
	 */
	public static void updateComplianceNotification() {
		Context ctx = getContext();
		if (ctx == null)
			return;
		// The default is true, so with no saved state the notification is removed rather than
		// shown.
		boolean compliant = ApptecPreferences.getPreferenceAsBoolean("isDeviceCompliant", true);
		if (compliant) {
			deleteNotCompliantNotification();
			return;
		}
		notify(ctx, NOTIFICATION_NOT_COMPLIANT, build(ctx, R.drawable.notify_compliance, "Device is not compliant",
				"Tap to see what has to be done", getMainActivityIntent(ctx, NOTIFICATION_NOT_COMPLIANT, "showStatus"), true, false));
	}

	public static void deleteNotCompliantNotification() {
		cancel(NOTIFICATION_NOT_COMPLIANT);
	}

	/*
	 * messages
	 */

	/** Shows the number of unread messages, or removes the notification when there are none. */
	public static void updateMessageNotification() {
		Context ctx = getContext();
		if (ctx == null)
			return;
		int unread = ApptecPreferences.getUnreadMessageCount();
		if (unread <= 0) {
			deleteNewMessageNotification();
			return;
		}
		// alert only when a message came in, not when one was read
		boolean alert = unread > lastUnreadMessageCount;
		lastUnreadMessageCount = unread;
		String title = unread == 1 ? "1 new message" : unread + " new messages";
		Notification n = build(ctx, R.drawable.notify_message, title, "Tap to read your messages",
				getMainActivityIntent(ctx, NOTIFICATION_NEW_MESSAGE, "showMessages"), false, alert);
		// number is the count the system may show as a badge.
		n.number = unread;
		notify(ctx, NOTIFICATION_NEW_MESSAGE, n);
	}

	public static void deleteNewMessageNotification() {
		// Reset so that the first message after all were read alerts again.
		lastUnreadMessageCount = 0;
		cancel(NOTIFICATION_NEW_MESSAGE);
	}

	/*
	 * apps
	 */

	/**
	 * Shows the number of apps waiting to be installed; tapping it starts the installation of the
	 * newest one. Removed when no app is waiting.
	 *
	 * @param alert true to alert the user (sound, ticker), false to update silently
	 */
	public static void updateInstallAppNotification(boolean alert) {
		Context ctx = getContext();
		if (ctx == null)
			return;
		AppInstallObject newest = null;
		int count = 0;
		if (ApptecAppManagement.isAppToInstallAvailable()) {
			AppInstallObject[] apps = ApptecAppManagement.getListWithAppsToInstall();
			if (apps != null) {
				// Null entries are not counted, and newest is the last non-null entry. Example:
				// [a, null, b] gives count 2 and newest b.
				for (AppInstallObject app : apps) {
					if (app != null) {
						newest = app;
						count++;
					}
				}
			}
		}
		if (newest == null) {
			cancel(NOTIFICATION_INSTALL_APP);
			return;
		}
		Intent intent = new Intent(ctx, ApptecActionActivity.class);
		intent.setAction("install");
		Bundle extras = new Bundle();
		extras.putString("package", newest.name);
		extras.putString("url", newest.url);
		extras.putInt("source", newest.source);
		// Only the newest app's data travels with the tap. FLAG_UPDATE_CURRENT replaces the extras
		// of an earlier notification.
		intent.putExtras(extras);
		String title = count == 1 ? "1 app to install" : count + " apps to install";
		Notification n = build(ctx, R.drawable.notify_install, title, "Tap to install " + newest.name,
				getActivityIntent(ctx, NOTIFICATION_INSTALL_APP, intent), false, alert);
		n.number = count;
		notify(ctx, NOTIFICATION_INSTALL_APP, n);
	}

	/**
	 * Shows the number of apps waiting to be uninstalled; tapping it starts the removal of the
	 * newest one. Removed when no app is waiting.
	 */
	public static void updateUninstallAppNotification() {
		Context ctx = getContext();
		if (ctx == null)
			return;
		String newest = null;
		int count = 0;
		if (ApptecAppManagement.isAppToUninstallAvailable()) {
			String[] apps = ApptecAppManagement.getListWithAppsToUninstall();
			if (apps != null) {
				for (String app : apps) {
					if (app != null) {
						newest = app;
						count++;
					}
				}
			}
		}
		if (newest == null) {
			cancel(NOTIFICATION_UNINSTALL_APP);
			return;
		}
		Intent intent = new Intent(ctx, ApptecActionActivity.class);
		intent.setAction("uninstall");
		Bundle extras = new Bundle();
		extras.putString("package", newest);
		intent.putExtras(extras);
		String title = count == 1 ? "1 app to uninstall" : count + " apps to uninstall";
		Notification n = build(ctx, R.drawable.notify_install, title, "Tap to uninstall " + newest,
				getActivityIntent(ctx, NOTIFICATION_UNINSTALL_APP, intent), false, false);
		n.number = count;
		notify(ctx, NOTIFICATION_UNINSTALL_APP, n);
	}

	/** Removes the install and uninstall notifications. */
	public static void deleteAppAppNotifications() {
		cancel(NOTIFICATION_INSTALL_APP);
		cancel(NOTIFICATION_UNINSTALL_APP);
	}
}
