/*
 * Fixed ApptecAction that only tells the user the device admin screen is blocked; it has no
 * intent, no toast text, and no result handling.
 */
package com.belnenor.android.mdm.safe.ui;

import android.content.Intent;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.ui.lib.ApptecAction;

public class BlockDeviceAdmin implements ApptecAction {

	@Override
	public String getText() {
		return "To prevent uninstallation, the DeviceAdmin Screen is blocked";
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public String getButtonText() {
		return "Device Admin Settings are blocked.";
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
	public void onResult(IApptecClientServiceRemote src) {
		
	}

}
