package com.belnenor.android.mdm.safe.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belnenor.android.mdm.aidl.IHandoverMDMRemote;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.aidl.IHandoverSAFERemote;
import com.belnenor.android.mdm.safe.helpers.ApptecTouchDownHelper;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.handover.HandoverSAFE;
import com.garravel.android.aidl.IMDMClientService;
import com.belnenor.android.mdm.safe.touchdown.MDMClientService;
import com.belnenor.android.mdm.services.handover.HandoverMDMStandIn;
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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import standin.mailagent.MailAgentStandIn;

/**
 * The device's part for running the app under Robolectric, used by the start program and the tests alike:
 * installs the app's package with a signing certificate, registers the SAFE SDK stand-in as the
 * "enterprise_policy" system service, starts and stops the services the app asks for, lets bindService reach the
 * real services' onBind, binds the stand-in apps, launches the app's own activities when it starts them, gives the
 * device an SMS inbox, can enable the device admin as a user does in Settings, and points TLS trust at this machine.
 * No project class is replaced or subclassed.
 */
public class DeviceHost {

	/**
	 * ownClass, installedService and broadcast use this to tell the app's own components from
	 * other apps'.
	 */
	public static final String PACKAGE = "com.belnenor.android.mdm.safe";
	/** A self-made signing certificate (DER, hex) that the app's package is installed with. */
	static final String APP_CERTIFICATE = "308201a03082010aa003020102020101300d06092a864886f70d01010b0500301431123010060355040313096465766963652d6b6579";

	public final Application app;
	public final EnterpriseDeviceManager enterprise;
	/**
	 * Holds one controller per service class name, as a device runs one instance of a service.
	 * stopServices removes the entry.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Keyed by calling uid plus the intent's URI. It is cleared whenever a service stops and on
	 * shutDown, so the next call asks onBind again.
	 */
	private final Map<String, IBinder> boundBinders = new HashMap<>();
	private final List<Activity> activities = new ArrayList<>();
	private final List<Intent> otherActivities = new ArrayList<>();
	/**
	 * Shared by all services and never reset, so each onStartCommand gets a new start id.
	 */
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
		// This changes the package manager's stored record, so later lookups of the app's package
		// report this certificate.
		own.signatures = new Signature[] { new Signature(APP_CERTIFICATE) };
		// Without these, getNameForUid and getPackagesForUid give nothing for the app's own uid,
		// for example when it checks who is calling.
		pm.setNameForUid(Process.myUid(), PACKAGE);
		pm.setPackagesForUid(Process.myUid(), PACKAGE);

		// Samsung firmware (stand-in) as a system service
		enterprise = new EnterpriseDeviceManager(app);
		// Registered under the name the app passes to getSystemService, so that call returns this
		// instance.
		shadowApp.setSystemService("enterprise_policy", enterprise);

		// the app's bindable services, reached through their real onBind
		bindable(IApptecClientServiceRemote.class.getName(), PACKAGE, ApptecClientService.class);
		bindable(IHandoverSAFERemote.class.getName(), PACKAGE, HandoverSAFE.class);
		bindable(IMDMClientService.class.getName(), PACKAGE, MDMClientService.class);

