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
		storage(4L << 30);
		pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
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
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
				boundBinders.clear();
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<? extends Service> cls = ownClass(intent, Service.class);
			if (cls != null)
				service(cls, intent);
			else
				otherServices.add(intent);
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

	private final List<Intent> otherServices = new ArrayList<>();

	/** Intents the app sent to other apps' services (e.g. the push registration to Google's services). */
	public List<Intent> otherServices() {
		return otherServices;
	}

	/** The device's internal and external storage have this much free space (as StatFs reports it). */
	public void storage(long freeBytes) {
		for (File dir : new File[] { app.getFilesDir(), android.os.Environment.getExternalStorageDirectory(),
				android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) })
			org.robolectric.shadows.ShadowStatFs.registerStats(dir, (int) (freeBytes / 4096) * 2, (int) (freeBytes / 4096),
					(int) (freeBytes / 4096));
	}

	/** The user adds an account in Settings (e.g. type "com.google"). */
	public void addAccount(String name, String type) {
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account(name, type));
	}

	/** The device's network connection is up (Wi-Fi) or down, as the connectivity manager reports it. */
	public void network(boolean connected) {
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** The system's alarm manager fires the alarms that are due (Robolectric's fireAlarm sets a repeating one again). */
	public void fireDueAlarms() {
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(
				(android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
				alarms.fireAlarm(alarm);
		dispatch();
	}

	/** The user turns the screen off or on: the power manager's state, then the system's broadcast. */
	public void screen(boolean on) {
		shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	/** A location provider (GPS or network) reports a position to the location manager. */
	public void location(String provider, double latitude, double longitude) {
		android.location.Location location = new android.location.Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** The system WebView loads the page the app asked for: fetched from the network, then the page-load callbacks. */
	public static String loadPage(android.webkit.WebView view) throws Exception {
		java.net.URLConnection connection = new java.net.URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		String page;
		try (java.io.InputStream in = connection.getInputStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		return page;
	}

	/** The server's folder served on port 443 as well, for the code's fixed https:// hosts (binding 443 needs root). */
	public static standin.server.MdmServerStandIn port443(standin.server.MdmServerStandIn server) throws Exception {
		standin.server.MdmServerStandIn second = new standin.server.MdmServerStandIn(
				server.getTrustStore().getParentFile(), 443, "user@example.com", "secret1", null);
		second.start();
		return second;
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
