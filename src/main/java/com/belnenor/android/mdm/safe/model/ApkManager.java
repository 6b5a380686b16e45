/*
 * Keeps one shared catalog of companion apps, mapping a short app name to a package name, records
 * which of them the device profile enables, and runs a polling pipeline that keeps them installed
 * and up to date. An update check asks the distribution server for the latest version code and
 * queues a download. A finished download is checked and becomes an install request, which is
 * dropped once the installed version matches it. Installed apps that are disabled become uninstall
 * requests unless whitelisted. Callers poll getApkInstallJob and getApkUninstallJob, and each of
 * the check passes they trigger runs at most once per 10 seconds.
 */
package com.belnenor.android.mdm.safe.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.APKParser;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecIkarusHelper;
import com.belnenor.android.mdm.safe.lib.ApptecDownloadJob;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ApkManager
{
	/**
	 * Base endpoint of the distribution server; update queries add the app short name and the API
	 * level, and download URLs also add download=1.
	 */
	private static final String mAppDistributionUrl = "https://appdist.example/public/app/appdist/appdist.php";

	/**
	 * Built eagerly when the class is initialized, so the constructor's init call reads the
	 * profile settings at that moment.
	 */
	private static ApkManager mInstance = new ApkManager();
	/**
	 * Catalog of short app name to package name, filled once in init. Only names in this map can
	 * be enabled, checked, downloaded or uninstalled.
	 */
	private HashMap<String,String> availableApps;
	/**
	 * App name to monitoring flag; an absent name counts as disabled everywhere it is read.
	 */
	private HashMap<String,Boolean> enabledApps;
	/**
	 * App name to the time of its last completed update check, in epoch seconds stored as int,
	 * compared against updateCheckInterval.
	 */
	private HashMap<String,Integer> lastUpdateCheck;
	/**
	 * At most one pending download per app name; an entry stays until its finished download
	 * becomes an install request or fails the APK checks.
	 */
	private HashMap<String,ApkDownloadRequest> downloadRequest;
	private HashMap<String,ApkInstallRequest> installRequest;
	private HashMap<String,ApkInstallRequest> uninstallRequests;
	/**
	 * Each one-permit semaphore guards the map with the matching name. They are acquired and
	 * released by hand, so every return path while one is held must release it.
	 */
	private Semaphore protectLastUpdateCheck;
	private Semaphore protectEnabledApps;
	private Semaphore protectDownloadRequest;
	private Semaphore protectInstallRequest;
	private Semaphore protectUninstallRequests;
	/**
	 * Throttle for each check pass in milliseconds: a pass returns at once if less than this has
	 * passed since its last run.
	 */
	private long minCallUpdateCheckIntervalMS;
	private long minCallCheckDownloadRequestsIntervalMS;
	private long minCallCheckUninstallRequestsIntervalMS;
	private long minCallCheckInstallRequestsIntervalMS;
	/**
	 * Start time in milliseconds of each pass's last run. Setting one to 0 makes the next poll run
	 * that pass, which resetIntervals, enableAppMonitoring and disableAppMonitoring rely on.
	 */
	private long lastUpdateCheckCall;
	private long lastCheckDownloadRequestsCall;
	private long lastCheckUninstallRequestsCall;
	private long lastCheckInstallRequestsCall;
	/**
	 * Per-app update-check period in seconds; 86400 means each enabled app is checked at most once
	 * a day.
	 */
	private int updateCheckInterval;
	/**
	 * Set by setServiceStarted; until then the update, install and uninstall passes only log and
	 * return, and getEnabledAppPackages reports the whole catalog.
	 */
	private boolean serviceStarted;


	private ApkManager()
	{
		availableApps = new HashMap<String, String>(10);
		enabledApps = new HashMap<String, Boolean>(10);
		lastUpdateCheck = new HashMap<String, Integer>(10);
		downloadRequest = new HashMap<String, ApkDownloadRequest>(10);
		installRequest = new HashMap<String, ApkInstallRequest>(10);
		uninstallRequests = new HashMap<String, ApkInstallRequest>(10);
		protectLastUpdateCheck = new Semaphore(1);
		protectEnabledApps = new Semaphore(1);
		protectDownloadRequest = new Semaphore(1);
		protectInstallRequest = new Semaphore(1);
		protectUninstallRequests = new Semaphore(1);
		minCallUpdateCheckIntervalMS = 10000;
		minCallCheckDownloadRequestsIntervalMS = 10000;
		minCallCheckUninstallRequestsIntervalMS = 10000;
		minCallCheckInstallRequestsIntervalMS = 10000;
		lastUpdateCheckCall = 0;
		lastCheckDownloadRequestsCall = 0;
		lastCheckUninstallRequestsCall = 0;
		lastCheckInstallRequestsCall = 0;
		updateCheckInterval = 86400;
		serviceStarted = false;

		// init runs last because it fills the maps created above and enables apps through methods
		// that use the semaphores.
		init();
	}

	public static ApkManager getInstance()
	{
		return mInstance;
	}

	public void setServiceStarted()
	{
		serviceStarted = true;
	}

	private boolean isServiceStarted()
	{
		return serviceStarted;
	}

	/**
	 * Resolves the short name through the catalog and asks the package manager for it. An unknown
	 * name leaves the package name empty, so the lookup fails and the result is false. A null
	 * context falls back to the service instance. Any lookup exception counts as not installed.
	 */
	public boolean isAppInstalled(String appname, Context c)
	{
		boolean ret = false;

		if (appname == null)
			Log.e("ApkManager:isAppInstalled", "appname is null");
		else
		{
			if (c == null)
				c = ApptecClientService.instance;

			String packagename = "";

			if (availableApps.containsKey(appname))
				packagename = availableApps.get(appname);
			else
				Log.e("ApkManager:isAppInstalled", "appname " + appname + " is unknown");

			try
			{
				c.getPackageManager().getPackageInfo(packagename, 0);
				ret = true;
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	/**
	 * Registers the fixed catalog. Only the first entry is enabled unconditionally; the others are
	 * switched on or off by enableAppsFromProfile from the profile settings.
	 */
	private void init()
	{
		availableApps.put("apptecsafe", "com.belnenor.android.mdm.safe");
		availableApps.put("contentbox", "com.belnenor.android.contentbox");
		availableApps.put("ikarus", "com.ikarus.mobile.security.corporate");
		availableApps.put("divide", "com.enterproid.divideinstaller");
		availableApps.put("securepim", "de.virtual.solution.securepim");

		availableApps.put("openvpnconnect", "net.openvpn.openvpn");
		availableApps.put("openvpnforandroid", "de.blinkt.openvpn");

		enabledApps.put("apptecsafe", true);

		enableAppsFromProfile();
	}

	/**
	 * For a package that belongs to the catalog, zeroes every pass timestamp and that app's last
	 * update-check time, so the next poll runs all passes and rechecks the app. For example, a
	 * stored check time of 0 makes now minus 0 exceed 86400, so the check runs. Packages outside
	 * the catalog change nothing.
	 */
	public void resetIntervals(String changedPackage)
	{
		if (changedPackage != null)
		{
			String appName = getAppNameByPackageName(changedPackage);

			if (appName != null)
			{
				Log.v("resetIntervals", "resetting intervals");

				lastUpdateCheckCall = 0;
				lastCheckDownloadRequestsCall = 0;
				lastCheckUninstallRequestsCall = 0;
				lastCheckInstallRequestsCall = 0;

				try
				{
					protectLastUpdateCheck.acquire();

					Log.v("resetIntervals", "reset update interval for app " + appName);
					// Only this map write happens under its semaphore; the four timestamps above
					// are plain field writes.
					lastUpdateCheck.put(appName, 0);
					protectLastUpdateCheck.release();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets each optional app's flag from one profile setting or stored preference, with false as
	 * the default when the value is absent. The mandatory list is applied last, so a mandatory app
	 * stays enabled even if its own setting turned it off just before.
	 */
	public void enableAppsFromProfile()
	{
		//
		//  IKARUS
		//
		if (ApptecIkarusHelper.isThereAnEntryInTheProfileThatIndicatesThatIkarusAntiVirusShouldbeInstalled())
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable Ikarus");
			enableAppMonitoring("ikarus");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable Ikarus");
			disableAppMonitoring("ikarus");
		}

		//
		//  ContentBox
		//
		boolean cloudStorageEnabled = ApptecPreferences.loadProfileSettingAsBoolean("cloudstorage-enabled", false);

		if (cloudStorageEnabled)
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable ContentBox");
			enableAppMonitoring("contentbox");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable ContentBox");
			disableAppMonitoring("contentbox");
		}

		//
		//  Divide
		//
		boolean containerDiviceEnabled = ApptecPreferences.loadProfileSettingAsBoolean("containerdivide-enabled", false);

		if (containerDiviceEnabled)
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable Divide");
			enableAppMonitoring("divide");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable Divide");
			disableAppMonitoring("divide");
		}

		//
		//  SecurePIM
		//
		boolean containerSecurePIM = ApptecPreferences.loadProfileSettingAsBoolean("containersecurepim-enabled", false);

		if (containerSecurePIM)
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable SecurePIM");
			enableAppMonitoring("securepim");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable SecurePIM");
			disableAppMonitoring("securepim");
		}

		//
		//  OpenVPN Connect
		//
		boolean hasOpenVPNConnectProfiles = ApptecPreferences.getPreferenceAsBoolean("hasOpenVPNConnectProfiles", false);

		if (hasOpenVPNConnectProfiles)
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable OpenVPN Connect");
			enableAppMonitoring("openvpnconnect");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable OpenVPN Connect");
			disableAppMonitoring("openvpnconnect");
		}

		//
		//  OpenVPN for Android
		//
		boolean hasOpenVPNForAndroidProfiles = ApptecPreferences.getPreferenceAsBoolean("hasOpenVPNForAndroidProfiles", false);

		if (hasOpenVPNForAndroidProfiles)
		{
			Log.v("ApkManager:enableAppsFromProfile", "Enable OpenVPN for Android");
			enableAppMonitoring("openvpnforandroid");
		}
		else
		{
			Log.v("ApkManager:enableAppsFromProfile", "Disable OpenVPN for Android");
			disableAppMonitoring("openvpnforandroid");
		}

		//
		//  Enable all apps from mandatory apptecapps list
		//
		ArrayList<String> mandatoryPackages = ApptecAppManagement.getMandatoryPackages();

		// Mandatory packages outside the catalog map to a null name and are skipped.
		for (String packagename : mandatoryPackages)
		{
			String appname = getAppNameByPackageName(packagename);

			if (appname != null)
			{
				Log.v("ApkManager:enableAppsFromProfile", "Enable app " + appname + " because it's mandatory");
				enableAppMonitoring(appname);
			}
		}
	}

	/**
	 * Before the service has started, returns the package of every catalog app whatever its flag.
	 * After that, it returns only the packages whose flag is true, read under the enabledApps
	 * semaphore. Order follows HashMap iteration and is not defined.
	 */
	public ArrayList<String> getEnabledAppPackages()
	{
		ArrayList<String> enabledPackages;

		if (!isServiceStarted())
		{
			Log.v("getEnabledAppPackages", "service not started yet, returning all available apps");

			enabledPackages = new ArrayList<>();
			Iterator<String> it = availableApps.keySet().iterator();

			while (it.hasNext())
				enabledPackages.add(availableApps.get(it.next()));

			return enabledPackages;
		}


		enabledPackages = new ArrayList<>();

		try
		{
			protectEnabledApps.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}


		try
		{
			String appName;

			for (Iterator<String> iterator = enabledApps.keySet().iterator(); iterator.hasNext();)
			{
				appName = iterator.next();

				boolean enabled = enabledApps.get(appName);

				if (enabled)
				{
					String packagename = availableApps.get(appName);

					enabledPackages.add(packagename);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		protectEnabledApps.release();

		return enabledPackages;
	}

	/**
	 * Unknown names are ignored. Clearing lastCheckInstallRequestsCall lets the next install pass
	 * run straight away instead of waiting out the 10-second throttle.
	 */
	public void enableAppMonitoring(String appName)
	{
		if (availableApps.containsKey(appName))
		{
			try
			{
				protectEnabledApps.acquire();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			enabledApps.put(appName, true);
			lastCheckInstallRequestsCall = 0;

			protectEnabledApps.release();
		}
	}

	/**
	 * Mirrors enableAppMonitoring, but clears the uninstall pass timestamp so the now-disabled app
	 * is picked up for removal on the next poll.
	 */
	public void disableAppMonitoring(String appName)
	{
		if (availableApps.containsKey(appName))
		{
			try
			{
				protectEnabledApps.acquire();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			enabledApps.put(appName, false);
			lastCheckUninstallRequestsCall = 0;

			protectEnabledApps.release();
		}
	}

	/**
	 * Returns false for unknown names and for names with no flag stored.
	 */
	public boolean isAppMonitoringEnabled(String appName)
	{
		try
		{
			protectEnabledApps.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		boolean ret = false;

		if (enabledApps.containsKey(appName) && enabledApps.get(appName) == true)
			ret = true;

		protectEnabledApps.release();

		return ret;
	}

	/**
	 * Reverse lookup by linear scan of the catalog; returns the first matching short name, or null
	 * when the package is not in the catalog or the argument is null.
	 */
	public String getAppNameByPackageName(String packagename)
	{
		if (availableApps.containsValue(packagename))
		{
			Set<String> keys = availableApps.keySet();

			for (Iterator<String> i = keys.iterator(); i.hasNext();)
			{
				String key = i.next();

				if (availableApps.get(key).equals(packagename))
					return key;
			}
		}

		return null;
	}

	/**
	 * Skips only the 10-second throttle. The service-started check, the internet check and the
	 * per-app daily interval still apply, and the pass timestamp is not updated.
	 */
	public void forceUpdateCheck()
	{
		checkForUpdates(true);
	}

	private void checkForUpdates()
	{
		checkForUpdates(false);
	}

	/**
	 * For every enabled app whose last check is older than updateCheckInterval, or which was never
	 * checked, starts an AsyncUpdateCheckTask. Those tasks queue downloads later, from
	 * onPostExecute, so a download cannot appear within the same poll that started the check.
	 */
	private void checkForUpdates(boolean ignoreTimeout)
	{
		if (!isServiceStarted())
			Log.d("checkForUpdates", "service is not ready yet");
		else
		{
			boolean isInternetConnectionAvailable = ApptecDeviceInfo.isInternetConnectionAvailable();

			if (isInternetConnectionAvailable)
			{
				long lastCall, currentTimeMS;

				if (!ignoreTimeout)
				{
					lastCall = lastUpdateCheckCall;
					currentTimeMS = System.currentTimeMillis();

					// Example: last run at 1,000,000 ms and now 1,005,000 ms gives 5,000, which is
					// below 10,000, so the pass returns without touching anything.
					if ((currentTimeMS - lastCall) < minCallUpdateCheckIntervalMS)
						return;

					lastUpdateCheckCall = currentTimeMS;
				}


				Log.v("checkForUpdates", "run");

				try
				{
					protectLastUpdateCheck.acquire();
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				try
				{
					protectEnabledApps.acquire();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				String appName;
				// protectLastUpdateCheck is taken before protectEnabledApps here. protectEnabledApps
				// is released before the update tasks are made: their constructor takes
				// protectInstallRequest, which checkInstallRequests holds while it takes
				// protectEnabledApps.
				HashMap<String, Boolean> enabledAppsCopy = new HashMap<String, Boolean>(enabledApps);
				protectEnabledApps.release();
				// Iterating the copy lets the enabledApps semaphore be released before tasks are
				// made, and keeps later flag changes out of this loop.
				Iterator<String> iterator = enabledAppsCopy.keySet().iterator();

				while (iterator.hasNext())
				{
					appName = iterator.next();

					boolean enabled = enabledAppsCopy.get(appName);

					if (enabled)
					{
						boolean runUpdateCheckRequired = true;

						if (lastUpdateCheck.containsKey(appName))
						{
							int lastCheck = lastUpdateCheck.get(appName);
							// Seconds fit in an int and match the units onPostExecute stores.
							// Example: last check 1,000 and now 50,000 gives 49,000, which is
							// below 86,400, so the app is skipped.
							int currentTime = (int) (System.currentTimeMillis() / 1000);

							int time = currentTime - lastCheck;

							if (time < updateCheckInterval)
								runUpdateCheckRequired = false;
						}

						if (runUpdateCheckRequired)
						{
							Log.v("checkForUpdates", new StringBuilder().append("Executing update task for ").append(appName).toString());
							AsyncUpdateCheckTask updateTask = new AsyncUpdateCheckTask(appName);
							// The check time is recorded only when the task finishes, so until
							// then the app still looks due to later passes.
							updateTask.execute();
						}
					}
				}

				protectLastUpdateCheck.release();
			}
			else
				Log.e("checkForUpdates", "can't check for update, no internet connection is available");
		}
	}

	/**
	 * Moves each download request one step per pass. With no id, it is queued. If the job is
	 * unknown, or its status is 3 or 4 (logged as failed), it is queued again. At status 2 the
	 * downloaded file is checked and turned into an install request. Any other status waits.
	 * Unlike the other passes, this one does not wait for the service to start. Lock order is
	 * downloadRequest, then installRequest.
	 */
	private void checkDownloadRequests()
	{
		long lastCall = lastCheckDownloadRequestsCall;
		long currentTime = System.currentTimeMillis();

		if ((currentTime - lastCall) < minCallCheckDownloadRequestsIntervalMS)
			return;

		Log.v("checkDownloadRequests", "run");

		lastCheckDownloadRequestsCall = currentTime;
		boolean acquired = false;


		try
		{
			protectDownloadRequest.acquire();
			acquired = true;

			Set<String> appNames = downloadRequest.keySet();
			Iterator<String> iterator = appNames.iterator();
			String downloadId, appName;
			ApkDownloadRequest adr;
			ApptecDownloadJob adj;
			ApkInstallRequest air;

			while (iterator.hasNext())
			{
				appName = iterator.next();
				adr = downloadRequest.get(appName);

				// A null id means the request was never queued or the last attempt to queue it
				// failed, so each pass retries it.
				if (adr.downloadId == null)
				{
					downloadId = addDownloadRequestToDownloadQueue(adr);

					if (downloadId != null)
						adr.downloadId = downloadId;
					else
						Log.e("checkDownloadRequests", new StringBuilder().append("failed to add download request for app ").append(appName).toString());
				}
				else
				{
					adj = ApptecDownload.getDownload(adr.downloadId);

					if (adj == null)
					{
						Log.e("checkDownloadRequests", "couldn't get Download Job for app " + adr.appname);
						adr.downloadId = null;

						downloadId = addDownloadRequestToDownloadQueue(adr);

						if (downloadId != null)
							adr.downloadId = downloadId;
						else
							Log.e("checkDownloadRequests", new StringBuilder().append("failed to add download request for app ").append(appName).toString());
					}
					else
					{

						if (adj.status == 3 || adj.status == 4)
						{
							Log.e("checkDownloadRequests", "Download of app " + adr.appname + " has failed, apk will be rescheduled for downloading");
							adr.downloadId = null;

							downloadId = addDownloadRequestToDownloadQueue(adr);

							if (downloadId != null)
								adr.downloadId = downloadId;
							else
								Log.e("checkDownloadRequests", new StringBuilder().append("failed to add download request for app ").append(appName).toString());
						}
						else
						{
							if (adj.status == 2)
							{
								// Copied first because getApkInstallRequest reads the file path
								// from the download request.
								adr.filename = adj.filename;

								air = getApkInstallRequest(adr);

								if (air != null)
								{
									try
									{
										protectInstallRequest.acquire();

										// An existing install request for the app is only logged
										// and then overwritten by the new one.
										if (installRequest.containsKey(air.appname))
											Log.v("checkDownloadRequests", "app " + air.appname + " has already an installation request");

										installRequest.put(air.appname, air);
										downloadRequest.remove(adr.appname);

										protectInstallRequest.release();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else
								{
									Log.e("checkDownloadRequests", new StringBuilder().append("couldn't get install request for app ").append(appName).toString());
									// Dropping the request lets a later update check create a
									// fresh one once the daily interval allows it.
									downloadRequest.remove(adr.appname);
								}
							}
							else
								Log.v("checkDownloadRequests", new StringBuilder().append("do nothin for download request ").append(appName).toString());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (acquired)
			protectDownloadRequest.release();
	}

	/**
	 * Returns null when the file is missing, the APK does not parse, its package name differs from
	 * the catalog entry, or its version code is not above the installed one. An app that is not
	 * installed counts as version -1, so any file version of 0 or more passes. Example: installed
	 * 12 and file 12 is rejected, while file 13 gives a request with isUpdate true.
	 */
	private ApkInstallRequest getApkInstallRequest(ApkDownloadRequest adr)
	{
		ApkInstallRequest air;

		air = new ApkInstallRequest();

		air.isUpdate = false;

		File file = new File(adr.filename);

		if (!file.exists())
		{
			Log.e("getApkInstallRequest", "can't find file " + adr.filename + " for app " + adr.appname);
			air = null;
		}
		else
		{
			PackageManager pm = ApptecClientService.instance.getPackageManager();
			int currentVersion = -1;

			try
			{
				PackageInfo pi = pm.getPackageInfo(adr.packagename, 0);
				currentVersion = pi.versionCode;

				air.isUpdate = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}


			APKParser apkp = new APKParser(file.getAbsolutePath(), ApptecClientService.instance);

			if (apkp.isValid() == false)
			{
				Log.e("getApkInstallRequest", "file " + adr.filename + " for app " + adr.appname + " isn't valid");
				air = null;
			}
			else if (apkp.getPackageName().equals(adr.packagename) == false)
			{
				Log.e("getApkInstallRequest", "Packagename for app " + adr.appname + " is " + adr.packagename + ", but file " + adr.filename + " has packagename " + apkp.getPackageName());
				air = null;
			}
			else if (apkp.getVersionCode() <= currentVersion)
			{
				Log.e("getApkInstallRequest", "Packagename for app " + adr.appname + " with file " + adr.filename + " has versioncode " + currentVersion + ", but file has only version " + apkp.getVersionCode());
				air = null;
			}
			else
			{
				air.appname = adr.appname;
				air.creationTime = (int) (System.currentTimeMillis() / 1000);
				air.packagename = adr.packagename;
				air.path = adr.filename;
				air.versionCode = apkp.getVersionCode();
				air.versionName = apkp.getVersionName();
				air.label = apkp.getLabel();
			}
		}

		return air;
	}

	/**
	 * Queues the download under a file name built from the package and the version code, for
	 * example net.openvpn.openvpn_13.apk, with the server MD5 passed as the checksum. Callers
	 * treat a null result as a failure to queue.
	 */
	public String addDownloadRequestToDownloadQueue(ApkDownloadRequest adr)
	{
		String downloadId = ApptecDownload.createJob(adr.url,
		                                             new StringBuilder().append(adr.packagename).append("_").append(adr.versionCode).append(".apk").toString(),
		                                             104,
		                                             203,
		                                             -1,
		                                             adr.checksum, new String[]{null, adr.packagename}, false, null, 301);

		return downloadId;
	}

	/**
	 * Runs the update, download and install passes in that order, so a download finished before
	 * this call is promoted and then pruned before the lookup. Returns the first request in
	 * HashMap order, or null, without removing it. The request stays until the install pass sees
	 * that version installed, so repeated polls keep returning it.
	 */
	public ApkInstallRequest getApkInstallJob()
	{
		checkForUpdates();
		checkDownloadRequests();
		checkInstallRequests();
		ApkInstallRequest air = null;

		String appName;
		boolean acquired = false;

		try
		{
			protectInstallRequest.acquire();
			acquired = true;

			if (installRequest.size() > 0)
			{
				Set<String> keySet = installRequest.keySet();
				Iterator<String> iterator = keySet.iterator();
				appName = iterator.next();
				air = installRequest.get(appName);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (acquired)
			protectInstallRequest.release();

		return air;
	}

	/**
	 * Same pattern for removals: the returned request stays queued until the app is uninstalled,
	 * re-enabled or whitelisted, so later polls can return it again.
	 */
	public ApkInstallRequest getApkUninstallJob()
	{
		checkUninstallRequests();

		ApkInstallRequest air = null;

		String appName;
		boolean acquired = false;

		try
		{
			protectUninstallRequests.acquire();
			acquired = true;

			if (uninstallRequests.size() > 0)
			{
				Set<String> keySet = uninstallRequests.keySet();
				Iterator<String> iterator = keySet.iterator();
				appName = iterator.next();
				air = uninstallRequests.get(appName);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (acquired)
			protectUninstallRequests.release();

		return air;
	}

	/**
	 * For each catalog app, checks its flag under enabledApps while holding installRequest, always
	 * in that order. For an enabled app whose installed version equals the request's version, the
	 * APK is deleted and the request dropped. For a different installed version, the request is
	 * marked as an update. A disabled app loses its request. An enabled app that is not installed
	 * keeps its request.
	 */
	private void checkInstallRequests()
	{
		if (!isServiceStarted())
			Log.d("checkInstallRequests", "service is not ready yet");
		else
		{
			long lastCall = lastCheckInstallRequestsCall;
			long currentTime = System.currentTimeMillis();

			if ((currentTime - lastCall) < minCallCheckInstallRequestsIntervalMS)
				return;

			Log.v("checkInstallRequests", "run");

			lastCheckInstallRequestsCall = currentTime;
			boolean acquired = false;
			boolean protectEnbaledAppsAcquired;
			protectEnbaledAppsAcquired = false;

			try
			{
				protectInstallRequest.acquire();
				acquired = true;

				Set<String> availableAppNames = availableApps.keySet();
				Iterator<String> iterator = availableAppNames.iterator();
				String appname, packagename;
				boolean enabled;

				while (iterator.hasNext())
				{
					appname = iterator.next();
					packagename = availableApps.get(appname);
					enabled = false;

					protectEnabledApps.acquire();
					// This flag records that the enabledApps permit is held, so the code after the
					// loop can release it if an exception leaves the loop between acquire and
					// release.
					protectEnbaledAppsAcquired = true;

					if (enabledApps.containsKey(appname) && enabledApps.get(appname) == true)
						enabled = true;

					protectEnabledApps.release();
					protectEnbaledAppsAcquired = false;

					if (enabled)
					{
						boolean installed = false;
						int versioncode = -1;

						try
						{
							PackageManager pm = ApptecClientService.instance.getPackageManager();
							PackageInfo pi = pm.getPackageInfo(packagename, 0);

							installed = true;
							versioncode = pi.versionCode;
						}
						catch(Exception e)
						{
						}


						if (installed)
						{
							if (installRequest.containsKey(appname))
							{
								ApkInstallRequest air = installRequest.get(appname);

								// Example: a request for version 13 with version 13 installed is
								// complete; with version 12 installed it keeps waiting, now as an
								// update.
								if (air.versionCode == versioncode)
								{
									//remove apk file
									File f = new File(air.path);

									if (f.delete())
										Log.v("checkInstallRequests", new StringBuilder().append("the app ").append(appname).append(" has been installed, deleting apk").toString());
									else
										Log.v("checkInstallRequests", new StringBuilder().append("the app ").append(appname).append(" has been installed, coludn't delete apk").toString());

									//remove install request
									installRequest.remove(appname);
								}
								else
								{
									//set isUpdate-flag (maybe it wasn't set when the request was created)
									if (air.isUpdate == false)
									{
										air.isUpdate = true;
										installRequest.put(appname, air);

										Log.v("checkInstallRequests", new StringBuilder().append("the app ").append(appname).append(" has meanwhile been installed, setting flag to update").toString());
									}
								}

							}
						}
					}
					else
					{
						if (installRequest.containsKey(appname))
							installRequest.remove(appname);
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (acquired)
				protectInstallRequest.release();

			if (protectEnbaledAppsAcquired)
				protectEnabledApps.release();
		}
	}

	/**
	 * Builds the uninstall list from the catalog. Each installed app that is disabled and not on
	 * the whitelist gets a fresh request, replacing any older one, with the label taken from the
	 * package manager or the package name as a fallback. A request is removed once the app is
	 * enabled, whitelisted or no longer installed. A null whitelist protects nothing.
	 */
	private void checkUninstallRequests()
	{
		if (!isServiceStarted())
			Log.d("checkUninstallRequests", "service is not ready yet");
		else
		{
			long lastCall = lastCheckUninstallRequestsCall;
			long currentTime = System.currentTimeMillis();

			if ((currentTime - lastCall) < minCallCheckUninstallRequestsIntervalMS)
				return;

			// Fetched before taking any semaphore, so the whitelist call runs with no lock held.
			ArrayList<String> whitelistedApps = ApptecAppManagement.getWhitelistedApps();

			Log.v("checkUninstallRequests", "run");

			lastCheckUninstallRequestsCall = currentTime;
			boolean acquired = false;
			boolean protectEnbaledAppsAcquired;
			protectEnbaledAppsAcquired = false;

			try
			{
				protectUninstallRequests.acquire();
				acquired = true;

				Set<String> availableAppNames = availableApps.keySet();
				Iterator<String> iterator = availableAppNames.iterator();
				String appname, packagename;
				boolean enabled;

				while (iterator.hasNext())
				{
					appname = iterator.next();
					packagename = availableApps.get(appname);
					enabled = false;

					protectEnabledApps.acquire();
					protectEnbaledAppsAcquired = true;

					if (enabledApps.containsKey(appname) && enabledApps.get(appname) == true)
						enabled = true;

					protectEnabledApps.release();
					protectEnbaledAppsAcquired = false;

					if (!enabled)
					{
						boolean installed = false;
						String label = packagename;

						try
						{
							PackageManager pm = ApptecClientService.instance.getPackageManager();
							PackageInfo pi = pm.getPackageInfo(packagename, 0);

							String tmpLabel = (String) pm.getApplicationLabel(pi.applicationInfo);

							if (tmpLabel != null)
								label = tmpLabel;

							installed = true;
						}
						catch (Exception e)
						{
						}

						if (installed)
						{
							if (whitelistedApps != null && whitelistedApps.contains(packagename))
							{
								Log.v("checkUninstallRequests", new StringBuilder().append("skipping app ").append(appname).append(" with label ").append(label).append(" and package ").append(packagename).append(" because it's whitelisted").toString());

								if (uninstallRequests.containsKey(appname))
									uninstallRequests.remove(appname);
							}
							else
							{
								Log.v("checkUninstallRequests", new StringBuilder().append("adding app ").append(appname).append(" with label ").append(label).append(" and package ").append(packagename).append(" to uninstall list").toString());

								ApkInstallRequest air = new ApkInstallRequest();

								air.appname = appname;
								air.packagename = packagename;
								air.label = label;

								uninstallRequests.put(appname, air);
							}
						}
						else
						{
							if (uninstallRequests.containsKey(appname))
								uninstallRequests.remove(appname);
						}
					}
					else
					{
						if (uninstallRequests.containsKey(appname))
							uninstallRequests.remove(appname);
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (acquired)
				protectUninstallRequests.release();

			if (protectEnbaledAppsAcquired)
				protectEnabledApps.release();
		}
	}

	/**
	 * Used both for installs and for removals. Uninstall entries fill only the app name, package
	 * name and label. creationTime is in epoch seconds.
	 */
	public class ApkInstallRequest
	{
		public String appname;
		public String packagename;
		public String path;
		public int versionCode;
		public String versionName;
		public int creationTime;
		public String label;
		public boolean isUpdate = false;
	}

	/**
	 * downloadId stays null until the request is queued with the download manager; filename is set
	 * once the job reports status 2.
	 */
	private class ApkDownloadRequest
	{
		public String appname;
		public String packagename;
		public String url;
		public String checksum;
		public int creationTime;
		public int versionCode;
		public String downloadId;
		public String filename;
	}

	/**
	 * The constructor runs on the thread that calls checkForUpdates. doInBackground queries the
	 * server off the main thread, and onPostExecute records the check and queues any download on
	 * the main thread. Results pass between them through the instance fields below.
	 */
	private class AsyncUpdateCheckTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set only when the app name is not in the catalog; both later stages then do nothing.
		 */
		private boolean abort = false;
		private String appname = null;
		private String packagename = null;
		private boolean updateAvailable = false;
		private String updateFileMD5 = null;
		private int updateVersionCode = 0;

		public AsyncUpdateCheckTask(String appname)
		{
			if (availableApps.containsKey(appname) == false)
			{
				abort = true;
				Log.e("AsyncUpdateCheckTask", "Unknown app " + appname);
			}
			else
			{
				this.appname = appname;
				this.packagename = availableApps.get(appname);

				try
				{
					protectDownloadRequest.acquire();

					if (downloadRequest.containsKey(appname))
					{
						Log.e("AsyncUpdateCheckTask", "there's already a download task for " + appname + ", cancel update check");

						protectDownloadRequest.release();
						return;
					}

					protectDownloadRequest.release();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				try
				{
					protectInstallRequest.acquire();

					if (installRequest.containsKey(appname))
					{
						Log.e("AsyncUpdateCheckTask", "there's an install request for " + appname + ", cancel update check");

						protectInstallRequest.release();
						return;
					}

					protectInstallRequest.release();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (!abort)
			{
				try
				{
					Log.v("AsyncUpdateCheckTask", "check update for " + appname);

					// The query carries the app short name and the device API level, so the server
					// can answer per platform level.
					URL url = new URL(mAppDistributionUrl + "?app=" + this.appname + "&apil=" + Build.VERSION.SDK_INT);
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);

					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();

					// A 404 becomes an IOException, which the outer catch logs; updateAvailable
					// then stays false.
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
					{
						urlConnection.disconnect();

						throw new IOException("Couldn't find app " + appname + " for API Level " + Build.VERSION.SDK_INT);
					}

					int totalSize = urlConnection.getContentLength();

					// A response with no Content-Length gets a 4096-byte buffer and is read. A
					// declared length of 0 or below is rejected, and one above 4096 is rejected as
					// too big. For example, 5000 is refused, while an unknown length with HTTP 200
					// is accepted.
					if (totalSize == -1 && responseCode == HttpURLConnection.HTTP_OK)
						totalSize = 4096;

					ByteArrayOutputStream downloadedData = new ByteArrayOutputStream(totalSize);
					InputStream inputStream = urlConnection.getInputStream();

					if (totalSize <= 0)
					{
						downloadedData.close();
						inputStream.close();
						urlConnection.disconnect();

						throw new IOException("Couldn't fetch update info for app " + appname);
					}
					else
					{
						if (totalSize > 4096)
						{
							downloadedData.close();
							inputStream.close();
							urlConnection.disconnect();

							throw new IOException("Update info is to big for app" + appname);
						}
						else
						{
							byte[] buffer = new byte[1024];
							int bufferLength = 0;

							while ((bufferLength = inputStream.read(buffer)) > 0)
								downloadedData.write(buffer, 0, bufferLength);

						}
					}

					downloadedData.close();
					inputStream.close();
					urlConnection.disconnect();

					// The bytes are decoded with the platform default charset before JSON parsing.
					String updateInfoJSON = downloadedData.toString();
					JSONObject updateInfo = new JSONObject(updateInfoJSON);

					int updateVersionCode = updateInfo.getInt("versioncode");
					// Read only so that a response missing lastupdate throws and counts as a
					// failed check.
					updateInfo.getInt("lastupdate");
					int currentVersionCode = -1;

					try
					{
						PackageManager pm = ApptecClientService.instance.getPackageManager();
						currentVersionCode = pm.getPackageInfo(packagename, 0).versionCode;
					}
					catch (Exception e)
					{
					}

					// A package that is not installed keeps -1, so any published version counts as
					// an update. Example: installed 12 and server 13 sets the fields, and md5 must
					// then be present or the whole check fails.
					if (currentVersionCode < updateVersionCode)
					{
						Log.v("CheckForUpdates", "there's an update for " + appname + " with package" + packagename);

						this.updateFileMD5 = updateInfo.getString("md5");
						this.updateVersionCode = updateVersionCode;
						this.updateAvailable = true;
					}
					else
						Log.v("CheckForUpdates", "no update for " + appname + " with package" + packagename);
				}
				catch (Exception e)
				{
					Log.e("BelneNor: CheckForUpdates", "Error for app" + this.appname + " :" + e.getMessage());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The check time is stored even when the request failed or found nothing, so that app
			// is not rechecked until the daily interval has passed or resetIntervals clears it.
			if (!abort)
			{
				try
				{
					protectLastUpdateCheck.acquire();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				int lastCheck = (int) (System.currentTimeMillis() / 1000);
				lastUpdateCheck.put(appname, lastCheck);

				protectLastUpdateCheck.release();

				if (updateAvailable)
				{
					//check if update is already downloaded and waiting for installation
					try
					{
						protectInstallRequest.acquire();

						if (installRequest.containsKey(appname))
						{
							ApkManager.ApkInstallRequest air = installRequest.get(appname);

							// A pending install for the same version means nothing more is needed.
							// A pending install for another version is dropped, so a download for
							// the newer one is queued below.
							if (air.versionCode == updateVersionCode)
							{
								Log.v("AsyncUpdateCheckTask", "App APK " + this.appname + " is already downloaded and is waiting for installation");

								protectInstallRequest.release();
								return;
							}
							else
							{
								Log.e("AsyncUpdateCheckTask", "App APK " + this.appname + " is already downloaded and is waiting for installation, but there's already a new version, cancel installation request");

								installRequest.remove(appname);
							}
						}

						protectInstallRequest.release();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}


					ApkDownloadRequest adr = new ApkDownloadRequest();

					adr.appname = this.appname;
					adr.packagename = this.packagename;
					// Same endpoint as the check, with download=1 asking for the APK instead of
					// the version info.
					adr.url = mAppDistributionUrl + "?app=" + this.appname + "&download=1&apil=" + Build.VERSION.SDK_INT;
					adr.checksum = updateFileMD5;
					adr.creationTime = lastCheck;
					adr.versionCode = updateVersionCode;

					boolean acquired = false;

					try
					{
						protectDownloadRequest.acquire();
						acquired = true;

						// An existing download request wins, and the new one is discarded with
						// only a log line.
						if (downloadRequest.containsKey(appname))
						{
							ApkManager.ApkDownloadRequest request = downloadRequest.get(appname);

							Log.e("AsyncUpdateCheckTask", "There's already a request for app " + this.appname + " in the download queue");
						}
						else
							downloadRequest.put(appname, adr);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}


					if (acquired)
						protectDownloadRequest.release();
				}
			}
		}
	}
}
