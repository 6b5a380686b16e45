/*
 * Gathers device inventory values for a device-management client and returns each one as a
 * name/value pair keyed by a short asset code such as AT001. createInstance builds the shared
 * object from a Context and getInstance hands it out. getAllAssetData lists most codes and passes
 * them to getAssestData, which calls getAssetData for each code and drops the null results.
 * getAssetData sends each code to one private reader that queries an Android service, the app's
 * preferences or a helper class. Some readers use the stored Context and others use
 * ApptecClientService.instance; if that field is null, those readers throw, getAssetData logs the
 * error and the code is left out.
 */
package com.belnenor.android.mdm.safe.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.GCMRegistrar;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class ApptecAssetData {
	/**
	 * Shared object set only by createInstance; it stays null until createInstance has run.
	 */
	private static ApptecAssetData instance = null;

	/**
	 * Context given at creation, used for system services, the battery broadcast and settings
	 * lookups.
	 */
	private Context context = null;
	/**
	 * TelephonyManager cached once in the constructor and used by getUDID, getCarrierName and
	 * getSimOperator; other telephony readers fetch their own manager.
	 */
	private TelephonyManager tm = null;

	// Asset data keys
	public static final String UDID = "AT001";
	public static final String DeviceName = "AT002";
	public static final String CarrierName = "AT012";
	public static final String SimOperator = "AT013";
	public static final String AndroidVersionAndBuild = "AT017";
	public static final String TimeStamp = "AT020";
	public static final String ApptecIdentifier = "AT021";
	public static final String IPAddress = "AT026";
	public static final String Location = "AT027";
	public static final String Manufacturer = "AT023";
	public static final String OperatingSystem = "AT031";
	public static final String Model = "AT004";
	public static final String ICCID = "AT010";
	public static final String DataRoaming = "AT058";
	public static final String VoiceRoaming = "AT057";
	public static final String IsRoaming = "AT059";
	public static final String IMEI = "AT008";
	public static final String Rooted = "AT032";
	public static final String ProfileInfo = "AT067";
	public static final String InstalledApps = "AT068";
	public static final String SerialNumber = "AT005";
	public static final String BatteryLevel = "AT029";
	public static final String WiFiMAC = "AT022";
	public static final String BluetoothMAC = "AT011";
	public static final String SimMCC = "AT062";
	public static final String CurrentMCC = "AT064";
	public static final String SimMNC = "AT063";
	public static final String CurrentMNC = "AT065";
	public static final String ExternalStorageAvailable = "AT070";
	public static final String ExternalStorageRemoveable = "AT073";
	public static final String ExternalSpaceCapacity = "AT071";
	public static final String ExternalSpaceAvailable = "AT072";
	public static final String ExternalStorageEmulated = "AT075";
	public static final String SpaceCapacity = "AT006";
	public static final String SpaceAvailable = "AT007";
	public static final String PhoneType = "AT074";
	public static final String IMSI = "AT076";
	public static final String GCMToken = "AT025";
	public static final String Samsung_Safe = "AT077";
	public static final String Samsung_KNOX_Version = "AT096";
	
	/**
	 * Returns null, and logs it, when createInstance has not been called yet, so callers must
	 * check the result before use.
	 */
	public static ApptecAssetData getInstance() {
		if(instance != null)
			return instance;
		Log.d("BelneNor: AssetData", "instance was null");
		return null;
	}
	
	/**
	 * Each call replaces any earlier instance with a new one bound to the given Context.
	 */
	public static void createInstance(Context _context) {
		instance = new ApptecAssetData(_context);
	}
	
	public ApptecAssetData(Context _context) {
		this.context = _context;
		this.tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Builds the key list for a full report and sends it through getAssestData. Location is not in
	 * this list, so a position is only reported when a caller asks for that code directly.
	 */
	public BasicNameValuePair[] getAllAssetData() {
		Vector<String> v = new Vector<String>();

		v.add(UDID);
		v.add(DeviceName);
		v.add(CarrierName);
		v.add(SimOperator);
		v.add(AndroidVersionAndBuild);
		v.add(TimeStamp);
		v.add(ApptecIdentifier);
		v.add(IPAddress);
		v.add(Manufacturer);
		v.add(OperatingSystem);
		v.add(Model);
		v.add(ICCID);
		v.add(VoiceRoaming);
		v.add(DataRoaming);
		v.add(IsRoaming);
		v.add(IMEI);
		v.add(Rooted);
		v.add(ProfileInfo);
		v.add(InstalledApps);
		v.add(SerialNumber);
		v.add(BatteryLevel);
		v.add(WiFiMAC);
		v.add(BluetoothMAC);
		v.add(SimMCC);
		v.add(SimMNC);
		v.add(CurrentMCC);
		v.add(CurrentMNC);

		v.add(SpaceAvailable);
		v.add(SpaceCapacity);
		v.add(ExternalStorageAvailable);
		v.add(ExternalStorageRemoveable);
		v.add(ExternalSpaceCapacity);
		v.add(ExternalSpaceAvailable);
		v.add(PhoneType);
		v.add(ExternalStorageEmulated);
		v.add(IMSI);
		v.add(GCMToken);
		v.add(Samsung_Safe);
		v.add(Samsung_KNOX_Version);

		// The result keeps this order, minus any key whose reader returned null or threw, such as
		// an absent Bluetooth adapter or no GCM registration id.
		String[] all = v.toArray(new String[v.size()]);
		return getAssestData(all);
	}

	/**
	 * Compares the code with each constant in turn and calls the matching reader. An unknown code
	 * returns null. Any exception a reader throws, such as a NullPointerException when
	 * ApptecClientService.instance is null, is logged and also ends in null.
	 */
	public BasicNameValuePair getAssetData(String key) {
		try {
			if (key.equals(UDID))
				return getUDID();
			else if (key.equals(DeviceName))
				return getDeviceName();
			else if (key.equals(CarrierName))
				return getCarrierName();
			else if (key.equals(SimOperator))
				return getSimOperator();
			else if (key.equals(AndroidVersionAndBuild))
				return getAVAB();
			else if (key.equals(TimeStamp))
				return getTimestamp();
			else if (key.equals(ApptecIdentifier))
				return getApptecIdentifier();
			else if (key.equals(IPAddress))
				return getIpAddresses();
			else if (key.equals(Location))
				return getCurrentLocation();
			else if (key.equals(Manufacturer))
				return getManufacturer();
			else if (key.equals(OperatingSystem))
				return getOperatingSystem();
			else if (key.equals(Model))
				return getModel();
			else if (key.equals(ICCID))
				return getICCID();
			else if (key.equals(DataRoaming))
				return getDataRoaming();
			else if (key.equals(VoiceRoaming))
				return getVoiceRoaming();
			else if (key.equals(IsRoaming))
				return getIsRoaming();
			else if (key.equals(IMEI))
				return getIMEI();
			else if (key.equals(Rooted))
				return getRooted();
			else if (key.equals(ProfileInfo))
				return getProfileInfo();
			else if (key.equals(InstalledApps))
				return getInstalledApps();
			else if (key.equals(SerialNumber))
				return getSerialNumber();
			else if (key.equals(BatteryLevel))
				return getBatteryLevel();
			else if (key.endsWith(WiFiMAC))
				return getWiFiMAC();
			else if (key.equals(BluetoothMAC))
				return getBluetoothMAC();
			else if (key.equals(SimMCC))
				return getSimMCC();
			else if (key.equals(SimMNC))
				return getSimMNC();
			else if (key.equals(CurrentMCC))
				return getCurrentMCC();
			else if (key.equals(CurrentMNC))
				return getCurrentMNC();
			else if (key.equals(SpaceCapacity))
				return getSpaceCapacity();
			else if (key.equals(SpaceAvailable))
				return getSpaceAvailable();
			else if (key.equals(ExternalStorageAvailable))
				return getExternalStorageAvailable();
			else if (key.equals(ExternalStorageRemoveable))
				return getExternalStorageRemoveable();
			else if (key.equals(ExternalSpaceCapacity))
				return getExternalSpaceCapacity();
			else if (key.equals(ExternalSpaceAvailable))
				return getExternalSpaceAvailable();
			else if (key.equals(PhoneType))
				return getPhoneType();
			else if (key.equals(ExternalStorageEmulated))
				return getExternalStorageEmulated();
			else if (key.equals(IMSI))
				return getIMSI();
			else if (key.equals(GCMToken))
				return getGCMToken();
			else if (key.equals(Samsung_Safe))
				return getSamsungSafe();
			else if (key.equals(Samsung_KNOX_Version))
				return getSamsungKnoxVersion();
				
		} catch (Exception e) {
			// The log line names the failing key so a missing field in a report can be traced to
			// its reader.
			Log.e("BelneNor: AssetData","Couldn't get "+key+": "+e.getMessage());
		}

		return null;
	}

	/**
	 * Calls getAssetData for each key in order, keeps only the non-null pairs and copies them into
	 * an array of exactly that size. For example, keys {UDID, GCMToken} with no registration id
	 * give a one-element array holding only the UDID pair.
	 */
	public BasicNameValuePair[] getAssestData(String[] keys) {
		Vector<BasicNameValuePair> v = new Vector<BasicNameValuePair>(
				keys.length);

		for (int i = 0; i < keys.length; i++) {
			BasicNameValuePair tmp = getAssetData(keys[i]);
			if (tmp != null) {
				v.add(tmp);
			}
		}

		BasicNameValuePair[] ret = new BasicNameValuePair[v.size()];
		int j = 0;
		for (BasicNameValuePair tmp : v) {
			ret[j] = tmp;
			j++;
		}

		return ret;
	}
	
	private BasicNameValuePair getInstalledApps() {
				// When the Samsung SAFE check returns 1000 or more, the list comes from
				// SafeFunctions first. If that returns null or throws, the method falls through to
				// the package-manager walk below.
				int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(null);
				if (safeVersion >= 1000) {
					try {
						BasicNameValuePair appList = SafeFunctions.getInstance()
								.getInstalledApps();
						if (appList != null) {
							return appList;
						}
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				int apilevel = android.os.Build.VERSION.SDK_INT;
				PackageManager pm = ApptecClientService.instance.getPackageManager();

				// get a list of installed apps.
				List<PackageInfo> packages = pm.getInstalledPackages(0);

				// An empty or null package list is reported as the literal value "Error" instead
				// of an empty array.
				if(packages == null || packages.size() == 0) {
					return new BasicNameValuePair(InstalledApps, "Error");
				}

				// The JSON array is assembled by hand. Each package becomes one object whose
				// values are all written as strings, for example "vc":"12" rather than a number.
				StringBuilder data = new StringBuilder();
				data.append("[");
				boolean first = true;
				for (PackageInfo pi : packages) {
					// Records whether this entry is the one that cleared first, so that a failure
					// can restore the flag and the next entry is not given a leading comma.
					boolean firstChangedToFalse = false;
					try {
						StringBuilder psb = new StringBuilder();
						if (!first) {
							psb.append(",{\"na\":\"");
						} else {
							first = false;
							firstChangedToFalse = true;
							psb.append("{\"na\":\"");
						}

						// fetch application name
						// must not be null
						String appLabelString = pi.packageName;
						if (pi.applicationInfo != null) {
							try {
								CharSequence appLabel = pm.getApplicationLabel(
										pi.applicationInfo);
								if (appLabel != null) {
									appLabelString = appLabel.toString();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Control characters are stripped because the entry is assembled by hand
						// as JSON, and a raw newline or tab in a label would break the string.
						// Quotes and backslashes are escaped as JSON requires.
						appLabelString = appLabelString.replaceAll( //remove all control characters from the app name
								"\\p{Cntrl}", "");
						// The backslashes are doubled before the quotes are escaped. Reversing the
						// order would double the backslash that the quote escape itself adds.
						appLabelString = appLabelString.replace("\\", "\\\\").replace("\"", "\\\"");
						psb.append(appLabelString);

						// append times
						if (apilevel >= 9) {
							// lastUpdateTime and firstInstallTime are written as raw millisecond
							// counts. Devices below API level 9 get "N/A" for both.
							psb.append("\",\"lu\":\"").append(pi.lastUpdateTime)
									.append("\",\"in\":\"").append(pi.firstInstallTime);
						} else {
							// pre gingerbread versions
							psb.append("\",\"lu\":\"").append("N/A")
									.append("\",\"in\":\"").append("N/A");
						}

						// append package name
						psb.append("\",\"pn\":\"");
						// Only control characters are removed from the package name; it is not
						// escaped for quotes or backslashes the way the label is.
						String packageName = pi.packageName.replaceAll( //remove all control characters from the package name
								"\\p{Cntrl}", "");
						psb.append(packageName);

						// append version name
						psb.append("\",\"vn\":\"");
						String versionName = pi.versionName == null ? "" : pi.versionName.replaceAll( //remove all control characters from the version number
								"\\p{Cntrl}", "");
						psb.append(versionName);


						// append version code
						psb.append("\",\"vc\":\"").append(pi.versionCode);

						// append target sdk version
						psb.append("\",\"ts\":\"").append(
								pi.applicationInfo.targetSdkVersion);

						// append apk size
						psb.append("\",\"as\":\"");
						// The size is reported in whole KiB using integer division, for example
						// 5,242,880 bytes becomes 5120. A length of 0, which File.length also
						// returns for a missing file, makes the code try sourceDir and then fall
						// back to "N/A".
						String path = pi.applicationInfo.publicSourceDir;
						// If anything here throws, for example a null path given to File, the
						// exception is swallowed and "as" stays an empty string, but the entry is
						// still written.
						try {
							File file = new File(path);
							long length = file.length();
							if (length > 0) {
								length = length / 1024;
								psb.append(length);
							} else {
								path = pi.applicationInfo.sourceDir;
								if (path == null) {
									psb.append("N/A");
								} else {
									file = new File(path);
									length = file.length();
									if (length > 0) {
										length = length / 1024;
										psb.append(length);
									} else {
										psb.append("N/A");
									}
								}
							}
						} catch (Exception e) {
						}

						// Each flag test masks ApplicationInfo.flags with one bit and becomes 1 or
						// 0 in the output below.
						boolean us = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
						boolean es = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
						boolean sa = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
						// uu and su are never set to true here, so "un" and "su" are always
						// written as 0.
						boolean uu = false;
						boolean di = false;

						// append updated system app information
						psb.append("\",\"us\":\"").append(us ? 1 : 0);
						// append SD card information
						psb.append("\",\"es\":\"").append(es ? 1 : 0);
						// append system app information
						psb.append("\",\"sa\":\"").append(sa ? 1 : 0);
						// append installer name
						psb.append("\",\"in\":\"");

						// A null installer, such as for preinstalled apps, is reported as an empty
						// string.
						String installer = pm.getInstallerPackageName(pi.packageName);
						if(installer == null) {
							installer = "";
						}

						installer = installer.replaceAll( //remove all control characters from the installer package
								"\\p{Cntrl}", "");

						psb.append(installer);

						// append disabled
						psb.append("\",\"di\":\"");
						// "di" is 1 when the application is disabled, the inverse of
						// ApplicationInfo.enabled.
						di = !pi.applicationInfo.enabled;
						psb.append(di ? 1 : 0);

						psb.append("\",\"un\":\"");
						psb.append(uu ? 1 : 0);
						psb.append("\",\"su\":\"");
						boolean su = false;
						psb.append(su ? 1 : 0);
						psb.append("\"}");
						// An entry joins the output only after every field has been built. An
						// exception partway through leaves nothing of that package in the array.
						data.append(psb.toString());
					} catch (Exception e) {
						// the failed entry was not appended, so the next one is the first again
						if (firstChangedToFalse) {
							first = true;
						}
						Log.e("BelneNor: ApptecAssetData:getInstalledApps","Couldn't fetch info for "+pi.packageName+" :"+e.getMessage());
					}
				}

				// The closing bracket is added even when every entry failed, which yields "[]".
				data.append("]");
				String ret = data.toString();
				String retE = "";
				try {
					// The JSON text is UTF-8 encoded and then Base64-encoded with flag 2, which is
					// NO_WRAP in android.util.Base64, so the value holds no line breaks.
					byte[] toEncode = ret.getBytes("UTF8");
					retE = new String(Base64.encode(toEncode, 2), "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ApptecLogging.log("error", "unable to save app list");
					// If UTF-8 is unsupported, the method logs the failure and returns a pair with
					// an empty name and value instead of null, so getAssestData still includes it.
					return new BasicNameValuePair("", "");
				}
				return new BasicNameValuePair(InstalledApps, retE);
	}

	/**
	 * Reports the helper's Knox result as text. It returns null, so the key is dropped, while
	 * ApptecClientService.instance is null.
	 */
	public BasicNameValuePair getSamsungKnoxVersion(){
		if(ApptecClientService.instance != null)
			return new BasicNameValuePair(Samsung_KNOX_Version, ""+ApptecDeviceInfo.isSamsungKnoxInstalled(ApptecClientService.instance, false)); //Check if Knox is installed
		else
			return null;
	}


	/**
	 * Same pattern as the Knox check: the Samsung SAFE result is turned into a string, or null
	 * when the service instance is missing.
	 */
	public BasicNameValuePair getSamsungSafe(){
		if(ApptecClientService.instance != null)
			return new BasicNameValuePair(Samsung_Safe, ""+ApptecDeviceInfo.isSamsungSafeInstalled(ApptecClientService.instance, false));
		else
			return null;
	}
	
	/**
	 * Reads the static registration id held by GCMRegistrar. Before registration this is null and
	 * the key is left out of the report.
	 */
	private BasicNameValuePair getGCMToken() {
		String gcmToken = GCMRegistrar.registrationId;

		if (gcmToken != null) {
			return new BasicNameValuePair(GCMToken, gcmToken);
		} else {
			return null;
		}
	}
	
	/**
	 * A null subscriber id is reported as "N/A". A missing TelephonyManager drops the key
	 * entirely.
	 */
	private BasicNameValuePair getIMSI(){
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tel == null)
			return null;
		
		String imsi = tel.getSubscriberId();
		
		if(imsi == null)
			imsi = "N/A";
		
		return new BasicNameValuePair(IMSI, imsi);
	}
	
	/**
	 * Maps the four known phone type constants to names. Any other value stays "UNKNOWN".
	 */
	private BasicNameValuePair getPhoneType(){
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tel == null)
			return null;
		int phoneType = tel.getPhoneType();
		
		String value = "UNKNOWN";

		if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			value = "NONE";
		} else if(phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			value = "GSM";
		} else if(phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			value = "CDMA";
		} else if(phoneType == TelephonyManager.PHONE_TYPE_SIP) {
			value = "SIP";
		}	
		return new BasicNameValuePair(PhoneType, value);
	}
	
	/**
	 * Build.SERIAL is only read on API level 9 and above. Older devices, or a null serial, give
	 * "N/A".
	 */
	private BasicNameValuePair getSerialNumber() {
		String serialNumber = "N/A";
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			String systemSerial = android.os.Build.SERIAL;
			if (systemSerial != null) {
				serialNumber = systemSerial;
			}
		}
		return new BasicNameValuePair(SerialNumber, serialNumber);
	}

	/**
	 * Mounted, mounted read-only and shared states all count as available, the same three states
	 * that the external space readers accept.
	 */
	private BasicNameValuePair getExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)
				|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				|| state.equals(Environment.MEDIA_SHARED)) {
			return new BasicNameValuePair(ExternalStorageAvailable, "true");
		} else {
			return new BasicNameValuePair(ExternalStorageAvailable, "false");
		}
	}

	/**
	 * Environment.isExternalStorageEmulated exists from API level 11. Earlier devices always
	 * report "false".
	 */
	@SuppressLint("NewApi")
	private BasicNameValuePair getExternalStorageEmulated() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			boolean isStorageEmulated = Environment.isExternalStorageEmulated();
			if (isStorageEmulated)
				return new BasicNameValuePair(ExternalStorageEmulated, "true");
		}
		return new BasicNameValuePair(ExternalStorageEmulated, "false");
	}

	/**
	 * Below API level 9 the removability query is not called and the value is fixed at "true".
	 */
	private BasicNameValuePair getExternalStorageRemoveable() {

		if (android.os.Build.VERSION.SDK_INT >= 9) {
			boolean isRemoveable = Environment.isExternalStorageRemovable();
			if (isRemoveable)
				return new BasicNameValuePair(ExternalStorageRemoveable, "true");
			else
				return new BasicNameValuePair(ExternalStorageRemoveable, "false");
		}
		// else must be removeable
		return new BasicNameValuePair(ExternalStorageRemoveable, "true");
	}

	/**
	 * Any state other than the three accepted ones reports "0" without calling StatFs on the
	 * external directory.
	 */
	@SuppressLint("NewApi")
	private BasicNameValuePair getExternalSpaceCapacity() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				&& !state.equals(Environment.MEDIA_SHARED)) {
			return new BasicNameValuePair(ExternalSpaceCapacity, "0");
		}

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long totalBlocks;
		// Below API level 18 the int-returning StatFs getters are used and widened to long; from
		// 18 on, the long versions are used.
		if (android.os.Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			totalBlocks = stat.getBlockCount();
		} else {
			blockSize = stat.getBlockSizeLong();
			totalBlocks = stat.getBlockCountLong();
		}

		// convert to GB
		double result = blockSize * totalBlocks / (1024.0 * 1024.0 * 1024.0);
		// Rounds to two decimals through round(x*100)/100. For example, 4096-byte blocks times
		// 2,621,440 blocks is 10,737,418,240 bytes, which gives 10.0 GB, and 12.3456 would become
		// 12.35.
		result = (Math.round(result * 100)) / 100.0;

		return new BasicNameValuePair(ExternalSpaceCapacity, String.valueOf(result));
	}

	/**
	 * Mirrors getExternalSpaceCapacity but uses available blocks, so the value is the free space
	 * in GB to two decimals.
	 */
	@SuppressLint("NewApi")
	private BasicNameValuePair getExternalSpaceAvailable() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				&& !state.equals(Environment.MEDIA_SHARED)) {
			return new BasicNameValuePair(ExternalSpaceAvailable, "0");
		}

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long availableBlocks;
		if (android.os.Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		}

		// convert to GB
		double result = blockSize * availableBlocks / (1024.0 * 1024.0 * 1024.0);
		// Example: 4096-byte blocks times 524,288 free blocks is 2 GiB, which is reported as
		// "2.0".
		result = (Math.round(result * 100)) / 100.0;
		return new BasicNameValuePair(ExternalSpaceAvailable, String.valueOf(result));
	}

	/**
	 * Measures the data partition from Environment.getDataDirectory, so it needs no mount-state
	 * check.
	 */
	@SuppressLint("NewApi")
	private BasicNameValuePair getSpaceCapacity() {

		File path = Environment.getDataDirectory();

		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long totalBlocks;
		if (android.os.Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			totalBlocks = stat.getBlockCount();
		} else {
			blockSize = stat.getBlockSizeLong();
			totalBlocks = stat.getBlockCountLong();
		}

		// convert to GB
		double result = blockSize * totalBlocks / (1024.0 * 1024.0 * 1024.0);
		result = (Math.round(result * 100)) / 100.0;

		return new BasicNameValuePair(SpaceCapacity, String.valueOf(result));
	}

	/**
	 * Free space on the data partition, computed the same way as getSpaceCapacity but from
	 * available blocks.
	 */
	@SuppressLint("NewApi")
	private BasicNameValuePair getSpaceAvailable() {
		File path = Environment.getDataDirectory();

		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long availableBlocks;
		if (android.os.Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		}

		// convert to GB
		double result = blockSize * availableBlocks / (1024.0 * 1024.0 * 1024.0);
		result = (Math.round(result * 100)) / 100.0;
		return new BasicNameValuePair(SpaceAvailable, String.valueOf(result));
	}

	/**
	 * Reads the sticky battery broadcast by registering a null receiver, so no listener is left
	 * registered. A missing broadcast or missing extras are reported as "50".
	 */
	private BasicNameValuePair getBatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			return new BasicNameValuePair(BatteryLevel, "50");
		}
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return new BasicNameValuePair(BatteryLevel, "50");
		}
		// The level is scaled to tenths of a percent before rounding. Math.round returns an int,
		// and the division by 10 is integer division, so the value is a whole percent. For
		// example, level 1 of scale 3 gives 333.33, which rounds to 333 and becomes 33, reported
		// as "33.0".
		float temp = (float) level / (float) scale * 1000.0f;

		float result = Math.round(temp) / 10;
		return new BasicNameValuePair(BatteryLevel, String.valueOf(result));
	}

	/**
	 * Returns null, so the key is dropped, when Wi-Fi is unavailable, there is no connection info,
	 * or the address is null or empty.
	 */
	private BasicNameValuePair getWiFiMAC() {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (wm == null)
			return null;

		WifiInfo wi = wm.getConnectionInfo();
		if (wi == null)
			return null;
		String mac = wi.getMacAddress();
		if (mac == null || mac.equals(""))
			return null;
		else
			return new BasicNameValuePair(WiFiMAC, mac);
	}
	
	/**
	 * A device without Bluetooth has no default adapter, so the key is omitted. An empty or null
	 * address is omitted the same way.
	 */
	private BasicNameValuePair getBluetoothMAC() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mBluetoothAdapter == null)
			return null;
		
		String mac = mBluetoothAdapter.getAddress();
		if(mac == null || mac.equals(""))
			return null;
		else
			return new BasicNameValuePair(BluetoothMAC, mac);
	}

	/**
	 * The SIM operator string is MCC plus MNC. The first three characters are the MCC, for example
	 * "26201" gives "262". A string of four or fewer characters yields "-".
	 */
	private BasicNameValuePair getSimMCC() {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tel == null)
			return null;

		String networkOperator = tel.getSimOperator();
		if (networkOperator != null && networkOperator.length() > 4) {
			String mcc = networkOperator.substring(0, 3);
			return new BasicNameValuePair(SimMCC, mcc);
		}
		return new BasicNameValuePair(SimMCC, "-");
	}
	
	/**
	 * Everything after the third character is the MNC, so "26201" gives "01" and a six-digit code
	 * such as "310410" gives "410".
	 */
	private BasicNameValuePair getSimMNC() {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tel == null)
			return null;

		String networkOperator = tel.getSimOperator();
		if (networkOperator != null && networkOperator.length() > 4) {
			String mnc = networkOperator.substring(3);
			return new BasicNameValuePair(SimMNC, mnc);
		}
		return new BasicNameValuePair(SimMNC, "-");
	}

	/**
	 * Same split as getSimMCC but applied to the registered network. A short or null string
	 * returns null, so the key is dropped instead of reported as "-".
	 */
	private BasicNameValuePair getCurrentMCC() {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tel == null)
			return null;

		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() > 4) {
			String mcc = networkOperator.substring(0, 3);
			return new BasicNameValuePair(CurrentMCC, mcc);
		}
		return null;
	}
	
	/**
	 * Network MNC taken from the registered network operator. As with the current MCC, an unusable
	 * value is omitted rather than shown as "-".
	 */
	private BasicNameValuePair getCurrentMNC() {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tel == null)
			return null;

		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() > 4) {
			String mnc = networkOperator.substring(3);
			return new BasicNameValuePair(CurrentMNC, mnc);
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi", "NewApi" })
	private BasicNameValuePair getDataRoaming() {
		// The value is set to "false" inside the try, so a SettingNotFoundException still reports
		// "false" rather than a null value.
		String dataRoamingEnabled = null;

		try {
			dataRoamingEnabled = "false";

			boolean dre = false;
			// From API level 17 the data roaming flag is read from Settings.Global; older releases
			// read Settings.Secure. Only a stored value of 1 counts as enabled.
			final String constVal = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
						Settings.Global.DATA_ROAMING : Settings.Secure.DATA_ROAMING;
			
			if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global
					.getInt(context.getContentResolver(), constVal)
					: Settings.Secure.getInt(context.getContentResolver(),constVal)) == 1) {
				dre = true;
			}

			dataRoamingEnabled = dre ? "true" : "false";

		} catch (Settings.SettingNotFoundException e) {
		}
		
		return new BasicNameValuePair(DataRoaming, dataRoamingEnabled);
	}

	/**
	 * Voice roaming is not queried; the value is always "true".
	 */
	private BasicNameValuePair getVoiceRoaming() {
		return new BasicNameValuePair(VoiceRoaming, "true");
	}

	/**
	 * Uses the active network's roaming flag. No active network reports "false". The
	 * ConnectivityManager comes from ApptecClientService.instance, not the stored Context.
	 */
	private BasicNameValuePair getIsRoaming() {
		ConnectivityManager m = (ConnectivityManager) ApptecClientService.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = m.getActiveNetworkInfo();
		return ni != null ? ni.isRoaming() ? new BasicNameValuePair(
				IsRoaming, "true") : new BasicNameValuePair(IsRoaming,
				"false") : new BasicNameValuePair(IsRoaming, "false");
	}

	private BasicNameValuePair getManufacturer() {
		return new BasicNameValuePair(Manufacturer, Build.MANUFACTURER);
	}

	private BasicNameValuePair getModel() {
		return new BasicNameValuePair(Model, Build.MODEL);
	}

	/**
	 * A null SIM serial, for example with no SIM inserted, is reported as "N/A".
	 */
	private BasicNameValuePair getICCID() {
		TelephonyManager tm = (TelephonyManager) ApptecClientService.instance
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simSerialNumber = tm.getSimSerialNumber();
		if (simSerialNumber == null)
			simSerialNumber = "N/A";
		return new BasicNameValuePair(ICCID, simSerialNumber);
	}

	/**
	 * Reads getDeviceId from the cached manager and passes a null result through as the value.
	 */
	private BasicNameValuePair getUDID() {
		String value = tm.getDeviceId();

		return new BasicNameValuePair(UDID, value);
	}

	private BasicNameValuePair getOperatingSystem() {
		return new BasicNameValuePair(OperatingSystem, "Android "
				+ android.os.Build.VERSION.RELEASE + " ("
				+ android.os.Build.ID + ")");
	}

	/**
	 * Reads the same getDeviceId value as getUDID, but through a TelephonyManager fetched from
	 * ApptecClientService.instance.
	 */
	private BasicNameValuePair getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) ApptecClientService.instance
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = telephonyManager.getDeviceId();

		return new BasicNameValuePair(IMEI, imei);
	}

	private BasicNameValuePair getRooted() {
		return new BasicNameValuePair(Rooted, String.valueOf(ApptecDeviceInfo
				.isDeviceRooted()));
	}

	/**
	 * Joins four profile settings in the order gp;gpr;dp;dpr. Each missing setting shows as -2, so
	 * with nothing stored the value is "-2;-2;-2;-2".
	 */
	private BasicNameValuePair getProfileInfo() {
		String dp = ApptecPreferences.loadProfileSetting("info-dp", "-2");
		String gp = ApptecPreferences.loadProfileSetting("info-gp", "-2");
		String dpr = ApptecPreferences.loadProfileSetting("info-dpr", "-2");
		String gpr = ApptecPreferences.loadProfileSetting("info-gpr", "-2");

		return new BasicNameValuePair(ProfileInfo, gp + ";" + gpr + ";" + dp
				+ ";" + dpr);
	}

	/**
	 * Only the release string is reported. The build ID goes out separately under OperatingSystem,
	 * for example "Android 4.4 (X)" for release 4.4 with build ID X.
	 */
	private BasicNameValuePair getAVAB() {
		return new BasicNameValuePair(AndroidVersionAndBuild,
				android.os.Build.VERSION.RELEASE);
	}

	private BasicNameValuePair getApptecIdentifier() {
		return new BasicNameValuePair(ApptecIdentifier,
				ApptecPreferences.getPreference("apptecId"));
	}

	private BasicNameValuePair getIpAddresses() {

		String value = new String();
		int i = 0;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress ia = enumIpAddr.nextElement();
					if (!ia.isAnyLocalAddress() && !ia.isLinkLocalAddress()
							&& !ia.isLoopbackAddress()) {
						String address = ia.getHostAddress();
						// only IPv4 addresses
						Pattern patt = Pattern
								.compile("[0-9]+\\.[0-9]*\\.[0-9]*\\.[0-9]*");
						Matcher matcher = patt.matcher(address);
						if (matcher.matches()) {
							if(address.equals("127.0.0.1"))
								continue;
							// The counter i decides whether a comma goes before the address, so
							// the list has no leading separator.
							if (i == 0) {
								value += ia.getHostAddress();
							} else {
								value += "," + ia.getHostAddress();
							}
							i++;
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return new BasicNameValuePair(IPAddress, value);
	}

	/**
	 * The device name key is always sent with an empty value.
	 */
	private BasicNameValuePair getDeviceName() {
		// device name is not reported

		return new BasicNameValuePair(DeviceName, "");

	}

	private BasicNameValuePair getCarrierName() {

		String operatorName = tm.getNetworkOperatorName();

		return new BasicNameValuePair(CarrierName, operatorName);
	}

	private BasicNameValuePair getSimOperator() {

		String operatorName = tm.getSimOperatorName();

		return new BasicNameValuePair(SimOperator, operatorName);
	}

	/**
	 * Formats the current time with the pattern yyyy-MM-dd HH:mm:ss in the default time zone and
	 * locale, with no zone offset in the text.
	 */
	private BasicNameValuePair getTimestamp() {
		SimpleDateFormat myf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		String date = myf.format(new Date());
		return new BasicNameValuePair(TimeStamp, date);

	}

	/**
	 * Chooses among the last known GPS, network and passive fixes and returns
	 * "latitude,longitude". With both GPS and network fixes, the newer one wins. The passive fix
	 * is only considered when there is no GPS fix.
	 */
	public BasicNameValuePair getCurrentLocation() {
		
		LocationManager lm = (LocationManager) this.context.
				getSystemService(Context.LOCATION_SERVICE);

		Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location passiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
		if(gpsLocation != null && networkLocation != null) { //use last fetched location between GPS and network location
			if(gpsLocation.getTime() > networkLocation.getTime()) {
				Log.d(Location,"gps:"+gpsLocation.getLatitude()+","+gpsLocation.getLongitude());
				return new BasicNameValuePair(Location,gpsLocation.getLatitude()+","+gpsLocation.getLongitude());
			} else {
				Log.d(Location,"network:"+networkLocation.getLatitude()+","+networkLocation.getLongitude());
				return new BasicNameValuePair(Location,networkLocation.getLatitude()+","+networkLocation.getLongitude());
			}
		} else if(gpsLocation != null) {
			Log.d(Location,"gps:"+gpsLocation.getLatitude()+","+gpsLocation.getLongitude());
			return new BasicNameValuePair(Location,gpsLocation.getLatitude()+","+gpsLocation.getLongitude());
		} else if(networkLocation != null) {
			// The passive fix replaces the network fix only when it is newer and its getAccuracy
			// value is larger. Otherwise the network fix is used.
			if(passiveLocation != null && passiveLocation.getTime() > networkLocation.getTime() && passiveLocation.getAccuracy() > networkLocation.getAccuracy()) {
				Log.d(Location,"passive:"+passiveLocation.getLatitude()+","+passiveLocation.getLongitude());
				return new BasicNameValuePair(Location,passiveLocation.getLatitude()+","+passiveLocation.getLongitude());
			} else {			
				Log.d(Location,"network:"+networkLocation.getLatitude()+","+networkLocation.getLongitude());
				return new BasicNameValuePair(Location,networkLocation.getLatitude()+","+networkLocation.getLongitude());
			}
		}
		Log.d("BelneNor: position","return null location");
		// With no usable fix, the result is a pair with an empty name and value rather than null,
		// so getAssestData would still include it.
		return new BasicNameValuePair("", "");
	}

	/**
	 * Reads the first line of /proc/stat and of /proc/meminfo and writes them to the debug log. It
	 * always returns null, and getAssetData has no key that calls it.
	 */
	public BasicNameValuePair getRamSize() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			Log.d("BelneNor: cpu", load);
			reader.close();

			reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			Log.d("BelneNor: ram", load);

			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
