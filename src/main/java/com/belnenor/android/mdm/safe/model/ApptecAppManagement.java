/*
 * Keeps two persisted work queues, of apps to install and of packages to uninstall, and builds
 * allow and block lists of package names from profile settings. Install requests go straight to
 * SafeFunctions, to the system installer, or into the install queue as JSON under the
 * "appsToInstall" preference. Package broadcasts arrive through appUpdated, which prunes the
 * queues, clears the caches and refreshes notifications. One fair semaphore guards the queue
 * caches and the lazily parsed mandatory and catalog lists. A second semaphore guards a tag-keyed
 * history of installed packages saved through JSONSaver.
 */
package com.belnenor.android.mdm.safe.model;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.safe.anyconnect.AnyConnectHelper;
import com.belnenor.android.mdm.safe.commands.ApptecCommand;
import com.belnenor.android.mdm.safe.commands.UpdateAssetData;
import com.belnenor.android.mdm.safe.helpers.APKParser;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.ApptecNotifications;
import com.belnenor.android.mdm.safe.helpers.ApptecTouchDownHelper;
import com.belnenor.android.mdm.safe.helpers.JSONSaver;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.AppInstallObject;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so the queues, caches and parsed profile lists are shared by
 * every caller in the process.
 */
public class ApptecAppManagement {
	/**
	 * Single fair permit, and it is not reentrant: a method that holds it may only call helpers
	 * that do not acquire it, such as getListWithAppsToInstall and getListWithAppsToUninstall.
	 * Calling a locking method while holding it would block forever.
	 */
	private static Semaphore semaphore = new Semaphore(1, true);
	
	/**
	 * Last result of getListWithAppsToInstall(); null means the next reader reparses the
	 * "appsToInstall" preference. Writers change it only while holding the semaphore.
	 */
	private static AppInstallObject[] installCache = null;
	/**
	 * Cached and pruned uninstall queue; null means the next reader reparses "appsToUninstall"
	 * and, in isAppToUninstallAvailable, drops packages that are already gone.
	 */
	private static String[] uninstallCache = null;

	/**
	 * Fixed names that getWhitelistedApps always allows. Arrays.asList returns a fixed-size list,
	 * which is why that method copies it into a new ArrayList before adding to it.
	 */
	private static List<String> appWhitelist = Arrays.asList(new String[]{"com.belnenor.android.mdm.safe",
			"com.belnenor.android.mdm.safe", "com.google.android.gms", "com.samsung.scloud.scloudstarter",
			"com.ikarus.mobile.security.corporate", "com.sec.android.app.launcher", "com.sec.esdk.elm",
			"com.sec.knox.knoxsetupwizardclient", "com.sec.android.app.launcher", "com.sec.knox.bridge",
			"com.android.packageinstaller", "com.belnenor.android.contentbox"});

    //Flag to ignore App Installs/Uninstalls
    private static boolean reactToAppBroadcasts = true;

    public static boolean isReactToAppBroadCasts() {
        return reactToAppBroadcasts;
    }

    /**
     * While false, appUpdated does nothing at all, so queues, caches and notifications stay as
     * they were until the flag is set back to true.
     */
    public static void setReactToAppBroadCasts(boolean newValue) {
        reactToAppBroadcasts = newValue;
    }
    /*
     * livecycle stuff
     */
    public static void appUpdated(String packageName, String type){
    	// The type is compared against "install", "uninstall" and "replace". An install or
    	// uninstall removes the package from the matching queue because that pending work is now
    	// done. A null type throws here.
    	if(ApptecAppManagement.reactToAppBroadcasts) {
	    	if (type.equals("install")) {
				removeAppFromInstallList(packageName);
	    	}
			else if (type.equals("uninstall")) {
				removeAppFromUninstallList(packageName);
	    	}
	    	
	    	// An install or replace of the gms package restarts the service's GCM registration
	    	// check. The static service instance may be null when the service is not running, so
	    	// the call is skipped then.
	    	if((type.equals("replace") || type.equals("install")) && packageName.equalsIgnoreCase("com.google.android.gms")){
	    		if(ApptecClientService.instance != null){
	    			ApptecClientService.instance.checkPlayServicesAndscheduleGCMRegistrationNow();
	    		}
	    	}
	    	
	    	// Both caches are cleared before the notification update, so anything read through
	    	// this class's getters is rebuilt from preferences and the package manager rather than
	    	// taken from stale arrays.
	    	ApptecProfile.clearAppPolicyCache();
	    	clearCache();
	    	ApptecNotifications.updateInstallAppNotification(true);
	    	
	    	// update compliance notification
	    	ApptecProfile.isClientCompliant();
	    	// isClientCompliant is called first with its result discarded, and the compliance
	    	// notification is refreshed only after that call.
	    	ApptecNotifications.updateComplianceNotification();
    	}
    }
    
