/*
 * Carries out device-admin actions on the device: wiping storage and data, locking, setting or
 * clearing the lock password, removing the admin, and turning stored profile settings into
 * DevicePolicyManager rules. Nearly every method gets the policy manager from the running
 * ApptecClientService instance and acts only while the app's admin component is active.
 * resetPassword clears all password rules, sets an empty password and then calls
 * readAndSetDeviceAdminRulesFromProfile to restore the profile's rules. higherPasswordQuality and
 * the profile rule loader share state through the passwordHigherCache field and the saved profile
 * keys password-passwordType and password-passwordType-required.
 */
package com.belnenor.android.mdm.safe.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.model.ApptecLogging;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@TargetApi(11)
public class ApptecAdminFunctions {

	/**
	 * Highest quality that higherPasswordQuality has already handled; -1 means none yet. A request
	 * is acted on only when it is strictly above this value, so repeated requests for the same
	 * quality are skipped until resetCache sets it back to -1.
	 */
	private static int passwordHigherCache = -1;

	public static void resetCache()
	{
		passwordHigherCache = -1;
	}

	public static void wipeDevice() {
		ApptecAdminFunctions.wipeDevice("", false);
	}

	public static void wipeDevice(boolean wipeSDCard) {
		ApptecAdminFunctions.wipeDevice("", wipeSDCard);
	}
	
	public static void wipeDevice(String reason) {
		ApptecAdminFunctions.wipeDevice(reason, false);
	}
	
	/**
	 * Does nothing and only logs when the service instance is missing or the admin is inactive.
	 * The reason text is written to ApptecLogging only when the SD card is not wiped. External
	 * storage is deleted file by file before dpm.wipeData, because the data wipe comes last.
	 */
	public static void wipeDevice(String reason, boolean wipeSDCard) {
		if (ApptecClientService.instance != null) 
		{
			DevicePolicyManager dpm = 
									(DevicePolicyManager) 
									ApptecClientService.instance
									.getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			if (dpm != null && dpm.isAdminActive(ApptecDeviceAdmin.
										getDeviceAdminComponentName())) {

				if(wipeSDCard == false)
				{
					ApptecLogging.log("wipe",
						"device wiped:" + reason);
				}
				else
				{
					wipeSDCard();
					Log.v("ApptecAdminFunction::wipeDevice", "wipe sd card");
				}
		
				// When isSamsungSafeInstalled returns more than 1000, the SafeFunctions wipe is
				// tried first. dpm.wipeData(0) still runs afterwards, whether or not that wipe was
				// possible.
				if(ApptecDeviceInfo.isSamsungSafeInstalled(
						  ApptecClientService.instance) > 1000)
				{
					boolean inited = SafeFunctions.getInstance().init(ApptecClientService.instance);
					
					if(inited == true)
					{
						Log.v("ApptecAdminFunction::wipeDevice", "wipe device using safe functions");
						SafeFunctions.getInstance().wipeDevice(wipeSDCard);
					}
					else
					{
						Log.e("ApptecAdminFunction::wipeDevice", "safe is not inited, can't use safe funtions to wipe");
					}
				}
				
				dpm.wipeData(0);
				Log.v("ApptecAdminFunction::wipeDevice", "wipe device");
			}
			else {
				Log.e("BelneNor: wipe", "DeviceAdmin not enabled");
			}
		}
		else {
			ApptecLogging.log("wipe", "couldn't wipe");
		}	
	}

	/**
	 * Deletes up to five roots in turn: the primary external storage if it is mounted, the other
	 * FAT mount found by getExternalStorage, and three fixed mount paths. Each deleteDirectory
	 * call catches its own errors, so a missing or locked root does not stop the next.
	 */
	public static void wipeSDCard(){
		File storage = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			storage = Environment.getExternalStorageDirectory();
			Log.v("BelneNor: ApptecAdminFunctions","wipe external storage " + storage.getAbsolutePath());
			deleteDirectory(storage);
		}
		else
		{
			Log.e("BelneNor: ApptecAdminFunctions","can't wipe external storage, no external storage mounted");
		}
		String externalStorage = getExternalStorage();
		
