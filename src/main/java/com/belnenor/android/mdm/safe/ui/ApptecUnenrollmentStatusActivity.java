/*
 * Shows an unenrollment progress screen built in code: a heading, a ProgressBar and a status line.
 * While the screen is resumed, mRunnable reposts itself every updateInterval ms. Each time, it
 * reads the "unenrollmentStatus" preference from the service binder and shows it, keeping the last
 * non-null value. Once that value is "stop service", it shows a finished message and stops
 * querying. onPause removes the pending runnable, which ends the polling.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

public class ApptecUnenrollmentStatusActivity extends Activity {

	private TextView unenrollmentStatusTextView = null;
	private ProgressBar progressBar = null;

	/**
	 * A 10 ms delay means roughly 100 polls per second.
	 */
	private int updateInterval = 10; // in ms
	private boolean unenrollmentFinished = false;
	private String lastStatus = null;

	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		public void run() {
			IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();

			String messageString = null;

			try {
				if (!unenrollmentFinished) {
					// Once unenrollment is finished, the binder is no longer queried and the last
					// status is reused.
					messageString = binder.getPreference("unenrollmentStatus", (String)null);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null reply falls back to the last status that was seen, so the text does not
			// flicker back to the default.
			if (messageString != null) {
				lastStatus = messageString;
			} else if (messageString == null && lastStatus != null) {
				messageString = lastStatus;
			} 
			
			if(lastStatus != null && lastStatus.equals("stop service")){
				messageString = "Unenrollment finished";
				unenrollmentFinished = true; 
			}

			if (messageString != null) {
				unenrollmentStatusTextView.setText("Status: " + messageString);
			} else {
				unenrollmentStatusTextView.setText("Status: Unenrollment is in progress");
			}

			// The progress value counts up to the maximum of 10 and then wraps to 0, e.g. 9, 10,
			// 0, 1.
			int currentProgress = progressBar.getProgress();
			int maxProgress = progressBar.getMax();			

			if (currentProgress < maxProgress) {
				progressBar.setProgress(++currentProgress);
			} else {
				progressBar.setProgress(0);
			}

			// The runnable reposts itself on every run; only onPause removes it.
			mHandler.postDelayed(this, updateInterval);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.emptylayout);
		((LinearLayout) findViewById(R.id.layoutTop)).setVisibility(View.GONE);

		// layouts
		LinearLayout ll = ((LinearLayout) findViewById(R.id.content));
		TextView heading = new TextView(getApplicationContext());
		heading.setText("Unenrollment is in progress");
		heading.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
		heading.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
		progressBar = new ProgressBar(getApplicationContext());
		progressBar.setMax(10);
		LinearLayout container = new LinearLayout(getApplicationContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		progressBar.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), 0);

		unenrollmentStatusTextView = new TextView(getApplicationContext());
		unenrollmentStatusTextView.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), 0);

		container.addView(progressBar);
		container.addView(unenrollmentStatusTextView);

		ll.addView(heading);
		ll.addView(container);

		// super.onCreate runs after the views are built.
		super.onCreate(savedInstanceState);
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		// Scales by the screen's horizontal dpi over the 160 dpi baseline, e.g. at 320 xdpi, 10 dp
		// becomes 20 px.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

		return px;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mHandler != null)
			mHandler.postDelayed(mRunnable, updateInterval);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mHandler != null)
			mHandler.removeCallbacks(mRunnable);
	}
}
