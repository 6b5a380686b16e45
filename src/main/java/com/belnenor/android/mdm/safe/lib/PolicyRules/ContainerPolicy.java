/*
 * Checks whether a device container managed through KnoxFunctions is ready, and keeps the
 * container's mandatory in-house apps in line with the profile. isPolicyViolated only acts when
 * the "knoxcontainerenabled" preference is on. It reports one status when the container still has
 * to be created, and asks for activation, at most every 10 s, while activation is missing. Once
 * the container exists, it starts a container app check, which runs at most every 30 s. That check
 * queues downloads for missing or outdated apps and uninstalls container apps that are no longer
 * mandatory. initMandatoryCatalogApps rebuilds the mandatory app collections from the profile, and
 * the semaphore keeps that rebuild apart from the check that reads them.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import android.app.enterprise.ApplicationPolicy;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.KnoxFunctions;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.model.ApptecAppManagement;
import com.belnenor.android.mdm.safe.model.ApptecDownload;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerPolicy
{	
	/**
	 * Reset to "" on every isPolicyViolated call; no code in this class appends to it, so
	 * getErrorList returns "" after a check.
	 */
	private static String errorList = new String();
	
	/**
	 * Time in ms of the last activateKnox request, used to send at most one request per 10 s.
	 */
	private static long lastActivationAttempt = 0L;
			
	public static String getErrorList()
	{
		return errorList;
	}
	
	/**
	 * A single permit keeps initMandatoryCatalogApps from swapping the collections below while
	 * checkContainerApps iterates over them.
	 */
	private static Semaphore sem = new Semaphore(1);
	private static ArrayList<String> mandatoryPlaystoreApps = new ArrayList<String>(0);
	/**
	 * Keyed by the JSON "identifier"; each value must carry identifier, versioncode, url and
	 * apksize, which checkContainerApps reads.
	 */
	private static HashMap<String,JSONObject> mandatoryInhouseApps = new HashMap<String,JSONObject>(0);
	
	public static PolicyStatus[] isPolicyViolated()
	{
		errorList = "";
		boolean knoxContainerEnabled = ApptecPreferences.getPreferenceAsBoolean("knoxcontainerenabled", false);
		
		// Any other setting, or a value below 2000 from isSamsungKnoxInstalled, skips all checks
		// and returns null.
		if(knoxContainerEnabled && ApptecDeviceInfo.isSamsungKnoxInstalled(ApptecClientService.instance) >= 2000)
		{
			boolean init = KnoxFunctions.getInstance().init(ApptecClientService.instance);
			boolean containerCreated = KnoxFunctions.getInstance().isContainerCreated();
			
			boolean isKnoxActivated = KnoxFunctions.isKnoxActivated(ApptecClientService.instance);
			
			// A status is returned only when init succeeded, activation is done and the container
			// is still missing.
			if(init == true && containerCreated == false && isKnoxActivated == true)
			{
				android.util.Log.v("ContainerPolicy::isPolicyViolated","container creation is required");
				PolicyStatus[] retPs = new PolicyStatus[1];
				
				PolicyStatus ps = new PolicyStatus(R.drawable.delete,0,5,35);
				retPs[0] = ps;
				return retPs;
			}
			else if(isKnoxActivated == false)
			{
				android.util.Log.d("ContainerPolicy::isPolicyViolated", "knox isn't activated yet");
				long curTime = System.currentTimeMillis();
				
				// Example: with the last attempt at t=0, a call at t=5000 sends nothing, and a
				// call at t=12000 sends the request and moves the stamp to 12000.
				if((curTime - lastActivationAttempt) > 10000L)
				{
					lastActivationAttempt = curTime;
					KnoxFunctions.getInstance().activateKnox(ApptecClientService.instance, false);
				}
			}
			
			// This also runs after the activation branch, but it needs all three flags to be true,
			// so apps are only checked inside an existing container.
			if(init == true && isKnoxActivated == true && containerCreated == true) //knox is activated and the container exists
			{
				checkContainerApps();
			}			
		}
		
		// Apart from the container-creation case, the result is always null; the app check runs
		// only as a side effect.
		return null;
	}
	
	private static long lastInhouseCheck = 0L;
	private static final long inhouseCheckMinDelta = 30000L;
	private static void checkContainerApps()
	{
		long now = System.currentTimeMillis();
		
		if(now - lastInhouseCheck >= inhouseCheckMinDelta)
		{
			// The stamp is set before the semaphore is acquired, so a run that fails still waits
			// the full 30 s before the next try.
			lastInhouseCheck = now;
			
			try
			{
				sem.acquire();
			}catch(InterruptedException e1)
			{
				e1.printStackTrace();
				return;
			}
			
			try
			{
				boolean init = KnoxFunctions.getInstance().init(ApptecClientService.instance);
				
				if(init == false)
				{
					android.util.Log.e("ContainerPolicy::checkContainerApps", "knox isn't inited");
					// Released here because this return skips the release at the end of the
					// method.
					sem.release();
					return;
				}
				
				//check inhouse apps
				
				ApplicationPolicy ap = KnoxFunctions.getInstance().getContainerApplicationPolicy();
				
				//install inside container, if missing or update
				Iterator<String> inhouseAppIt = mandatoryInhouseApps.keySet().iterator();
				
				while(inhouseAppIt.hasNext())
				{
					String packagename = inhouseAppIt.next();
					JSONObject inhouseData = mandatoryInhouseApps.get(packagename);
					
					try
					{						
						String realPackagename = inhouseData.getString("identifier");
						String versioncode = inhouseData.getString("versioncode");
						
						// Example: installed 12 against wanted 10, or 12 against 12, is skipped;
						// installed 10 against wanted 12 falls through to the download below.
						if(ap.isApplicationInstalled(realPackagename))
						{
							int installedVersioncode = ap.getApplicationVersionCode(realPackagename);
							int apkVersionCode = Integer.parseInt(versioncode);
							
							// A versioncode of -1 in the profile leaves the installed copy alone
							// and queues no download.
							if(apkVersionCode == -1)
							{
								android.util.Log.d("ContainerPolicy::checkContainerApps", "due to an api failure, can't determin version of container app "+realPackagename+", skip version check");
								continue;
							}
							else if(installedVersioncode > apkVersionCode)
							{
								android.util.Log.d("ContainerPolicy::checkContainerApps", "there's already a newer version installed");
								continue;
							}
							else if(installedVersioncode == apkVersionCode)
							{
								android.util.Log.d("ContainerPolicy::checkContainerApps", "the newest version is installed");
								continue;
							}
						}
						
						String url = inhouseData.getString("url");
						String apptecId = ApptecPreferences.getPreference("apptecId");
						// Example: "%apptecid%" in the URL is replaced by the stored apptecId
						// preference.
						url = url.replace("%apptecid%", apptecId);
						int size = inhouseData.getInt("apksize");
						// Example: identifier "com.example.app" with versioncode "12" gives
						// "com.example.app-12.apk".
						String filename = realPackagename + "-" + versioncode + ".apk";
						
						// An existing job for this URL is not queued twice; the queue is only
						// checked again.
						if(ApptecDownload.isUrlScheduledForDownload(url) != null)
						{
							ApptecDownload.checkDownloads();
							continue;
						}
						
						//apk isn't at filesystem or is missing
						ApptecDownload.createJob(url,
												   filename,
												   105,
												   203, //sideload in container
												   size,
												   "",new String[]{versioncode,realPackagename},
												   false,null,301);
						
						ApptecDownload.checkDownloads();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				String saveTag = KnoxFunctions.getInstance().getContainerSaveTag();
				
				Vector<String> installedContainerApps = ApptecAppManagement.getInstalledAppHistory(saveTag);
				boolean deleteApp = false;
				
				//uninstall removed apps from container
				if(installedContainerApps != null)
				{
					Iterator<String> it = installedContainerApps.iterator();
					
					while(it.hasNext())
					{
						String packagename = it.next();
						
						deleteApp = false;
						
						// Only in-house identifiers count as mandatory here, so any history entry
						// for this save tag that is missing from the map is uninstalled.
						if(!mandatoryInhouseApps.containsKey(packagename))
						{
							deleteApp = true;
							android.util.Log.e("ContainerPolicy::checkContainerApps", "App "+packagename+" isn't mandatory anymore, uninstall app");
						}
						
						if(deleteApp == true)
						{
							SafeFunctions.getInstance().uninstallApp(packagename, false, "container");
						}
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			sem.release();
		}
	}
	
	/**
	 * The permit is taken even if acquire throws, and the release at the end runs either way; the
	 * collections are replaced rather than cleared.
	 */
	public static void initMandatoryCatalogApps()
	{
		try {sem.acquire();}
		catch (Exception e){e.printStackTrace();}

		try
		{
			//get mandatory apps
			String mandatoryCSV = ApptecPreferences.loadProfileSetting("knoxapps-mandatory");
						
			if(mandatoryCSV == null || mandatoryCSV.equals(""))
			{
				mandatoryPlaystoreApps = new ArrayList<String>(0);
				mandatoryInhouseApps = new HashMap<String,JSONObject>(0);
				sem.release();
				return;
			}
			
			// Example: "a.b;inhouse!<base64 JSON>" puts "a.b" into the playstore list and the
			// decoded JSON into the in-house map under its identifier.
			String[] mandatoryApps = mandatoryCSV.split(";");
			mandatoryPlaystoreApps = new ArrayList<String>(mandatoryApps.length);
			mandatoryInhouseApps = new HashMap<String,JSONObject>(mandatoryApps.length);
			for(int i=0;i<mandatoryApps.length;i++)
			{
				String packagename = mandatoryApps[i];

				// The marker may appear anywhere in the token, and replace strips every copy of it
				// before the Base64 decode.
				if(packagename.indexOf("inhouse!") == -1)
				{
					mandatoryPlaystoreApps.add(packagename);
				}
				else
				{
					
					try
					{
						String base64encodedInhouseInfo = packagename.replace("inhouse!", "");
						String json = new String(android.util.Base64.decode(base64encodedInhouseInfo, android.util.Base64.NO_WRAP));
						JSONObject inhouseData = new JSONObject(json);
						
						String identifier = inhouseData.getString("identifier");
						// Entries that fail to decode, fail to parse or lack an identifier are
						// dropped without a log.
						mandatoryInhouseApps.put(identifier, inhouseData);
					}catch(Exception e){}
				}		
			}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		sem.release();
	}
}
