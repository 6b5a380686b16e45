package com.belnenor.android.mdm.safe.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.handover.HandoverSAFE;
import com.garravel.android.aidl.IMDMClientService;
import com.belnenor.android.mdm.safe.touchdown.MDMClientService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.OpenVPNStandInService;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part for running the app under Robolectric, used by the start program and the tests alike:
 * installs the app's package with a signing certificate, registers the SAFE SDK stand-in as the
 * "enterprise_policy" system service, starts and stops the services the app asks for, lets bindService reach the
 * real services' onBind, binds the stand-in apps, launches the app's own activities when it starts them, gives the
 * device an SMS inbox, can enable the device admin as a user does in Settings, and points TLS trust at this machine.
 * No project class is replaced or subclassed.
 */
public class DeviceHost {

	public static final String PACKAGE = "com.belnenor.android.mdm.safe";
	/** A self-made signing certificate (DER, hex) that the app's package is installed with. */
	static final String APP_CERTIFICATE = "308201a03082010aa003020102020101300d06092a864886f70d01010b0500301431123010060355040313096465766963652d6b6579";

	public final Application app;
	public final EnterpriseDeviceManager enterprise;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, IBinder> boundBinders = new HashMap<>();
	private final List<Activity> activities = new ArrayList<>();
	private final List<Intent> otherActivities = new ArrayList<>();
	private int startId = 1;

	/** Points TLS trust at a trust store on this machine; must run before the first TLS use in the JVM. */
	public static void trust(File trustStore, String password) {
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", password);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public DeviceHost() {
		app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());

		// the app's package as an install leaves it: signed, known under its uid
		PackageInfo own = pm.getInternalMutablePackageInfo(PACKAGE);
		own.signatures = new Signature[] { new Signature(APP_CERTIFICATE) };
		pm.setNameForUid(Process.myUid(), PACKAGE);
		pm.setPackagesForUid(Process.myUid(), PACKAGE);

		// Samsung firmware (stand-in) as a system service
		enterprise = new EnterpriseDeviceManager(app);
		shadowApp.setSystemService("enterprise_policy", enterprise);

		// the app's bindable services, reached through their real onBind
		bindable(IApptecClientServiceRemote.class.getName(), PACKAGE, ApptecClientService.class);
		bindable(IHandoverSAFERemote.class.getName(), PACKAGE, HandoverSAFE.class);
		bindable(IMDMClientService.class.getName(), PACKAGE, MDMClientService.class);