    /**
     * Schedules an UpdateAssetData command for the single key "AT068" on the running service, with
     * a delay of 500, in an extra thread. The JSON text uses an unquoted key, which org.json's
     * lenient parser accepts. The static service instance is dereferenced without a null check.
     */
    public static void sendInstalledAppsListToServer(){
    	
    	try {
    	    JSONObject params = new JSONObject("{keys:\"AT068\"}");
    		ApptecCommand acmd = new UpdateAssetData(params, false);
    		ApptecClientService.instance.scheduleCommandInExtraThread(500,acmd, true);
    	    
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /*
     * installation
     */
    
    public static boolean installAppOnce(AppInstallObject data){
    	// Records the package with the current time in the "installedApps" collection before any
    	// install is attempted, even when the install is later skipped. getWhitelistedApps adds
    	// every key of that collection, so the package is allowed from now on.
    	String packageName = data.name;
    	int source = data.source;
    	if(packageName != null && packageName.length() != 0){
    		
    		/*
    		 * for security, black and whitelist
    		 */
    		
    		JSONObject installedApps = JSONSaver.getCollection("installedApps");
			
			try {
				
				installedApps.put(packageName, System.currentTimeMillis());
				JSONSaver.saveCollection("installedApps", installedApps);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		/*
    		 * check what to do
    		 */
    		
    		boolean googleAccountAvailable = ApptecDeviceInfo.isGoogleAccountAvailable(null);
    	
    		// Source 0 is queued only when an account is present. Otherwise it is logged and
    		// dropped, and nothing is queued. Source values other than 0 and 10 are only recorded
    		// above.
    		if(source == 0){
    			if(googleAccountAvailable){
            		addAppToIntallList(data);
    			}
    			else {
    				Log.e("BelneNor: ApptecAppManagement", "Can't install from PlayStore "+packageName+" there's no Google Account available");
    			}
            }
    		else if(source == 10){
    			// For source 10, data.url is a local APK path. When isSamsungSafeInstalled reports
    			// 1000 or more, SafeFunctions is initialised with the application context and
    			// installs the file directly. Otherwise an ACTION_VIEW intent with the
    			// package-archive MIME type passes the file to the system installer screen.
    			if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000){
					SafeFunctions.getInstance().init(ApptecClientService.instance.getApplicationContext());
	    			Log.d("ApptecAppManagement::installAppOnce", "install app "+data.url+" with safe interface");
	    			SafeFunctions.getInstance().installApp(data.url);	
				}
				else {
					//Fall back to Android's own installer
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
					Uri.fromFile(new File(data.url)),
					"application/vnd.android.package-archive");
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// Service context rather than an Activity. Without it, startActivity throws.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ApptecClientService.instance.startActivity(intent); // installs
					
				}
    		}
    	}
    	else {
    		Log.d("BelneNor: AppManagement:install", "invalid params");
    	}
    	// Returns false in every case, whether the app was queued, installed directly or rejected,
    	// so callers cannot learn the outcome from it.
    	return false;
    }
    
    /**
     * Same as the two-argument form with no allow/block list refresh.
     */
    public static boolean installApp(AppInstallObject data){
    	return installApp(data, false);
    }

	/**
	 * Returns true when the app was queued or handed to SafeFunctions. Returns false for an empty
	 * name, a duplicate queue entry, an APK that needs a newer SDK, or a source other than 0 and
	 * 10. Like installAppOnce, it first records the package in "installedApps".
	 */
	public static boolean installApp(AppInstallObject data,boolean reconfigureBlackWhitelist){
		
    	String packageName = data.name;
    	int source = data.source;
    	boolean addToList = false;
    	
    	if(packageName != null && packageName.length() != 0){
    		
    		/*
    		 * for security, black and whitelist
    		 */
    		
    		JSONObject installedApps = JSONSaver.getCollection("installedApps");
			
			try {
				
				installedApps.put(packageName, System.currentTimeMillis());
				JSONSaver.saveCollection("installedApps", installedApps);
				
				// The allow/block lists are reapplied from the profile only when the caller asks
				// for it and isSamsungSafeInstalled reports 2100 or more. Both init and the
				// activation check must succeed, and this runs after installedApps has been saved.
				if(reconfigureBlackWhitelist && ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 2100){
					
					boolean safeInitSuccess = SafeFunctions.getInstance().init(ApptecClientService.instance);
					boolean safeActivated = SafeFunctions.getInstance().isSafeActivated(ApptecClientService.instance);
					if(safeInitSuccess && safeActivated){
						SafeFunctions.getInstance().readAndSetBlackWhiteListFromProfile();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		/*
    		 * check what to do
    		 */
    		
    		if(source == 0){	
            	// Source 0 is queued here with no account check. Queued source-0 entries are
            	// filtered later by getListWithAppsToInstall, which drops them while no account is
            	// available.
            	addToList = addAppToIntallList(data);
            }
    		else if(source == 10){
    			boolean installed = false;
    			// For source 10 with version 1000 or more, direct installation needs both a
    			// successful init and activation. In that case the method returns true without
    			// queueing. Any other case puts the entry in the install queue for later.
    			if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000){
    				boolean safeInitSuccess = SafeFunctions.getInstance().init(ApptecClientService.instance);
    				boolean safeActivated = SafeFunctions.getInstance().isSafeActivated(ApptecClientService.instance);
    				if(safeInitSuccess && safeActivated){
    					Log.d("ApptecAppManagement::installApp", "install app "+data.url+" with safe interface");
						SafeFunctions.getInstance().installApp(data.url);
						addToList = true;
					}
					else {
						//Fall back to add to appToInstallList
						addToList = addAppToIntallList(data);
					}
				}
    			else if(!installed){	
    				addToList = addAppToIntallList(data);
    			}
    		}
    	}
    	else {
    		Log.d("BelneNor: AppManagement:install", "invalid params");
    	}
    	return addToList;
    }
    
    /**
     * Holds the semaphore from the compatibility check through the save, and releases it on every
     * return path below. Example: with queue [a, b], adding c saves [a, b, c] and reloads the
     * cache, while adding b returns false and saves nothing.
     */
    private static boolean addAppToIntallList(AppInstallObject data){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	
    	/*
    	 * check if apk is compatible, only apks have this capabilities
    	 */
    	if((data.source == 10 || data.source == 2)){
    		try {
    			File f = new File(data.url);
        		if(f.exists()){
        			APKParser apkp = new APKParser(f.getAbsolutePath(), ApptecClientService.instance);
            		int minVersionCode = apkp.getMinAndroidSDK();
            		// A value of 1 or less skips the comparison. Example: an APK needing 21 on a
            		// device at SDK 19 is logged and rejected with false, and it is not queued.
            		if(minVersionCode > 1){
	            		if(Build.VERSION.SDK_INT < minVersionCode){
	            			Log.e("ApptecAppManagement::addAppToInstallList", "file "+f.getAbsolutePath()+" requires API Level "+minVersionCode+", system API Level is "+Build.VERSION.SDK_INT);
	            			semaphore.release();
	            			return false;
	            		}
	            		else {
	            			Log.d("ApptecAppManagement::addAppToInstallList", "file "+f.getAbsolutePath()+" requires API Level "+minVersionCode+", system API Level is "+Build.VERSION.SDK_INT);
	            		}
            		}
        		}
    		}
    		catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	/*
    	 * make the list
    	 */
    	
    	try {
    		// This may return installCache. Null slots, which mark entries the getter filtered out
    		// as installed or invalid, are skipped, so those entries are not written back and
    		// leave the stored queue on this save.
    		AppInstallObject[] oldApps = getListWithAppsToInstall();
    		JSONArray container = new JSONArray();
    		if(oldApps.length > 0){
    			for (int i = 0; i < oldApps.length; i++) {
    				if(oldApps[i] != null){
    					JSONObject appData = new JSONObject();
    					appData.put("name", oldApps[i].name);
    					appData.put("source", oldApps[i].source);
    					// The url is stored Base64-encoded with NO_PADDING, and
    					// getListWithAppsToInstall decodes it with the same flag. A null url
    					// throws here and falls into the catch below.
    					appData.put("url", Base64.encodeToString(oldApps[i].url.getBytes(), Base64.NO_PADDING));
    					container.put(appData);
    					// The duplicate test runs after the old entry was copied, but returning
    					// discards container, so the stored preference and the cache stay
    					// unchanged.
    					if(oldApps[i].name.equals(data.name)){
    						semaphore.release();
    						ApptecNotifications.updateInstallAppNotification(false);
    						return false; //don't add twice
    					}
    				}
				}
    		}
    		
    		JSONObject appData = new JSONObject();
			appData.put("name", data.name);
			appData.put("source", data.source);
			appData.put("url", Base64.encodeToString(data.url.getBytes(), Base64.NO_PADDING));
			container.put(appData);
    		
			String jsonData = container.toString();
			ApptecPreferences.savePreference("appsToInstall", jsonData);
			// The cache is set to null first so the getter reparses the JSON just saved instead of
			// returning the previous array.
			installCache = null;
			installCache = getListWithAppsToInstall();	
		} catch (Exception e) {
			// Any failure, such as a JSONException or a null field, releases the permit and
			// returns false, and the install notification is not refreshed.
			semaphore.release();
			e.printStackTrace();
			return false;
		}
    	semaphore.release();
    	ApptecNotifications.updateInstallAppNotification(false);
    	return true;
    }
    
    /**
     * Reads with allData=true so the stored queue is taken in full, including entries that are
     * already installed or were skipped for a missing file or account. This way they are not lost
     * when the list is rewritten. A null package name returns at once without locking.
     */
    public static void removeAppFromInstallList(String packageName){
    	if(packageName != null){
    		try {
    			semaphore.acquire();
    		} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
    		
    		AppInstallObject[] oldList = getListWithAppsToInstall(true);
    		// An empty or unreadable stored list is normalised to "[]" and the cache is cleared.
    		if(oldList == null || oldList.length == 0){
    			installCache = null;
        		ApptecPreferences.savePreference("appsToInstall", "[]");
        		semaphore.release();
        		return;
    		}
    		
    		boolean inList = false;
    		int removedEntries = 0;
    		for (int j = 0; j < oldList.length; j++) {
    			if(oldList[j] == null){
    				// Null slots come only from entries whose parsing threw. They are counted so
    				// the new array can be sized without them.
    				removedEntries++;
    			}
    			else {
    				if(oldList[j].name.equals(packageName)){
        				inList = true;
        			}
    			}
    		}
    		if(!inList){
    			Log.e("BelneNor: removeAppFromInstallList", "app "+packageName+" isn't in list");
    			// When the package is absent, nothing is saved and the cache becomes the full list
    			// just read.
    			installCache = oldList;
    			semaphore.release();
    			return;
    		}
    		// Size is the old length minus the removed package minus the null slots. Example: 4
    		// stored entries, one unparseable, and the target present give a new array of 2.
    		AppInstallObject[] newList = new AppInstallObject[oldList.length-1-removedEntries];
    		
    		int index = 0;
    		String newListAsJSON = "";
    		// When no entry remains, the preference is saved as the empty string.
    		// getListWithAppsToInstall reads that back as an empty queue.
    		if(newList.length > 0){
    			for (int i = 0; i < oldList.length; i++) {
    				if(oldList[i] != null && !oldList[i].name.equals(packageName)){
    					newList[index] = oldList[i];
    					index++;
    				}
    			}
    			newListAsJSON = convertAppInstallObjectArrayIntoJSONString(newList);
    		}
    		ApptecPreferences.savePreference("appsToInstall", newListAsJSON);
    		installCache = newList;
    		semaphore.release();
    		ApptecNotifications.updateInstallAppNotification(false);
    	}
    }
    
    /**
     * Writes name, source and the NO_PADDING Base64 url for each element in order. Every element
     * and its url must be non-null, because any exception makes the method return the empty
     * string.
     */
    private static String convertAppInstallObjectArrayIntoJSONString(AppInstallObject[] array){
    	try {
    		JSONArray container = new JSONArray();
    		if(array.length > 0){
    			for (int i = 0; i < array.length; i++) {
    				JSONObject appData = new JSONObject();
					appData.put("name", array[i].name);
					appData.put("source", array[i].source);
					appData.put("url", Base64.encodeToString(array[i].url.getBytes(), Base64.NO_PADDING));
					container.put(appData);
				}
    		}
    		return container.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BelneNor: AppManagement:convert", "error");
		}
    	return "";
    }
    
    public static AppInstallObject[] getListWithAppsToInstall(){
    	// Cached form: may return installCache as is, with filtered entries left as null slots.
    	return getListWithAppsToInstall(false);
    }
    
    /**
     * With allData false, returns installCache if set. Otherwise it parses the queue and sets to
     * null each entry that is installed, has a bad url or empty source, is a missing or empty
     * source-10 file, was just handed to SafeFunctions, or is a source-0 entry with no account;
     * those names are then deleted from storage in the background. With allData true, the cache is
     * bypassed and only exceptions null a slot. This method never assigns installCache and never
     * locks.
     */
    public static AppInstallObject[] getListWithAppsToInstall(boolean allData){
    	AppInstallObject[] list;
    	if(!allData &&  installCache!= null){
    		list = installCache;
    	}
    	else {
    		// The account check is done once per call and applies to every source-0 entry below.
    		boolean googleAccountAvailable = ApptecDeviceInfo.isGoogleAccountAvailable(null);
    		String appsToInstallJSONEncoded = ApptecPreferences.getPreference("appsToInstall", "");
    		if(appsToInstallJSONEncoded.equals("")){
        		list = new AppInstallObject[0];
        	}
        	else {
        		try {
        			
        			// If the service instance is null, the dereference throws and the outer catch
        			// returns an empty array, leaving the stored string untouched.
        			PackageManager pm = ApptecClientService.instance.getPackageManager();
        			
        			JSONArray appsToIntallJSON = new JSONArray(appsToInstallJSONEncoded);
					list = new AppInstallObject[appsToIntallJSON.length()];
					
					int alreadyInstalledApps = 0;
					
					ArrayList<String> appsToRemove = new ArrayList<String>();
					
					for (int i = 0; i < appsToIntallJSON.length(); i++) {
						JSONObject tmpO = null;
						
						String name = null;
						try {
							tmpO = appsToIntallJSON.getJSONObject(i);
							
							name = tmpO.getString("name");
							if(!allData){
								//test if app is already installed
								try {
									// getPackageInfo throws NameNotFoundException for a package
									// that is not on the device. Returning normally means it is
									// installed, so its slot is set to null and it is counted as
									// dropped, but it is not deleted from storage.
									pm.getPackageInfo(name, 0);
	        						alreadyInstalledApps++;
	        						list[i] = null;
	        						continue; //jump to next entry in for loop		        						
								} catch (Exception e) {
									//not found, check files etc
								}
							}
							
							String url = "";
							
							// A url that fails to decode is dropped and marked for deletion in
							// filtered mode. In allData mode the entry keeps url "" and parsing
							// continues.
							try {
								url = new String(Base64.decode(tmpO.getString("url"), Base64.NO_PADDING));
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("BelneNor: ApptecAppManagement:getListWithAppsToInstall", "Url error for "+name+" and URL "+tmpO.getString("url"));
								if(!allData){
									list[i] = null;
									alreadyInstalledApps++;
			        				appsToRemove.add(name); // remove entry from list later
			        				continue;
								}
							}
								
							// Reading source as a string also works for a stored number, which
							// org.json returns as its text. For example, 10 becomes "10", and
							// parseInt turns it back into 10.
							String sourceString = tmpO.getString("source");
							if(sourceString.equals("")){
								Log.e("BelneNor: ApptecAppManagement:getListWithAppsToInstall", "source is empty for app "+name);
								// In allData mode the entry goes on to parseInt(""), which throws,
								// so the catch below still leaves the slot null.
								list[i] = null;
								
								if(!allData){
									list[i] = null;
									alreadyInstalledApps++;
			        				appsToRemove.add(name); // remove entry from list later
			        				continue;
								}
							}
							
							int source = Integer.parseInt(sourceString);
							// Source-10 entries are checked for a non-empty local file. In allData
							// mode a missing file is only logged and the entry is kept.
							if(source == 10){
								//additional fool proof filter
								File file = new File(url);
								if(!file.exists() || file.length() == 0){
									Log.e("BelneNor: ApptecAppManagement::getListWithAppsToInstall", "File "+url+" doesn't exists");
									
									if(!allData){
										list[i] = null;
				        				alreadyInstalledApps++;
				        				appsToRemove.add(name); // remove entry from list later
				        				continue;
									}
								}
								// Reading the queue has a side effect: when SafeFunctions is
								// available and its init succeeds, each source-10 entry is
								// installed through it right here. In filtered mode the entry is
								// then removed from the queue.
								if(ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000 && SafeFunctions.getInstance().init(null)){
									Log.d("ApptecAppManagement::getListWithAppsToInstall", "install app "+url+" with safe interface");
									SafeFunctions.getInstance().installApp(url);
									
									if(!allData){
										list[i] = null;
				        				alreadyInstalledApps++;
				        				appsToRemove.add(name); // remove entry from list later
				        				continue;
									}
								}
							}
							else if(source == 0){
								// Source-0 entries without an account are deleted from storage,
								// not kept for later, so they must be queued again after an
								// account is added.
								if(!googleAccountAvailable){
									if(!allData){
										list[i] = null;
				        				alreadyInstalledApps++;
				        				appsToRemove.add(name); // remove entry from list later
				        				continue;
									}
								}
							}
								
							AppInstallObject data = new AppInstallObject(name, source, url);
							list[i] = data;
						} catch (Exception e) {
							// Any other failure, such as a missing "name" or a non-object element,
							// sets the slot to null. The entry is marked for deletion only if its
							// name was read before the failure.
							e.printStackTrace();
							Log.e("BelneNor: getListWithAppsToInstall", "error");
							if(name != null){
								appsToRemove.add(name); // remove entry from list later
							}
							list[i] = null;
							alreadyInstalledApps++;
							continue;
						}
					}
					
					if(!allData && appsToRemove.size() > 0){
						// Deletion runs on its own thread because removeAppFromInstallList
						// acquires the semaphore, which callers such as isAppToInstallAvailable
						// and addAppToIntallList hold while calling this method. The thread blocks
						// until they release it.
						RemoveLaterFromAppsToInstallList r = new RemoveLaterFromAppsToInstallList(appsToRemove);
						r.start();
					}
					
					if(!allData && alreadyInstalledApps > 0){
						// Example: 3 stored entries, all dropped, return a fresh empty array here
						// instead of the array of null slots.
						if(list.length - alreadyInstalledApps == 0){
							return new AppInstallObject[0]; // nothing left to install
						}
						
						AppInstallObject[] appsToInstallCleared = new AppInstallObject[list.length-alreadyInstalledApps];
						int index = 0;
						for (int j = 0; j < list.length; j++) {
							AppInstallObject aio = list[j];
							if(aio != null){
								appsToInstallCleared[index] = aio;
								index++;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BelneNor: AppManagement:getList", "unknown error");
					// A stored string that is not a JSON array gives an empty queue. The stored
					// value itself is left as it is.
					list = new AppInstallObject[0];
				}
        	}
    	}
		return list;
    }
    
    /**
     * Deletes each listed package from the stored queue in turn. Each removeAppFromInstallList
     * call takes and releases the semaphore on its own, so other queue users can run between
     * removals.
     */
    private static class RemoveLaterFromAppsToInstallList extends Thread {
    	private List<String> appsToRemove = null;
    	public RemoveLaterFromAppsToInstallList(List<String> appsToRemove){
    		this.appsToRemove = appsToRemove;
    	}
    	public void run(){
    		for (int i = 0; i < appsToRemove.size(); i++) {
    			String packageName = appsToRemove.get(i);
    			Log.v("BelneNor: RemoveLaterFromAppsToInstallList", "remove "+packageName);
    			removeAppFromInstallList(packageName);
			}
    	}
    }
    
    /**
     * Only the install cache is dropped; uninstallCache is left as it is.
     */
    public static void clearCache(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	installCache = null;
    	semaphore.release();
    }
    
    /**
     * All six catalog and mandatory fields are reset together. The next getter call runs the
     * matching init method, which reparses the profile and reassigns the package list and both of
     * its companion structures.
     */
    public static void clearCatalogMandatoryCache(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	mandatoryPackages = null;
    	mandatoryInhouseApps = null;
    	mandatoryPlaystoreApps = null;
    	catalogPackages = null;
    	catalogInhouseApps = null;
    	catalogPlaystoreApps = null;
    	semaphore.release();
    }
    
    /**
     * Loads the cache if needed, then scans source-10 entries from the end. An empty url or a
     * missing file triggers one reload through the getter, which drops such entries in filtered
     * mode. The result is whether the cached array has any length, with the permit released on
     * both branches.
     */
    public static boolean isAppToInstallAvailable(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	if(installCache == null){
    		installCache = getListWithAppsToInstall();
    	}
    	
    	//renew the cache if the file of an inhouse app is missing
    	
    	boolean renewCache = false;
    	if(installCache.length > 0){
    		for (int i = installCache.length-1; i >= 0; i--) {
    			AppInstallObject aio = installCache[i];
    			if(aio != null){
    				if(aio.source == 10){
            			if(aio.url.equals("")){
            				renewCache = true;
            				break;
            			}
            			else {
            				File file = new File(aio.url);
            				if(!file.exists()){
            					renewCache = true;
                				break;
            				}
            			}
            		}
    			}
        	}
    	}
    	if(renewCache){
    		installCache = getListWithAppsToInstall();
    	}
    	
    	boolean result;
    	if(installCache.length > 0){
    		semaphore.release();
    		result = true;
    	}
    	else {
    		semaphore.release();
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Returns null when the input is empty or when none of its packages is installed, meaning
     * there is nothing to change. Otherwise it returns a new array of the packages that are not
     * installed, which may be empty. Example: [a installed, b absent] gives [b]. The array and its
     * names must be non-null.
     */
    private static AppInstallObject[] checkIfAppsAreAlreadyInstalled(AppInstallObject[] appList)
	{
		AppInstallObject[] newAppListArray = null;
		
		if(appList.length == 0){
			return newAppListArray; // list is empty, nothing to check
		}
		
		//continue only if list if filled
		PackageManager pm = ApptecClientService.instance.getPackageManager();
		
		int alreadyInstalledCount = 0;
		for (int i = 0; i < appList.length; i++) {
			try {
				pm.getPackageInfo(appList[i].name, 0);
				alreadyInstalledCount++;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		if(alreadyInstalledCount == 0){
			return newAppListArray; // nothing was found
		}
		
	    // A second pass over the package manager builds the kept entries in their original order.
	    Vector<AppInstallObject> newAppList = new Vector<AppInstallObject>(appList.length);
		
		for (int i = 0; i < appList.length; i++) {
			try {
				pm.getPackageInfo(appList[i].name, 0);
				//don't add if app is already installed
			} catch (PackageManager.NameNotFoundException e) {
				newAppList.add(appList[i]);
			}
		}
		
		int count = 0;
		if(newAppList.size() == 0){
			newAppListArray = new AppInstallObject[0];
			return newAppListArray;
		}
		else {
			newAppListArray = new AppInstallObject[newAppList.size()];
			count = 0;
			Iterator<AppInstallObject> iterator = newAppList.iterator();
			while(iterator.hasNext()){
				AppInstallObject appInstallObject = iterator.next();
				newAppListArray[count] = appInstallObject;
				count++;
			}
		}
		return newAppListArray;
	}
	
    /*
     * uninstall
     */
    public static boolean uninstallAppOnce(String packageName){
    	// The result of addAppToUnintallList is ignored, so a duplicate request still returns
    	// true. The package is also removed from "installedApps", so getWhitelistedApps stops
    	// adding it through that collection.
    	boolean addedToUninstallList = false;
    	if(packageName != null && !packageName.equals("")){
    		addAppToUnintallList(packageName);
    		
    		//no longer treat the app as installed by us
    		JSONObject installedApps = JSONSaver.getCollection("installedApps");
    		if(installedApps.has(packageName)){
    			installedApps.remove(packageName);
    			JSONSaver.saveCollection("installedApps", installedApps);
    		}
    		addedToUninstallList = true;
    	}
    	else {
    		addedToUninstallList = false;
    		Log.d("BelneNor: AppManagement:uninstall", "invalid params");
    	}
    	return addedToUninstallList;
    }
    
    /**
     * Holds the semaphore for the whole read, duplicate check and save. A duplicate returns false
     * without saving. After a save the cache is reloaded and pruned of packages already absent
     * from the device, while the stored preference still lists them.
     */
    private static boolean addAppToUnintallList(String packageName){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	try {
			String oldApps[] = getListWithAppsToUninstall();
			JSONArray newApps = new JSONArray();
    		// The loop reads the cache-aware getter, so it may compare against the pruned cache
    		// rather than the full stored list.
    		if(oldApps.length > 0){
				for (int i = 0; i < oldApps.length; i++) {
					newApps.put(oldApps[i]);
					if(oldApps[i].equals(packageName)){
						semaphore.release();
						return false; //don't add twice
					}
				}
    		}
    		newApps.put(packageName);
    		String jsonData = newApps.toString();
    		ApptecPreferences.savePreference("appsToUninstall", jsonData);
    		uninstallCache = null;
    		uninstallCache = getListWithAppsToUninstall();
    		String list[] = checkIfAppsAreAlreadyUninstalled(uninstallCache);
    		// checkIfAppsAreAlreadyUninstalled returns null when nothing changed, so the cache is
    		// replaced only by a real result.
    		if(list != null){
    			uninstallCache = list;
    		}
		} catch (Exception e) {
			semaphore.release();
			e.printStackTrace();
			return false;
		}
    	semaphore.release();
    	ApptecNotifications.updateUninstallAppNotification();
    	return true;
    }
    
    /**
     * The list may come from the pruned cache, so saving the shortened list also drops from
     * storage any package already gone from the device. The permit is released on every return
     * path.
     */
    public static void removeAppFromUninstallList(String packageName){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	String[] oldList = getListWithAppsToUninstall();
    	if(oldList == null || oldList.length == 0){
    		semaphore.release();
    		Log.d("BelneNor: AppManagement:removeAppFromUninstallOnceList", "list is empty");
    		return;
    	}
    	
    	boolean inList = false;
    	for (int j = 0; j < oldList.length; j++) {
    		if(oldList[j] != null){
    			if(oldList[j].equals(packageName)){
    				inList = true;
    			}
    		}
		}
    	if(!inList){
    		semaphore.release();
    		return;
    	}
    	// The code assumes at most one match, which holds because addAppToUnintallList never
    	// stores a duplicate, and shifts entries after it back by one slot. Example: [a, b, c]
    	// with b removed: a goes to slot 0, b is skipped, and c goes to slot 1, giving [a, c].
    	String[] newList = new String[oldList.length-1];
    	
    	boolean packageFound = false;
    	String newListAsJSON = "";
    	// Removing the only entry leaves newList empty and saves the empty string, which
    	// getListWithAppsToUninstall reads as an empty queue.
    	if(newList.length > 0){
    		for (int i = 0; i < oldList.length; i++) {
    			if(oldList[i].equals(packageName)){
    				packageFound = true;
    			}
    			else {
    				if(!packageFound){
    					newList[i] = oldList[i];
    				}
    				else {
    					newList[i-1] = oldList[i];
    				}
    			}
    		}
    		newListAsJSON = convertAppUninstallObjectArrayIntoJSONString(newList);
    	}
    	ApptecPreferences.savePreference("appsToUninstall", newListAsJSON);
    	uninstallCache = newList;
    	semaphore.release();
    	ApptecNotifications.updateUninstallAppNotification();
    }
    
    /**
     * Writes the names in order as a JSON array of strings. A null array or any exception gives
     * the empty string.
     */
    private static String convertAppUninstallObjectArrayIntoJSONString(String[] array){
    	if(array == null){
    		return "";
    	}
    	try {
    		JSONArray container = new JSONArray();
    		if(array.length > 0){
    			for (int i = 0; i < array.length; i++) {
					container.put(array[i]);
				}
    		}
    		return container.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("BelneNor: AppManagement:convertUninstall", "error");
		}
    	return "";
    }
    
    /**
     * Returns uninstallCache as is when set. Otherwise it parses the preference without pruning
     * and without assigning the cache. This method never locks, so callers that change the cache
     * hold the semaphore.
     */
    public static String[] getListWithAppsToUninstall(){
    	String[] list;
    	if(uninstallCache!= null){
    		list = uninstallCache;
    	}
    	else {
    		String appsToUnInstallJSONEncoded = ApptecPreferences.getPreference("appsToUninstall", "");
    		
    		if(appsToUnInstallJSONEncoded.equals("")){
        		list = new String[0];
        	}
        	else {
        		try {
    				JSONArray appsToUnIntallJSON = new JSONArray(appsToUnInstallJSONEncoded);
					list = new String[appsToUnIntallJSON.length()];
					
					for (int i = 0; i < appsToUnIntallJSON.length(); i++) {
						// getString on a non-string element returns its text form, so a stored
						// number becomes its digits.
						list[i] = appsToUnIntallJSON.getString(i);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.d("BelneNor: AppManagement:getUninstallList", "unknown error");
					// Text that is not a JSON array gives an empty list, and the stored value is
					// left as it is.
					list = new String[0];
				}
        	}
    	}
		return list;
    }
    
    /**
     * Pruning runs only when the cache is empty. Later calls use the cached array as is until an
     * add or remove replaces it.
     */
    public static boolean isAppToUninstallAvailable(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	if(uninstallCache == null){
    		uninstallCache = getListWithAppsToUninstall();
    		
    		String newList[] = checkIfAppsAreAlreadyUninstalled(uninstallCache);
    		if(newList != null){
    			uninstallCache = newList;
    		}
    	}
    	
    	boolean result;
    	if(uninstallCache.length > 0){
    		semaphore.release();
    		result = true;
    	}
    	else {
    		semaphore.release();
    		result = false;
    	}
    	return result;
    }
    
    /**
     * The reverse of the install check: keeps only packages that are still installed. Returns null
     * for null or empty input, or when every package is still present. Example: [a installed, b
     * gone] gives [a].
     */
    private static String[] checkIfAppsAreAlreadyUninstalled(String[] appList){
    	String[] newAppListArray = null;
    	if(appList == null || appList.length == 0){
    		return newAppListArray; // list is empty, nothing to check
    	}
		
		//continue only if list if filled
		PackageManager pm = ApptecClientService.instance.getPackageManager();
		
		int alreadyUninstalledCount = 0;
		for (int i = 0; i < appList.length; i++) {
			try {
				pm.getPackageInfo(appList[i], 0);
			} catch (PackageManager.NameNotFoundException e) {
				alreadyUninstalledCount++;
			}
		}
		
		if(alreadyUninstalledCount == 0){
			return newAppListArray; // nothing was found
		}
		
	    Vector<String> newAppList = new Vector<String>(appList.length);
		
		for (int i = 0; i < appList.length; i++) {
			try {
				pm.getPackageInfo(appList[i], 0);
				newAppList.add(appList[i]);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		int count = 0;
		if(newAppList.size() == 0){
			newAppListArray = new String[0];
			return newAppListArray;
		}
		else {
			newAppListArray = new String[newAppList.size()];
			count = 0;
			Iterator<String> iterator = newAppList.iterator();
			while(iterator.hasNext()){
				String appInstallObject = iterator.next();
				newAppListArray[count] = appInstallObject;
				count++;
			}
		}
		return newAppListArray;
    }
    
    
    /*
     * blacklist
     */
    
    public static ArrayList<String> getBlacklistedApps(){
		
		// Merges getBlockedApps with the ";"-separated "apps-blacklist" setting, then adds derived
		// names, then removes every catalog and mandatory package. Catalog and mandatory packages
		// therefore always override blocking. Example: "x;y" with y in the catalog leaves x but
		// not y.
		String blacklistCSV = ApptecPreferences.loadProfileSetting("apps-blacklist");
		String[] blacklistedApps = new String[0];
		if(blacklistCSV != null && blacklistCSV.length() > 0){
			blacklistedApps = blacklistCSV.split(";");
		}
		
		ArrayList<String> list = new ArrayList<String>(getBlockedApps());
		for (int i = 0; i < blacklistedApps.length; i++) {
			if(blacklistedApps[i] != null){
				list.add(blacklistedApps[i]);
			}
		}
		// Derived names are computed from the list built so far. With whitelist false,
		// getManufacturerSpecificAssignments returns an empty list, and only the browser pairing
		// in getLegacyAssignments can add a name.
		list.addAll(getManufacturerSpecificAssignments(list, false));
		list.addAll(getLegacyAssignments(list, false));
		list.removeAll(getCatalogPackages());
		list.removeAll(getMandatoryPackages());
		return list;
	}
    
    /*
     * whitelist
     */
    
	public static ArrayList<String> getUnblockedApps(){
		// The "" default lets split run. Splitting "" yields one empty piece, which the length
		// check below skips.
		String unblockedAppsListCSV = ApptecPreferences.loadProfileSetting("apps-unblockedlist", "");

		ArrayList<String> unblockedApps = new ArrayList<String>(40);
		String[] unblockedAppsArray = unblockedAppsListCSV.split(";");
		for (int i = 0; i < unblockedAppsArray.length; i++) {
			if(unblockedAppsArray[i] != null && unblockedAppsArray[i].length() != 0){
				unblockedApps.add(unblockedAppsArray[i]);
			}
		}
		return unblockedApps;
	}
	
	/**
	 * A non-empty "apps-blockedlist" setting replaces all the single switches. Each call builds a
	 * new list.
	 */
	public static ArrayList<String> getBlockedApps(){
		String blockedAppsListCSV = ApptecPreferences.loadProfileSetting("apps-blockedlist", "");
		
		ArrayList<String> blockedApps = new ArrayList<String>(40);
		// The per-app switches are used only when the setting comes back null or empty.
		if(blockedAppsListCSV == null || blockedAppsListCSV.length() == 0){
			//no list in the profile, build it from the single settings
			boolean blockPlaystore = ApptecPreferences.loadProfileSettingAsBoolean("security-blockPlayStore", false);
			boolean blockYoutube = ApptecPreferences.loadProfileSettingAsBoolean("security-blockYoutube", false);
			boolean blockEmail = ApptecPreferences.loadProfileSettingAsBoolean("security-blockEMail", false);
			boolean blockGmail = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGMAIL", false);
			boolean blockBrowser = ApptecPreferences.loadProfileSettingAsBoolean("security-blockBrowser", false);
			boolean blockGallery = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGallery", false);
			boolean blockMaps = ApptecPreferences.loadProfileSettingAsBoolean("security-blockMaps", false);
			boolean blockDialer = ApptecPreferences.loadProfileSettingAsBoolean("security-blockDialer", false);
			boolean blockSettings = ApptecPreferences.loadProfileSettingAsBoolean("security-blockSettings", false);
			boolean blockGoogleBooks = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGoogleBooks", false);
			boolean blockGoogleMovies = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGoogleMovies", false);
			boolean blockGoogleMusic = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGoogleMusic", false);
			boolean blockGoogleTalk = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGoogleTalk", false);
			boolean blockGooglePlus = ApptecPreferences.loadProfileSettingAsBoolean("security-blockGooglePlus", false);
			boolean blockFacebook = ApptecPreferences.loadProfileSettingAsBoolean("security-blockFacebook", false);
			boolean blockSamsungApps = ApptecPreferences.loadProfileSettingAsBoolean("security-blockSamsungApps", false);
			
			// Each switch defaults to false, so a profile that sets none of them blocks nothing
			// here. Each enabled switch appends its own fixed group of names, and some entries are
			// activity class names rather than package names.
			if(blockPlaystore){
				blockedApps.add("com.android.vending");
				blockedApps.add("com.google.android.vending");
				blockedApps.add("com.google.android.finsky");
				blockedApps.add("com.google.android.finsky.activities.MainActivity");
			}
			
			if(blockYoutube){
				blockedApps.add("com.google.android.youtube");
				blockedApps.add("com.android.youtube");
			}
			
			if(blockEmail){
				blockedApps.add("com.google.android.email");
				blockedApps.add("com.android.email");
			}
			
			if(blockGmail){
				blockedApps.add("com.google.android.gmail");
				blockedApps.add("com.google.android.gm");
				blockedApps.add("com.android.gm");
			}
			
			if(blockBrowser){
				blockedApps.add("com.google.android.browser");
				blockedApps.add("com.android.browser");
			}
			
			if(blockGallery){
				blockedApps.add("com.android.gallery3d");
				blockedApps.add("com.google.android.gallery3d");
				blockedApps.add("com.sec.android.gallery3d");
				blockedApps.add("com.cooliris.media");
			}
			
			if(blockMaps){
				blockedApps.add("com.google.android.apps.maps");
				blockedApps.add("com.android.apps.maps");
			}
			
			if(blockDialer){
				blockedApps.add("com.android.contacts.activities.DialtactsActivity");
				blockedApps.add("com.android.dialer");
				blockedApps.add("com.google.android.dialer");
				blockedApps.add("com.android.dialer.DialtactsActivity");
				blockedApps.add("com.sonyericsson.android.socialphonebook.DialerEntryActivity");
			}
			
			if(blockSettings){
				blockedApps.add("com.android.settings");
				blockedApps.add("com.google.android.settings");
			}
			
			if(blockGoogleBooks){
				blockedApps.add("com.google.android.apps.books");
			}
			
			if(blockGoogleMovies){
				blockedApps.add("com.google.android.videos");
			}
			
			if(blockGoogleMusic){
				blockedApps.add("com.google.android.music");
			}
			
			if(blockGoogleTalk){
				blockedApps.add("com.google.android.talk");
				blockedApps.add("com.android.talk");
			}
			
			if(blockGooglePlus){
				blockedApps.add("com.google.android.apps.plus");
				blockedApps.add("com.android.apps.plus");
			}
			
			if(blockFacebook){
				blockedApps.add("com.facebook.katana");
				blockedApps.add("com.facebook.orca");
			}
			
			if(blockSamsungApps){
				blockedApps.add("com.sec.android.app.samsungapps");
			}
		}
		else {
			//list from the profile
			String[] blockedAppsArray = blockedAppsListCSV.split(";");
			// Empty pieces from doubled or trailing separators are skipped. Example: "a;;b;" gives
			// [a, b].
			for (int i = 0; i < blockedAppsArray.length; i++) {
				if(blockedAppsArray[i] != null && blockedAppsArray[i].length() != 0){
					blockedApps.add(blockedAppsArray[i]);
				}
			}
		}
		
		return blockedApps;
	}
    
    /**
     * Returns null instead of an empty list when nothing matches. Names that are allowed,
     * mandatory or not installed are skipped. System and updated-system apps are skipped when
     * onlyUserApps is set; otherwise they are logged and included.
     */
    public static ArrayList<String> getBlacklistedAndInstalledApps(boolean onlyUserApps){
    	PackageManager pm = ApptecClientService.instance.getPackageManager();
    	ArrayList<String> ret = new ArrayList<String>(20);
    	ArrayList<String> blacklistedApps = getBlacklistedApps();
    	ArrayList<String> localMandatoryPackages = getMandatoryPackages();
    	
    	// Allowed names include everything in "installedApps", so packages installed through this
    	// class are never reported here.
    	List<String> wl = getWhitelistedApps();
    	
    	for (int i = 0; i < blacklistedApps.size(); i++) {
    		String packagename = blacklistedApps.get(i);
    		if (wl.contains(packagename) || localMandatoryPackages.contains(packagename)) {
    			continue;
    		}
    		PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packagename, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
    		// The system flag and the updated-system flag are tested separately with bit masks, so
    		// a package that carries either flag is affected by onlyUserApps.
    		if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
    			// this app is a system app
    			if (onlyUserApps) {
    				continue;
    			} else {
    				Log.e("BelneNor: info", "a system app that has been blacklisted is installed on the device:" + packagename);
    			}
    		}
    		if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
    			if (onlyUserApps) {
    				continue;
    			} else {
    				Log.e("BelneNor: info", "a updated system app that has been blacklisted is installed on the device:" + packagename);
    			}
    		}
    		ret.add(packagename);
    	}
    	if (ret.size() == 0) {
    		ret = null;
    	}
    	return ret;
	}
    
    /**
     * The result can contain duplicates, because only names from "installedApps" are checked
     * before adding. Order matters: the derived assignments see the fixed list, helper packages,
     * profile and unblocked names, but not the mandatory, catalog, enabled or launcher names added
     * after them.
     */
    public static ArrayList<String> getWhitelistedApps(){
    	String whitelistedCSV = ApptecPreferences.loadProfileSetting("apps-whitelist");
    	if(whitelistedCSV == null || whitelistedCSV.equals("")){
    		whitelistedCSV = "";
    	}
    	
    	String[] whitelisteddApps = whitelistedCSV.split(";");
    	// Copied because the fixed-size list from Arrays.asList would throw on add.
    	ArrayList<String> list = new ArrayList<String>(ApptecAppManagement.appWhitelist);
    	
    	//AnyConnect
    	if(AnyConnectHelper.isAnyConnectVPNProfilesAvailable()){
    		// Package names from AnyConnectHelper are added only while its profile check returns
    		// true, and null entries are skipped.
    		String[] anyConnects = AnyConnectHelper.packageNames;
        	for (int i = 0; i < anyConnects.length; i++) {
    			if(anyConnects[i] != null){
    				list.add(anyConnects[i]);
    			}
    		}	
    	}
    	
    	//Touchdown
    	
    	boolean touchDownStatus = ApptecPreferences.loadProfileSettingAsBoolean("touchdown-active", false);
    	// ApptecTouchDownHelper names are added only when the profile's boolean switch is true
    	// (default false), and null entries are skipped.
    	if(touchDownStatus){
    		String[] touchdowns = ApptecTouchDownHelper.getTouchDownPackagenames();
    		for (int i = 0; i < touchdowns.length; i++) {
    			if(touchdowns[i] != null){
    				list.add(touchdowns[i]);
    			}
    		}
    	}
		
    	//Profile List
    	for (int i = 0; i < whitelisteddApps.length; i++) {
			// Splitting "" gives a single empty piece, which the length test skips, so a missing
			// setting adds nothing.
			if(whitelisteddApps[i] != null && whitelisteddApps[i].length() > 0){
				list.add(whitelisteddApps[i]);
			}
		}
    	
    	ArrayList<String> unblockedApps = getUnblockedApps();
    	list.addAll(unblockedApps);
    	// Derived names are added after the profile lists, so pairings such as dialer and contacts
    	// apply to names that came from either source.
    	list.addAll(getManufacturerSpecificAssignments(list, true));
		list.addAll(getLegacyAssignments(list, true));
		list.addAll(getMandatoryPackages());// add external apps
		list.addAll(getCatalogPackages());// add external apps
		
		ApkManager apkm = ApkManager.getInstance();
		ArrayList<String> enabledPackages = apkm.getEnabledAppPackages();
		list.addAll(enabledPackages);
		
    	//add the installed apps to whitelist
		JSONObject installedApps = JSONSaver.getCollection("installedApps");
		Iterator<String> iterator = installedApps.keys();
		while(iterator.hasNext()){
			String installedPackage = iterator.next();
			if(installedPackage != null && installedPackage.length() > 0){
				if(!list.contains(installedPackage)){
					list.add(installedPackage);
				}
			}
		}
		
		//add the launchers to the whitelist
		PackageManager pm = ApptecClientService.instance.getPackageManager();
		// Every package with an activity answering ACTION_MAIN with CATEGORY_HOME is allowed,
		// whichever launcher is installed.
		Intent intent = new Intent(Intent.ACTION_MAIN); 
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> launcherList = pm.queryIntentActivities(intent, 0);
		if(launcherList != null) {
			for (ResolveInfo ri : launcherList) {
				if(ri.activityInfo != null) {
					String launcherName = ri.activityInfo.packageName;
					Log.v("BelneNor: ApptecAppManagement", "Add Launcher "+launcherName+" to Whitelist");
					list.add(launcherName);
				}
				else {
					Log.e("BelneNor: ApptecAppManagement", "Unknown Launcher app");
				}
			}
		}
		else {
			Log.e("BelneNor: ApptecAppManagement", "No Launchers found");
		}
    	
    	return list;
    }
    
    /**
     * Adds names only when building an allow list; block-list callers always get an empty list
     * back. The manufacturer is lowercased and matched with contains, so extra text in the
     * reported name still matches.
     */
    private static List<String> getManufacturerSpecificAssignments(List<String> list, boolean whitelist) {
    	String manufacturer = Build.MANUFACTURER.toLowerCase();
    	String model = Build.MODEL;
    	String product = Build.PRODUCT;
    	int sdk = Build.VERSION.SDK_INT;
    	ArrayList<String> manufacturerList = new ArrayList<String>(10);
    	
    	if (whitelist) { // add manufacturer specific stuff to work.
    		if (manufacturer.equalsIgnoreCase("samsung") || manufacturer.contains("samsung")) {

    			// On the first matched manufacturer, the dialer-to-contacts pairing applies only
    			// from API 17 up. The second manufacturer pairs them at every API level.
    			if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    			// the dialer is part of the contacts app, so whitelist both
	    			if (list.contains("com.android.dialer")) {  //Android 4.2+
	    				manufacturerList.add("com.android.contacts");
	    				Log.v("BelneNor: ApptecAppManagement", "Found Dialer in Whitelist => add Contacts App to Whitelist because Dialer App is integrated in Contacs App");
	    			}
    			}
    		}
    		else if (manufacturer.equalsIgnoreCase("huawei") || manufacturer.contains("huawei")) {
    			// the dialer is part of the contacts app, so whitelist both
    			if (list.contains("com.android.dialer")) {
    				manufacturerList.add("com.android.contacts");
    				Log.v("BelneNor: ApptecAppManagement", "Found Dialer in Whitelist => add Contacts App to Whitelist because Dialer App is integrated in Contacs App");
    			}
    		}
    		
    		//add the camera apps to the list if the camera is not blocked
    		boolean blockCamera = ApptecPreferences.loadProfileSettingAsBoolean("security-disableCamera", false);
    		// Camera packages are added on any manufacturer unless the profile disables the
    		// camera.
    		if(!blockCamera){
    			manufacturerList.add("com.sec.android.app.camera");
    			manufacturerList.add("com.android.camera");
    		}
    	}
    	return manufacturerList;
	}

	/**
	 * Adds a companion only when it is missing from the list. The browser pairing applies to both
	 * kinds of list; the dialer pairing applies only to allow lists. Example: a list holding the
	 * standard browser gains the second browser package.
	 */
	private static List<String> getLegacyAssignments(List<String> list, boolean whitelist) {
		ArrayList<String> legacyList = new ArrayList<String>(5);
		//the Samsung browser follows the standard browser
		if (list.contains("com.google.android.browser")) {
			if (!list.contains("com.sec.android.app.sbrowser")) {
				legacyList.add("com.sec.android.app.sbrowser");
			}
		}
		
		//a whitelisted standard dialer also whitelists the Samsung dialer
		if (whitelist) {
			if (list.contains("com.android.dialer")) {
				if (!list.contains("com.sec.yosemite.phone")) {
					legacyList.add("com.sec.yosemite.phone");
				}
			}
		}
		return legacyList;
	}
	
	/*
     * other
     */
    
    public static List<String> getNotWhitelistedApps(boolean onlyUserApps, boolean launchableSystemApps){
    	// Returns installed package names that getWhitelistedApps does not allow, or null when
    	// none remain. With onlyUserApps false, every installed package is a candidate. With it
    	// true, blocked apps are always candidates, plain user apps are candidates unless
    	// mandatory, and system apps are candidates only when launchableSystemApps is set and they
    	// have a launch intent.
    	PackageManager pm = ApptecClientService.instance.getPackageManager();
    	List<String> blockedApps = getBlockedApps();
    	List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
    	ArrayList<String> userInstalledApps = new ArrayList<String>(20);
    	ArrayList<String> localMandatoryPackages = getMandatoryPackages();
    	
    	for(ApplicationInfo ai : installedApps){
    		if(onlyUserApps){
    			boolean isBlockedApp = blockedApps.contains(ai.packageName);
    			if(isBlockedApp){
    				// Blocked apps skip the system and mandatory tests, but the allow-list removal
    				// below still takes them out if they are also allowed.
    				userInstalledApps.add(ai.packageName); //add always
    			}
    			else {
    				int systemApp = ai.flags & ApplicationInfo.FLAG_SYSTEM;
    	    		int updatedSystemApp = ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    	    		
    	    		if(systemApp != ApplicationInfo.FLAG_SYSTEM && updatedSystemApp != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP){
        				if (!localMandatoryPackages.contains(ai.packageName)){
        					userInstalledApps.add(ai.packageName);
        				}
        			}
    	    		else {
    	    			if(launchableSystemApps){
		    				try {
		    					Intent launchIntent = pm.getLaunchIntentForPackage(ai.packageName);
		    					if(launchIntent != null){
		    			    		//launchable system app
		    			    		userInstalledApps.add(ai.packageName);
		    					}
		    				}
		    				catch (Exception e){
		    					e.printStackTrace();
		    				}
	    	    		}
    	    		}
    			}
    		}
    		else {
    			userInstalledApps.add(ai.packageName);
    			Log.v("BelneNor: ApptecAppManagement", "Package "+ai.packageName+" is in the App Catalog => don't block !");
    		}
		}
		
		ArrayList<String> whitelisteddApps = getWhitelistedApps();
    	
		for (int i = 0; i < whitelisteddApps.size(); i++) {
			String packagename = whitelisteddApps.get(i);
			// remove(Object) deletes only the first occurrence. That is enough because
			// getInstalledApplications lists each package once.
			if(userInstalledApps.contains(packagename)){
				userInstalledApps.remove(packagename);
			}
		}

		if(userInstalledApps.size() == 0){
			userInstalledApps = null;
		}
    	return userInstalledApps;
    }
    
    /**
     * Null means "apps-mandatory" has not been parsed yet. initMandatoryApps assigns this field
     * and both companion structures together.
     */
    private static ArrayList<String> mandatoryPackages = null;
    private static ArrayList<String> mandatoryPlaystoreApps = new ArrayList<String>();
    /**
     * Each value holds [identifier, source, url, versioncode, apksize, options, original profile
     * entry], keyed by identifier.
     */
    private static HashMap<String, String[]> mandatoryInhouseApps = new HashMap<String, String[]>();// identifier, appdata
    
    /**
     * Catalog counterpart of the mandatory fields, filled together by initCatalogApps with the
     * same value layout.
     */
    private static ArrayList<String> catalogPackages = null;
    private static ArrayList<String> catalogPlaystoreApps = new ArrayList<String>();
    private static HashMap<String, String[]> catalogInhouseApps = new HashMap<String, String[]>();// identifier, appdata
    
    /**
     * Parses "apps-mandatory" once. Later calls return at once until clearCatalogMandatoryCache
     * resets the list. Inhouse entries that fail to decode, or lack any of the six keys, are
     * silently skipped. Example: "a;inhouse!…" gives packages [a, id], store list [a] and map {id:
     * data}.
     */
    public static void initMandatoryApps(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	if(mandatoryPackages != null){
    		semaphore.release();
    		return;
    	}
		String mandatoryCSV = ApptecPreferences.loadProfileSetting("apps-mandatory");
		if(mandatoryCSV == null || mandatoryCSV.equals("")){
			mandatoryPackages = new ArrayList<String>(0);
			mandatoryPlaystoreApps = new ArrayList<String>(0);
			mandatoryInhouseApps = new HashMap<String, String[]>(0);
			semaphore.release();
			return;
		}
		else {
			String[] mandatoryApps = mandatoryCSV.split(";");
			mandatoryPackages = new ArrayList<String>(mandatoryApps.length);
			mandatoryPlaystoreApps = new ArrayList<String>(mandatoryApps.length);
			mandatoryInhouseApps = new HashMap<String, String[]>(mandatoryApps.length);
			for (int i = 0; i < mandatoryApps.length; i++) {
				String packagename = mandatoryApps[i];
				
				// The marker is searched anywhere in the entry, not just at its start, and replace
				// below removes every occurrence of it.
				if(packagename.indexOf("inhouse!") == -1){
					/*
					 * playstore app
					 */
					mandatoryPlaystoreApps.add(packagename);
					mandatoryPackages.add(packagename);
				}
				else {
					/*
					 * inhouse app: base64 encoded JSON after the "inhouse!" prefix
					 */
					try {
						String base64encodedInhouseInfo = packagename.replace("inhouse!", "");
						// The payload is decoded with NO_WRAP and parsed as JSON. A later entry
						// with the same identifier overwrites the map value, but both are still
						// added to mandatoryPackages.
						String json = new String(Base64.decode(base64encodedInhouseInfo, Base64.NO_WRAP));
						JSONObject inhouseData = new JSONObject(json);
						String[] data = new String[]{inhouseData.getString("identifier"), inhouseData.getString("source"),
								inhouseData.getString("url"), inhouseData.getString("versioncode"),
								inhouseData.getString("apksize"), inhouseData.getString("options"), packagename};
						mandatoryInhouseApps.put(data[0], data);
						mandatoryPackages.add(data[0]);
					}
					catch (Exception e){
					}
				}
			}
			semaphore.release();
			return;
		}
    }
    
    /**
     * Same parsing as initMandatoryApps, applied to the "apps-catalog" setting and the catalog
     * fields.
     */
    public static void initCatalogApps(){
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	if(catalogPackages != null){
    		semaphore.release();
    		return;
    	}
		String catalogCSV = ApptecPreferences.loadProfileSetting("apps-catalog");
		if(catalogCSV == null || catalogCSV.equals("")){
			catalogPackages = new ArrayList<String>(0);
			catalogPlaystoreApps = new ArrayList<String>(0);
			catalogInhouseApps = new HashMap<String, String[]>(0);
			semaphore.release();
			return;
		}
		else {
			String[] catalogApps = catalogCSV.split(";");
			catalogPackages = new ArrayList<String>(catalogApps.length);
			catalogPlaystoreApps = new ArrayList<String>(catalogApps.length);
			catalogInhouseApps = new HashMap<String, String[]>(catalogApps.length);
			for (int i = 0; i < catalogApps.length; i++) {
				String packagename = catalogApps[i];
				
				if(packagename.indexOf("inhouse!") == -1){
					/*
					 * playstore app
					 */
					catalogPlaystoreApps.add(packagename);
					catalogPackages.add(packagename);
				}
				else {
					/*
					 * inhouse app: base64 encoded JSON after the "inhouse!" prefix
					 */
					try {
						String base64encodedInhouseInfo = packagename.replace("inhouse!", "");
						String json = new String(Base64.decode(base64encodedInhouseInfo, Base64.NO_WRAP));
						JSONObject inhouseData = new JSONObject(json);
						String[] data = new String[]{inhouseData.getString("identifier"), inhouseData.getString("source"),
								inhouseData.getString("url"), inhouseData.getString("versioncode"),
								inhouseData.getString("apksize"), inhouseData.getString("options"), packagename};
						catalogInhouseApps.put(data[0], data);
						catalogPackages.add(data[0]);
					}
					catch (Exception e){
					}
				}
			}
			semaphore.release();
			return;
		}
    }
    
    /**
     * initCatalogApps takes and releases the semaphore itself, so it must run before the acquire
     * here. The shared list is returned without copying, so callers that change it must copy it
     * first. An interrupted acquire returns an empty list.
     */
    public static ArrayList<String> getCatalogPackages(){
    	initCatalogApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ArrayList<String>(0);
		}
    	ArrayList<String> list = ApptecAppManagement.catalogPackages;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Same locking pattern as getCatalogPackages, for the store entries of the catalog.
     */
    private static ArrayList<String> getCatalogPlayStoreApps(){
    	initCatalogApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ArrayList<String>(0);
		}
    	ArrayList<String> list = ApptecAppManagement.catalogPlaystoreApps;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Returns the shared map of parsed inhouse catalog entries, using the same pattern.
     */
    private static HashMap<String, String[]> getCatalogInhouseApps(){
    	 initCatalogApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new HashMap<String, String[]>(0);
		}
    	HashMap<String, String[]> list = ApptecAppManagement.catalogInhouseApps;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Returns the shared mandatory list after lazy parsing. getBlacklistedApps and
     * getWhitelistedApps only read it.
     */
    public static ArrayList<String> getMandatoryPackages(){
    	initMandatoryApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ArrayList<String>(0);
		}
    	ArrayList<String> list = ApptecAppManagement.mandatoryPackages;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Store entries of the mandatory list. getMandatoryButNotInstalledApps copies this list before
     * changing it.
     */
    private static ArrayList<String> getMandatoryPlayStoreApps(){
    	initMandatoryApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ArrayList<String>(0);
		}
    	ArrayList<String> list = ApptecAppManagement.mandatoryPlaystoreApps;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Parsed inhouse mandatory entries, keyed by identifier and copied by their only caller before
     * changes.
     */
    private static HashMap<String, String[]> getMandatoryInhouseApps(){
    	initMandatoryApps();
    	try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new HashMap<String, String[]>(0);
		}
    	HashMap<String, String[]> list = ApptecAppManagement.mandatoryInhouseApps;
    	semaphore.release();
    	return list;
    }
    
    /**
     * Works on copies of the mandatory lists and removes what is satisfied. A store app is
     * satisfied once installed, and an inhouse app once its installed versionCode reaches the
     * required one. Returns null when nothing is missing; otherwise the original inhouse entries
     * come first, then store names. Example: required versioncode 5 with 4 installed keeps that
     * app in the result.
     */
    public static String[] getMandatoryButNotInstalledApps(){
    	PackageManager pm = ApptecClientService.instance.getPackageManager();
		
		boolean googleAccountAvailable = ApptecDeviceInfo.isGoogleAccountAvailable(null);

		List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
		
		ArrayList<String> mandatoryPlayStoreApps = new ArrayList<String>(getMandatoryPlayStoreApps());
		HashMap<String, String[]> mandatoryInHouseApps = new HashMap<String, String[]>(getMandatoryInhouseApps());
		
		for(ApplicationInfo ai : installedApps){
			
			if(mandatoryPlayStoreApps.contains(ai.packageName)){
				mandatoryPlayStoreApps.remove(ai.packageName);
			}
			
			if(mandatoryInHouseApps.containsKey(ai.packageName)){
				String[] inhouseData = mandatoryInHouseApps.get(ai.packageName);
				try {
					PackageInfo installedAppInfo = pm.getPackageInfo(ai.packageName, 0);
					
					//test if app is readable
	        		try {
	        			// The installed APK at sourceDir must be readable and at least 10 bytes
	        			// long. Otherwise the installed copy is ignored and the app stays in the
	        			// result.
	        			FileInputStream fis = new FileInputStream(ai.sourceDir);
	        			long filesize = fis.getChannel().size();
	        			fis.close();
	        			if (filesize < 10) { // 0 => invalid package, 1 => wrong data : < 10 will be always invalid
	        				Log.e("BelneNor: ApptecAppManagement","Installed inhouse app "+ai.packageName+" has an invalid filesize "+filesize);
	        				continue; // ignore the installed version
	        			}
					} catch (Exception e) {
						Log.e("BelneNor: ApptecAppManagement","Installed inhouse app "+ai.packageName+" is invalid");
						e.printStackTrace();
						continue; // ignore the installed version
					}
					
					// The versioncode text is parsed with Integer.valueOf. A non-numeric value
					// throws NumberFormatException, which the NameNotFoundException handler does
					// not catch, so it leaves this method.
					if(installedAppInfo.versionCode >= Integer.valueOf(inhouseData[3])){
						mandatoryInHouseApps.remove(ai.packageName);
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			
		}
		
		if(!googleAccountAvailable){
			// With no account, store apps are not reported as missing at all, so only inhouse apps
			// can be returned.
			mandatoryPlayStoreApps.clear();
		}

		String[] ret = null;
		if(mandatoryInHouseApps.size() == 0 && mandatoryPlayStoreApps.size() == 0){// mandatory none not installed
			ret = null;
		}
		else {
			ret = new String[mandatoryInHouseApps.size()+mandatoryPlayStoreApps.size()];
			int i = 0;
			if(mandatoryInHouseApps.size() > 0){
				Iterator<String> iterator = mandatoryInHouseApps.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					// Slot 6 holds the untouched profile entry, so callers get back the same
					// "inhouse!" text the profile used. Map iteration order is not defined.
					ret[i] = mandatoryInHouseApps.get(key)[6];// = original profile entry
					i++;
				}
			}
			
			if(mandatoryPlayStoreApps.size() > 0){
				for (int j = 0; j < mandatoryPlayStoreApps.size(); j++) {
					ret[i] = mandatoryPlayStoreApps.get(j);
					i++;
				}
			}
		}
		return ret;
    }
    
    /*
     * DEP App History
     */
    
    public static final String SAVETAG_DEFAULT = "";
    
    /**
     * Separate from the queue semaphore, so history calls never wait on queue or catalog work.
     */
    private static Semaphore appInstallHistorySemaphore = new Semaphore(1, true);
    /**
     * Maps a save tag to its package names. It is loaded lazily from the "appInstallHistory"
     * collection under the history semaphore.
     */
    private static HashMap<String, Vector<String>> appInstallHistory = null;
    
    /**
     * Adds the package under the tag, with a null tag replaced by SAVETAG_DEFAULT. A package
     * already under that tag is ignored. After every change the whole map is written back.
     */
    public static void saveInstalledAppInHistory(String packagename, String saveTag){
    	if(saveTag == null){
    		Log.d("ApptecAppManagement::saveInstalledAppInHistory", "using default save tag");
    		saveTag = SAVETAG_DEFAULT;
    	}
    	
		try {
			appInstallHistorySemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(appInstallHistory == null){
			appInstallHistory = getInstalledAppHistoryFromMemory();
		}
		try{
			Log.d("ApptecAppManagement::saveInstalledAppInHistory", "putting package "+packagename+" into history list for tag "+saveTag);
			if(appInstallHistory.containsKey(saveTag)){
				//tag already exists
				Vector<String> packages = appInstallHistory.get(saveTag);
				// A tag mapped to null gets a new vector holding just this package, which the put
				// below stores.
				if(packages == null){
					Log.e("ApptecAppManagement::saveInstalledAppInHistory", "packages vector for saveTag "+saveTag+" is null");
					packages = new Vector<String>(1);
					packages.add(packagename);
				}
				else {
					if(packages.contains(packagename)){
						Log.e("ApptecAppManagement::saveInstalledAppInHistory", "packages "+packagename+" already exists in vector for saveTag "+saveTag+" is null");
						appInstallHistorySemaphore.release();
						return;
					}
					packages.add(packagename);
				}
				appInstallHistory.put(saveTag, packages);
			}
			else {
				//create new list
				Vector<String> packages = new Vector<String>(1);
				packages.add(packagename);
				appInstallHistory.put(saveTag, packages);
			}
			// Runs while the history permit is held, so the saved JSON matches the map as of this
			// change.
			saveInstalledAppHistoryInMemory();
		} catch (Exception e){
			e.printStackTrace();
		}
		appInstallHistorySemaphore.release();
    }
    
    /**
     * Unlike the other history methods, a null tag is refused here instead of falling back to
     * SAVETAG_DEFAULT.
     */
    public static void removeListFromHistory(String saveTag){
    	if(saveTag == null){
    		Log.d("ApptecAppManagement::removeListFromHistory", "tag was null, can't delete with null tag");
    		return;
    	}
    	
		try {
			appInstallHistorySemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(appInstallHistory == null){
			appInstallHistory = getInstalledAppHistoryFromMemory();
		}
		try{
			Log.d("ApptecAppManagement::removeAppFromHistory", "removing list for tag "+saveTag+" from history");
			if(!appInstallHistory.containsKey(saveTag)){
				//tag doesn't exist
				appInstallHistorySemaphore.release();
				return;
			}
			appInstallHistory.remove(saveTag);
			saveInstalledAppHistoryInMemory();
		} catch (Exception e){
			e.printStackTrace();
		}
		appInstallHistorySemaphore.release();
    }
    
    /**
     * Removes one occurrence of the package under the tag. A tag left with an empty vector is
     * omitted when the map is written back, so it is gone after the next load.
     */
    public static void removeAppFromHistory(String packagename, String saveTag){
    	if(saveTag == null){
    		Log.d("ApptecAppManagement::removeAppFromHistory", "using default save tag");
    		saveTag = SAVETAG_DEFAULT;
    	}
    	
		try {
			appInstallHistorySemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(appInstallHistory == null){
			appInstallHistory = getInstalledAppHistoryFromMemory();
		}
		try{
			Log.d("ApptecAppManagement::removeAppFromHistory", "removing package "+packagename+" from history list for tag "+saveTag);
			if(!appInstallHistory.containsKey(saveTag)){
				//tag doesn't exist
				appInstallHistorySemaphore.release();
				return;
			}
			Vector<String> packages = appInstallHistory.get(saveTag);
			if(packages == null){
				Log.e("ApptecAppManagement::removeAppFromHistory", "packages vector for saveTag "+saveTag+" is null");
				appInstallHistory.remove(saveTag);
			}
			else {
				if(packages.contains(packagename)){
					int removeIndex = packages.indexOf(packagename);
					packages.remove(removeIndex);
				}
			}
			saveInstalledAppHistoryInMemory();
		} catch (Exception e){
			e.printStackTrace();
		}
		appInstallHistorySemaphore.release();
    }
    
    /**
     * Reads a copy through getInstalledAppHistory, so the check does not hold the history permit
     * while it runs.
     */
    public static boolean isAppInInstalledAppHistory(String packagename, String saveTag){
    	if(saveTag == null){
    		Log.d("ApptecAppManagement::isAppInInstalledAppHistory", "using default save tag");
    		saveTag = SAVETAG_DEFAULT;
    	}
    	Vector<String> history = getInstalledAppHistory(saveTag);
    	if(history != null){
    		return history.contains(packagename);
    	}
    	return false;
    }
    
    /**
     * Returns a copy of the tag's vector, or null when the tag is missing or maps to null. The
     * caller may change the copy without affecting the stored history.
     */
    public static Vector<String> getInstalledAppHistory(String saveTag){
    	Vector<String> packages = null;
    	try {
			appInstallHistorySemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	if(appInstallHistory == null){
			appInstallHistory = getInstalledAppHistoryFromMemory();
		}
		try{
			if(appInstallHistory != null && appInstallHistory.containsKey(saveTag)){
				Vector<String> mpackages = appInstallHistory.get(saveTag);
				if(mpackages != null){
					packages = (Vector<String>) mpackages.clone();// clone object so that no race conditions will occur while reading it
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		appInstallHistorySemaphore.release();
    	return packages;
    }
    
    /**
     * Must be called with the history semaphore held. Tags whose vector is null or empty are left
     * out. If building the JSON throws, the partly built object is still saved.
     */
    private static void saveInstalledAppHistoryInMemory(){
    	String name = "appInstallHistory";
    	JSONObject history = new JSONObject();
    	try {
	    	Iterator<String> iterator = appInstallHistory.keySet().iterator();
	    	while(iterator.hasNext()){
	    		String lSaveTag = iterator.next();
	    		JSONArray packages = new JSONArray();
	    		Vector<String> lPackages = appInstallHistory.get(lSaveTag);
	    		if(lPackages != null && lPackages.size() != 0){
	    			Iterator<String> iterator2 = lPackages.iterator();
	    			while(iterator2.hasNext()){
	    				String lPackageName = iterator2.next();
	    				packages.put(lPackageName);
	    			}
	    			history.put(lSaveTag, packages);
	    		}
	    	}
    	} catch (Exception e){
			e.printStackTrace();
		}
    	JSONSaver.saveCollection(name, history);
    }
    
    /**
     * Tags whose arrays are empty are dropped. An element that throws stops the loop, keeping the
     * tags read before it. A missing collection yields an empty map.
     */
    private static HashMap<String, Vector<String>> getInstalledAppHistoryFromMemory(){
    	try {
    		String name = "appInstallHistory";
    		JSONObject history = JSONSaver.getCollection(name);
    		if(history == null){
    			history = new JSONObject();
    		}
    		HashMap<String, Vector<String>> mInstallHistory = new HashMap<String, Vector<String>>(history.length());
    		try {
				Iterator<String> iterator = history.keys();
				while(iterator.hasNext()){
					String saveTag = iterator.next();
					JSONArray packages = history.getJSONArray(saveTag);
					if(packages != null && packages.length() > 0){
						Vector<String> packagesVector = new Vector<String>(packages.length());
						for (int i = 0; i < packages.length(); i++) {
							packagesVector.add(packages.getString(i));
						}
						mInstallHistory.put(saveTag, packagesVector);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		return mInstallHistory;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return new HashMap<String, Vector<String>>();
    }
}
