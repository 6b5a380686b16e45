/*
 * Holds one policy status entry and turns it into something the user can act on: a title, a
 * description, an optional extra image, a click handler or an Intent to launch. The int type picks
 * an ApptecAction subclass in getApptecAction, and that action supplies any title and description
 * not set at construction; when intentData is set and its first entry is not null, getIntent
 * builds the Intent from intentData instead. The last built action is kept in mAction and reused
 * by getTitle, getDescription and the extra-symbol methods, while the click, result and intent
 * methods always build a fresh one. Entries are passed between components as Parcels and sorted so
 * that higher priority comes first.
 */
package com.belnenor.android.mdm.safe.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyChain;
import android.util.Log;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.receivers.ApptecDeviceAdmin;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.lib.ApptecAction;
import com.belnenor.android.mdm.safe.ui.lib.ApptecActionClick;
import com.belnenor.android.mdm.safe.ui.lib.ApptecActionImage;
import com.belnenor.android.mdm.safe.ui.lib.ApptecActionIntentForResult;
import com.belnenor.android.mdm.safe.ui.lib.BlacklistAction;
import com.belnenor.android.mdm.safe.ui.lib.CertificateAction;
import com.belnenor.android.mdm.safe.ui.lib.CredentialRequest;
import com.belnenor.android.mdm.safe.ui.lib.DataRoaming;
import com.belnenor.android.mdm.safe.ui.lib.DeviceAdminAction;
import com.belnenor.android.mdm.safe.ui.lib.DeviceEncryption;
import com.belnenor.android.mdm.safe.ui.lib.EnableKioskMode;
import com.belnenor.android.mdm.safe.ui.lib.EnableKnoxContainer;
import com.belnenor.android.mdm.safe.ui.lib.EnableUnknownSources;
import com.belnenor.android.mdm.safe.ui.lib.EnableUsageDataAccess;
import com.belnenor.android.mdm.safe.ui.lib.InstallAction;
import com.belnenor.android.mdm.safe.ui.lib.InstallInHouseAppAction;
import com.belnenor.android.mdm.safe.ui.lib.LocationProviderAction;
import com.belnenor.android.mdm.safe.ui.lib.MockLocationAction;
import com.belnenor.android.mdm.safe.ui.lib.OpenVPNConnectAction;
import com.belnenor.android.mdm.safe.ui.lib.OpenVPNForAndroidAction;
import com.belnenor.android.mdm.safe.ui.lib.OpenVPNForAndroidAuthorizeAction;
import com.belnenor.android.mdm.safe.ui.lib.PasswordAction;
import com.belnenor.android.mdm.safe.ui.lib.UninstallAction;
import com.belnenor.android.mdm.safe.ui.lib.UpdateApptecPlayStoreAction;
import com.belnenor.android.mdm.safe.ui.lib.UpdatePlayServicesAction;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyStatus implements Parcelable, Comparable<PolicyStatus>
{
	/**
	 * Kinds of policy entry that getApptecAction maps to actions. They are written into parcels as
	 * plain ints, so changing a value changes which action a reader of an existing parcel builds.
	 * Types with no case in that switch, such as TYPE_NONE or TYPE_CAMERA, build no action.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DEVICEADMIN = 1; 
	public static final int TYPE_LOCATIONPROVIDER = 2; //LocationProviderAction
	public static final int TYPE_CAMERA = 3;
	public static final int TYPE_WHITELIST = 4;
	public static final int TYPE_BLACKLIST = 5;
	public static final int TYPE_TOUCHDOWN = 6;
	public static final int TYPE_PASSWORD = 7;
	public static final int TYPE_MANDATORY_PLAYSTORE = 8;
	public static final int TYPE_MANDATORY_INHOUSE = 9;
	public static final int TYPE_ENABLE_UNKNOWN_SOURCES = 10; //EnableUnknownSources
	public static final int TYPE_DISABLE_UNKNOWN_SOURCES = 11;
	public static final int TYPE_INFO_PLAYSTORE_BLOCKED = 14;
	public static final int TYPE_UPDATE_PLAYSTORE_AVAILABLE = 13; //UpdateApptecPlayStoreAction
	public static final int TYPE_UPDATE_PLAYSERVICES_AVAILABLE = 15; //UpdatePlayServicesAction
	public static final int TYPE_ENABLE_MOCK_LOCATIONS = 16;
	public static final int TYPE_DISABLE_MOCK_LOCATIONS = 17; // MockLocationAction
	public static final int TYPE_LOCATIONPROVIDER_GPS = 18; //LocationProviderAction
	public static final int TYPE_LOCATIONPROVIDER_DISABLE = 19; //LocationProviderAction
	public static final int TYPE_LOCATIONPROVIDER_GPS_DISABLE = 20; //LocationProviderAction
	public static final int TYPE_DATAROAMING_ENABLE = 21; //DataRoaming
	public static final int TYPE_DATAROAMING_DISABLE = 22; //DataRoaming
	public static final int TYPE_CERTIFICATE_IMPORT = 23; //CertificateAction
	public static final int TYPE_INSTALL_CISCO_ANYCONNECT = 24; //InstallAction
	public static final int TYPE_UPDATE_PLAYSERVICES_FROM_APPTEC_SERVER_AVAILABLE = 25; //UpdatePlayServicesAction
	public static final int TYPE_DEVICE_ENCRYPTION = 26; //DeviceEncryption
	public static final int TYPE_CREDENTIAL_REQUEST = 27; //CredentialRequest
	public static final int TYPE_ACTION_KIOSK_MODE = 28;
	public static final int TYPE_ACTION_ENABLE_KIOSK_MODE = 29;
	public static final int TYPE_INSTALL_APK = 30; //InstallAction	
	public static final int TYPE_UNINSTALL_APK = 31; //UninstallAction	
	public static final int TYPE_OPENVPNCONNECT = 32; //OpenVPNConnectAction
	public static final int TYPE_OPENVPNFORANDROIDAUTHREQUIRED = 33; //OpenVPNForAndroidAuthorizeAction
	public static final int TYPE_OPENVPNFORANDROID = 34; //OpenVPNForAndroidAction
	public static final int TYPE_CREATEKNOXCONTAINER = 35; //EnableKnoxContainer
	public static final int TYPE_ENABLE_USAGE_DATA_ACCESS = 36; //EnableUsageDataAccess

	
	public int type = TYPE_NONE;
	/**
	 * Sort key used by compareTo: a larger value puts the entry earlier in a sorted list.
	 */
	public int priority = 0;

	

	/**
	 * Only stored and carried through parcels (as 1 or 0); nothing in this class reads it.
	 */
	public boolean internetConnectionRequired = false;

	public int sybmolId;
	public int status;
	
	/**
	 * Entry 0 selects how getIntent builds an Intent (for example "market!", "install!", an action
	 * name or a class name ending in ".class"), and the later entries are its parameters.
	 * getApptecAction reads fixed indices from it for several types. A null array, or a null first
	 * entry, means the Intent comes from the action instead.
	 */
	public String [] intentData;

	/**
	 * Last action built by getApptecAction; it stays null until a type with a matching case is
	 * resolved.
	 */
	private ApptecAction mAction=null;

	/**
	 * A null title or description means "take it from the action"; getTitle and getDescription
	 * fill them in on first use.
	 */
	private String title;
	private String description;

	public PolicyStatus(int sybmolId, int status, String title, String description, String [] intentData) {
		super();
		this.sybmolId = sybmolId;
		this.status = status;
		this.title = title;
		this.description = description;
		this.intentData = intentData;
	}

	/**
	 * Preset Intent from setIntent or from a parcel. getIntent returns it before building one from
	 * intentData; it is also the fallback when the action yields no Intent.
	 */
	private Intent intent = null;
	
    /**
     * Resolves the title lazily. When the action returns null text, the title becomes "" so later
     * calls return at once. When no action can be built, the title stays null, null is returned,
     * and the lookup is tried again on the next call.
     */
    public String getTitle(Context c)
    {
    	if (title == null) {
    		ApptecAction aa = getAppTecActionFromCache(c);
			if (aa != null) {
				title = aa.getButtonText();
				if(title == null)
				{
					Log.d("PolicyStatus:getTitle", "title was null");
					title = "";
				}
			} else {
				Log.d("PolicyStatus:getTitle", "title was null, apptec action was also null");
			}
    	}
    	return title;
    }

	private boolean extraSymbol = false;

	/**
	 * True only when the action (cached or newly built) is an ApptecActionImage that reports an
	 * extra image; any other action type or no action gives false.
	 */
	public boolean hasExtraSymbol(Context c)
	{
		ApptecAction aa = getAppTecActionFromCache(c) ;
		if(aa instanceof ApptecActionImage)
		{
			ApptecActionImage aai = (ApptecActionImage) aa;
			if(aai.hasExtraImage()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls hasExtraSymbol before the cast, so the cast to ApptecActionImage only runs when the
	 * action is of that type. Returns null both when there is no extra image and when the action
	 * hands back no image.
	 */
	public Drawable getExtraSymbol(Context c)
	{
		if(hasExtraSymbol(c))
		{
			ApptecActionImage aa = (ApptecActionImage) getAppTecActionFromCache(c);
			Drawable image = aa.getImage(c);
			if(image != null)
			{
				return image;
			} else {
				Log.e("PolicyStatus:getExtraSymbol","image was null");
			}
		}
		return null;
	}

	/**
	 * Reuses mAction when it is already set; otherwise calls getApptecAction, which also stores
	 * the new action in mAction.
	 */
	private ApptecAction getAppTecActionFromCache(Context c)
	{
		ApptecAction aa = null;
		if(mAction != null)
		{
			aa = mAction;
		} else {
			aa = getApptecAction(c);
		}
		return aa;
	}
    /**
     * Same lazy rule as getTitle: a null action text becomes "" and is kept, while a missing
     * action leaves description null so the lookup is retried.
     */
    public String getDescription(Context c)
    {
    	if (description == null) {
			ApptecAction aa = getAppTecActionFromCache(c);
			if (aa != null) {
				description = aa.getText();
				if(description == null)
				{
					Log.d("PolicyStatus:getDescription", "description was null");
					description = "";
				}
			} else {
				Log.d("PolicyStatus:getDescription", "description was null, apptec action was also null");
			}
    	}
    	return description;
    }
    
    /**
     * Used only by CREATOR; all fields come from readFromParcel in the order writeToParcel wrote
     * them.
     */
    private PolicyStatus(Parcel in)
    {
    	readFromParcel(in);
    }

	public PolicyStatus(int sybmolId, int status, String title, String description, String[] intentData, int prio) {
		this(sybmolId, status, title, description, intentData);
		this.priority = prio;
	}

	public PolicyStatus(int sybmolId, int status, String title, String description, String[] intentData, int prio, int type) {
		this(sybmolId, status, title, description, intentData, prio);
		this.type = type;
	}
	/**
	 * Leaves title, description and intentData null, so the text and any Intent come entirely from
	 * the action chosen by type.
	 */
	public PolicyStatus(int sybmolId, int status, int prio, int type) {
		this(sybmolId, status, null, null, null, prio);
		this.type = type;
	}

	public PolicyStatus(int sybmolId, int status, String title, String description, String[] intentData, int prio, int type, boolean internetConnection) {
		this(sybmolId, status, title, description, intentData, prio,type);
		this.internetConnectionRequired = internetConnection;
	}

	
	/**
	 * Only entries with no intentData, or a null first entry, can be click actions; an empty array
	 * gives false. Each call builds a new action.
	 */
	public boolean isClickAction(Activity a)
	{
		if(intentData == null || (intentData.length > 0 && intentData[0]== null))
		{
			ApptecAction aa = getApptecAction(a);
			if(aa != null)
			{
				return aa instanceof ApptecActionClick;
			}
		}
		return false;
	}
	
	/**
	 * Unlike isClickAction, this ignores intentData and only checks the type of a freshly built
	 * action.
	 */
	public boolean isIntentForResult(Activity a)
	{
		ApptecAction aa = getApptecAction(a) ;
		if(aa != null)
		{
			return aa instanceof ApptecActionIntentForResult;
		}
		return false;
	}
	
	/**
	 * Runs the action's own click handler with false as its second argument. A toast is shown only
	 * when the action's toast text is neither null nor empty; entries driven by intentData do
	 * nothing here.
	 */
	public void onClick(Activity a)
	{
		if(intentData == null || (intentData.length > 0  && intentData[0]== null))
		{
			ApptecAction aa = getApptecAction(a) ;
			if(aa != null)
			{
				if (aa instanceof ApptecActionClick)
				{
					ApptecActionClick aac = (ApptecActionClick) aa;
					aac.onClick(a,false);
					String tt = aa.getToastText();
					if(tt != null && !tt.equals(""))
					{
						Toast.makeText(a,tt, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the Intent to launch for this entry but does not store it in the intent field, so
	 * each call builds it again. Any exception while building (a missing index, a bad number, a
	 * null extra) is caught at the end and gives null.
	 */
	@SuppressLint("NewApi")
	public Intent getIntent(Activity a)
    {
		Intent intent = null;
		try
		{
	    	Context c = a.getApplicationContext();
	        // Action branch: a non-click action supplies its own Intent, and the preset intent is
	        // used only when that is null. For a click action or no action, the preset intent is
	        // returned if set, otherwise null.
	        if(intentData == null || (intentData.length > 0  && intentData[0]== null))
	        {
	        	ApptecAction aa = getApptecAction(a) ;
	        	if(aa != null && !(aa instanceof ApptecActionClick))
	        	{
	        		 intent = aa.getIntent();
	        		if(intent == null)
	        		{
	        			if(this.intent != null)
	        			{
	        				return this.intent;
	        			}
	        		}
	        	} else {
	        		if(this.intent != null)
	        		{
	        			return this.intent;
	        		}
	        	}
	        }	
	        else 
	        {
	        	// In the intentData branch a preset intent always wins over what intentData
	        	// describes.
	        	if(this.intent != null)
	        	{
	        		return this.intent;
	        	}
		        if(intentData.length <= 0) return null;

		        String intentName = intentData[0];
		        
		        if(intentName == null)
		        {
		        	Log.e("BelneNor: PolicyStatus", "intent[0] is null");
		        }
		        else if(intentName.equals("market!"))
		        {
		        	if(intentData.length < 2)
		        	{
		        		Log.d("BelneNor: PolicyStatus::getIntent","invalid intent data");
		        		return null;
		        	}
		        	
		        	Intent iBroad = new Intent();
				    iBroad.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
				    iBroad.putExtra("package",c.getPackageName());
				    c.sendBroadcast (iBroad);
				    
		        	intent =  new Intent("android.intent.action.VIEW");
		        	String marketUrl = "market://details?id=" + intentData[1];
		        	intent.setData(Uri.parse(marketUrl));
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	return intent;
		        }
		        else if(intentName.equals("playservices!"))
		        {
					// Shows the Play Services error dialog for the current availability code with
					// request code 9000, sends the same app-store broadcast, and returns null
					// because the dialog itself is what the user sees.
					int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
					GooglePlayServicesUtil.getErrorDialog(resultCode, a, 9000).show();
					
					Intent iBroad = new Intent();
				    iBroad.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
				    iBroad.putExtra("package",c.getPackageName());
				    c.sendBroadcast (iBroad);
					return null;
		        }
		        else if(intentName.equals("uninstall!"))
		        {
		        	// Expects {"uninstall!", packageName} and produces an ACTION_DELETE Intent for
		        	// the "package:" URI of that name.
		        	if(intentData.length < 2)
		        	{
		        		Log.d("BelneNor: PolicyStatus::getIntent","invalid intent data");
		        		return null;
		        	}
		        	
		        	intent =  new Intent(Intent.ACTION_DELETE);
		        	String uninstallUrl = "package:" + intentData[1];
		        	intent.setData(Uri.parse(uninstallUrl));
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	return intent;	        	
		        }
		        else if(intentName.equals("install!"))
		        {
		        	// Entry 1 is a local file path to an APK. When the file is absent, the client
		        	// service is started with action "clearapppolicy" and null is returned, so
		        	// nothing is launched for a missing download.
		        	if(intentData[1] == null)
		        	{
		        		return null;
		        	}
		        	
		        	File file = new File(intentData[1]);
		        	if(!file.exists())
		        	{
		        		Log.d("BelneNor: install error","file does not exist " + file.getPath());
		        		Intent clearintent = new Intent(c, ApptecClientService.class);
		        		clearintent.setAction("clearapppolicy");
		        		c.startService(clearintent);
						return null;
					}
		        	
		        	Intent promptInstall = new Intent(Intent.ACTION_VIEW);

		        	promptInstall.setDataAndType(Uri.fromFile(file), 
		        	   "application/vnd.android.package-archive");
					promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	
		        	intent = promptInstall;
		        	return intent;
		        }
		        else if(intentName.equals("KeyChain.createInstallIntent"))
		        {
		        	
		        	 // Below API level 14 no Intent is built. The layout is {tag, alias, data,
		        	 // type, pw, attempts}; entries 3 and 5 must parse as ints or the outer catch
		        	 // returns null.
		        	 int apilevel = Build.VERSION.SDK_INT;
		        	 if(apilevel < 14) return null;

		        	String name = intentData[1];
		        	String data = intentData[2];
		        	int type =Integer.parseInt(intentData[3]);
		        	String pw = intentData[4];
		        	int attempts = Integer.parseInt(intentData[5]);
		        	// Type 0 passes the data bytes as a certificate and type 1 as a PKCS#12
		        	// bundle, each with the alias as name; any other type gives null.
		        	if(type == 0)
		        	{
		        		Intent installX509Intent = KeyChain.createInstallIntent();
		        		installX509Intent.putExtra(KeyChain.EXTRA_CERTIFICATE, data.getBytes()); 
		        		installX509Intent.putExtra(KeyChain.EXTRA_NAME, name); //"Alias"
		        		intent = installX509Intent;
		        		return intent;
		        	} else if(type==1)
		        	{
		        		Intent installPKCS12Intent = KeyChain.createInstallIntent();
		                installPKCS12Intent.putExtra(KeyChain.EXTRA_PKCS12, data.getBytes()); //for user supplied PKCS#12 bundle
		                installPKCS12Intent.putExtra(KeyChain.EXTRA_NAME, name); //"Alias"
		                intent = installPKCS12Intent;
		                return intent;
		        	} else return null;
		        }
		        else if((intentName.equals("Uri")) && intentData.length >= 3)
		        {
		        	String action = intentData[1];
		        	Uri myUri = Uri.parse(intentData[2]);
		        	intent = new Intent(action,myUri);		
		        	return intent;
		        }
		        else if (intentName.indexOf(".class")!= -1)
				{
					// Everything before ".class" is taken as a class name for an explicit Intent.
					// If Class.forName fails, the same string is used as an action name instead,
					// and the extras below still apply.
					intentName = intentName.substring(0,intentName.indexOf(".class"));
					try
			        {
						Class<?> ic = Class.forName(intentName);
						intent = new Intent(c, ic);
			        } catch (Exception e)
		        	{
						intent = new Intent(intentName);
					}
				} else if(intentName.equals("startIntent!"))
				{
					// Expects {"startIntent!", packageName}. Null is returned when the package is
					// not installed or has no launch Intent, and also when the package entry or
					// the Activity is missing.
					if(intentData.length >= 2 && a != null)
					{
						PackageManager pm = a.getPackageManager();
				        String packageName = intentData[1];
				        try {
				            pm.getApplicationInfo(packageName, 0);
				     
				            Intent i = pm.getLaunchIntentForPackage(packageName);
				            if (i != null) {
				                return i;
				            }
				        } catch (PackageManager.NameNotFoundException e) {
				            // Do nothing
				        }
						Log.e("BelneNor: PolicyStatus", "startIntent!: couldn't get intent");
						return null;
					}
					Log.e("BelneNor: PolicyStatus", "startIntent!: invalid params");
					return null;
				} else intent = new Intent(intentName);
		        
		        // if extras were given, add them 
		        if(intentData.length > 1)
		        {
		        	for(int i=1; i < intentData.length; i++)
		        	{
		        		String intentExtra = intentData[i];
		        		if(intentExtra.equals("DACN"))
		        		{
		        			ComponentName ADMIN = new ComponentName(a.getApplicationContext(), ApptecDeviceAdmin.class);
		        			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ADMIN);
		        		}
		        		else if(intentExtra.equals("FLAG_ACTIVITY_CLEAR_TOP"))
				        {
		        			intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        }
		        		else if(intentExtra.equals("FLAG_ACTIVITY_SINGLE_TOP"))
		        		{
		        			intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        		}
		        		else {
					        //param found;
					        int delemiterPos = intentExtra.indexOf(";");
					        if(delemiterPos != -1)
					        {
					        	String label = intentExtra.substring(0, delemiterPos);
					        	String value = intentExtra.substring(delemiterPos+1);
					        	intent.putExtra(label, value);
					        }
		        		}
		        	}
		        }
	        }
		}catch(Exception e)
		{
			e.printStackTrace();
			intent = null;
		}
        
        return intent;
    }
	/**
	 * True only for exactly two entries with "market!" first, while getIntent accepts "market!"
	 * with two or more.
	 */
	public boolean isMarketIntent()
    {
		if(intentData == null) return false;
		
		if((intentData.length != 2) || (intentData[0] == null))
        {
			return false;
        }
		
		return intentData[0].equals("market!");
    }
	/**
	 * True for any non-empty intentData whose first entry is "KeyChain.createInstallIntent",
	 * whatever follows it.
	 */
	public boolean isCertificateIntent()
    {
		if(intentData == null) return false;
		
		if(intentData.length <= 0 || (intentData[0] == null))
        {
			return false;
        }
		
		return intentData[0].equals("KeyChain.createInstallIntent");
    }
    
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reading in any other order
	 * would shift every later value.
	 */
	public void readFromParcel(Parcel in)
	{
		sybmolId = in.readInt();
		status = in.readInt();
	    title = in.readString();
	    description = in.readString();
	    intentData = in.createStringArray();
	    priority = in.readInt();
	    type = in.readInt();
	    
	    // The flag travels as an int: 0 is false and any other value is true.
	    int icr = in.readInt() ;
	    if(icr == 0)
	    {
	    	internetConnectionRequired = false;
	    } else internetConnectionRequired = true;
	    String serializedOptions = in.readString();
	    // An empty string stands for "no options". Unparseable JSON is logged and leaves options
	    // as it was.
	    if(serializedOptions != null && serializedOptions.length() > 0)
		{
	    	try {
				options = new JSONObject(serializedOptions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	    
	    // Unlike the other values, the Intent is always present in the parcel, since the writer
	    // writes an empty one when the field is null. It is kept only when it names a component,
	    // so an Intent carrying only an action is not restored.
	    Intent mIntent = new Intent();
	    mIntent.readFromParcel(in);
	    String action = mIntent.getAction();
	    ComponentName cm = mIntent.getComponent();
	    if(cm != null)
	    {
	    	intent = mIntent;
	    }
	}
	
	/**
	 * Creates the options object on first use and stores the value as a string. Returns false only
	 * when JSONObject.put throws.
	 */
	public boolean setOption(String key, String value)
	{
		if(options == null)
		{
			options = new JSONObject();
		}
		
		try {
			options.put(key, value);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private JSONObject options;
	/**
	 * Sets the preset Intent that getIntent prefers or falls back to, and that writeToParcel sends
	 * along.
	 */
	public void setIntent(Intent i)
	{
		intent = i;
	}
	
	/**
	 * Gives defaultValue when there are no options, the key is absent, or reading it as a string
	 * fails.
	 */
	public String getOption(String key, String defaultValue)
	{
		if(options != null)
		{
			if(options.has(key))
			{
				try {
					return options.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}
	
	public static final Parcelable.Creator<PolicyStatus> CREATOR = new Parcelable.Creator<PolicyStatus>()
	{
		@Override
		public PolicyStatus createFromParcel(Parcel source)
		{
			return new PolicyStatus(source);
		}

		@Override
		public PolicyStatus[] newArray(int size)
		{
			return new PolicyStatus[size];
		}
	};

	/**
	 * Write order must match readFromParcel: ints, strings, array, ints, the flag as 1 or 0,
	 * options as a JSON string ("" when none), then an Intent. An empty Intent is written when the
	 * field is null, so the reader can always read one.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		 dest.writeInt(sybmolId);
		 dest.writeInt(status);
		 dest.writeString(title);
		 dest.writeString(description);
		 dest.writeStringArray(intentData);
		 dest.writeInt(priority);
		 dest.writeInt(type);
		 dest.writeInt(internetConnectionRequired ? 1 : 0);
		 if(options != null)
		 {
			 dest.writeString(options.toString());
		 } else dest.writeString("");
		 if(intent != null)
		 {
			 intent.writeToParcel(dest, 0);
		 } else  {
			 Intent mIntent = new Intent();
			 mIntent.writeToParcel(dest, 0);
		 }
		
	}

	/**
	 * Sorts the given list in place and returns the same list, highest priority first.
	 */
	public static ArrayList<PolicyStatus> sortPolicyStatusList(ArrayList<PolicyStatus> data)
	{
		Collections.sort(data);
		return data;
	}

	/**
	 * Reversed numeric order, so a larger priority sorts first: for priority 5 against 2 this
	 * returns -1. Equal priorities give 0, and Collections.sort keeps their existing order.
	 */
	@Override
	public int compareTo(PolicyStatus another)
	{
		if (priority < another.priority)
			return 1;
		else if (priority > another.priority)
			return -1;
		else
			return 0;
	}
	

	/**
	 * Does nothing when either argument is null. Otherwise it builds a fresh action and passes the
	 * remote client to it.
	 */
	public void onResult(Context c, IApptecClientServiceRemote client)
	{
		if(c == null || client == null) return;
		ApptecAction action = getApptecAction(c);
		if(action != null)
		{
			action.onResult(client);
		}
	}

	/**
	 * Creates a new action on every call and stores it in mAction, then returns mAction. For a
	 * type with no case, or a case whose condition fails (TOUCHDOWN with fewer than two entries,
	 * DEVICE_ENCRYPTION whose entry 1 is not "true"), the previous mAction is returned unchanged.
	 */
	public ApptecAction getApptecAction(Context c)
	{
		switch (type) {
			case TYPE_DEVICEADMIN:
				mAction = new DeviceAdminAction();
				break;
			case TYPE_PASSWORD:
				DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
				mAction = new PasswordAction(dpm);
				break;
			case TYPE_MANDATORY_INHOUSE:
				// Needs intentData[1]; without it, indexing it throws.
				mAction = new InstallInHouseAppAction(c,intentData[1]);
				break;
			case TYPE_MANDATORY_PLAYSTORE:
				Bundle extras = new Bundle();
				extras.putString("package",intentData[1]);
				extras.putInt("source",0); // install from Play Store
				mAction = new InstallAction(extras);
				break;
			case TYPE_TOUCHDOWN:
				if (intentData != null && intentData.length >= 2 ) {
					extras = new Bundle();
					extras.putString("package", intentData[1]);
					extras.putInt("source", 0); // install from Play Store
					mAction = new InstallAction(extras);
				}
				break;
			// Whitelist and blacklist entries both become a BlacklistAction, built from label
			// intentData[2] and package intentData[1].
			case TYPE_WHITELIST:
				String labelW = intentData[2];
				String packagenameW = intentData[1];
				ApptecAction retW = new BlacklistAction(labelW, packagenameW);
				mAction = retW;
				break;
			case TYPE_BLACKLIST:
				String label = intentData[2];
				String packagename = intentData[1];
				ApptecAction ret = new BlacklistAction(label, packagename);
				mAction = ret;
				break;
			case TYPE_ENABLE_UNKNOWN_SOURCES:
				mAction = new EnableUnknownSources();
				break;
			case TYPE_UPDATE_PLAYSTORE_AVAILABLE:
				mAction = new UpdateApptecPlayStoreAction();
				break;
			case TYPE_UPDATE_PLAYSERVICES_AVAILABLE:
				mAction = new UpdatePlayServicesAction();
				break;
			case TYPE_DISABLE_MOCK_LOCATIONS:
				mAction = new MockLocationAction(false);
				break;
			case TYPE_LOCATIONPROVIDER_GPS:
				mAction = new LocationProviderAction(true,LocationManager.GPS_PROVIDER);
				break;
			case TYPE_LOCATIONPROVIDER:
				mAction = new LocationProviderAction(true,LocationManager.NETWORK_PROVIDER);
				break;
			case TYPE_LOCATIONPROVIDER_DISABLE:
				mAction = new LocationProviderAction(false,LocationManager.NETWORK_PROVIDER);
				break;
			case TYPE_LOCATIONPROVIDER_GPS_DISABLE:
				mAction = new LocationProviderAction(false,LocationManager.GPS_PROVIDER);
				break;
			case TYPE_DATAROAMING_ENABLE:
				mAction = new DataRoaming(true);
				break;
			case TYPE_DATAROAMING_DISABLE:
				mAction = new DataRoaming(false);
				break;
			case TYPE_CERTIFICATE_IMPORT:
				// Uses the same layout as the KeyChain intent: name at 1, data at 2, pw at 4, and
				// the ints at 3 and 5, which must parse.
				mAction = new CertificateAction(intentData[1],intentData[2],intentData[4],Integer.parseInt(intentData[3]),Integer.parseInt(intentData[5]));
				break;
			case TYPE_INSTALL_CISCO_ANYCONNECT:
				extras = new Bundle();
				extras.putString("package",intentData[1]);
				extras.putInt("source",0); // install from Play Store
				mAction = new InstallAction(extras);
				break;
			case TYPE_UPDATE_PLAYSERVICES_FROM_APPTEC_SERVER_AVAILABLE:
				mAction = new UpdatePlayServicesAction(true);
				break;
			case TYPE_DEVICE_ENCRYPTION:
				if (intentData[1].equals("true")) mAction = new DeviceEncryption(true);
				break;
			case TYPE_CREDENTIAL_REQUEST:
				mAction = new CredentialRequest(c, intentData[1]);
				break;
			case TYPE_ACTION_ENABLE_KIOSK_MODE:
				mAction = new EnableKioskMode(c);
				break;
			// Expects {tag, url, label, package}; source 10 marks installation from a URL, where
			// the other install cases use 0 for the Play Store.
			case TYPE_INSTALL_APK:
				extras = new Bundle();
				extras.putString("url", intentData[1]);
				extras.putString("label", intentData[2]);
				extras.putString("package", intentData[3]);
				extras.putInt("source", 10); // install from URL
				mAction = new InstallAction(extras);
				break;
			case TYPE_UNINSTALL_APK:
				extras = new Bundle();
				extras.putString("package", intentData[1]);
				extras.putString("label", intentData[2]);
				mAction = new UninstallAction(extras);
				break;
			case TYPE_OPENVPNCONNECT:
				// Both OpenVPN actions with options read them from the options object (possibly
				// null), not from intentData.
				mAction = new OpenVPNConnectAction(options);
				break;
			case TYPE_OPENVPNFORANDROIDAUTHREQUIRED:
				mAction = new OpenVPNForAndroidAuthorizeAction(options);
				break;
			case TYPE_OPENVPNFORANDROID:
				mAction = new OpenVPNForAndroidAction();
				break;
			case TYPE_CREATEKNOXCONTAINER:
				mAction = new EnableKnoxContainer();
				break;
			case TYPE_ENABLE_USAGE_DATA_ACCESS:
				mAction = new EnableUsageDataAccess();
				break;
		}
		return mAction;
	}

}
