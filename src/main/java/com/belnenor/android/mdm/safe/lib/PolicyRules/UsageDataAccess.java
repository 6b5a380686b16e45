/*
 * Reports one status when this app has no usage-stats access. Access counts as granted only when
 * the app-ops check for this app's own uid returns MODE_ALLOWED. Below API 19 nothing is checked.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

public class UsageDataAccess
{
	private static String errorList = new String();
	
	public static String getErrorList()
	{
		return errorList;
	}
	
	public static PolicyStatus[] isPolicyViolated()
	{
		// Below API 19 it returns before errorList is reset.
		if(Build.VERSION.SDK_INT < 19)
		{
			return null;
		}
		
		errorList = "";
				
		Context c = ApptecClientService.instance;
		// A null service instance also yields false, so the missing-access status is reported.
		boolean enabled = isUsageDataAccessEnabled(c);
		
		if(enabled == false)
		{
			android.util.Log.v("ContainerPolicy::isPolicyViolated","usage data access is disabled");
			PolicyStatus[] retPs = new PolicyStatus[1];
			PolicyStatus ps = new PolicyStatus(R.drawable.red_cross,0,13,36);
			retPs[0] = ps;
			return retPs;
		}
				
		return null;
	}
	
	@SuppressLint("NewApi") public static boolean isUsageDataAccessEnabled(Context c)
	{
		if(Build.VERSION.SDK_INT < 19)
		{
			android.util.Log.e("UsageDataAccess::isUsageDataAccessEnabled", "this function should not be called in Android Versions < 19");
			return false;
		}
		
		if(c == null)
		{
			android.util.Log.e("UsageDataAccess::isUsageDataAccessEnabled", "context is null");
			return false;
		}
		
		boolean enabled = false;
		
		try 
		{
			AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
		    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName());
		    
		    // MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all count as no access.
		    if(mode == AppOpsManager.MODE_ALLOWED)
		    {
		    	enabled = true;
		    }
		    else
		    {
		    	enabled = false;
		    }
		} 
		catch (final Exception ex) 
		{
		    // On an exception enabled keeps its false value, so access is reported as missing.
		    ex.printStackTrace();            
		}
		
		return enabled;
	}	
}