		if(externalStorage != null)
		{
			File dir = new File(externalStorage);
			
			// Check if it's already deleted as it it is the same directory as the Environment.getExternalStorage
			if (storage != null && dir.getAbsolutePath().equals(storage.getAbsolutePath())){
				Log.v("BelneNor: ApptecAdminFunctions",externalStorage + " already deleted");
			}
			else
			{
				deleteDirectory(dir);		
			}
		}
		
		// The fixed paths may point at the same storage as above; deleting an already emptied or
		// missing directory only makes File.delete return false.
		try {
			
			File dir;
			dir = new File("/mnt/sdcard");
			deleteDirectory(dir);

			dir = new File("/mnt/extSdCard");
			deleteDirectory(dir);

			dir = new File("/mnt/external_sd");
			deleteDirectory(dir);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Scans /proc/mounts for the first line that mentions "fat" but neither "secure" nor "asec",
	 * and returns its second field, the mount point, unless that equals the primary external
	 * storage path. For example, the line "/dev/x /mnt/other vfat rw" splits into fields whose
	 * index 1 is "/mnt/other". Returns null when no line matches or reading fails.
	 */
	private static String getExternalStorage() {
		String exts = Environment.getExternalStorageDirectory().getPath();
		String s = null;
		try
		{
			FileReader fr = new FileReader(new File("/proc/mounts"));
			BufferedReader br = new BufferedReader(fr);

			String line;

			while ((line = br.readLine()) != null)
			{
				if (!line.contains("secure") && 
					!line.contains("asec")   && 
					line.contains("fat"))
				{
					// The pattern \s splits on each single whitespace character, so the mount
					// point is expected at index 1 only when fields are separated by exactly one
					// space.
					String[] pars = line.split("\\s");
					if (pars.length >= 2) {
						if (!pars[1].equals(exts)) {
							s = pars[1];
							break;
						}
					}
				}
			}

			fr.close();
			br.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			s = null;
		}

		return s;
	}

	/**
	 * Depth first: each child directory is emptied and removed by a recursive call, files are made
	 * writable and deleted, then the path itself is deleted. The result is only that last delete,
	 * so true means the top path is gone. The results for children are ignored. A null path or any
	 * exception gives false.
	 */
	public static boolean deleteDirectory(final File path) {
		boolean result = false;
		if (path != null) {
			try
			{

				Log.d("BelneNor: DELETE", path.getAbsolutePath());
				// Permissions are widened before listFiles, so a directory without write access
				// can still have its entries removed.
				makeFileWriteable(path);
				if (path.exists()) {
					final File[] files = path.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								deleteDirectory(files[i]);
							}
							else {
								makeFileWriteable(files[i]);
								files[i].delete();
								Log.d("BelneNor: DELETE", files[i].getAbsolutePath());
							}
						}
					}
					else {
						// listFiles returns null for a plain file, which is deleted directly here.
						if (path.isFile()) {
							Log.d("BelneNor: DELETE", path.getAbsolutePath());
							return path.delete();
						}
					}
				}
				return path.delete();
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * setWritable(true, false) grants write access to all users, not only the owner, to give the
	 * following delete the best chance.
	 */
	private static void makeFileWriteable(File file) {
		if (file.exists()) {
			try
			{
				if (!file.canWrite()) {
					file.setWritable(true, false);
				}
			}
			catch (Exception ex)
			{
				// ignored, the file is deleted anyway if possible
			}
		}
	}


	/**
	 * Uses ApptecClientService.instance without a null check, so it needs the service to be
	 * running.
	 */
	public static boolean isDeviceAdminActive()
	{
		DevicePolicyManager dpm = (DevicePolicyManager)ApptecClientService.instance
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		ComponentName adminName = ApptecDeviceAdmin.
										getDeviceAdminComponentName();

		boolean active =  dpm.isAdminActive(adminName);
		
		return active;
	}
	
	/**
	 * Returns true when the admin was not active to begin with. Otherwise it asks the system to
	 * remove the admin once, then checks every 10 seconds whether it is gone, until the two-minute
	 * deadline or 100 attempts. With 10-second pauses the deadline ends the loop after about 13
	 * checks, long before the attempt cap.
	 */
	public static boolean removeDeviceAdmin()
	{
		String logTag = "ApptecAdminFunctions:removeDeviceAdmin";
		
		if (isDeviceAdminActive()) {
			// When isSamsungSafeInstalled(null) returns more than 2000, SafeFunctions is told
			// first to let the admin be removed, before removeActiveAdmin is called.
			if(ApptecDeviceInfo.isSamsungSafeInstalled(null) > 2000)
			{
				SafeFunctions.getInstance().setDeviceAdminRemoveable();
			}
			
			boolean adminRemoved = false;
			int attempt = 1;
			
			long oneMinute = 1000L * 60L; // 1000 ms * 60 = 1 minute
			
			
			long currentTime = System.currentTimeMillis();
			
			// Try for two minutes to deactivate the Device Admin
			long deadline = currentTime + (2 * oneMinute);
			
			DevicePolicyManager dpm = (DevicePolicyManager)ApptecClientService.instance
								.getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			ComponentName adminName = ApptecDeviceAdmin.
						getDeviceAdminComponentName();
			// disable the device admin
			dpm.removeActiveAdmin(adminName);
			
			while(!adminRemoved)
			{
				// give up without further logging once the time limit is reached
				if (currentTime >= deadline)
				{
					return adminRemoved;
				}

				adminRemoved = !isDeviceAdminActive();
				
				if(adminRemoved == true)
				{
					Log.v(logTag, "Admin removed");
					return true;
				}
				else
				{
					Log.e(logTag, "Disabling Device Admin failed for the " + attempt 
																	+" time");
				}
				
				
				// The time is read before the sleep, so the deadline test on the next pass uses a
				// time about 10 seconds old. One more check can happen after two minutes have
				// passed.
				currentTime = System.currentTimeMillis();
				
				int waitTime = 10000; // 10 seconds
				
				try {
					Thread.sleep(waitTime);
					Log.e(logTag, "Paused for " + waitTime + " ms");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(attempt >= 100)
				{
					break;
				}
				attempt++;
			}
			
			Log.e(logTag, "Couldn't disable Device Admin");
			
			return adminRemoved;
						
		} else {
			Log.e(logTag, "admin isn't active");
		}
		return true;
	}
	
	public static void wipeDeviceAndSdCard() {
		wipeDevice(true);
	}

	public static void selectiveWipe() {

	}
	
	/**
	 * Without a running service or an active admin the call quietly does nothing.
	 */
	public static void lockDevice() {
		if (ApptecClientService.instance != null)
		{
			DevicePolicyManager dpm = 
							(DevicePolicyManager) 
							ApptecClientService.instance
							.getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			if (dpm != null) {
				if (dpm.isAdminActive(
						ApptecDeviceAdmin.getDeviceAdminComponentName()
						)) {
					dpm.lockNow();
				}
			}
		}
	}

	/**
	 * The toast is shown before resetPassword runs, so it appears whatever the result. The outcome
	 * is recorded only through ApptecLogging. RESET_PASSWORD_REQUIRE_ENTRY stops other admins from
	 * changing the password again until the user has entered it.
	 */
	public static void changeDevicePassword(String password)
	{
		if (ApptecClientService.instance != null)
		{
			DevicePolicyManager dpm = 
							(DevicePolicyManager) 
							ApptecClientService.instance
							.getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			if (dpm != null) {
				if (dpm.isAdminActive(
						ApptecDeviceAdmin.getDeviceAdminComponentName()
						)) {
					Toast.makeText(ApptecClientService.instance,
							"Password changed", 
							Toast.LENGTH_LONG).show();

					if (dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
						ApptecLogging.log("password", "password successfully changed");
					}
					else{
						ApptecLogging.log("password", "change password failed");
					}
				}
			}	
		}
	}
	
	/** clears the password rules, clears the password and reapplies the profile rules. */
	public static boolean resetPassword() {
		boolean changedPassword = false;

		// The return value reports only whether the empty password was set. Failures while
		// reapplying the profile rules are printed and swallowed.
		if (ApptecClientService.instance != null)
		{
			
			DevicePolicyManager dpm = 
							(DevicePolicyManager) 
							ApptecClientService.instance
							.getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			if (dpm != null) {
				if (dpm.isAdminActive(
						ApptecDeviceAdmin.getDeviceAdminComponentName()
						))
				{
					
					ComponentName adminName = ApptecDeviceAdmin.
													getDeviceAdminComponentName();

					int apilevel = android.os.Build.VERSION.SDK_INT;
					
					// Every limit is set to zero or to unspecified quality before
					// resetPassword(""). The system rejects a new password that breaks the current
					// rules, and an empty password would fail any length or quality minimum.
					if(apilevel >= 8)
					{
						dpm.setMaximumFailedPasswordsForWipe(adminName, 0);
						dpm.setMaximumTimeToLock(adminName, 0);
						dpm.setPasswordMinimumLength(adminName, 0);
						dpm.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
					}
					if(apilevel >= 11)
					{
						dpm.setPasswordMinimumLowerCase(adminName, 0);
						dpm.setPasswordMinimumNonLetter(adminName, 0);
						dpm.setPasswordMinimumNumeric(adminName, 0);
						dpm.setPasswordMinimumSymbols(adminName, 0);
						dpm.setPasswordMinimumUpperCase(adminName, 0);
						dpm.setPasswordExpirationTimeout(adminName, 0);
						dpm.setPasswordHistoryLength(adminName, 0);
					}
					dpm.setPasswordHistoryLength(adminName, 0);
					
					
					if (dpm.resetPassword("", 0))
					{
						ApptecLogging.log("password-reset", "password successfully changed");
						changedPassword = true;
					}
					else
					{
						ApptecLogging.log("password-rest", "change password failed");
					}
					
					// The profile rules are restored right after clearing, so the device has no
					// password rules only briefly.
					try {
						readAndSetDeviceAdminRulesFromProfile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}
		return changedPassword;
	}	
	
	/**
	 * sets a new password
	 * 
	 * @param context the context to use, falls back to the client service if null
	 * @param password the new password to set
	 * @return if the password has been changed
	 */
	public static boolean setPassword(Context context, String password) {
		// Returns false when no context can be found, when the admin is inactive, when the system
		// rejects the password under the current rules, or when the call throws.
		boolean v = false;

		if (context == null) {
			if (ApptecClientService.instance == null) {
				Log.e("BelneNor: setPassword", "Context is null");
				return v;
			}
			else {
				context = ApptecClientService.instance;
			}
		}

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(dpm != null && dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName())){
			try {
				boolean pwChanged = dpm.resetPassword(password, 0);
				if(pwChanged == true){
					v = true;
				}
				else{
					Log.d("BelneNor: setPassword", "Couldn't change password");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			Log.d("BelneNor: setPassword", "Couldn't get DPM instance");
		}
		
		return v;
	}
	
	/**
	 * Writes each current policy value to the debug log, grouped by the API level that introduced
	 * its getter. It needs the service instance and changes nothing.
	 */
	@SuppressLint("NewApi")
	public static void debugPrintDeviceAdminSettings() {
		DevicePolicyManager dpm = (DevicePolicyManager)ApptecClientService.
				instance.
				getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName())) {
						
			ComponentName adminName = ApptecDeviceAdmin.
								getDeviceAdminComponentName();
			
			int apilevel = android.os.Build.VERSION.SDK_INT;
			if(apilevel >= 8)
			{
				Log.d("BelneNor: DeviceAdminSetting MaxFailAttempts", 
						"" +dpm.getMaximumFailedPasswordsForWipe(adminName));
				Log.d("BelneNor: DeviceAdminSetting TimeToLock", 
						"" +dpm.getMaximumTimeToLock(adminName));
				Log.d("BelneNor: DeviceAdminSetting MinLength", 
						"" +dpm.getPasswordMinimumLength(adminName));
				Log.d("BelneNor: DeviceAdminSetting PwQuality", 
						"" +dpm.getPasswordQuality(adminName));
			}
			if (apilevel >= 11)
			{

				Log.d("BelneNor: DeviceAdminSetting MinLowerC", 
						"" +dpm.getPasswordMinimumLowerCase(adminName));
				Log.d("BelneNor: DeviceAdminSetting MinNonL", 
						"" +dpm.getPasswordMinimumNonLetter(adminName));
				Log.d("BelneNor: DeviceAdminSetting MinNum", 
						"" +dpm.getPasswordMinimumNumeric(adminName));
				Log.d("BelneNor: DeviceAdminSetting MinSym", 
						"" +dpm.getPasswordMinimumSymbols(adminName));
				Log.d("BelneNor: DeviceAdminSetting MinUpL", 
						"" +dpm.getPasswordMinimumUpperCase(adminName));
				Log.d("BelneNor: DeviceAdminSetting ExpTO", 
						"" +dpm.getPasswordExpirationTimeout(adminName));
				Log.d("BelneNor: DeviceAdminSetting HistLength", 
						"" +dpm.getPasswordHistoryLength(adminName));
				Log.d("BelneNor: DeviceAdminSetting Encryption", 
						"" +dpm.getStorageEncryption(adminName));

			}
			if (apilevel >= 14) {
				Log.d("BelneNor: DeviceAdminSetting Cam", 
						"" +dpm.getCameraDisabled(adminName));
			}
		}
	}
	
	/**
	 * Applies the password rules first, then storage encryption, then the camera setting, each
	 * step guarded by the API level it needs. A non-numeric inactivity timeout in the profile
	 * makes the password step throw, and the exception reaches the caller.
	 */
	@SuppressLint("NewApi")
	public static void readAndSetDeviceAdminRulesFromProfile() 
														throws Exception
	{
		Log.d("BelneNor: info", "setDeviceAdminRestrictions");

		if (ApptecClientService.instance == null)
		{
			Log.e("readAndSetDeviceAdminRulesFromProfile", "can't set rules from profile, instance is null");
		}
		else
		{
		
			DevicePolicyManager dpm = (DevicePolicyManager)ApptecClientService.
					  								instance.
					  								getSystemService(Context.DEVICE_POLICY_SERVICE);

			if (dpm != null && dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName()))
			{
							
				ComponentName adminName = ApptecDeviceAdmin.
											getDeviceAdminComponentName();

				// apply the password rules from the profile
				readAndSetDeviceAdminPasswordRulesFromProfile(dpm, adminName);

				int apilevel = android.os.Build.VERSION.SDK_INT;
				

				if (apilevel >= 11)
				{
					boolean encrytionRequired = 
							ApptecPreferences.
							loadProfileSettingAsBoolean(
									"security-requireStorageEncryption", 
									false);
					int encryptionStatus = 
							dpm.getStorageEncryptionStatus();
					// -10 marks that setStorageEncryption was not called, so the status log below
					// appears only after a real change request.
					int ret = -10;
					
					if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
					{
						if (encrytionRequired == false)
						{
							ret = dpm.setStorageEncryption(adminName, false);
						}
					}
					else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)
					{
					
						if (encrytionRequired == true)
						{							
							int qlt = dpm.getPasswordQuality(adminName);
							// Encryption needs a strong lock password, so quality is raised to at
							// least alphanumeric with a length of 6 before encryption is
							// requested. higherPasswordQuality also records the new quality in the
							// profile, so later profile loads keep it.
							if(qlt < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
							{
								higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
								dpm.setPasswordMinimumLength(adminName, 6);
							}
							
							ret = dpm.setStorageEncryption(adminName, true);

						}
					}
					else if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)
					{
						// While encryption is still being set up nothing is changed. The stored
						// flag records that the policies are to be read and applied again once
						// encryption has finished.
						ApptecPreferences.savePreference("readAndSetPoliciesAfterEnryption", "true");
					}
					
					if (encrytionRequired == true)
					{
						if(encryptionStatus ==
								DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED 
								)
						{
							Log.e("BelneNor: ApptecAdminFunctions", "Storage Encryption is not available on this device");
						}
					}
					
					if(-10 != ret)
					{
						Log.v("BelneNor: ApptecAdminFunctions", "New Encryption Status " + String.valueOf(ret));
					}
				}
				
				if (apilevel >= 14) {
					boolean disableCamera = 
							ApptecPreferences.
							loadProfileSettingAsBoolean(
									"security-disableCamera", 
									false);
					dpm.setCameraDisabled(adminName,
										disableCamera);
				}
			} 
			else
			{
				Log.e("readAndSetDeviceAdminRulesFromProfile", "can't set rules from profile, device policy manager is null");
			}
		}
	}
	
	/**
	 * When password-enabled is true the profile's own values are applied. Otherwise every limit is
	 * zeroed, except that a quality saved under password-passwordType-required by
	 * higherPasswordQuality is kept. History length is always set last from
	 * password-historyrestriction, so it overrides the zero set in the disabled branch.
	 */
	private static void readAndSetDeviceAdminPasswordRulesFromProfile(
			DevicePolicyManager dpm, ComponentName adminName)
	{
		// password security settings
		boolean securityEnabled = 
				ApptecPreferences.
				loadProfileSettingAsBoolean(
						"password-enabled", 
						false);

		int apilevel = android.os.Build.VERSION.SDK_INT;

		if (apilevel >= 8)
		{
			if (securityEnabled == true)
			{
				String timeToLock = 
						ApptecPreferences.
						loadProfileSetting(
								"security-maximumInactivityTimeLock", 
								"1");
				int maxFailedPwAttempts =
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-maximumFailedPasswordAttempts", 
								0);
				int minPwLength = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumPasswordLength", 
								0);
				int pwType = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-passwordType", 
								0);
				
				dpm.setMaximumFailedPasswordsForWipe(
						adminName,
						maxFailedPwAttempts);

				// The profile stores the inactivity lock in minutes, for example "5" gives 1000 *
				// 60 * 5 = 300000 ms, and the default "1" gives 60000 ms. Long.parseLong throws on
				// non-numeric text, and that exception leaves this method.
				long timeToLockV = 1000L * 60 * Long.parseLong(timeToLock);

				dpm.setMaximumTimeToLock(
						adminName,
						 timeToLockV);
				dpm.setPasswordMinimumLength(
						adminName,
						minPwLength);
				dpm.setPasswordQuality(
						adminName,
						pwType);
			} 
			else
			{
				int requiredPassWordQuality = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-passwordType-required", -1);
				// Only a positive stored value counts as a required quality; the default -1 and 0
				// fall back to unspecified.
				if(requiredPassWordQuality > 0)
				{
					dpm.setPasswordQuality(
						adminName,
						requiredPassWordQuality);
				} 
				else
				{
					dpm.setPasswordQuality(
						adminName,
						DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				}

				dpm.setMaximumFailedPasswordsForWipe(
						adminName,
						0);
				dpm.setMaximumTimeToLock(
						adminName,
						 0);
				dpm.setPasswordMinimumLength(
						adminName,
						0);
			}
		}

		if (apilevel >= 11)
		{
			if (securityEnabled == true)
			{
				int minPwLowerCaseLetters = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumLowercaseLetters", 
								0);
				int minPwNonLetter = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumNonLetterCharacters", 
								0);
				int minPwNumericDigits = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumNumericalDigits", 
								0);
				int minPwSymbols = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumSymbols", 
								0);
				int minPwUpperCaseLetters = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-minimumUppercaseLetters", 
								0);
				// The value is passed to setPasswordExpirationTimeout without conversion, so the
				// profile value is taken as milliseconds.
				int passwordExpirationTimeout = 
						ApptecPreferences.
						loadProfileSettingAsInt(
								"password-passwordExpirationTimeout", 
								0);
				
				dpm.setPasswordMinimumLowerCase(
						adminName,
						minPwLowerCaseLetters);
				dpm.setPasswordMinimumNonLetter(
						adminName,
						minPwNonLetter);
				dpm.setPasswordMinimumNumeric(
						adminName,
						minPwNumericDigits);
				dpm.setPasswordMinimumSymbols(
						adminName,
						minPwSymbols);
				dpm.setPasswordMinimumUpperCase(
						adminName,
						minPwUpperCaseLetters);
				dpm.setPasswordExpirationTimeout(
						adminName,
						passwordExpirationTimeout);
			} 
			else
			{
				dpm.setPasswordMinimumLowerCase(
						adminName,
						0);
				dpm.setPasswordMinimumNonLetter(
						adminName,
						0);
				dpm.setPasswordMinimumNumeric(
						adminName,
						0);
				dpm.setPasswordMinimumSymbols(
						adminName,
						0);
				dpm.setPasswordMinimumUpperCase(
						adminName,
						0);
				dpm.setPasswordExpirationTimeout(
						adminName,
						0);
				dpm.setPasswordHistoryLength(
						adminName,
						0);
			}

			int historyRestriction =
					ApptecPreferences.
							loadProfileSettingAsInt(
									"password-historyrestriction",
									0);

			dpm.setPasswordHistoryLength(
					adminName,
					historyRestriction);
		}
	}

	/**
	 * Asks for the lowest quality that still requires some password.
	 */
	public static void higherPasswordQuality() {
		higherPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
	}

	/**
	 * Raises the required quality when either the live policy or the profile's password type is
	 * below the request, and records the request in the profile. For example, starting from cache
	 * -1 with type 0 stored, a request for alphanumeric sets the policy, and a repeat request is
	 * skipped by the cache check. The cache is updated even when nothing needs changing.
	 */
	public static void higherPasswordQuality(int newPasswordQuality) {
		if(newPasswordQuality > passwordHigherCache) {
			passwordHigherCache = newPasswordQuality;

			DevicePolicyManager dpm = (DevicePolicyManager) ApptecClientService.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = ApptecDeviceAdmin.getDeviceAdminComponentName();

			int passwortQuality = dpm.getPasswordQuality(cn);

			int passwordType = ApptecPreferences.loadProfileSettingAsInt("password-passwordType", 0);

			if (passwortQuality < newPasswordQuality || passwordType < newPasswordQuality) {
				dpm.setPasswordQuality(cn, newPasswordQuality);

				boolean securityEnabled = ApptecPreferences.loadProfileSettingAsBoolean("password-enabled", false);

				// Where the quality is written decides how
				// readAndSetDeviceAdminPasswordRulesFromProfile treats it. With password rules
				// enabled and no type set, it becomes the password type. With rules disabled, it
				// goes under the required key, which the disabled branch of the loader keeps.
				ApptecPreferences.saveProfileSetting("password-passwordType-enforced", "true");

				if (securityEnabled && passwordType == 0) {
					ApptecPreferences.saveProfileSetting("password-passwordType", String.valueOf(newPasswordQuality));
				} else if (securityEnabled == false) {
					ApptecPreferences.saveProfileSetting("password-passwordType-required", String.valueOf(newPasswordQuality));
				}

				Log.v("BelneNor: SafeQuality", "a higher password quality is demanded by system");
			}
		}
	}

	/**
	 * True when the current encryption state does not match the profile: encrypted but not
	 * required, or unencrypted but required. Any other status, an inactive admin or an API level
	 * below 11 gives false. It follows the same cases as the encryption step in
	 * readAndSetDeviceAdminRulesFromProfile.
	 */
	public static boolean isEncryptionActivityRequired()
	{
		boolean required = false;

		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			DevicePolicyManager dpm = (DevicePolicyManager)ApptecClientService.
					instance.
					getSystemService(Context.DEVICE_POLICY_SERVICE);

			if (dpm != null) {
				if (dpm.isAdminActive(ApptecDeviceAdmin.getDeviceAdminComponentName()))
				{

					boolean encrytionRequired =
							ApptecPreferences.
									loadProfileSettingAsBoolean(
											"security-requireStorageEncryption",
											false);
					int encryptionStatus =
							dpm.getStorageEncryptionStatus();

					if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
					{
						if (encrytionRequired == false)
						{
							required = true;
							return required;
						}
						else
						{
							return required;
						}
					}
					else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)
					{

						if (encrytionRequired == true)
						{
							required = true;
							return required;
						}
						else
						{
							return required;
						}
					}
				}
			}
		}

		return required;
	}
}
