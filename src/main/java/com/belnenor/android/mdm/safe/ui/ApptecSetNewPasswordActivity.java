package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shown when the device password doesn't meet the policy (PolicyStatus type 7): opens the
 * system screen for setting a new password and finishes.
 */
public class ApptecSetNewPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		// The settings screen runs in a task of its own. This activity doesn't wait for a result.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A device without a handler for the action only logs this. The password stays as it
			// is.
			Log.e("BelneNor: ApptecSetNewPasswordActivity", "no activity for " + DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		}
		// Finishes whether or not the screen could be opened, so this activity never stays
		// visible.
		finish();
	}
}
