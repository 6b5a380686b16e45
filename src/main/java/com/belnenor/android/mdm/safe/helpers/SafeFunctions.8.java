package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;

public class SafeFunctions {

	private static SafeFunctions instance = new SafeFunctions();
	private EnterpriseDeviceManager edm;
	private int safeVersion = -1;

	private Semaphore activateSemaphore = new Semaphore(1);

	/**
	 * Holds pending install threads keyed by APK path, so destroy() can drop its own entry.
	 */
	private HashMap<String, InstallAppThread> installApkThreadMap = new HashMap<String, InstallAppThread>(5);


	/**
	 * Serializes install, uninstall and update calls to the application policy across all worker
	 * threads.
	 */
	private Semaphore sem = new Semaphore(1);



	/*
	 * 
	 * Kiosk Mode Functions
	 */

	public void activateKioskMode(){
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "activateKioskMode not executed, not inited");
			return;
		}

		// safeVersion is encoded as major*1000, so 3000 means SAFE 3.x and 4000 means SAFE 4.x.
		// The initial value is -1, which fails every version check.
		if(safeVersion < 3000){
			Log.v("MDM: SafeFunctions", "activateKioskMode not executed, only available for devices with SAFE 3 or higher");
			return;
		}


		try {
			// Set Kiosk Mode Home Screen


			KioskMode kiosk = KioskMode.getInstance(ApptecClientService.instance);
			JSONObject kioskMode = ApptecProfile.getKioskModeSettings();

			int kioskModeAppType = kioskMode.optInt("kioskModeAppType", -1);

			// A type of 0 pins the configured package as kiosk home. A type of 1 pins this MDM
			// app. Any other value leaves kiosk home untouched, but the key and task manager
			// restrictions below are still applied.
			if(kioskModeAppType == 0){	// Kiosk Mode App

				String kioskPackage = kioskMode.optString("packagename", null);
				if(kioskPackage != null && kioskPackage.length() > 0){
					// Check if this App installed
					PackageManager pm = ApptecClientService.instance.getPackageManager();
					try {
						// getApplicationInfo throws when the package is missing. In that case the
						// method returns before any kiosk restriction is applied.
						pm.getApplicationInfo(kioskPackage, 0);
					} catch (Exception e) {
						// App with this package name is not installed on this device
						return;
					}
					// enable kiosk mode

					Log.d("SafeFunctions:activateKioskMode", "activating Kiosk Mode");

					String currentKioskPackage = kiosk.getKioskHomePackage();
					// enableKioskMode is skipped when the package is already kiosk home, so it is
					// not enabled twice.
					if (currentKioskPackage!=null && currentKioskPackage.equals(kioskPackage)) {
						Log.d("SafeFunctions:activateKioskMode", "kiosk already set");
					}
					else{
						kiosk.enableKioskMode(kioskPackage);
					}
				}
			}
			else if(kioskModeAppType == 1){	// Use this app as home screen
				
				Log.d("SafeFunctions:activateKioskMode", "activating Kiosk Mode");
				String kioskPackage = "com.belnenor.android.mdm.safe";
				String currentKioskPackage = kiosk.getKioskHomePackage();
				if (currentKioskPackage!=null && currentKioskPackage.equals(kioskPackage)) {
					Log.d("SafeFunctions:activateKioskMode", "kiosk already set");
				}
				else{
					kiosk.enableKioskMode(kioskPackage);
				}

			}


			kiosk.allowTaskManager(false);
			if(safeVersion >= 4000){
				kiosk.allowMultiWindowMode(false);
				kiosk.hideStatusBar(true);
			}

			List<Integer> availableHwKeys = new ArrayList<Integer>();

			boolean kioskDisableVolumeKeys = kioskMode.optBoolean("kioskDisableVolumeKeys", false);
			boolean kioskDisablePowerKey = kioskMode.optBoolean("kioskDisablePowerKey", false);
			boolean kioskDisableHomeButton = kioskMode.optBoolean("kioskDisableHomeButton", false);
			boolean kioskDisableNavigationBar = kioskMode.optBoolean("kioskDisableNavigationBar", false);
			boolean kioskModeUnlockAllowed = kioskMode.optBoolean("kioskModeUnlockAllowed", false);

			if(kioskDisableVolumeKeys){
				// These are Android KeyEvent codes: 24 volume up, 25 volume down, 164 volume mute.
				availableHwKeys.add(new Integer(24));
				availableHwKeys.add(new Integer(25));
				availableHwKeys.add(new Integer(164));
			}

			if(kioskDisablePowerKey){
				// Code 26 is the power key. Power-off is also blocked through the restriction
				// policy, because blocking the key alone does not do that.
				availableHwKeys.add(new Integer(26));
				if(safeVersion >= 3000){
					edm.getRestrictionPolicy().allowPowerOff(false);
				}

			}
			
			if(kioskDisableHomeButton){
				// Code 3 is the home key.
				availableHwKeys.add(new Integer(3));
			}

			if(kioskDisableNavigationBar){
				if(safeVersion >= 4000){
					kiosk.hideNavigationBar(true);
				}
				// Back (4) stays usable when kiosk unlock is allowed.
				if(!kioskModeUnlockAllowed){
					availableHwKeys.add(new Integer(4));
				}
				
				
				// Code 82 is the menu key.
				availableHwKeys.add(new Integer(82));
			}


			// allowHardwareKeys is only called when at least one key was selected.
			if(availableHwKeys.size() > 0){
				kiosk.allowHardwareKeys(availableHwKeys, false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This reverses activateKioskMode. It re-enables every key that activate may have blocked,
	 * whatever the current settings are, so a change of settings cannot leave keys locked.
	 */
	public void disableKioskMode(){
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "disableKioskMode not executed, not inited");
			return;
		}

		if(safeVersion < 3000){
			return;
		}

		try {

			KioskMode kiosk = KioskMode.getInstance(ApptecClientService.instance);

			// 1st disable kiosk mode
			kiosk.disableKioskMode();

			// 2nd allow all hardware keys
			List<Integer> availableHwKeys = new ArrayList<Integer>();

			// volume keys
			availableHwKeys.add(new Integer(24));
			availableHwKeys.add(new Integer(25));
			availableHwKeys.add(new Integer(164));

			// power-off
			availableHwKeys.add(new Integer(26));

			// home
			availableHwKeys.add(new Integer(3));

			// navigation bar
			availableHwKeys.add(new Integer(4));
			availableHwKeys.add(new Integer(82));

			// The list must cover every key code that activateKioskMode can block.
			kiosk.allowHardwareKeys(availableHwKeys, true);

			// allow task manager
			kiosk.allowTaskManager(true);

			// allow power off again
			if(safeVersion >= 3000){
				edm.getRestrictionPolicy().allowPowerOff(true);
			}

			if(safeVersion >= 4000){
				kiosk.allowMultiWindowMode(true);
				kiosk.hideStatusBar(false);
				kiosk.hideNavigationBar(false);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Returns false when SAFE is not inited, when the version is below 1.0, or when the policy
	 * call throws.
	 */
	public boolean startApp(String packageName, String className){
		if(!this.isInited()){
			Log.v("MDM: SafeFunctions", "disableKioskMode not executed, not inited");
			return false;
		}

		if(safeVersion < 1000){
			return false;
		}

		boolean result = false;

		try {
			ApplicationPolicy ap = edm.getApplicationPolicy();

			result = ap.startApp(packageName, className);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return result;
	}

	public String getRunningPackage(){

		if(!this.isInited()){
			Log.v("MDM: SafeFunctions::getRunningPackage", "not inited");
			return null;
		}
		if(safeVersion < 2000){
			return null;
		}

		try {
			ApplicationPolicy ap = edm.getApplicationPolicy();

			// Only the first entry of the last-usage array is used. An empty array or a blank
			// package name gives null.
			AppInfoLastUsage[] ailus = ap.getAllAppLastUsage();
			if(ailus.length > 0){
				AppInfoLastUsage ailu = ailus[0];

				String packageName = ailu.mPackageName;

				if(packageName != null && packageName.length() > 0){
					return packageName;
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		} 


		return null;
	}

	/**
	 * Always returns null.
	 */
	public String getRunningActivity(Context context, String runningPackage){
		return null;
	}





	// ###########################################################################
	// Activate Knox Functions
	// ###########################################################################

	private class ActivateSafeThread extends Thread{

		/**
		 * The caller is expected to hold activateSemaphore before this thread starts. The thread
		 * releases it when it finishes.
		 */
		private Context c = null;

		public ActivateSafeThread(Context c){
			this.c = c;
		}

		public void run(){
			// Every exit path from run() must release activateSemaphore. Otherwise later
			// activation attempts that acquire it will block.
			if(safeVersion < 4000){
				Log.e("MDM: SafeFunctions", "Can't activate SAFE for SAFE < 4.0");
				activateSemaphore.release();
				return;
			}

			if(!ApptecDeviceInfo.isDeviceAdminEnabled(c)){
				Log.e("MDM: SafeFunctions", "Can't activate SAFE, device admin is disabled");
				activateSemaphore.release();
				return;
			}

			if(!ApptecDeviceInfo.isInternetConnectionAvailable(c)){
				Log.e("MDM: SafeFunctions", "Safe functions can't be activated without an internet connection");
				activateSemaphore.release();
				return;
			}


			if(!ApptecPreferences.isPreferencesLoaded()){
				ApptecPreferences.loadPreferences(c);
			}
			String hostname = ApptecPreferences.getPreference("server-hostName", null);
			String hostport = ApptecPreferences.getPreference("server-hostPort", null);

			if(hostname == null || hostport == null){
				Log.e("MDM: SafeFunctions", "#1");
				activateSemaphore.release();
				return;
			}


			// The hostname and port are put into the path as they are, with no URL encoding.
			String urlString = "https://keyserver.example/public/safe/safekey/remotehost/" + hostname + "/" + "remoteport/" + hostport;


			String key;

			try {
				// Request the license key
				HttpURLConnection conn = (HttpURLConnection)(new URL(urlString)).openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(true);

				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null){
					out.append(line);
				}

				is.close();
				conn.disconnect();
				key = out.toString();

				// The server sends the literal body "error" when it has no key. Any other body is
				// treated as the key.
				if(key.equals("error")){
					throw new Exception("Server answer invalid");
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				activateSemaphore.release();
				return;
			}

			// Build Key (length 128)
			String s1 = key.substring(0, 4);
			// The key must hold at least 128 characters, or these substring calls throw.
			// Characters past index 127 are dropped.
			String s2 = key.substring(4, 124);
			String s3 = key.substring(124, 128);
			// This rotates the key: the last four characters (124-127) move to the front and the
			// first four (0-3) move to the end. For example, "ABCD…WXYZ" becomes "WXYZ…ABCD".
			String s4 = s3 + s2 + s1;
			// Splitting at 64 and joining again gives back the same 128 characters as s4.
			String s5 = s4.substring(0, 64);
			String s6 = s4.substring(64, 128);


			s4 = s5 + s6;
			key = s4;
			if(key.length() != 128){
				Log.e("MDM: SafeFunctions", "Invalid key length #2");
				activateSemaphore.release();
				return;
			}

			Log.v("MDM: SafeFunctions", "Try to activate SAFE");

			EnterpriseLicenseManager mLicenseMgr = EnterpriseLicenseManager.getInstance(c.getApplicationContext());






			// Show Info Toast
			if(!isSafeActivatedForDevicesWithSafe40OrGreater()){
				Intent i = new Intent();
				i.setAction("com.belnenor.android.mdm.safe.SHOWTOAST");
				i.putExtra("msg", "Your administrator requested you to accept the Samsung Privacy Policy");
				c.sendBroadcast(i);
				Log.v("MDM: SafeFunctions", "Activating Safe");
				mLicenseMgr.activateLicense(key);
			}


			activateSemaphore.release();
		}
	}


	// ###########################################################################
	// Install App Functions
	// ###########################################################################

	private class InstallAppThread extends Thread{

		private String apkPath = null;
		public String destination = null;
		public final long creationDate;

		public InstallAppThread(String apkPath){
			this.apkPath = apkPath;
			creationDate = System.currentTimeMillis();
		}

		public void run(){

			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't install app " + apkPath + ", SAFE is not inited");
				return;
			}
			String packagename = null;

			PackageManager pm = ApptecClientService.instance.getPackageManager();
			// The package name comes from the archive. It stays null if the file cannot be parsed,
			// and then the already-installed check below is skipped.
			PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
			if(pi != null && pi.applicationInfo != null){
				packagename = pi.applicationInfo.packageName;
			}


			File theAPK = new File(apkPath);
			boolean fileExists = theAPK.exists();

			// The file is checked once more after one second, for a file that is still being
			// written.
			if(!fileExists){
				try {
					Thread.sleep(1000);
					fileExists = theAPK.exists();
				} catch (Exception e) {
					// nothing to do
				}
			}

			if(!fileExists) {
				Log.e("SafeFunctions:InstallAppThread:run", "File " + apkPath + " doesn't exist");
				return;
			}

			boolean addToContainer = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();


			// A destination of "container" targets the Knox container policy. null targets the
			// device. Any other value uses the device policy but skips the already-installed
			// check.
			if(destination != null && destination.equals("container")){
				// check if container is initiated

				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:InstallAppThread:run", "can't install package, knox isn't inited");
					return;
				}

				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				addToContainer = true;
			}
			
			if(packagename != null ) {
				// An app that is already installed is routed to updateApp instead of
				// installApplication.
				if(destination == null){
					try {
						pm.getPackageInfo(packagename, 0); // normal app
						Log.d("SafeFunctions:InstallAppThread:run", "Package " + packagename + " with file " + theAPK + " is already installed, try to update");
						updateApp(apkPath, destination);
						return;
					} catch (PackageManager.NameNotFoundException nnfe) {
						// Nothing to do, app is not installed
					}
				}
				else if(destination.equals("container")){
					if(ap.isApplicationInstalled(packagename)){
						Log.d("SafeFunctions:InstallAppThread:run", "Package " + packagename + " with file " + theAPK + " is already installed in container, try to update");
						updateApp(apkPath, destination);
						return;
					}
				}
			}


			try {
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				boolean success = false;

				Log.v("SafeFunctions:InstallAppThread:run", "Install app " + apkPath + " ");
				success = ap.installApplication(apkPath, false);

				if(!success){
					Log.e("SafeFunctions:InstallAppThread:run", "Installation of app " + apkPath + " to destination " + destination + " failed");
				}
				else{
					Log.v("SafeFunctions:InstallAppThread:run", "Installation of app " + apkPath + " to destination " + destination + " successful");

					// Only container installs are recorded in the app history, under the container
					// save tag.
					if(addToContainer){
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						ApptecAppManagement.saveInstalledAppInHistory(packagename, containerSaveTag);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}

		/**
		 * Removes only this thread's map entry. It does not stop the thread.
		 */
		public void destroy(){

			Log.d("SafeFunctions:InstallAppThread:destroy", "removing apk path " + apkPath + " from install app cache");
			installApkThreadMap.remove(apkPath);
		}

	}


	// ###########################################################################
	// Uninstall App Functions
	// ###########################################################################

	private class UninstallAppThread extends Thread{

		private String packageName = null;
		public String destination = null;

		public UninstallAppThread(String packageName){			
			this.packageName = packageName;
		}

		public void run(){
			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't uninstall app " + packageName + ", SAFE is not inited");
				return;
			}

			boolean container = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();

			// The container must be initialised before its policy can be used. If init fails, the
			// thread returns before taking sem, so sem is never left held.
			if(destination != null && destination.equals("container")){
				// check if container is initiated
				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:UninstallAppThread:run", "can't uninstall package, knox isn't inited");
					return;
				}

				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				container = true;
			}
			
			try {
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				boolean success = false;

				Log.v("SafeFunctions:UninstallAppThread:run", "Uninstall app " + packageName + " ");
				success = ap.uninstallApplication(packageName, false);


				if(!success){
					Log.v("SafeFunctions:UninstallAppThread:run", "Uninstallation of app " + packageName + " failed, destination:" + destination);
				}
				else{
					Log.v("SafeFunctions:UninstallAppThread:run", "Uninstallation of app " + packageName + " was successful, destination:" + destination);

					// Only a successful container uninstall removes the history entry.
					if(container){
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						ApptecAppManagement.removeAppFromHistory(packageName, containerSaveTag);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}

	}

	// ###########################################################################
	// Update App Functions
	// ###########################################################################

	private class UpdateAppThread extends Thread{


		private String apkPath = null;
		public String destination = null;

		public UpdateAppThread(String apkPath){
			this.apkPath = apkPath;
		}

		public void run(){

			if(!isInited()){
				Log.e("MDM: SafeFunctions", "Can't update app " + apkPath + ", SAFE is not inited");
				return;
			}
			
			boolean container = false;
			ApplicationPolicy ap = edm.getApplicationPolicy();
			
			
			if(destination != null && destination.equals("container")){
				// check if container is initiated
				
				boolean inited = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				if(!inited){
					Log.d("SafeFunctions:UpdateAppThread:run", "can't update package, knox isn't inited");
					return;
				}
				
				ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				container = true;
			}
			
			try {
				sem.acquire();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			try{
				Log.d("SafeFunctions:UpdateAppThread:run", "update apk " + apkPath);
				boolean success = ap.updateApplication(apkPath);
				if(!success){
					Log.e("SafeFunctions:UpdateAppThread:run", "update apk failed " + apkPath + ", destination:" + destination);
				}
				else{
					Log.d("SafeFunctions:UpdateAppThread:run", "update apk success " + apkPath + ", destination:" + destination);
					
					if(container){
						// add App to History
						String containerSaveTag = KnoxFunctions.getInstance().getContainerSaveTag();
						// The package name is read from the APK after the update, because this
						// thread only knows the file path.
						APKParser apkp = new APKParser(apkPath, ApptecClientService.instance);
						ApptecAppManagement.saveInstalledAppInHistory(apkp.getPackageName(), containerSaveTag);	
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			sem.release();
		}


	}

}
