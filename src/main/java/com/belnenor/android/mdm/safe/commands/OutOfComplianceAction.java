/*
 * Runs one compliance check. If the client profile reports non-compliance, it triggers the
 * device's out-of-compliance actions, then marks itself inactive. The scheduled flag is static, so
 * it is shared by every instance, and onDestroy clears it for all of them.
 */
package com.belnenor.android.mdm.safe.commands;

import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.ApptecDeviceFunctions;
import com.belnenor.android.mdm.safe.model.ApptecProfile;

import java.util.HashMap;

public class OutOfComplianceAction implements ApptecCommand {
	private boolean active=true;
	public static boolean scheduled=false;

	public OutOfComplianceAction(){
		Log.v("BelneNor: apptec","ooca");
	}

	@Override
	public boolean executeCommand() {
		// The actions run only on a false result, and the command still returns true.
		boolean isCompliant=ApptecProfile.isClientCompliant();
		if(! isCompliant){
			ApptecDeviceFunctions.performOutOfComplianceActions();
		}
		active=false;
		return true;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public HashMap<Number, ApptecCommand> onDestroy() {
		scheduled=false;
		return null;
	}

	@Override
	public boolean isScheduled() {
		return scheduled;
	}

	@Override
	public ApptecCommand getScheduledInstance() {
		return null;
	}

	@Override
	public void setScheduled(boolean set) {
		scheduled=set;
	}

	@Override
	public void destroy() {
	}

}
