/*
 * Manages a Knox work container for the device-management client on top of the SAFE layer in
 * SafeFunctions: licensing, startup checks, creation, applying policy from stored profile
 * settings, deletion, and handing the container's account and app policies to other code. The work
 * is ordered. activateKnox starts a background thread that fetches a license key from the console
 * server and passes it to the Knox license manager. init succeeds only once device admin, SAFE and
 * the knoxActivated preference are in place, and until then the public container methods only log.
 * Creation is asynchronous: a receiver is registered, a request id is stored, and the matching
 * status broadcast either starts SetProfileTask or reports the mapped error code; the semaphores
 * and attempt counter are static and outlive resetInstance.
 */
package com.belnenor.android.mdm.safe.helpers;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.PasswordPolicy;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.model.ApptecProfile;
import com.belnenor.android.mdm.safe.receivers.ApptecBroadcastReceiver;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxFunctions  {

	// make singleton
	private static KnoxFunctions instance = new KnoxFunctions();
	
	//SEMAPHORES
	private static Semaphore containerSem = new Semaphore(1);
	/**
	 * Static, so one permit is shared by every instance, including one made by resetInstance.
	 * activateKnox takes it with tryAcquire, and either the cooldown branch or the activation
	 * thread gives it back.
	 */
	private static Semaphore activateSemaphore = new Semaphore(1);
	/**
	 * Counts license activation calls made by the activation thread. It is static, so it survives
	 * resetInstance, and only setKnoxActivationStatus with a true status sets it back to 0.
	 */
	private static int activationAttemptCount = 0;
	
	//Timestamps
	private long lastKnoxActivationTry = -1L;
	/**
	 * Time in ms of the last ACTIVATEKNOX broadcast sent by init; starting at 0 lets the first
	 * broadcast through.
	 */
	private long lastActivityBroadcastSent = 0;
	/**
	 * Time in ms of the last container creation attempt admitted by createContainer; the 10-second
	 * window is measured from here.
	 */
	private long lastContainerCreationAttempt = 0;


	/**
	 * Set only at the end of a fully successful init and cleared by uninit; the public container
	 * methods check it through isInited before they touch ekm.
	 */
	private boolean initCalled = false;
	/**
	 * Knox manager obtained in init; it is assigned only after SAFE is initialized and active, and
	 * every container lookup goes through it.
	 */
	private EnterpriseKnoxManager ekm;

	private String TAG = "KnoxFunctions";

	/**
	 * Knox version stored by init, -1 until then. The thresholds in this class follow the existing
	 * comments, where 2000 stands for 2.0 and 2300 for 2.3.
	 */
	private int knoxVersion = -1;

	/**
	 * Request id returned by KnoxContainerManager.createContainer; mCreationStatusReceiver acts
	 * only on a status broadcast whose requestId equals it.
	 */
	private int mRequestid = -1;

	private String knoxKey = null;
	private long knoxKeyUpdateTime = 0;
	
	/**
	 * Each construction, including the one at class load and every resetInstance, writes
	 * knoxActivated as false, so a fresh instance starts out unactivated in preferences.
	 */
	private KnoxFunctions() {
		
		ApptecPreferences.savePreference("knoxActivated", "false");
	}
	
	/**
	 * Replaces the singleton, so initCalled, knoxVersion, ekm, mRequestid and the timestamps
	 * return to their defaults; the static semaphores and the attempt counter are not reset.
	 */
	public static void resetInstance() {
		
		instance = new KnoxFunctions();
	}

	public static KnoxFunctions getInstance() {
		
		return instance;
	}
	
	public static int getActivationAttemptCount() {
		
		return activationAttemptCount;
	}

	/**
	 * Reads knoxActivated, loading preferences first on demand; in this class the flag is written
	 * only by the constructor and setKnoxActivationStatus.
	 */
	public static boolean isKnoxActivated(Context c) {
		
		if (!ApptecPreferences.isPreferencesLoaded()) {
			
			ApptecPreferences.loadPreferences(c);
		}
		
		boolean knoxActivated = ApptecPreferences.getPreferenceAsBoolean("knoxActivated", false, true);
		return knoxActivated;
	}
	
	/**
	 * Persists the activation flag and returns the result of savePreference. Only a true status
	 * clears activationAttemptCount, so attempts keep adding up until a true status is saved.
	 */
	public static boolean setKnoxActivationStatus(Context c, boolean status) {
		
		if (!ApptecPreferences.isPreferencesLoaded()) {
			ApptecPreferences.loadPreferences(c);
		}
		
		boolean saveStatus;

		if (status) {
			
			Log.d("KnoxFunctions:setKnoxActivationStatus", "status enabled");
			saveStatus = ApptecPreferences.savePreference("knoxActivated", "true");
			activationAttemptCount = 0;
		} else {

			Log.d("KnoxFunctions:setKnoxActivationStatus", "status disabled");
			saveStatus = ApptecPreferences.savePreference("knoxActivated", "false");
		}
		return saveStatus;
	}
	
	/**
	 * Zero lies far in the past in epoch milliseconds, so the next activateKnox passes the
	 * 5-minute check even without noCooldown.
	 */
	public void resetKnoxActivationCooldown() {
		
		lastKnoxActivationTry = 0;
	}
	
	/**
	 * Checks the preconditions, then starts ActivateKnoxThread, which does the network request and
	 * the license call. A true result means an attempt was started or one is already running, not
	 * that Knox is active. False comes from a failed precondition or a cooldown that hasn't
	 * finished.
	 */
	public boolean activateKnox(Context c, boolean noCooldown) {
		
		String logTag = "KnoxFunctions:ActivateKnoxThread:activateKnox";
		boolean success = true;

		// This only logs. knoxVersion stays -1 until init has set it, so without init the version
		// check below fails anyway.
		if (!initCalled) {
			
			Log.e(logTag, "Can't activate knox, knox functions haven't been inited yed");
		}
		
		if (knoxVersion < 2000) {
			
			Log.e(logTag, "Can't activate knox for version < 2");
			success = false;
		} else if (c == null) {
			
			Log.e(logTag, "Can't activate without context");
			success = false;
		} else {
			
			if (!ApptecPreferences.isPreferencesLoaded()) {
				ApptecPreferences.loadPreferences(c);
			}
			
			// Activation is skipped entirely when the profile does not enable the Knox container.
			boolean isKnoxContainerEnabled = ApptecPreferences.getPreferenceAsBoolean("knoxcontainerenabled", false);
			
			if (!isKnoxContainerEnabled) {

				Log.e(logTag, "KNOX isn't used, cancel KNOX activation");
				success = false;
			} else if (!ApptecDeviceInfo.isDeviceAdminEnabled(c)) {

				Log.e(logTag, "DeviceAdmin must be enabled before activating knox functions");
				success = false;
			} else if (!ApptecDeviceInfo.isInternetConnectionAvailable(c)) {

				Log.e(logTag, "KNOX functions can't be activated without an internet connection");
				success = false;
			} else {
				
				// only try to activate knox, if there is no other activation started
				if (activateSemaphore.tryAcquire()) {
					
					long time = System.currentTimeMillis();
					
					// only try to activate knox, if cooldown is finished
					if (noCooldown || (time - lastKnoxActivationTry) >= 300000) {
						
						// The timestamp is stored before the thread starts, so a failed attempt
						// still starts a new 5-minute cooldown.
						lastKnoxActivationTry = time;
						
						ActivateKnoxThread akt = new ActivateKnoxThread(c);
						akt.start();
					} else {
						
						// Remaining wait in ms. If the last try was 100 s ago, 300000 - 100000 =
						// 200000, and integer division gives 200000 / 1000 / 60 = 3, so the log
						// says 3 minutes. With 40 s left, minutes is 0 and seconds is 40.
						long cooldownInMilliseconds = 300000 - (time - lastKnoxActivationTry);
						int minutes = Math.round(cooldownInMilliseconds / 1000 / 60);
						
						if (minutes == 0) {
							
							int seconds = Math.round(cooldownInMilliseconds / 1000);
							Log.v(logTag, "Can't activate knox, cooldown in " + seconds + " seconds");
						} else {
							
							Log.v(logTag, "Can't activate knox, cooldown in " + minutes + " minutes");
						}
						
						// The permit has to be returned here because no thread was started to
						// release it; otherwise every later activateKnox would hit the
						// already-acquired branch.
						activateSemaphore.release();
						success = false;
					}
				} else {
					
					// success stays true in this branch; the running attempt keeps the permit
					// until its thread finishes.
					Log.e(logTag, "sem is already acquired");
				}
			}
		}
		
		return success;
	}

	/**
	 * Worker that fetches the license key from the console server and hands it to the Knox license
	 * manager. It reads the outer instance's knoxVersion and owns the activateSemaphore permit
	 * taken by activateKnox, which each exit branch below releases.
	 */
	private class ActivateKnoxThread extends Thread {
		
		private Context c = null;
		
		public ActivateKnoxThread(Context c) {
			
			this.c = c;
		}

		@Override
		public void run() {
			
			String logTag = "KnoxFunctions:ActivateKnoxThread:run";
			
			// The checks from activateKnox are repeated on this thread, and each failing one
			// releases the permit.
			if (knoxVersion < 2000) {
				
				Log.e(logTag, "Can't activate KNOX");
				activateSemaphore.release();
			} else if (!ApptecDeviceInfo.isDeviceAdminEnabled(c)) {

				Log.e(logTag, "Can't activate KNOX, device admin is disabled");
				activateSemaphore.release();
			} else if (!ApptecDeviceInfo.isInternetConnectionAvailable(c)) {

				Log.e(logTag, "Knox functions can't be activated without an internet connection");
				activateSemaphore.release();
			} else {
				
				String key = null;
				
				// get uris for knox activation request
				if (!ApptecPreferences.isPreferencesLoaded()) {
					ApptecPreferences.loadPreferences(c);
				}

				// The server URL comes from the stored profile and the id from preferences; if
				// either is missing, the attempt ends.
				String consoleUrl = ApptecPreferences.loadProfileSetting("server-consoleUrl", null);

				String apptecId = ApptecPreferences.getPreference("apptecId", null);

				if (consoleUrl == null || apptecId == null) {

					Log.e(logTag, "Knox functions can't be activated without valid console url or apptecdd");
					activateSemaphore.release();
				} else {
					
					// add "/" to url if missing
					if (!consoleUrl.substring(consoleUrl.length() - 1).equals("/")) {
						
						// Guarantees a single slash before the path. For example, a value ending
						// in "console" becomes "console/safe/knoxkey" below.
						consoleUrl += "/";
					}
					
					// The += also changes consoleUrl itself; only urlString is used afterwards.
					String urlString = consoleUrl += "safe/knoxkey";
					
					// Form-encoded body with the single field apptecid. The Content-Length below
					// is its byte count in the platform default charset.
					String urlParameters = "apptecid=" + apptecId;
					
					// receive knox key
					try {
						
						URL url = new URL(urlString);
							
						HttpURLConnection urlConnection = null;  
						urlConnection = (HttpURLConnection) url.openConnection();
					
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
						
						
						// POST DATA
						urlConnection.setDoInput (true);
						urlConnection.setDoOutput (true);
						urlConnection.setUseCaches (false);
						
						// setDoOutput(true) has to be set before getOutputStream, which sends the
						// body; closing the stream finishes the body before the response is read.
						DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
						wr.writeBytes(urlParameters);
						wr.flush();
						wr.close();
					
						// receive answer.
						InputStream is = urlConnection.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						StringBuilder sb = new StringBuilder();  
						String line = null;  
						
						// Lines are joined without separators, so a JSON body split over several
						// lines still parses as one string.
						while ((line = rd.readLine()) != null) {  
						  sb.append(line);  
						}  
						
						is.close();
						urlConnection.disconnect();
						
						String jsonkey = sb.toString();
						
						// A body of exactly "error" is treated as a refusal and ends the attempt
						// through the catch below.
						if (jsonkey.equals("error")) {
							
							throw new Exception("Server answer invalid");
						}
						
						// A status other than 200 also ends the attempt through the catch.
						int responseCode = urlConnection.getResponseCode();
						
						if (responseCode != HttpURLConnection.HTTP_OK) {
							
							throw new Exception("Request failed, HTTP response code is " + responseCode);
						}
						
						// The answer must be a JSON object with a string field key. Anything else,
						// including a body that isn't an object, throws into the catch.
						JSONObject jsonKeyObject = new JSONObject(jsonkey);
						
						if (!jsonKeyObject.has("key")) {
							
							throw new Exception("Request failed, invalid answer format");
						}
						
						key = jsonKeyObject.getString("key");
					} catch (Exception e) {
						
						// Every failure of the request, the status check or the parsing lands
						// here; the permit is released and run returns without calling the license
						// manager.
						e.printStackTrace();
						
						activateSemaphore.release();
						
						// stop execution
						return;
					}
				
					// activate knox
					if (key == null || key.equals("")) {
						
						// An empty or absent key ends the attempt without calling the license
						// manager.
						Log.e(logTag, "Knox key is invalid");
						activateSemaphore.release();
					} else {
						
						Log.v(logTag, "Try to activate KNOX");
						
						c.getApplicationContext();
						
						// Skips the license call when preferences already mark Knox as activated.
						// This thread never sets that flag, so it changes only through
						// setKnoxActivationStatus or a new instance.
						if (!isKnoxActivated(c)) {
							
							Log.v(logTag, "Activating KNOX");
							
							try {
								
								// ask the user to accept the privacy policy
								Intent broadcast = new Intent();
								// Broadcasts a SHOWTOAST action carrying the message in the msg
								// extra before the license call.
								broadcast.setAction("com.belnenor.android.mdm.safe.SHOWTOAST");
								broadcast.putExtra("msg", "Your administrator requested you to accept the Samsung Privacy Policy");
								c.sendBroadcast(broadcast);
								
								// The license manager is obtained for this thread's context and
								// receives the key fetched above.
								KnoxEnterpriseLicenseManager eklm = KnoxEnterpriseLicenseManager.getInstance(c);
								// Incremented before activateLicense, so a call that throws still
								// counts as an attempt.
								activationAttemptCount++;
								eklm.activateLicense(key);
							} catch (Exception e) {
								
								e.printStackTrace();
							}
						} else {
							
							Log.v(logTag, "KNOX is already activated");
						}
						
						// Reached from both the activated and the not-yet-activated paths, and
						// after any exception from the license call has been caught, so the permit
						// is released in all of these cases.
						activateSemaphore.release();
				    }
				}
			}
		}
	}
	
	/**
	 * Clears only initCalled; knoxVersion, ekm and the other state stay, and the next init runs
	 * all its checks again.
	 */
	public void uninit() {
		
		initCalled = false;
	}
	
    /**
     * Runs the chain of checks only while initCalled is false and returns true at once afterwards.
     * Success needs device admin, a Knox version of at least 2000, an initialized and activated
     * SAFE, a Knox manager and the knoxActivated preference. Any failing step returns false and
     * leaves initCalled false, so callers can call init again later.
     */
    public boolean init(Context c) {
    	
    	String logTag = "KnoxFunctions:ActivateKnoxThread:init";
    	
    	boolean success = true;
    	
    	if (!initCalled) {
	    	// check needed preconditions for initialization
	    	if (!ApptecDeviceInfo.isDeviceAdminEnabled(c)) {
	    		
	    		Log.e(logTag, "DeviceAdmin must be enabled to use Knox Interfaces");
	    		success = false;
	    	} else {
	    		
	    		// A null context falls back to the running ApptecClientService instance; if that
	    		// is missing too, init returns false at once.
	    		if (c == null) {
	    			
	    			// try to get context from client service
	    			if (ApptecClientService.instance == null) {
	    				
	    				Log.e(logTag, "Context is null");
	    				return false;
	    			} else {
	    			
	    				c = ApptecClientService.instance;
	    			}
	    		}
	    		
	    		// knoxVersion is stored even when init fails later, so activateKnox can pass its
	    		// version check before init has completed.
	    		knoxVersion = ApptecDeviceInfo.isSamsungKnoxInstalled(c);
	    		
	    		// Both 0 and -1 count as Knox not present.
	    		if (knoxVersion != 0 && -1 != knoxVersion) {
	
	    			// SAFE must be initialized and activated first; until then Knox init keeps
	    			// returning false.
	    			if (!SafeFunctions.getInstance().init(c)) {
	    				
	    				Log.e(logTag, "couldn't init knox, SafeFunctions aren't inited");
	    				success = false;
	        		} else {
	        			
	        			if (!SafeFunctions.getInstance().isSafeActivated(c)) {
	        				
	        				Log.e(logTag, "SAFE is not activated yet, waiting for SAFE activation");
	        				success = false;
	        			} else {
	
		    				ekm = EnterpriseKnoxManager.getInstance();
		    				
		    				if (ekm == null) {
		    					
		    					Log.e(logTag, "Couldn't get KnoxManager instance");
		    					success = false;
		    				} else {
		        	            
		        	            String ownPackagename = c.getApplicationInfo().packageName;
		        	            
		        	            if (knoxVersion >= 2000) {
		        	            	
			        	            // Until Knox is activated, init asks for activation by
			        	            // broadcast and reports failure; initCalled becomes true only
			        	            // once the knoxActivated preference is set.
			        	            if(!KnoxFunctions.isKnoxActivated(c)) {
			        	            	
			        	            	long time = System.currentTimeMillis();
			        	            	
			        	            	// only send activation broadcast, if the last one is at least 5 seconds ago
			        	            	if (time - lastActivityBroadcastSent > 5000) {
			        	            		
			        	            		// Limited to one broadcast per 5 s. With the last one
			        	            		// at 10000 ms and now at 13000 ms, the gap of 3000 is
			        	            		// not above 5000, so nothing is sent, but init still
			        	            		// returns false.
			        	            		Log.d(logTag, "Broadcast KNOX Activation Request");
			        	            		
			        	            		Intent broadcast = new Intent();
			        						broadcast.setAction("com.belnenor.android.mdm.safe.ACTIVATEKNOX");
			        						c.sendBroadcast(broadcast);
			        						
			        						lastActivityBroadcastSent = time;
			        	            	}
			        	            	success = false;
			        	            } else {
			        	            	
			        	            	// set initCalled
			        	            	initCalled = true;
			        	            }
		        	            } else {
		        	            	
		                            // A detected Knox version below 2000 ends up here.
		                            Log.e(logTag, "Access not granted for package " + ownPackagename + " with KNOX version " + knoxVersion );
		                            success = false;
		        	            }
		    				}
	        			}
	    			}
	    			
	    		} else {
	    			
	    			Log.e(logTag, "Couldn't init Samsung KNOX, KNOX not found on device");
	    			success = false;
	    		}
	    	}
    	}
    	
    	return success;
    }
    
    /**
     * Entry point for profile changes. When the container is enabled in preferences, it configures
     * an existing container; when it is disabled, it removes all containers. A missing container
     * is not created here; that is left to createContainer.
     */
    public void applyProfileRules() {
		
		String logTag = "KnoxFunctions:applyAllProfileRules";
		
		if (!isInited()) {
			
			Log.e(logTag, "knox isn't inited");
		} else {
			
			boolean knoxEnabled = ApptecPreferences.getPreferenceAsBoolean("knoxcontainerenabled", false);
			
			if (knoxEnabled) {
				
				Log.v(logTag, "applying rules for knox container");
				
				// only if knox container is created
				if (!isContainerCreated()) {
					
		    		Log.d(logTag, "container isn't created");
				} else {
					
					Log.d(logTag, "config container");
					configContainer();
				}
			} else {
				
				Log.v(logTag, "remove knox container");
				// Disabling the container in the profile deletes it together with its app install
				// history.
				deleteContainer();
			}
    	}
	}
	
	/**
	 * Reads the knoxpasscode- and knoxrestrictions- profile settings, using the defaults shown,
	 * and applies them to the container's policies on every call. Several settings depend on the
	 * Knox version, and on older versions those parts are skipped and the container keeps its
	 * current values.
	 */
	private void configContainer() {
		
		String logTag = "KnoxFunctions:configContainer";
		
		// getContainer returns the manager whatever its status, so the calls below are made even
		// while the container is locked or being created.
		KnoxContainerManager ecm = getContainer();
		
		if (ecm == null) {
			
			Log.e(logTag, "couldn't get knox container");
		} else {
			
			// get Policy
			boolean fingerprintAllowed = ApptecPreferences.loadProfileSettingAsBoolean("knoxpasscode-allowFingerprint", true);
			boolean irisAllowed = ApptecPreferences.loadProfileSettingAsBoolean("knoxpasscode-allowIris", true);
			int passwordQuality = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-passwordQuality", 0x10000);
			int minimumPasswordLength = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-minimumPasswordLength", 0);
			int timeout = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-maximumInactivityTimeLock", 0);
			int minimumComplexCharacters = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-minimumComplexCharacters", 0);
			int passwordExpirationTimeout = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-passwordExpirationTimeout", 0);
			int historyrestriction = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-historyrestriction", 0);
			int maximumFailedPasswordAttempts = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-maximumFailedPasswordAttempts", 0);
			
			
			boolean allowCamera = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowCamera", true);
			boolean allowNonsecureKeypad = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowNonsecureKeypad", false);
			boolean allowKnoxAppStore = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowKnoxAppStore", false);
			boolean allowPlayStore = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowPlayStore", false);
			boolean allowPlayServices = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowPlayServices", false);
			boolean allowScreenshots = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowScreenshots", false);
			boolean allowContactImport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowContactImport", false);
			boolean allowContactExport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowContactExport", false);
			boolean allowCalendarImport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowCalendarImport", false);
			boolean allowCalendarExport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowCalendarExport", false);
			boolean enableFileImport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-enableFileImport", false);
			boolean enableFileExport = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-enableFileExport", false);
			boolean allowBrowser = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-allowBrowser", false);
			boolean enableNFC = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-enableNFC", false);
			boolean enableSDCard = ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-enableSDCard", false);
			boolean enableBluetooth= ApptecPreferences.loadProfileSettingAsBoolean("knoxrestrictions-enableBluetooth", false);
			String enabledPackagesForSDCardAccessString = ApptecPreferences.loadProfileSetting("knoxrestrictions-enabledPackagesForSDCardAccess", "[]");
			JSONArray enabledPackagesForSDCardAccess = new JSONArray();
			
			
			// A malformed whitelist setting leaves the empty array from above; when SD card access
			// is enabled, that empty list removes every package from the whitelist.
			try {
				
				enabledPackagesForSDCardAccess = new JSONArray(enabledPackagesForSDCardAccessString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			PasswordPolicy pp = ecm.getPasswordPolicy();
			BasePasswordPolicy bpp = ecm.getBasePasswordPolicy();
			
			// only set biometric authentication if KNOX is >= 2.3
			if (knoxVersion >= 2300) {
				
				// 1: fingerprint, 2: iris
				pp.setBiometricAuthenticationEnabled(1, fingerprintAllowed);
				pp.setBiometricAuthenticationEnabled(2, irisAllowed);
			}
			
			// The password policy calls take the app's device admin component.
			ComponentName deviceAdmin = ApptecDeviceAdmin.getDeviceAdminComponentName();
			
			// General Password Config
			pp.setMinPasswordComplexChars(deviceAdmin, minimumComplexCharacters);
			pp.setPasswordExpires(deviceAdmin, passwordExpirationTimeout);
			pp.setPasswordHistory(deviceAdmin, historyrestriction);
			pp.setMaximumFailedPasswordsForDeviceDisable(maximumFailedPasswordAttempts);
			
			// Base Password Policy
			long timeMs = timeout * 60 * 1000;
			// The inactivity setting is in minutes, so 15 becomes 15 * 60 * 1000 = 900000 ms. The
			// product is computed in int before widening to long, so it is exact up to 35791
			// minutes.
			bpp.setMaximumTimeToLock(deviceAdmin, timeMs);
			bpp.setPasswordQuality(deviceAdmin, passwordQuality);
			bpp.setPasswordMinimumLength(deviceAdmin, minimumPasswordLength);
			
			// Restrictions Config
			ecm.getContainerConfigurationPolicy().setUseSecureKeypad(!allowNonsecureKeypad);
			// The camera is controlled twice: through the misc policy state, and by enabling or
			// disabling the camera app package.
			ecm.getMiscPolicy().setCameraState(allowCamera);
			
			if (allowCamera) {

				ecm.getApplicationPolicy().setEnableApplication("com.sec.android.app.camera");
			} else {

				ecm.getApplicationPolicy().setDisableApplication("com.sec.android.app.camera");
			}

			ecm.getRestrictionPolicy().setScreenCapture(allowScreenshots);
			
			// The RCP sync rules take a list of app names; calendar and contacts each get separate
			// import and export switches.
			List<String> appName = new ArrayList<String>();
			appName.add("Calendar");
			
			ecm.getRCPPolicy().setAllowChangeDataSyncPolicy(appName, "knox-import-data", allowCalendarImport);
			ecm.getRCPPolicy().setAllowChangeDataSyncPolicy(appName, "knox-export-data", allowCalendarExport);
			
			List<String> appName1 = new ArrayList<String>();
			appName1.add("Contacts");
			
			ecm.getRCPPolicy().setAllowChangeDataSyncPolicy(appName1, "knox-import-data", allowContactImport);
			ecm.getRCPPolicy().setAllowChangeDataSyncPolicy(appName1, "knox-export-data", allowContactExport);

			ecm.getRCPPolicy().allowMoveFilesToContainer(enableFileImport);
			ecm.getRCPPolicy().allowMoveFilesToOwner(enableFileExport);
			
			// Moving apps into the container is always turned off, whatever the profile says.
			ecm.getRCPPolicy().allowMoveAppsToContainer(false);
			
			
			// There are three outcomes. If services are allowed, the four Google packages are
			// enabled. If services and store are both disallowed, they are disabled. If the store
			// is allowed but services are not, they are left as they are.
			if (allowPlayServices) {
				
				ecm.getApplicationPolicy().setEnableApplication("com.google.android.gms");
	            ecm.getApplicationPolicy().setEnableApplication("com.google.android.gsf.login");
	            ecm.getApplicationPolicy().setEnableApplication("com.google.android.setupwizard");
	            ecm.getApplicationPolicy().setEnableApplication("com.google.android.gsf");
			} else if (!allowPlayStore) {
				
				ecm.getApplicationPolicy().setDisableApplication("com.google.android.gms");
	            ecm.getApplicationPolicy().setDisableApplication("com.google.android.gsf.login");
	            ecm.getApplicationPolicy().setDisableApplication("com.google.android.setupwizard");
	            ecm.getApplicationPolicy().setDisableApplication("com.google.android.gsf");
			}
			
			// The app store and sign-in packages follow allowKnoxAppStore in both directions.
			if (allowKnoxAppStore) {

				ecm.getApplicationPolicy().setEnableApplication("com.sec.android.app.samsungapps");
				ecm.getApplicationPolicy().setEnableApplication("com.osp.app.signin");
			} else {

				ecm.getApplicationPolicy().setDisableApplication("com.sec.android.app.samsungapps");
				ecm.getApplicationPolicy().setDisableApplication("com.osp.app.signin");
			}
			
			if (allowBrowser) {
				
				ecm.getApplicationPolicy().setEnableApplication("com.android.browser");
	            ecm.getApplicationPolicy().setEnableApplication("com.sec.android.app.sbrowser");
			} else {
				
				ecm.getApplicationPolicy().setDisableApplication("com.android.browser");
	            ecm.getApplicationPolicy().setDisableApplication("com.sec.android.app.sbrowser");
			}
			
			ContainerConfigurationPolicy ccp = ecm.getContainerConfigurationPolicy();
			
			
			// only allow to enable external storage if KNOX is >= 2.2
			if (knoxVersion >= 2200) {
				
				// The state is changed only when it differs from the current one, and the result
				// is logged without a retry.
				if (ccp.isExternalStorageEnabled() != enableSDCard) {
					
					Log.d(logTag, "change external storage status");
					
					if (ccp.enableExternalStorage(enableSDCard)) {
						
						Log.d(logTag, "external storage for container changed to " + enableSDCard);
					} else {
						
						Log.e(logTag, "failed to change status for external storage for container(new status:" + enableSDCard + ")");
					}
				}
					
				// Reconciles the container whitelist with the profile list. Listed names missing
				// from the whitelist are added, names already present are kept and crossed off,
				// and whatever is left in packages is removed. For example, whitelist [a, b] with
				// setting ["a", " c "] adds c, keeps a and removes b.
				if (enableSDCard) {
					
					if (enabledPackagesForSDCardAccess.length() == 0) {
						
						Log.d(logTag, "no whitelisted packages in list");
					}

			        // An empty signature array is passed with every added package.
			        Signature[] signatures = new Signature[0];
					
					// get packages currently whitelisted for external storage
					List<String> packages = ccp.getPackagesFromExternalStorageWhiteList();
					
					// A null whitelist is treated as empty so the contains and remove calls below
					// work.
					if (packages == null) {
						
						packages = new ArrayList<String>();
					}
					
					String pn;
					
			        for (int i = 0; i < enabledPackagesForSDCardAccess.length(); i++) {
			        	
			        	// An entry that can't be read as a string stays empty and is skipped by
			        	// the length check.
			        	pn = "";
			        	
			        	try {
			        		
							pn = enabledPackagesForSDCardAccess.getString(i);
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
			        	
			        	pn = pn.trim();
			        	// Inner spaces are removed as well, so " com.x y " becomes "com.xy".
			        	pn = pn.replace(" ", "");
			        	
			        	if (pn.length() != 0) {
			        		
			        		if (!packages.contains(pn)) {
			        			
			        			Log.d(logTag, "add package " + pn + " to external storage whitelist");
			        			ccp.addPackageToExternalStorageWhiteList(pn, signatures);
			        		} else {
			        			
			        			// Removing the name here keeps it out of the removal pass below. A
			        			// name repeated in the setting is then no longer in packages, so
			        			// it is passed to add a second time.
			        			Log.d(logTag, "package " + pn + " is already in external storage whitelist");
			        			
			        			// remove it from packages, so the remaining ones can be removed from whitelist
			        			packages.remove(pn);
			        		}
			        	}
			        }
			        
			        // remove remaining packages from external storage whitelist
			        if (packages.size() > 0) {
			        	
			        	// Removes every whitelisted package that the profile did not name.
			        	for (int j = 0; j < packages.size(); j++) {
			            	
			            	Log.d(logTag, "remove package " + packages.get(j) + " from external storage whitelist");
			            	ccp.removePackageFromExternalStorageWhiteList(packages.get(j));
			            }
			        }
				} else {
					
					Log.d(logTag, "clear external storage whitelist");
					// With SD card access disabled, the whole whitelist is cleared.
					ccp.clearPackagesFromExternalStorageWhiteList();
				}
			}
			
			// only allow to enable NFC and Bluetooth if KNOX is >= 2.4
			if (knoxVersion >= 2400) {
				
				// NFC and Bluetooth follow the same compare-then-set pattern, passing null as the
				// second argument.
				if (ccp.isNFCEnabled() != enableNFC) {
					
					Log.d(logTag, "change nfc status");
					
					if (ccp.enableNFC(enableNFC, null)) {
						
						Log.d(logTag, "nfc for container changed to " + enableNFC);
					} else {
						
						Log.e(logTag, "failed to change status for nfc for container(new status:" + enableNFC + ")");
					}
				}
				
				if (ccp.isBluetoothEnabled() != enableBluetooth) {
					
					Log.d(logTag, "change bluetooth status");
					
					if (ccp.enableBluetooth(enableBluetooth, null)) {
						
						Log.d(logTag, "bluetooth for container changed to " + enableBluetooth);
					} else {
						
						Log.e(logTag, "failed to change status for bluetooth for container(new status:" + enableBluetooth + ")");
					}
				}
			}
		}
	}
	
	/**
	 * Removing the profile rules only deletes containers, and like the other entry points it needs
	 * a successful init.
	 */
	public void removeProfileRules() {
		
		String logTag = "KnoxFunctions:removeProfileRules";
		
		if (!isInited()) {
			
			Log.e(logTag, "knox isn't inited");
		} else {

			Log.v(logTag, "remove knox containers");

			deleteContainer();
		}
	}
	
	private boolean isInited() {
		
		return initCalled;
	}
	
	
	/**
	 * Clears the container's app install history before removal. getContainerSaveTag returns null
	 * when no container is found, and in that case null is what removeListFromHistory receives.
	 */
	private void deleteContainer() {
		
		Log.d("KnoxFunctions:deleteContainer", "delete containers");
		
			if (knoxVersion < 2000) {
				
				Log.e("KnoxFunctions:deleteContainer", "Container deletion is not implemented only for devices with KNOX 2.0 and above");
			} else {
				
				// clear the app install history of the container
				ApptecAppManagement.removeListFromHistory(getContainerSaveTag());
				deleteContainerKnox20();
			}
	}

	/**
	 * Removes the container that getContainerId reports, then lists the containers again and tries
	 * to remove each one returned. A result of 0 from removeContainer means success; any other
	 * value is logged as an error code.
	 */
	private void deleteContainerKnox20() {
		
		int containerId = getContainerId();
		
		// try to remove the apptec container
		if (containerId > 0) {
		
			// An id of 0 or below, including the -1 that getContainerId returns when there is no
			// container, skips this first removal.
			int success = KnoxContainerManager.removeContainer(containerId);
	
			if (success == 0) {
				
				Log.v("KnoxFunctions:deleteContainerKnox20", "Container " + containerId + " removed");
			} else {
				
				Log.e("KnoxFunctions:deleteContainerKnox20", "Container " + containerId + " couldn't be removed, errorCode " + success);
			}
		} else {
			
			Log.e("KnoxFunctions:deleteContainerKnox20", "Container " + containerId + " not found");
		}
		
		// try to find other containers ans also delete them
		List<Integer> containers = KnoxContainerManager.getContainers();
		
		if (containers != null && containers.size() > 0) {

			Log.e("KnoxFunctions:deleteContainerKnox20", "found other containers created by AppTec MDM, attempt to delete them");
			
			int success;
			for (Integer cId : containers) {
				
				success = KnoxContainerManager.removeContainer(cId);
				
				if (success == 0) {
					
					Log.v("KnoxFunctions:deleteContainerKnox20", "Container " + cId + " removed");
				} else {
					
					Log.e("KnoxFunctions:deleteContainerKnox20", "Container " + cId + " couldn't be removed, errorCode " + success);
				}
			}
		}
	}
	
	/**
	 * Starts container creation at most once per 10 seconds and never twice at the same time.
	 * containerSem is taken with tryAcquire, so an overlapping call logs and returns instead of
	 * waiting. For example, an attempt at 1000000 ms rejects a call at 1008000 ms, and because a
	 * rejected call does not update the timestamp, a call at 1010000 ms passes.
	 */
	public void createContainer() {
		
		String logTag = "KnoxFunctions:createContainer";
		
		if (!isInited()) {
			
			Log.e(logTag, "knox isn't inited");
		} else {
			
			 if (containerSem.tryAcquire()) {
			
				long currentTime = System.currentTimeMillis();
				
				if ((currentTime - lastContainerCreationAttempt) < 10000) {
					
					Log.e(logTag, "call of this method is only allowed every 10 seconds");
					containerSem.release();
				} else {
					lastContainerCreationAttempt = currentTime;
					
					try {
						
						if (knoxVersion < 2000) {
							
							Log.e("KnoxFunctions:createContainer", "Container creation is not implemented only for devices with KNOX 2.0 and above");
						} else {
							
							createContainerKnox20();
						}
					} catch (Exception e) {
						
						// Exceptions are caught before the release below, so the permit is
						// returned even when creation throws.
						e.printStackTrace();
					}
					containerSem.release();
				}
			} else {
				
				Log.e("KnoxFunctions:createContainer", "sem is acquired");
			}
		}
	}
	
	/**
	 * Looks up the manager for the first listed container through ekm, using the service context.
	 * The status is only logged, so callers get the manager in every status and must check
	 * getStatus themselves where it matters.
	 */
	private KnoxContainerManager getContainer() {
		
		KnoxContainerManager ecm = null;
		
		// get containerId
		if (!isInited()) {
			
			Log.e("KnoxFunctions:getContainer", "knox functions aren't inited");
		} else {
			
			String logTag = "KnoxFunctions:getContainer";
			
			int containerId = getContainerId();
			
			Context cxt = ApptecClientService.instance;
			
			// try to get container
			if (containerId < 0) {
				
				Log.e(logTag, "invalid container id " + containerId);
			} else {
				
				ecm = ekm.getKnoxContainerManager(cxt, containerId);
				
				if (ecm == null) {
					
					Log.e(logTag, "couldn't fetch container id " + containerId);
				} else {
					
					int containerStatus = ecm.getStatus();
					
					// The status values are those named by these log lines: 93 creation in
					// progress, 91 active, -1 missing, 90 inactive, 95 locked and 94 removal in
					// progress.
					if (containerStatus == 93) {
						
			            Log.v(logTag, "container creation of container " + containerId + " is in progress");
						
					} else if (containerStatus == 91) {
						
						Log.v(logTag, "container " + containerId + " is active");
						
					} else if (containerStatus == -1) {
						
						Log.e(logTag, "container " + containerId + " doesn't exist");
						
					} else if (containerStatus  == 90) {
						
						 Log.e(logTag, "container " + containerId + " is inactive");
					} else if (containerStatus  == 95) {
						
						 Log.v(logTag, "container " + containerId + " is locked");
					} else if (containerStatus == 94) {
						
						 Log.e(logTag, "container " + containerId + " removing is in progress");
					} else {
						
						Log.e(logTag, "container " + containerId + " hast an unknown status " + containerStatus);
					}
				}
			}
		}
		
		return ecm;
	}
	
	/**
	 * Logs every app in the installation list of the container's configuration type.
	 */
	public void debug() {
		
		KnoxContainerManager c = getContainer();
		
		if (c != null) {
			
			
			int cid = getContainerId();
			KnoxConfigurationType kct =KnoxContainerManager.getConfigurationType(cid);
			
			List<String> ail = kct.getAppInstallationList();
			
			for (String  string : ail) {
				
				Log.d("debug", string);
			}
		}
	}
	
	/**
	 * Creates a container asynchronously. It registers mCreationStatusReceiver, builds or
	 * refreshes the "apptecknox" configuration type from the passcode profile settings, stores it
	 * and requests creation; the result arrives later as a broadcast matched by mRequestid. If a
	 * container already exists, the method stops with a log line.
	 */
	private void createContainerKnox20() {
		
		if (!isInited()) {
			
			Log.e("KnoxFunctions:createContainerKnox20", "knox functions aren't inited");
		} else {
			
			String logTag = "KnoxFunctions:createContainerKnox20";
			
			Log.d(logTag, "create container");
			int containerId = getContainerId();
			
			Context cxt = ApptecClientService.instance;
			
			KnoxContainerManager ecm = null;
			
			// get container, if it exists
			if (containerId != -1) {
				
				// A listed container is reused only if ekm returns a manager for it; a null result
				// falls through to creation.
				ecm = ekm.getKnoxContainerManager(cxt, containerId);
			} else {
			
			 	// getContainerId returned -1, so any containers that this second listing returns
			 	// are removed before a new one is created.
			 	try {
	  
		            List<Integer> containers =  KnoxContainerManager.getContainers();
		            
		            if (containers != null && containers.size() != 0) {
		            	
		            	Log.e(logTag, "couldn't get container id, but found " + containers.size() + " containers");
		            	
		            	int result;
		            	
		            	for(Integer cid : containers) {
		            		Log.d(logTag, "try to remove container " + cid);
		            		result = KnoxContainerManager.removeContainer(cid);
		            		
		            		if (result == 0) {
		            			
		            			Log.d(logTag, "removed container " + cid);
		            		} else {
		            			

		            			Log.d(logTag, "couldn't remove container " + cid + ", errorcode is " + result);
		            		}
		            	}
			 		}
		        } catch (Exception ex) {

		        	ex.printStackTrace();
		        }
			}
			
			// create container, if not existing
			if (ecm == null) {
				
				try {

					Log.d("KnoxFunctions:createContainerKnox20", "clear app install history for container");
					// The install history is cleared before creation; with no container yet,
					// getContainerSaveTag gives null here.
					ApptecAppManagement.removeListFromHistory(getContainerSaveTag());
					
					Log.d("KnoxFunctions:createContainerKnox20", "registering receiver");
					
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.samsung.knox.container.creation.status");
					
					// The receiver is registered before createContainer is called, and it
					// unregisters itself once its matching broadcast has arrived.
					ApptecClientService.instance.registerReceiver(
							mCreationStatusReceiver, filter);
					
					boolean useDefault = false;
					boolean configurationTypeUpdated = true;

					String customContainerName = "apptecknox";
					
					// configurationTypeUpdated stays true only when "apptecknox" already exists; a
					// missing type is cloned from the built-in "knox-b2b" type.
					KnoxConfigurationType kct = KnoxContainerManager.getConfigurationTypeByName(customContainerName);
					if (kct == null) {

						Log.d("KnoxFunctions:createContainerKnox20", "create configuration-type " + customContainerName);
						
						// Cloning copies the built-in type under the custom name; if "knox-b2b"
						// can't be found, the outer catch ends the attempt.
						KnoxConfigurationType kctKnoxB2B = KnoxContainerManager.getConfigurationTypeByName("knox-b2b");
						
						Log.d("KnoxFunctions:createContainerKnox20", "clone container knox-b2b");
						kct = kctKnoxB2B.clone(customContainerName);
						
						configurationTypeUpdated = false;
					}

					if (kct != null) {
						
						boolean fingerprintAllowed = ApptecPreferences.loadProfileSettingAsBoolean("knoxpasscode-allowFingerprint", true);
						boolean irisAllowed = ApptecPreferences.loadProfileSettingAsBoolean("knoxpasscode-allowIris", true);
						
						int passwordQuality = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-passwordQuality", 0x10000);
						int minimumPasswordLength = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-minimumPasswordLength", 0);
						int timeout = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-maximumInactivityTimeLock", 0);
						int minimumComplexCharacters = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-minimumComplexCharacters", 0);
						int maximumFailedPasswordAttempts = ApptecPreferences.loadProfileSettingAsInt("knoxpasscode-maximumFailedPasswordAttempts", 0);
						
						kct.setPasswordQuality(passwordQuality);
						kct.setPasswordMinimumLength(minimumPasswordLength);
						
						// Converts minutes to ms in int, so 10 becomes 600000.
						int timeMs = timeout * 60 * 1000;
						kct.setMaximumTimeToLock(timeMs);

						kct.setPasswordMinimumNonLetters(minimumComplexCharacters);
						// At creation the failed-attempts limit is set as a wipe limit, while
						// configContainer later applies the same setting through
						// setMaximumFailedPasswordsForDeviceDisable.
						kct.setMaximumFailedPasswordsForWipe(maximumFailedPasswordAttempts);
						
						// only set biometric authentication if KNOX is >= 2.3
						if (knoxVersion >= 2300) {
							
							// 1: fingerprint, 2: iris
							kct.setBiometricAuthenticationEnabled(1, fingerprintAllowed);
							kct.setBiometricAuthenticationEnabled(2, irisAllowed);
						}
					}
					// An existing type is removed first so that addConfigurationType stores the
					// updated copy under the same name.
					if (configurationTypeUpdated) {
						
						boolean deleteSuccess = KnoxContainerManager.removeConfigurationType(customContainerName);
						
						if (deleteSuccess) {
							
							Log.d("KnoxFunctions:createContainerKnox20", "delete configuration type " + customContainerName);
						} else {
							
							Log.e("KnoxFunctions:createContainerKnox20", "couldn't delete configuration type " + customContainerName);
						}
					}
					
					Log.d("KnoxFunctions:createContainerKnox20", "save configuration " + customContainerName);
					
					// save kct in container profile
					boolean success = false;
					
					// Exceptions from saving are caught, so success stays false and the fallback
					// below is used.
					try {

						success = KnoxContainerManager.addConfigurationType(ApptecClientService.instance, kct);
						
						if (success) {
							
							Log.d("KnoxFunctions:createContainerKnox20", "saved configuration type " + customContainerName);
						} else{
							
							Log.e("KnoxFunctions:createContainerKnox20","couldn't save configuration type " + customContainerName);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					String containerType = customContainerName;
					
					// If saving failed, creation uses the built-in "knox-b2b" type, and a toast
					// tells the user once creation has started.
					if (!success) {
						
						containerType = "knox-b2b";
						useDefault = true;
					}					
					
					// Returns a request id for the asynchronous creation, or a negative error code
					// that getContainerCreationError maps to a name.
					final int id = KnoxContainerManager.createContainer(containerType);
					
					if (id < 0) {
						
						Log.e(logTag,"error " + id);
						
						logContainerCreationError(logTag, id);
					} else {
						
						// Stored so the receiver can tell this request's status broadcast apart
						// from others.
						mRequestid = id;
						Log.v(logTag, "container creation initiated");
						
						if (useDefault) {
							
							Toast.makeText(ApptecClientService.instance, "Using custom KNOX Configuration failed, using default as fallback", Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception ex) {
					
					ex.printStackTrace();
				}
			} else {
				
				Log.e(logTag, "container " + containerId + " does already exist");
			}
		}
	}
	
	/**
	 * Logs and toasts the mapped error; the receiver also uses it when a creation status reports
	 * failure.
	 */
	private void logContainerCreationError(String logTag, int id) {
	
		String error = getContainerCreationError(id);
		error = "Couldn't create Container, " + error;
		
		Log.e(logTag, error);
		Toast.makeText(ApptecClientService.instance, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a negative Knox code to its constant name for logs. The first switch covers codes known
	 * from 2.0 on; the later switches add names only when the device version is high enough. For
	 * example, -1021 gives ERROR_UNKNOWN on version 2000 but
	 * ERROR_CONTAINER_MODE_CREATION_FAILED_CONTAINER_EXIST on 2100.
	 */
	private String getContainerCreationError(int id) {
		
		String reason = "ERROR_UNKNOWN";

		switch (id) {
			case -1014:
				reason = "ERROR_INTERNAL_ERROR";
				break;
			case -1008:
				reason = "ERROR_ADMIN_INSTALLATION_FAILED";
				break;
			case -1009:
				reason = "ERROR_ADMIN_ACTIVATION_FAILED";
				break;
			case -1012:
				reason = "ERROR_MAX_LIMIT_REACHED";
				break;
			case -1004:
				reason = "ERROR_NO_ADMIN_APK";
				break;
			case -1005:
				reason = "ERROR_NO_CONFIGURATION_TYPE";
				break;
			case -1011:
				reason = "ERROR_FILESYSTEM_ERROR";
				break;
			case -1:
				reason = "TZ_KEYSTORE_ERROR";
				break;
			case -65537:
				reason = "TZ_COMMON_COMMUNICATION_ERROR";
				break;
			case -65538:
				reason = "TZ_COMMON_CLOSE_COMMUNICATION_ERROR";
				break;
			case -65539:
				reason = "TZ_COMMON_RESPONSE_REQUEST_MISMATCH";
				break;
			case -65541:
				reason = "TZ_COMMON_INTERNAL_ERROR";
				break;
			case -65542:
				reason = "TZ_COMMON_NULL_POINTER_EXCEPTION";
				break;
			case -65543:
				reason = "TZ_COMMON_UNDEFINED_ERROR";
				break;
			case -65547:
				reason = "TZ_COMMON_INIT_UNINITIALIZED_SECURE_MEM";
				break;
			case -65548:
				reason = "TZ_COMMON_INIT_ERROR_TAMPER_FUSE_FAIL";
				break;
			case -65549:
				reason = "TZ_COMMON_INIT_MSR_MISMATCH";
				break;
			case -65550:
				reason = "TZ_COMMON_INIT_MSR_MODIFIED";
				break;
			case -1016:
				reason = "ERROR_CREATION_ALREADY_IN_PROGRESS";
				break;
		}
		
		// error codes available since KNOX 2.1
		if (knoxVersion >= 2100) {
			
			// None of these cases overlap with the first switch, so they only fill in codes it
			// left as unknown.
			switch (id) {
				case -1023:
					reason = "ERROR_CONTAINER_MODE_CREATION_FAILED_BYOD_NOT_ALLOWED";
					break;
				case -1021:
					reason = "ERROR_CONTAINER_MODE_CREATION_FAILED_CONTAINER_EXIST";
					break;
				case -1022:
					reason = "ERROR_CONTAINER_MODE_CREATION_FAILED_KIOSK_ON_OWNER_EXIST";
					break;
				case -1020:
					reason = "ERROR_CREATION_FAILED_CONTAINER_MODE_EXIST";
					break;
				case -1019:
					reason = "ERROR_PLATFORM_VERSION_MISMATCH_IN_CONFIGURATION_TYPE";
					break;
			}
		}
		
		// error codes available since KNOX 2.2
		if (knoxVersion >= 2200)  {
			
			// -1019 repeats the name from the 2.1 switch; -1024 gets a name only from version 2200
			// on.
			switch (id) {
				case -1019:
					reason = "ERROR_PLATFORM_VERSION_MISMATCH_IN_CONFIGURATION_TYPE";
					break;
				case -1024:
					reason = "ERROR_SDP_NOTSUPPORTED";
					break;
			}
		}
		
		return reason;
	}
	
	/**
	 * Handles the asynchronous creation result. Broadcasts for another request id are ignored and
	 * leave the receiver registered. The matching broadcast either starts SetProfileTask on
	 * success or reports the error, and then the receiver unregisters.
	 */
	private BroadcastReceiver mCreationStatusReceiver = new BroadcastReceiver() {
		
		@Override
        public void onReceive(Context context, Intent intent) {
			
			Log.d("KnoxFunctions:mCreationStatusReceiver:onReceive", "intent received");
			int requestid = -1;
			int statusCode = -1;
			
            // Without extras both values stay -1; with extras, a missing key reads as 0 from
            // Bundle.getInt.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                requestid = extras.getInt("requestId");
                statusCode = extras.getInt("code");
            }
            
            if (KnoxFunctions.this.mRequestid != requestid) {

                Log.e("KnoxFunctions:mCreationStatusReceiver:onReceive", "ids aren't equal " + KnoxFunctions.this.mRequestid + " and " + requestid);
            } else {

                // A non-negative code counts as success; a negative one goes through the same
                // error mapping as createContainer's immediate failures.
                if (statusCode >= 0) {
                	
                	Log.d("KnoxFunctions:mCreationStatusReceiver:onReceive", "container creation was successful");
                    
	                // set profile 
                    ApptecBroadcastReceiver.SetProfileTask spt = new ApptecBroadcastReceiver.SetProfileTask();
					// A successful creation calls start on a new SetProfileTask.
					spt.start();
                } else {
                	
                	Log.e("KnoxFunctions:mCreationStatusReceiver:onReceive", "container creation failed");

                	// A failure shows this toast and then a second one from
                	// logContainerCreationError.
                	Toast.makeText(ApptecClientService.instance, "container creation failed", Toast.LENGTH_LONG).show();
                	logContainerCreationError("KnoxFunctions:mCreationStatusReceiver:onReceiver", statusCode);
                }

                try {
                	
                	Log.d("KnoxFunctions:mCreationStatusReceiver:onReceive", "unregister receiver");
                	ApptecClientService.instance.unregisterReceiver(mCreationStatusReceiver);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
            }
            
        }
	};

	/**
	 * Returns true when ekm returns a manager for the first listed container, whatever its status;
	 * callers that need a usable container check the status separately.
	 */
	public boolean isContainerCreated() {
			
			boolean containerCreated = false;
			
			if (!isInited()) {
				
				Log.e("KnoxFunctions:isContainerCreated", "knox functions aren't inited");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId == -1) {
					
					Log.e("KnoxFunctions:isContainerCreated", "couldn't get container id");
	            } else {
	
					Context cxt = ApptecClientService.instance;
								    	
					// get container
			        KnoxContainerManager ecm = ekm.getKnoxContainerManager(cxt, containerId);
			        
			        if(ecm == null) {

			        	Log.e("KnoxFunctions:isContainerCreated", "couldn't get container " + containerId);
			        } else {
			        	
			        	Log.d("KnoxFunctions:isContainerCreated", "container is created " + containerId);
			        	containerCreated = true;
			            
			        	int status = ecm.getStatus();
			        	Log.d("KnoxFunctions:isContainerCreated", "container status is " + status);
			        }
	            }
		}
		
		return containerCreated;
	}
	
	/**
	 * Returns the first id from getContainers, or -1 when the list is null or empty; when there
	 * are several containers, the others are ignored apart from a log line.
	 */
	private int getContainerId() {
		
		List<Integer> containers = KnoxContainerManager.getContainers();
		
		if (containers != null && containers.size() > 0) {
			
			if (containers.size() > 1) {
				Log.e("KnoxFunctions:getContainerId", "found more than one container");
			}
			
			// return first container
			for(Integer cId : containers) {
				
				return cId;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Returns true without storing anything; container ids are always looked up again through
	 * getContainers.
	 */
	private boolean saveContainerId(int containerId) {
		
		return true;
	}
	
	public int getKnoxVersion() {
		
		return knoxVersion;
	}

	/**
	 * The three policy getters share one sequence: init, container presence, id, manager, then
	 * status. A status of -1, 93 or 94 (missing, creating or removing, according to getContainer's
	 * logs) gives null, and so does any exception.
	 */
	public EmailAccountPolicy getContainerEmailPolicy() {
		
		EmailAccountPolicy policy = null;
		
		try {

			if (!isInited()) {
				
				Log.e("KnoxFunctions:getContainerEmailPolicy", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:getContainerEmailPolicy", "couldn't set email accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:getContainerEmailPolicy", "knox container isn't created");
				} else {
					
					// get container
					KnoxContainerManager ecm = getContainer();
					
					if(ecm == null) {
	
						Log.e("KnoxFunctions:getContainerEmailPolicy", "can't get container");
					} else {
						
						// check if container is available
						int status = ecm.getStatus();
						if (status == -1 || status == 93 || status == 94) {
							
							Log.e("KnoxFunctions:getContainerEmailPolicy", "container is not available, status is " + status);
						} else {
							
							policy = ecm.getEmailAccountPolicy();
						}
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return policy;
	}
	
	/**
	 * Same checks as getContainerEmailPolicy, returning the Exchange policy instead.
	 */
	public ExchangeAccountPolicy getContainerExchangeAccountPolicy() {
		
		ExchangeAccountPolicy policy = null;
		
		try {
			
			if (!isInited()) {
				
				Log.e("KnoxFunctions:getContainerExchangeAccountPolicy", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:getContainerExchangeAccountPolicy", "couldn't set email accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:getContainerExchangeAccountPolicy", "knox container isn't created");
				} else {
					
					// get container
					KnoxContainerManager ecm = getContainer();
				
					if(ecm == null) {
	
						Log.e("KnoxFunctions:getContainerExchangeAccountPolicy", "can't get container");
					} else {
						
						int status = ecm.getStatus();
						if (status == -1 || status == 93 || status == 94) {
							
							Log.e("KnoxFunctions:getContainerExchangeAccountPolicy", "container is not available, status is " + status);
						} else {
							
							policy = ecm.getExchangeAccountPolicy();
						}
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return policy;
	}
	
	/**
	 * Same checks again, returning the container's application policy.
	 */
	public ApplicationPolicy getContainerApplicationPolicy() {
		
		ApplicationPolicy policy = null;
		
		try {
			
			if (!isInited()) {
				
				Log.e("KnoxFunctions:getContainerApplicationPolicy", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:getContainerApplicationPolicy", "couldn't set email accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:getContainerApplicationPolicy", "knox container isn't created");
				} else {
					
					// get container
					KnoxContainerManager ecm = getContainer();
					
					if(ecm == null) {
	
						Log.e("KnoxFunctions:getContainerApplicationPolicy", "can't get container");
					} else {
						
						int status = ecm.getStatus();
						if (status == -1 || status == 93 || status == 94) {
							
							Log.e("KnoxFunctions:getContainerApplicationPolicy", "container is not available, status is " + status);
						} else {
							
							policy = ecm.getApplicationPolicy();
						}
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return policy;
	}
	
	/**
	 * Unlike the policy getters, this does not look at the status; it returns null when init, the
	 * container or the manager is missing.
	 */
	public String getContainerSaveTag() {
		
		String s = null;
		
		try {
			
			if (!isInited()) {
				
				Log.e("KnoxFunctions:getContainerSaveTag", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:getContainerSaveTag", "couldn't set email accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:getContainerSaveTag", "knox container isn't created");
				} else {
					
					// get container
					KnoxContainerManager ecm = getContainer();
					
					if(ecm == null) {
	
						Log.e("KnoxFunctions:getContainerSaveTag", "can't get container");
					} else {

						s = generateContainerSaveTag(containerId);
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return s;
	}

	/**
	 * Container id 100 gives "KNOXContainer100". The tag is passed to removeListFromHistory and,
	 * with the account policies, to SafeFunctions.
	 */
	private String generateContainerSaveTag(int containerId) {
		
		String saveTag = "KNOXContainer" + containerId;
		
		return saveTag;
	}
	
	/**
	 * Applies e-mail account changes inside the container by handing the container's
	 * EmailAccountPolicy and tag to SafeFunctions. It runs only for an available container (status
	 * not -1, 93 or 94), and any exception is caught and printed.
	 */
	public void processEmailSettings(ApptecProfile.CompareResult crEMAIL) {
		
		try {

			if (!isInited()) {
				
				Log.e("KnoxFunctions:processEmailSettings", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:processEmailSettings", "couldn't set email accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:processEmailSettings", "knox container isn't created");
				} else {
					
					KnoxContainerManager ecm = getContainer();
					
					if(ecm == null) {
	
						Log.e("KnoxFunctions:processEmailSettings", "can't get container");
					} else {
						
						int status = ecm.getStatus();
						if (status == -1 || status == 93 || status == 94) {
							
							Log.e("KnoxFunctions:processEmailSettings", "container is not available, status is " + status);
						} else {
							
							// add email accounts
							EmailAccountPolicy eap = ecm.getEmailAccountPolicy();
							
							String saveTag = generateContainerSaveTag(containerId);
							SafeFunctions.getInstance().processEmailSettings(crEMAIL, eap, saveTag);
						}
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Exchange counterpart of processEmailSettings, with the same gating.
	 */
	public void processExchangeSettings(ApptecProfile.CompareResult crEXCHANGE) {
		
		try {

			if (!isInited()) {
				
				Log.e("KnoxFunctions:processExchangeSettings", "knox isn't inited");
			} else if (!isContainerCreated()) {
				
				Log.e("KnoxFunctions:processExchangeSettings", "couldn't set exchange accounts for container, no container found");
			} else {
				
				// get containerId
				int containerId = getContainerId();
				
				// try to get container
				if (containerId < 0) {
					
					Log.e("KnoxFunctions:processExchangeSettings", "knox container isn't created");
				} else {
					
					// get container
					KnoxContainerManager ecm = getContainer();
					
					if(ecm == null) {
	
						Log.e("KnoxFunctions:processExchangeSettings", "can't get container");
					} else {
						
						int status = ecm.getStatus();
						if (status == -1 || status == 93 || status == 94) {
							
							Log.e("KnoxFunctions:processExchangeSettings", "container is not available, status is " + status);
						} else {
							
							// add exchange accounts
							ExchangeAccountPolicy eap = ecm.getExchangeAccountPolicy();
							
							String saveTag = generateContainerSaveTag(containerId);
							SafeFunctions.getInstance().processExchangeSettings(crEXCHANGE, eap, saveTag);
						}
					}
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the container's e-mail accounts through SafeFunctions using the container tag; a
	 * missing container is logged at debug level only. Unlike the process methods, this one does
	 * not catch exceptions.
	 */
	public void deleteAllEMailAccounts() {
		
		if (!isInited()) {
			
			Log.e("KnoxFunctions:deleteAllEMailAccounts", "knox isn't inited");
		} else if (!isContainerCreated()) {
			
			Log.d("KnoxFunctions:deleteAllEMailAccounts", "couldn't delete email accounts for container, no container found");
		} else {
			
			// get containerId
			int containerId = getContainerId();
			
			// try to get container
			if (containerId < 0) {
				
				Log.e("KnoxFunctions:deleteAllEMailAccounts", "knox container isn't created");
			} else {
				
				KnoxContainerManager ecm = getContainer();
				
				if(ecm == null) {

					Log.e("KnoxFunctions:deleteAllEMailAccounts", "can't get container");
				} else {
					
					int status = ecm.getStatus();
					if (status == -1 || status == 93 || status == 94) {
						
						Log.e("KnoxFunctions:deleteAllEMailAccounts", "container is not available, status is " + status);
					} else {
						
						Log.d("KnoxFunctions:deleteAllEMailAccounts","delete knox email accounts");

						EmailAccountPolicy eap = ecm.getEmailAccountPolicy();
						
						String saveTag = generateContainerSaveTag(containerId);
						SafeFunctions.getInstance().deleteAllEMailAccounts(eap, saveTag, true);
					}
				}
			}
		}
	}

	/**
	 * Exchange counterpart of deleteAllEMailAccounts, with the same gating.
	 */
	public void deleteAllExchangeAccounts() {
		
		if (!isInited()) {
			
			Log.e("KnoxFunctions:deleteAllExchangeAccounts", "knox isn't inited");
		} else if (!isContainerCreated()) {
			
			Log.d("KnoxFunctions:deleteAllExchangeAccounts", "couldn't delete exchange accounts for container, no container found");
		} else {
			
			// get containerId
			int containerId = getContainerId();
			
			// try to get container
			if (containerId < 0) {
				
				Log.e("KnoxFunctions:deleteAllExchangeAccounts", "knox container isn't created");
			} else {
				
				KnoxContainerManager ecm = getContainer();
				
				if(ecm == null) {

					Log.e("KnoxFunctions:deleteAllExchangeAccounts", "can't get container");
				} else {
					
					int status = ecm.getStatus();
					if (status == -1 || status == 93 || status == 94) {
						
						Log.e("KnoxFunctions:deleteAllExchangeAccounts", "container is not available, status is " + status);
					} else {
						
						Log.d("KnoxFunctions:deleteAllExchangeAccounts","delete knox exchange accounts");

						ExchangeAccountPolicy eap = ecm.getExchangeAccountPolicy();
						
						String saveTag = generateContainerSaveTag(containerId);
						SafeFunctions.getInstance().deleteAllExchangeAccounts(eap, saveTag, true);
					}
				}
			}
		}
	}
	
	/**
	 * Resets the container password through its configuration policy. The nothing-to-do cases
	 * (version below 2000, no init, no container) return true; false comes only from a failed id
	 * or manager lookup or a failed reset. The container status is not checked before resetting.
	 */
	public boolean clearContainerPassword() {

		boolean success = true;
		
		if (knoxVersion < 2000) {
			
			Log.e("KnoxFunctions:clearContainerPassword", "this function is only supported for devices with Samsung KNOX 2.0 and greater");
		} else if (!isInited()) {
			
			Log.e("KnoxFunctions:clearContainerPassword", "knox isn't inited");
		} else if (!isContainerCreated()) {
			
			Log.d("KnoxFunctions:clearContainerPassword", "no knox container found");
		} else {
			
			// get containerId
			int containerId = getContainerId();
			
			// try to get container
			if (containerId < 0) {
				
				Log.e("KnoxFunctions:clearContainerPassword", "couldn't find knox container");
				success = false;
			} else {
				
				KnoxContainerManager ecm = getContainer();
				
				if(ecm == null) {

					Log.e("KnoxFunctions:clearContainerPassword", "can't get container");
					success = false;
				} else {
					
					success = ecm.getContainerConfigurationPolicy().resetContainerPassword();
					
					if (success) {
						
						Log.d("KnoxFunctions:clearContainerPassword", "container password resetted successfully");
					} else {
						
						Log.e("KnoxFunctions:clearContainerPassword", "failed to reset container password");
					}
				}
			}
		}
		
		return success;
	}
}