		// other apps (stand-ins)
		installApp("de.blinkt.openvpn", APP_CERTIFICATE);
		bindable(IOpenVPNAPIService.class.getName(), "de.blinkt.openvpn", OpenVPNStandInService.class);

		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		SmsInbox.messages.clear();
		freeStorage(1L << 30);
	}

	/** Installs another app's package, signed with the given certificate (hex DER). */
	public PackageInfo installApp(String packageName, String certificateHex) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.signatures = new Signature[] { new Signature(certificateHex) };
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.enabled = true;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info;
	}

	/** Makes bindService with this action and package reach the service's onBind, as the system does. */
	public void bindable(String action, String packageName, final Class<? extends Service> serviceClass) {
		final Intent intent = new Intent(action).setPackage(packageName);
		ComponentName component = new ComponentName(packageName, serviceClass.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				IBinder target = bind(serviceClass, intent);
				if (target == null)
					throw new RemoteException("service " + serviceClass.getName() + " refused the binding");
				return target.transact(code, data, reply, flags);
			}
		});
	}

	/** The service's own binder for this intent (onBind is asked once per intent, as the system does). */
	public IBinder bind(Class<? extends Service> serviceClass, Intent intent) {
		String key = intent.filterHashCode() + intent.toUri(0);
		if (!boundBinders.containsKey(key))
			boundBinders.put(key, service(serviceClass, null).get().onBind(intent));
		return boundBinders.get(key);
	}

	/** The running service of this class, created if needed; with an intent, its onStartCommand runs. */
	@SuppressWarnings("unchecked")
	public <T extends Service> ServiceController<T> service(Class<T> serviceClass, Intent start) {
		ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, start).create();
			services.put(serviceClass.getName(), controller);
		}
		if (start != null)
			controller.withIntent(start).startCommand(0, startId++);
		return controller;
	}

	/** Starts and stops the services the app asked for, and launches the activities it started. */
	public void dispatch() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		stopServices();
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<? extends Service> cls = ownClass(intent, Service.class);
			if (cls != null)
				service(cls, intent);
			// a service that stops and starts another one while starting: the stop comes first
			stopServices();
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = ownClass(intent, Activity.class);
			if (cls != null)
				launch(cls, intent);
			else
				otherActivities.add(intent);
		}
	}

	private <T> Class<? extends T> ownClass(Intent intent, Class<T> type) {
		ComponentName component = intent.getComponent();
		if (component == null || !PACKAGE.equals(component.getPackageName()))
			return null;
		try {
			return Class.forName(component.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Starts an activity as a launcher or `am start` would and makes it the top one. */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		if (intent == null)
			intent = new Intent(app, activityClass);
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		controller.create();
		dispatch();
		controller.start().postCreate(null).resume().visible();
		activities.add(controller.get());
		return controller.get();
	}

	/** The newest activity that is not finishing. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--)
			if (!activities.get(i).isFinishing())
				return activities.get(i);
		return null;
	}

	/** The activity the user works in: the current tab's activity when the top one is a tab host. */
	public Activity screen() {
		Activity top = top();
		if (top instanceof android.app.TabActivity) {
			Activity tab = ((android.app.TabActivity) top).getLocalActivityManager().getCurrentActivity();
			if (tab != null)
				return tab;
		}
		return top;
	}

	/** Intents the app sent to other apps' screens (settings, market, installer). */
	public List<Intent> otherActivities() {
		return otherActivities;
	}

	/** Runs the device for the given time: the main looper's clock follows real time, background threads go on. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			dispatch();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			dispatch();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the device until the condition holds or the time is up; returns whether it held. */
	public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** The user enables the app's device admin in Settings. */
	public void enableDeviceAdmin() {
		ComponentName admin = new ComponentName(app, ApptecDeviceAdmin.class);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
	}

	/** The user types the pairing data into the pairing screen and taps Pair. */
	public void pair(String email, String password, String identifier) {
		View screen = screen().getWindow().getDecorView();
		((android.widget.EditText) screen.findViewById(com.belnenor.android.mdm.safe.R.id.complianceMessage)).setText(email);
		((android.widget.EditText) screen.findViewById(com.belnenor.android.mdm.safe.R.id.editText2)).setText(password);
		((android.widget.EditText) screen.findViewById(com.belnenor.android.mdm.safe.R.id.credentialpassword)).setText(identifier);
		screen.findViewById(com.belnenor.android.mdm.safe.R.id.submitcredentials).performClick();
	}

	/**
	 * Starts an MDM server stand-in on a free port in a fresh folder under target/standin-test, with the TLS
	 * material all servers of this JVM share (the JVM trusts one trust store), and points TLS trust at it. The
	 * profile's server port, if any, is set to the server's.
	 */
	public static standin.server.MdmServerStandIn server(String profileXml) throws Exception {
		File tls = new File("target/standin-test/tls");
		File dir = new File("target/standin-test/" + System.nanoTime());
		dir.mkdirs();
		for (String name : new String[] { "server.p12", "server.crt", "truststore.p12" })
			if (new File(tls, name).exists())
				java.nio.file.Files.copy(new File(tls, name).toPath(), new File(dir, name).toPath());
		File profile = new File(dir, "profile.xml");
		java.nio.file.Files.write(profile.toPath(), profileXml.getBytes("UTF-8"));
		standin.server.MdmServerStandIn server = new standin.server.MdmServerStandIn(dir, 0, "user@example.com",
				"secret1", profile);
		server.start();
		java.nio.file.Files.write(profile.toPath(),
				profileXml.replaceAll("<hostPort>\\d*</hostPort>", "<hostPort>" + server.getPort() + "</hostPort>")
						.getBytes("UTF-8"));
		if (!tls.exists()) {
			tls.mkdirs();
			for (String name : new String[] { "server.p12", "server.crt", "truststore.p12" })
				java.nio.file.Files.copy(new File(dir, name).toPath(), new File(tls, name).toPath());
		}
		trust(new File(tls, "truststore.p12"), standin.server.MdmServerStandIn.STORE_PASSWORD);
		return server;
	}

	/** An SMS arrives in the inbox. */
	public void receiveSms(String body) {
		SmsInbox.messages.add(new String[] { String.valueOf(SmsInbox.messages.size() + 1), body,
				String.valueOf(System.currentTimeMillis()) });
	}

	/** The texts on the top screen, in view order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Writes a PNG of the activity's window (needs Robolectric's native graphics). */
	public static void screenshot(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Stops the services the app asked to stop. */
	private void stopServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
				boundBinders.clear();
			}
		}
	}

	/** The user sets a screen lock in Settings that meets the password rules; the system tells the device admin. */
	public void setScreenLock() {
		android.app.KeyguardManager keyguard = (android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setIsKeyguardSecure(true);
		shadowOf(keyguard).setIsDeviceSecure(true);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(true);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
				.setComponent(new ComponentName(app, ApptecDeviceAdmin.class)));
	}

	/** The user allows the app usage data access in Settings. */
	public void grantUsageAccess() {
		shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), PACKAGE,
				android.app.AppOpsManager.MODE_ALLOWED);
	}

	/** The device's internal storage has this many bytes free (what StatFs reports for the app's data). */
	public void freeStorage(long bytes) {
		int blocks = (int) (bytes / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE);
		org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), blocks, blocks, blocks);
	}

	/** An installed app has this launcher activity (what its manifest declares). */
	public void addLauncherActivity(String packageName, String activityClass) {
		ComponentName activity = new ComponentName(packageName, activityClass);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(activity);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, launcher);
	}

	/** The user adds a Google account in Settings. */
	public void addGoogleAccount(String name) {
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account(name, "com.google"));
	}

	/**
	 * A screen comes to the front: the system's usage stats (today's bucket, still open) and task list report its
	 * app and activity.
	 */
	public void foreground(String packageName, String activityClass) {
		long now = System.currentTimeMillis();
		shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				android.app.usage.UsageStatsManager.INTERVAL_DAILY,
				org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
						.setFirstTimeStamp(now).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(now).build());
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, activityClass);
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
	}

	/** The device's SMS inbox (content://sms): _id, body, date; newest first. */
	public static class SmsInbox extends ContentProvider {
		static final List<String[]> messages = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] columns = { "_id", "body", "date" };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = messages.size() - 1; i >= 0; i--)
				cursor.addRow(messages.get(i));
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = messages.size();
			messages.removeIf(m -> args != null && args.length > 0 && m[0].equals(args[0]));
			return before - messages.size();
		}

		@Override
		public String getType(Uri uri) {
			return "vnd.android-dir/mms-sms";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