		// other apps (stand-ins)
		installApp("de.blinkt.openvpn", APP_CERTIFICATE);
		bindable(IOpenVPNAPIService.class.getName(), "de.blinkt.openvpn", OpenVPNStandInService.class);

		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		// The list is static and outlives earlier hosts in the same JVM. Clearing it gives each
		// new host an empty inbox.
		SmsInbox.messages.clear();
		// 4L << 30 is 4,294,967,296 bytes. The long literal matters: 4 << 30 in int arithmetic is
		// 0.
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
	public void bindable(String action, String packageName, Class<? extends Service> serviceClass) {
		// Matched by action and package. The CallsFrom runs under the app's own uid, so this
		// covers the app binding its own services.
		Intent intent = new Intent(action).setPackage(packageName);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(packageName, serviceClass.getName()), new CallsFrom(Process.myUid(), serviceClass, intent));
	}

	/**
	 * The service's own binder for this intent and the calling app (onBind is asked once per intent and caller, as
	 * the system does, and again after the service was stopped).
	 */
	private IBinder bind(Class<? extends Service> serviceClass, Intent intent) {
		String key = Binder.getCallingUid() + ":" + intent.toUri(0);
		// The same intent from two uids gets two onBind calls and two binders, as two apps would.
		// service(serviceClass, null) creates the service without starting it.
		if (!boundBinders.containsKey(key))
			boundBinders.put(key, onMainThread(() -> service(serviceClass, null).get()).onBind(intent));
		return boundBinders.get(key);
	}

	/** Runs the call on the main thread, where Android creates services; a caller on another thread waits for it. */
	private static <T> T onMainThread(java.util.concurrent.Callable<T> call) {
		try {
			// Already on the main thread, so the call runs inline. Posting it and then waiting
			// would block the looper that has to run it.
			if (Looper.myLooper() == Looper.getMainLooper())
				return call.call();
			java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
			new Handler(Looper.getMainLooper()).post(task);
			// Waits at most 30 seconds. A timeout, an interrupt or an exception from the call all
			// surface as IllegalStateException.
			return task.get(30, java.util.concurrent.TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running service of this class, created if needed; with an intent, its onStartCommand runs. */
	@SuppressWarnings("unchecked")
	public <T extends Service> ServiceController<T> service(Class<T> serviceClass, Intent start) {
		// A later call with a start intent reuses the existing instance and only runs
		// onStartCommand again.
		ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass.getName());
		if (controller == null) {
			// known before create(), whose looper idling may already bind it
			controller = Robolectric.buildService(serviceClass, start);
			services.put(serviceClass.getName(), controller);
			controller.create();
		}
		if (start != null)
			controller.withIntent(start).startCommand(0, startId++);
		return controller;
	}

	/** Starts and stops the services the app asked for, and launches the activities it started. */
	public void dispatch() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		// Stop requests queued before this dispatch are handled before any new start.
		stopServices();
		while ((intent = shadowApp.getNextStartedService()) != null) {
			// Tries the app's own classes first, then another installed app's service class. An
			// intent that resolves to neither is only recorded.
			Class<? extends Service> cls = ownClass(intent, Service.class);
			if (cls == null)
				cls = installedService(intent);
			if (cls != null)
				service(cls, intent);
			else
				otherServices.add(intent);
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
		// Only explicit intents for the app's own package give a class. Implicit intents and other
		// packages yield null.
		if (component == null || !PACKAGE.equals(component.getPackageName()))
			return null;
		try {
			// A named class that is not a subclass of type throws ClassCastException, which is not
			// caught here.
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
		// Services and activities started from onCreate are handled before onStart. An activity
		// launched from here is added to the list first, so this one ends up above it.
		dispatch();
		controller.start().postCreate(null).resume().visible();
		activities.add(controller.get());
		return controller.get();
	}

	/** The newest activity that is not finishing. */
	public Activity top() {
		// Finished activities stay in the list and are skipped. Returns null when every activity
		// is finishing or none was launched.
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
		// Bounded by wall-clock time. Each round sleeps 50 ms and idles the looper by 50 ms, so
		// run(1000) makes at most 20 rounds and moves the looper's clock by at most 1000 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Before idling, this picks up starts and stops requested from background threads. The
			// second dispatch picks up what the tasks just run asked for.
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
			// Checked before each 100 ms run and once more after the deadline, so a condition met
			// during the last run still counts. With 0 millis it is checked once.
			if (condition.getAsBoolean())
				return true;
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** The user enables the app's device admin in Settings. */
	public void enableDeviceAdmin() {
		ComponentName admin = new ComponentName(app, ApptecDeviceAdmin.class);
		// Made active before the broadcast, so the receiver's onEnabled already sees the admin as
		// active.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
	}

	/** The user types the pairing data into the pairing screen and taps Pair. */
	public void pair(String email, String password, String identifier) {
		// screen() must be the pairing screen. On any other screen, findViewById returns null and
		// setText throws NullPointerException.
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
		// nanoTime gives each server a folder of its own.
		File dir = new File("target/standin-test/" + System.nanoTime());
		// Later servers copy the shared TLS material in before they start. While tls does not
		// exist yet, nothing is copied.
		dir.mkdirs();
		for (String name : new String[] { "server.p12", "server.crt", "truststore.p12" })
			if (new File(tls, name).exists())
				java.nio.file.Files.copy(new File(tls, name).toPath(), new File(dir, name).toPath());
		File profile = new File(dir, "profile.xml");
		java.nio.file.Files.write(profile.toPath(), profileXml.getBytes("UTF-8"));
		// Port 0 asks for a free port, and the real one is known only after start(). That is why
		// the profile is written twice.
		standin.server.MdmServerStandIn server = new standin.server.MdmServerStandIn(dir, 0, "user@example.com",
				"secret1", profile);
		server.start();
		// Every <hostPort> element, whether it holds digits or is empty, gets the real port. For a
		// server on 51234, <hostPort>8443</hostPort> becomes <hostPort>51234</hostPort>. A profile
		// without the element stays unchanged.
		java.nio.file.Files.write(profile.toPath(),
				profileXml.replaceAll("<hostPort>\\d*</hostPort>", "<hostPort>" + server.getPort() + "</hostPort>")
						.getBytes("UTF-8"));
		// tls is filled only when it is missing, from this server's folder. Files.copy throws if
		// one of the three files is absent there.
		if (!tls.exists()) {
			tls.mkdirs();
			for (String name : new String[] { "server.p12", "server.crt", "truststore.p12" })
				java.nio.file.Files.copy(new File(dir, name).toPath(), new File(tls, name).toPath());
		}
		// Set every time with the same store path, since all servers share that material. Only a
		// call made before the first TLS use takes effect.
		trust(new File(tls, "truststore.p12"), standin.server.MdmServerStandIn.STORE_PASSWORD);
		return server;
	}

	/** An SMS arrives in the inbox. */
	public void receiveSms(String body) {
		// _id counts from 1 in arrival order, and date is the wall clock in milliseconds. The
		// order matches SmsInbox's columns.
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
		// An INVISIBLE or GONE view hides its whole subtree. Empty texts are skipped.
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
		// createBitmap rejects a zero width or height, which a window not yet laid out has. Such a
		// window gives a 1 by 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ---- other apps and system broadcasts ----

	/** The content box app that ApptecClientService.onBind lets in, and the (debug) certificate it is signed with. */
	public static final String CONTENTBOX = "com.belnenor.android.contentbox";
	public static final String CONTENTBOX_CERTIFICATE = "3082030d308201f5a00302010202047b57f622300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3135303430323038323931315a170d3435303332353038323931315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100bcb80ed51f2fb5c70b53784d2ea3e25c26db277dad70222c54dadd037039d70e4671ab64be0997ffbe88f4ac3478a4d7a4184d4c799d209b6fd10922c369e07bc54cbb72b897ac804e76dda0d1074fd6cd77eac5ffdffd4b9579c5e62c8f4f82da0676c46004043961b3edda6fb489ea5015676398fe147b35281d25d566c9cf67622f2afae9f671f3e5b44c13b1eaac3b0cdcf7c2c77d117428640ea1b74ba3dda149bf2c34fce3a3b6140b1babb151a3b83797ee770496c232970b2bf2757aae5059cc582374fd7c8d29865ff3b21689ea04864a29d9265129195f32b54426f803d7989b8b882863702b93a8c13be60fabb323466477791125c02456c1b39b0203010001a321301f301d0603551d0e0416041403eb0bcc5d417027d10fcad8bde2faea9bba7ed8300d06092a864886f70d01010b0500038201010091844d17f12462189bbb362c5c901b7998bca0229a9f180911068905f69bc19b7977aed78cd290482dfabe273eaff75d853d52987e3e921a2e2e6b41fda692df83fd197dc50cc6cd3ab0b64d210cb80785fe92fd6f53fcbd3307364a387e961f71be24181ffb19dde378e0d4ae142fecc057a42612b1acf30731aed49e683ab0d10f6fe592782f764ba70e2d4baf7bbd0879093d3f6f693a38eb8a1bc6e156bca881dea240aadb944086450550c9405c9613d96bbd541822ea77c0ce6d40ef98829e0ed10fd0ca1b00997ae3a76a995994fd70c52f814d3d5237700fd13e1259902e0ec95b7a1359d528725387728ec1b17488f911f25e5e2ceab4d56e1b7395";
	/** The certificate the mail app whose agent touchdown/MDMClientService works with is signed with. */
	public static final String MAIL_AGENT_CERTIFICATE = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	/** The sibling MDM app that HandoverSAFE takes over from. */
	public static final String SIBLING = "com.belnenor.android.mdm";
	private static final List<String> LICENCE_STATUS = List.of("edm.intent.action.license.status",
			"edm.intent.action.knox_license.status");
	/**
	 * Filled by installWithUid. bindAs with a package not installed that way unboxes null and
	 * throws NullPointerException.
	 */
	private final Map<String, Integer> uids = new HashMap<>();
	private final List<Intent> otherServices = new ArrayList<>();

	/**
	 * The system sends a broadcast: each of the app's manifest receivers whose filter matches (action, data,
	 * category) gets it on the main thread, a new receiver object each time, ordered, as the system sends boot and
	 * push broadcasts. Licence status broadcasts come only from the licence stand-ins: they are refused here.
	 */
	public void broadcast(Intent intent) {
		if (LICENCE_STATUS.contains(intent.getAction())) {
			System.out.println("== not sent: " + intent.getAction() + " comes only from the licence server (stand-in)");
			return;
		}
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			// Each receiver gets its own copy, naming its receiver class in the app's own package.
			final Intent delivered = new Intent(intent).setClassName(PACKAGE, info.activityInfo.name);
			// Posted, not run. Receivers run in query order only when the main looper next runs,
			// for example in run(), after broadcast has returned.
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					// A fresh instance per delivery, so no receiver state carries over between
					// broadcasts.
					BroadcastReceiver receiver = Class.forName(delivered.getComponent().getClassName())
							.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
					// Gives the receiver a pending result, so goAsync() has one to hand out.
					receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
							BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0));
					receiver.onReceive(app, delivered);
				} catch (ReflectiveOperationException e) {
					// Thrown on the main looper when the task runs, not from broadcast().
					throw new IllegalStateException(e);
				}
			});
		}
	}

	/** The user disables the app's device admin in Settings: the warning first, then the admin is removed. */
	public void disableDeviceAdmin() {
		ComponentName admin = new ComponentName(app, ApptecDeviceAdmin.class);
		// Sent as an ordered broadcast, as the system sends it, so the receiver can set its
		// warning as result data. The admin is removed only afterwards, and DISABLED follows the
		// removal.
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null);
		((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
	}

	/** The user sets a new screen lock that meets the admin's policy in Settings: the system tells the device admin. */
	public void changePassword() {
		// Set before the broadcast, so the receiver's password check already passes.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(true);
		broadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
	}

	/** The user adds an account in Settings: the system announces that the accounts changed. */
	public void addAccount(String name, String type) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
		broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
	}

	/** Intents the app sent to other apps' services (e.g. the push service). */
	public List<Intent> otherServices() {
		return otherServices;
	}

	/** The device's internal (data partition) and external storage have this much free space (as StatFs reports it). */
	public void storage(long freeBytes) {
		// Registered per path for StatFs as blocks of 4096 bytes, with free and available equal
		// and total twice the free. For 4 GiB that is 1,048,576 free blocks and 2,097,152 in
		// total. The counts are ints, so the total stays positive only below 4 TiB free.
		for (File dir : new File[] { android.os.Environment.getDataDirectory(), app.getFilesDir(),
				android.os.Environment.getExternalStorageDirectory(),
				android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) })
			org.robolectric.shadows.ShadowStatFs.registerStats(dir, (int) (freeBytes / 4096) * 2, (int) (freeBytes / 4096),
					(int) (freeBytes / 4096));
	}

	/** The device's network connection is up (Wi-Fi) or down, as the connectivity manager reports it. */
	public void network(boolean connected) {
		// null means no active network, which the connectivity manager reports as disconnected.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** The system's alarm manager fires the alarms that are due (Robolectric's fireAlarm sets a repeating one again). */
	public void fireDueAlarms() {
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(
				(android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// An alarm is due when its trigger time is at or before the wall clock, not the main
		// looper's clock.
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
		// A real connection, so https goes through the JVM trust store set by trust(). The WebView
		// gets only the callbacks; the page text is returned to the caller.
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

	/** The app's process ends (after a test): its services are destroyed, which stops their timers. */
	public void shutDown() {
		// A failing onDestroy is printed, not thrown, so the remaining services are still
		// destroyed.
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		services.clear();
		boundBinders.clear();
	}

	/** Installs another app as installApp does and gives it a uid of its own, as the system does. */
	public int installWithUid(String packageName, String certificateHex) {
		installApp(packageName, certificateHex);
		// Uids are given from 10100 upward in install order: the first such app gets 10100, the
		// second 10101.
		int uid = 10100 + uids.size();
		uids.put(packageName, uid);
		shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
		return uid;
	}

	/**
	 * Another app (installed with installWithUid) binds one of this app's services: the binder its connection
	 * gets, or null when onBind refuses. onBind and every call run under that app's uid.
	 */
	public IBinder bindAs(String callerPackage, Class<? extends Service> serviceClass, Intent intent) {
		// target() asks onBind right away, under the caller's uid. A null result means onBind
		// refused.
		CallsFrom binder = new CallsFrom(uids.get(callerPackage), serviceClass, intent);
		// Returns the CallsFrom itself, not the service's binder, so every later call also runs
		// under the caller's uid.
		return binder.target() == null ? null : binder;
	}

	/**
	 * Installs the sibling MDM app (stand-in): HandoverSAFE's bind reaches its HandoverMDM service, whose bind of
	 * HandoverSAFE runs under the sibling's uid. Returns the stand-in, whose preferences the caller fills.
	 */
	public HandoverMDMStandIn installSibling() {
		int uid = installWithUid(SIBLING, APP_CERTIFICATE);
		Intent mdm = new Intent(IHandoverMDMRemote.class.getName()).setClassName(SIBLING,
				SIBLING + ".services.handover.HandoverMDM");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mdm, mdm.getComponent(),
				new CallsFrom(Process.myUid(), HandoverMDMStandIn.class, mdm));
		Intent safe = new Intent(IHandoverSAFERemote.class.getName()).setPackage(PACKAGE);
		// This is the same intent the constructor made bindable, now with the sibling's uid,
		// because the sibling is the one that binds HandoverSAFE.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(safe,
				new ComponentName(PACKAGE, HandoverSAFE.class.getName()), new CallsFrom(uid, HandoverSAFE.class, safe));
		// Created but not started, so the caller can fill its preferences first.
		return service(HandoverMDMStandIn.class, null).get();
	}

	/**
	 * Installs the mail app whose agent touchdown/MDMClientService works with (stand-in), signed with the given
	 * certificate, and starts it: it binds the MDM client service (under its own uid) and registers. The client's
	 * binds of the agent (its own client name as action, the agent's class) reach the stand-in.
	 */
	public MailAgentStandIn startMailAgent(String certificateHex) {
		String pkg = ApptecTouchDownHelper.getTouchDownPackagenames()[0];
		int uid = installWithUid(pkg, certificateHex);
		Intent agent = new Intent("Apptec360MDM").setClassName(pkg, MailAgentStandIn.class.getName()).setPackage(pkg);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(agent, agent.getComponent(),
				new CallsFrom(Process.myUid(), MailAgentStandIn.class, agent));
		Intent client = new Intent(IMDMClientService.class.getName()).setPackage(PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(client,
				new ComponentName(PACKAGE, MDMClientService.class.getName()), new CallsFrom(uid, MDMClientService.class, client));
		MailAgentStandIn standIn = service(MailAgentStandIn.class, null).get();
		// Set before the start below, so onStartCommand already sees it.
		standIn.packageName = pkg;
		service(MailAgentStandIn.class, new Intent());
		return standIn;
	}

	/**
	 * A binder as the connecting app gets it: the service's onBind is asked when the app first uses it (as a client
	 * does in onServiceConnected, where the system has asked onBind already), calls reach the service's binder under
	 * the uid of the other side.
	 */
	private class CallsFrom extends Binder {
		private final ShadowBinder.CallingIdentity caller;
		private final Class<? extends Service> serviceClass;
		private final Intent intent;

		CallsFrom(int uid, Class<? extends Service> serviceClass, Intent intent) {
			this.caller = ShadowBinder.CallingIdentity.newBuilder().setUid(uid).setPid(uid).build();
			this.serviceClass = serviceClass;
			this.intent = intent;
		}

		IBinder target() {
			// Inside onBind, Binder.getCallingUid reports the other side. The previous identity is
			// restored even when onBind throws.
			ShadowBinder.CallingIdentity before = ShadowBinder.setCallingIdentityForCurrentThread(caller);
			try {
				return bind(serviceClass, intent);
			} finally {
				ShadowBinder.setCallingIdentityForCurrentThread(before);
			}
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			// Returning null makes an AIDL Stub.asInterface wrap this binder in a proxy, so every
			// call goes through onTransact and its uid switch. Calling target() here asks onBind
			// on first use.
			target();
			return null;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// boundBinders keeps the answer, so onBind runs once per uid and intent until some
			// service stops.
			IBinder service = target();
			if (service == null)
				throw new RemoteException("service " + serviceClass.getName() + " refused the binding");
			ShadowBinder.CallingIdentity before = ShadowBinder.setCallingIdentityForCurrentThread(caller);
			try {
				// The service's binder runs the call on this thread, with the caller's uid in
				// place.
				return service.transact(code, data, reply, flags);
			} finally {
				ShadowBinder.setCallingIdentityForCurrentThread(before);
			}
		}
	}

	/** Stops the services the app asked to stop. */
	private void stopServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Stop intents are matched by their component's class name. One for a service never
			// started here is dropped.
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
				// Clears the binders of every service, not just this one's.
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

	/** An installed app has this launcher activity (what its manifest declares). */
	public void addLauncherActivity(String packageName, String activityClass) {
		ComponentName activity = new ComponentName(packageName, activityClass);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(activity);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, launcher);
	}

	/**
	 * A screen comes to the front: the system's usage stats (today's bucket, still open) and task list report its
	 * app and activity.
	 */
	public void foreground(String packageName, String activityClass) {
		long now = System.currentTimeMillis();
		// The daily bucket ends at Long.MAX_VALUE, so any query range from now on includes it.
		shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				android.app.usage.UsageStatsManager.INTERVAL_DAILY,
				org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
						.setFirstTimeStamp(now).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(now).build());
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, activityClass);
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
	}

	/**
	 * A device with Google's services: Play services and the services framework, whose push service (stand-in)
	 * answers registrations.
	 */
	public void installGoogleServices() {
		installApp("com.google.android.gms", "3082");
		installApp("com.google.android.gsf", "3082");
		ComponentName push = new ComponentName("com.google.android.gsf", standin.gsf.PushServiceStandIn.class.getName());
		android.content.IntentFilter filter = new android.content.IntentFilter("com.google.android.c2dm.intent.REGISTER");
		filter.addAction("com.google.android.c2dm.intent.UNREGISTER");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(push);
		shadowOf(app.getPackageManager()).addIntentFilterForService(push, filter);
	}

	/** The service class of another installed app that the intent resolves to (a stand-in), or null. */
	private Class<? extends Service> installedService(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		try {
			// The app's own services are left to ownClass. An unknown class name also gives null,
			// so the intent lands in otherServices.
			return info == null || PACKAGE.equals(info.serviceInfo.packageName) ? null
					: Class.forName(info.serviceInfo.name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The device's SMS inbox (content://sms): _id, body, date; newest first. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Static, so the instance Robolectric creates and DeviceHost share one list.
		 */
		static final List<String[]> messages = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and sort order are ignored: every query returns all messages,
			// newest first, with these three columns.
			String[] columns = { "_id", "body", "date" };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = messages.size() - 1; i >= 0; i--)
				cursor.addRow(messages.get(i));
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = messages.size();
			// Deletes the rows whose _id equals the first argument. Without arguments, nothing is
			// deleted and 0 is returned.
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

	/**
	 * The user allows the asking app on OpenVPN for Android's confirmation screen (the newest one asked for): that
	 * app adds the package, and RESULT_OK goes back to the screen that asked.
	 */
	public void allowOpenVpn() {
		Intent confirm = null;
		// The last match wins, since the list holds the oldest intent first.
		for (Intent intent : otherActivities)
			if (intent.getComponent() != null && OpenVPNStandInService.CONFIRM_DIALOG.equals(intent.getComponent().getClassName()))
				confirm = intent;
		// Without any confirmation request, confirm is null and this throws NullPointerException.
		service(OpenVPNStandInService.class, null).get().allow(confirm.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
		// The result goes to screen(), which must be the screen that asked.
		shadowOf(screen()).receiveResult(confirm, Activity.RESULT_OK, null);
	}
}
