/*
 * Builds the VPN part of the policy status from two sources: AnyConnectHelper profiles, and
 * OpenVPN-style profiles stored Base64-encoded in the "openvpnlist" preference. For the
 * openvpnconnect app, each profile is written to an .ovpn file that is handed out through a
 * FileProvider URI. For the openvpnforandroid app, a helper object is kept in static state and
 * rebuilt on a timer. Its authorization result is kept in "authorized", and profile sync is
 * limited by its own timestamp. isPolicyViolated puts the Cisco results first and the OpenVPN
 * results after them.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.anyconnect.AnyConnectHelper;
import com.belnenor.android.mdm.safe.helpers.FileHelper;
import com.belnenor.android.mdm.safe.helpers.OpenVPNForAndroidHelper;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.model.ApkManager;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPN
{
	/**
	 * Reset on each isPolicyViolated call; only the AnyConnect not-installed branch appends to it.
	 */
	private static String errorList = new String();
	
	public static String getErrorList()
	{
		return errorList;
	}

	public static PolicyStatus[] isPolicyViolated()
	{
		errorList = "";
		
		PolicyStatus[] ciscoPs = getCiscoPolicyStatus();
		int ciscoArrayLen = ciscoPs == null ? 0 : ciscoPs.length;
		
		PolicyStatus[] openVPNPs = getOpenVPNPolicyStatus();
		int openVPNArrayLen = openVPNPs == null ? 0 : openVPNPs.length;
		
		int i=0;
		
		// The array is sized by both array lengths, and null entries are skipped, so their slots
		// stay null at the end of the result.
		PolicyStatus[] ret = new PolicyStatus[ciscoArrayLen + openVPNArrayLen];
		
		i=0;
		
		if(ciscoArrayLen > 0)
		{
			for(int j=0;j<ciscoPs.length;j++)
			{
				if(ciscoPs[j] == null) continue;
				ret[i++] = ciscoPs[j];
			}		
		}
		
		if(openVPNArrayLen > 0)
		{
			for(int j=0;j<openVPNPs.length;j++)
			{
				if(openVPNPs[j] == null) continue;
				ret[i++] = openVPNPs[j];
			}
						
		}
		
		return ret;
	}
	
    /**
     * Shared across calls; it is rebuilt when null or older than the interval that matches the
     * last known authorization.
     */
    private static OpenVPNForAndroidHelper mOpenVPNForAndroidHelper = null;
	private static final long reinitIntervalForOpenVPNHelperWhenAuthorized = 20000;
	private static final long reinitIntervalForOpenVPNHelperWhenUnauthorized = 10000;
	private static long initTime = System.currentTimeMillis();
	/**
	 * The last authorization result, kept so that a helper that is not yet bound still reports as
	 * authorized, and so the 20 s interval applies.
	 */
	private static boolean authorized = false;
	
	private static long lastCheckForOpenVPNForAndroidVPNs = 0;
	private static final long checkIntervalForOpenVPNForAndroidVPNs = 10000L;
	
	/**
	 * Returns null when both profile flags are off or the list is empty; otherwise it returns an
	 * array with one slot per listed profile, and slots that are not filled stay null.
	 */
	private static PolicyStatus[] getOpenVPNPolicyStatus()
	{
		boolean openVPNForAndroidEnabled = ApptecPreferences.getPreferenceAsBoolean("hasOpenVPNForAndroidProfiles", false);
		boolean openVPNConnectEnabled  = ApptecPreferences.getPreferenceAsBoolean("hasOpenVPNConnectProfiles", false);
		
		if(openVPNForAndroidEnabled == false &&
		   openVPNConnectEnabled == false)
		{
			return null;
		}
		
		JSONArray vpnList = new JSONArray();

		try
		{
			String vpnListBase64Encoded = ApptecPreferences.getPreference("openvpnlist",null);
			// A missing preference or bad Base64 or JSON is caught, which leaves the empty array
			// and returns null.
			String vpnListJSONEncoded = new String(android.util.Base64.decode(vpnListBase64Encoded, android.util.Base64.NO_WRAP));
			vpnList = new JSONArray(vpnListJSONEncoded);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(vpnList.length() == 0)
		{
			return null;
		}
		
		// counter never passes this size: each openvpnconnect profile adds at most one entry, and
		// the openvpnforandroid block adds at most one, only when it has at least one profile.
		PolicyStatus[] retPs = new PolicyStatus[vpnList.length()];
				
		//divide profiles through types
		JSONArray openVPNConnectProfiles = new JSONArray();
		JSONArray openVPNforAndroidProfiles = new JSONArray();		
		
		PolicyStatus[] statuss = new PolicyStatus[vpnList.length()];		
		
		for(int i=0;i<vpnList.length();i++)
		{	
			try 
			{
				JSONObject vpn = vpnList.getJSONObject(i);			
				
				// Every field inside a profile is Base64 text, so it is decoded before it is
				// compared.
				String connectionType = new String(android.util.Base64.decode(vpn.getString("connectionType"), android.util.Base64.NO_WRAP));
				
				// Entries of any other type are not sorted into either list, but they still count
				// toward the array size.
				if(connectionType.equals("70"))
				{
					String packagename = new String(android.util.Base64.decode(vpn.getString("OpenVPNClientApp"), android.util.Base64.NO_WRAP));
					
					if(packagename.equals("de.blinkt.openvpn"))
					{
						openVPNforAndroidProfiles.put(vpn);
					}
					else if(packagename.equals("net.openvpn.openvpn"))
					{
						openVPNConnectProfiles.put(vpn);
					}
					else
					{
						android.util.Log.e("VPN::getOpenVPNPolicyStatus","invalid vpn package "+packagename);
					}
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		int counter = 0;
		
		//setup openvpn connect profiles
		if(openVPNConnectProfiles.length() > 0)
		{
			// Monitoring is turned on the first time a profile needs this app, before the
			// installed check.
			if(ApkManager.getInstance().isAppMonitoringEnabled("openvpnconnect") == false)
			{
				android.util.Log.v("VPN::getOpenVPNPolicyStatus","enable app monitoring for app OpenVPN Connect");
				ApkManager.getInstance().enableAppMonitoring("openvpnconnect");
			}
			
			if(ApkManager.getInstance().isAppInstalled("openvpnconnect", null))
			{				
				for(int i=0;i<openVPNConnectProfiles.length();i++)
				{
					try
					{				
						JSONObject profile = openVPNConnectProfiles.getJSONObject(i);
						String profileData = new String(android.util.Base64.decode(profile.getString("OpenVPNProfile"), android.util.Base64.DEFAULT));
						
						String id = new String(android.util.Base64.decode(profile.getString("id"), android.util.Base64.NO_WRAP));
						// A missing or empty connectionName falls back to the decoded id.
						String connectionName = profile.has("connectionName") ? new String(android.util.Base64.decode(profile.getString("connectionName"), android.util.Base64.NO_WRAP)) : id;
						
						if(connectionName.length() == 0)
						{
							connectionName = id;
						}
						
						// Non-word characters are stripped, so "Office VPN-2" becomes
						// "OfficeVPN2.ovpn" in the app's files directory.
						String fileName = connectionName.replaceAll("\\W", "");
								
						File filesDirFile = ApptecClientService.instance.getFilesDir();
					    File ovpnFile = new File(filesDirFile.getAbsoluteFile(), fileName+".ovpn");
					    createOpenVPNFile(ovpnFile, profileData);
					    
					    if(ovpnFile.exists() == false)
					    {
					    	// Caught below, so one bad profile only logs its index and the loop
					    	// moves on to the next one.
					    	throw new Exception("couldn't create .ovpn file for vpn "+id);
					    }
					    
					    PolicyStatus ps = new PolicyStatus(R.drawable.delete,1,0,32);
					    // The URI uses the app's FileProvider authority, so the file itself stays
					    // in private storage.
					    ps.setOption("ovpnFile", FileProvider.getUriForFile(ApptecClientService.instance, "com.belnenor.android.mdm.safe.files", ovpnFile).toString());
					    ps.setOption("connectionName", connectionName);
					    retPs[counter++] = ps;
					}
					catch(Exception e)
					{
						android.util.Log.e("VPN::getOpenVPNPolicyStatus","error processing profile #"+i);
					}
				}
			}
			else
			{
				android.util.Log.d("VPN::getOpenVPNPolicyStatus","can't configure OpenVPN Connect, app is not installed");
			}
		}
		
		//setup openvpn for android profiles
		if(openVPNforAndroidProfiles.length() > 0)
		{
			if(ApkManager.getInstance().isAppMonitoringEnabled("openvpnforandroid") == false)
			{
				android.util.Log.v("VPN::getOpenVPNPolicyStatus","enable app monitoring for app OpenVPN for Android");
				ApkManager.getInstance().enableAppMonitoring("openvpnforandroid");
			}
			
			if(ApkManager.getInstance().isAppInstalled("openvpnforandroid", null))
			{
				long reinitInterval = reinitIntervalForOpenVPNHelperWhenUnauthorized;
				
				if(authorized == true)
				{
					reinitInterval = reinitIntervalForOpenVPNHelperWhenAuthorized;
				}
				
				// Example: while authorized, a helper built at t=0 is kept at t=15000 and rebuilt
				// at t=21000; while unauthorized, it is rebuilt after 10 s.
				if(mOpenVPNForAndroidHelper == null || System.currentTimeMillis() - initTime > reinitInterval)
				{
					android.util.Log.d("VPN::getOpenVPNPolicyStatus", "reinit OpenVPNforAndroid Helper");
					mOpenVPNForAndroidHelper = new OpenVPNForAndroidHelper(ApptecClientService.instance,0);
					mOpenVPNForAndroidHelper.startAction();
					initTime = System.currentTimeMillis();
				}
				
				if(mOpenVPNForAndroidHelper.hasConnected())
				{
					if(mOpenVPNForAndroidHelper.isAuthorized() == true)
					{
						authorized = true;
						android.util.Log.d("VPN::getOpenVPNPolicyStatus", "AppTec MDM is authorized to access OpenVPNforAndroid");
						PolicyStatus ps = new PolicyStatus(R.drawable.delete,1,0,34);
					    retPs[counter++] = ps;
					    
					    long now = System.currentTimeMillis();
					    long delta = now - lastCheckForOpenVPNForAndroidVPNs;
					    
					    // Example: with the last sync 4000 ms ago, no sync runs and the log
					    // reports (10000-4000)/1000 = 6 seconds left.
					    if(delta > checkIntervalForOpenVPNForAndroidVPNs)
					    {
							// A separate helper built with mode 2 receives the openvpnforandroid
							// profiles and runs their sync, so the shared helper stays in place.
							OpenVPNForAndroidHelper helper2 = new OpenVPNForAndroidHelper(ApptecClientService.instance,2);
							helper2.setVpnProfiles(openVPNforAndroidProfiles);
							helper2.startAction();							    	
							lastCheckForOpenVPNForAndroidVPNs = System.currentTimeMillis();
					    }
					    else
					    {
					    	android.util.Log.d("VPN::getOpenVPNPolicyStatus", "next OpenVPN for Android profile check in "+(int)((checkIntervalForOpenVPNForAndroidVPNs - delta)/1000)+" seconds");
					    }
					}
					else
					{
						// Resetting the flag makes the next rebuild use the shorter 10 s interval.
						authorized = false;
						Intent i = mOpenVPNForAndroidHelper.getAuthIntent();
						
						if(i != null)
						{
							android.util.Log.v("VPN::getOpenVPNPolicyStatus", "AppTec MDM is not authorized to access OpenVPNforAndroid");
							// This status carries the helper's auth intent; without an intent, no
							// status is added.
							PolicyStatus ps = new PolicyStatus(R.drawable.delete,0,0,33);
							ps.setIntent(i);
						    retPs[counter++] = ps;
						}
						else
						{
						    android.util.Log.e("VPN::getOpenVPNPolicyStatus", "AppTec MDM is not authorized, failed to get auth intent");
						}
					}
				}
				else
				{
					android.util.Log.d("VPN::getOpenVPNPolicyStatus", "waiting for OpenVPNForAndroid bind");
					
					// Until the helper binds, the previous authorized state is reported; if there
					// is none, nothing is added.
					if(authorized == true)
					{
						android.util.Log.d("VPN::getOpenVPNPolicyStatus", "AppTec MDM is not connected yet, but last status was authorized");
						PolicyStatus ps = new PolicyStatus(R.drawable.delete,1,0,34);
					    retPs[counter++] = ps;
					}
				}
			}
		}
		
		return retPs;	
	}
	
	/**
	 * Ensures the file holds exactly ovpnData. The file stays private to the app; OpenVPN Connect
	 * reads it through the app's FileProvider. An existing file is rewritten only when its MD5
	 * differs from the data or its hash comes back empty.
	 */
	private static void createOpenVPNFile(File ovpnFile, String ovpnData)
	{
		try
		{
		    if(ovpnFile.exists() == false)
		    {
		    	// A failed create is only logged; the write below is still tried.
		    	boolean success = ovpnFile.createNewFile();				    	
		    	if(success == false)
				{
					android.util.Log.e("VPN::getOpenVPNPolicyStatus", "couldn't .ovpn file "+ovpnFile.getName());
				}
		    	
		    	try
		    	{
				    FileWriter fileWriter = new FileWriter(ovpnFile); 
				    BufferedWriter out = new BufferedWriter(fileWriter);
				    out.write(ovpnData); 
				    out.close();
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    
		    // After a fresh write the two hashes normally match, so the file is not written a
		    // second time.
		    String fileHash = FileHelper.getMd5OfFile(ovpnFile.getAbsolutePath());
		    String ovpnHash = FileHelper.getMD5ofString(ovpnData);
		    
		    if(fileHash.equals(ovpnHash) == false || fileHash.equals(""))
		    {
		    	try
		    	{
				    FileWriter fileWriter = new FileWriter(ovpnFile); 
				    BufferedWriter out = new BufferedWriter(fileWriter);
				    out.write(ovpnData); 
				    out.close();
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		}catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Returns null when AnyConnectHelper has no profiles, when no suitable package is found, or
	 * when the profile list is empty. Otherwise it returns one install status, or one slot per
	 * profile.
	 */
	private static PolicyStatus[] getCiscoPolicyStatus()
	{
		PolicyStatus[] retPs = null;
		
		if(AnyConnectHelper.isAnyConnectVPNProfilesAvailable() == true)
		{
			if(AnyConnectHelper.isAnyConnectInstalled() == false)
			{
				//show install dialog
				String packageName = AnyConnectHelper.getSuitableAnyConnectPackageName();
				
				if(packageName == null)
				{
					//no suitable AnyConnect package, nothing to report
				}
				else
				{
					errorList += "AnyConnect not installed;";
					
					String[] intentData = new String[]{"market!",packageName};
					retPs = new PolicyStatus[1];
					// The intent data pairs the "market!" marker with the package name chosen by
					// AnyConnectHelper.
					retPs[0] = new PolicyStatus(R.drawable.delete,0,"Cisco AnyConnect required","Tap here to download AnyConnect from PlayStore", intentData, 1, 24,true);
				}
			}
			else
			{
				JSONArray data = AnyConnectHelper.getAnyConnectVPNProfiles();
				if(data.length() == 0)
				{
					return null;
				}
				
				// Slots follow the profile index; profiles of another type, or ones that throw
				// while being decoded, leave their slot null.
				retPs = new PolicyStatus[data.length()];
					
				for(int i=0;i<data.length();i++)
				{
					try 
					{
						JSONObject vpn = data.getJSONObject(i);
						String connectionName = new String(android.util.Base64.decode(vpn.getString("connectionName"), android.util.Base64.NO_WRAP));
						String connectionType = new String(android.util.Base64.decode(vpn.getString("connectionType"), android.util.Base64.NO_WRAP));
						
						if(connectionType.equals("10")) //cisco anyconnect vpn profile
						{
							String server = new String(android.util.Base64.decode(vpn.getString("server"), android.util.Base64.NO_WRAP));
							int ifConnectionTypeCiscoCertificateMode = 0;
							String ifConnectionTypeCiscoCertificateModeStr = new String(android.util.Base64.decode(vpn.getString("ifConnectionTypeCiscoCertificateMode"), android.util.Base64.NO_WRAP));
							// Any value other than "1" or "2" keeps mode 0.
							if(ifConnectionTypeCiscoCertificateModeStr.equals("1")) 
								ifConnectionTypeCiscoCertificateMode = 1;
							else if(ifConnectionTypeCiscoCertificateModeStr.equals("2")) 
								ifConnectionTypeCiscoCertificateMode = 2;
							
						    String deepLinkUriString = "";
						    if(ifConnectionTypeCiscoCertificateMode == 0)
							{
								//no cert support
						    	deepLinkUriString = "anyconnect://create?name=" + URLEncoder.encode(connectionName,"UTF-8") + "&host=" + URLEncoder.encode(server,"UTF-8") + "&usecert=false";
							}
							else if(ifConnectionTypeCiscoCertificateMode == 2)
							{
								//use a certificate
								deepLinkUriString = "anyconnect://create?name=" + URLEncoder.encode(connectionName,"UTF-8") + "&host=" + URLEncoder.encode(server,"UTF-8") + "&usecert=true";
							}
							
							String[] intentData = new String[]{"Uri","android.intent.action.VIEW",deepLinkUriString};
							
							PolicyStatus ps = new PolicyStatus(R.drawable.network,1,
									"VPN Profile \""+connectionName+"\" is ready to import.",
									"Click here to import into Cisco AnyConnect", intentData, 0, 23);
							retPs[i] = ps;
						}
					} 
					catch(Exception e)
					{
						e.printStackTrace();
					}					
				}
			}
		}		

		return retPs;		
	}
}
