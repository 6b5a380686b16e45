/*
 * Asks the user to start device encryption or decryption. getIntent returns null, so the button
 * runs onClick, which opens the system encryption screen with request code 2 and closes the
 * calling activity when finish is true. The enableEncryption flag changes only the wording; both
 * cases open the same screen.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class DeviceEncryption implements ApptecAction, ApptecActionClick {

	private boolean enableEncryption = false;
	private final int REQUEST_CODE_START_ENCRYPTION = 2;

	public DeviceEncryption(boolean enableEncryption) {
		this.enableEncryption = enableEncryption;
	}

	@Override
	public String getText() {
		String infotext = "Your adminstrator requested you to ";
		if( this.enableEncryption ){
			infotext += "enable";
		}else{
			infotext += "disable";
		}
		infotext += " device encryption.";
		return infotext;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public String getButtonText() {
		return (this.enableEncryption )? "Start device encryption." : ("Start device decryption.");
	}

	@Override
	public String getToastText() {
		return null;
	}

	@Override
	public boolean isOnResultIntent() {
		return false;
	}

	@Override
	public void onResult(IApptecClientServiceRemote binder) {
		
	}

	@Override
	public void onClick(Activity activity, boolean finish) {
		// The activity must be non-null, because it is used here without a check.
		Intent intent = new Intent( DevicePolicyManager.ACTION_START_ENCRYPTION );
		activity.startActivityForResult(intent, REQUEST_CODE_START_ENCRYPTION);
		if( finish )
			activity.finish();
	}

	

}
