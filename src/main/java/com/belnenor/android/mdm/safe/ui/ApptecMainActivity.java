/*
 * Hosts the client's main tabbed screen and chooses its tabs from state reported by the bound
 * client service. Not registered gives a single Pairing tab; registered gives Status, Messages and
 * Info; an active unenrollment gives a lone Unenrollment tab with the tab bar hidden. onCreate
 * starts the service and builds a polling Runnable. onResume binds through the AIDL interface,
 * calls updateStatus and posts that Runnable, and onPause cancels every posted callback and
 * unbinds. When the connection arrives, the binder is stored locally and in SharedServiceBinder,
 * and onResume runs again so the status is read at once.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.ApptecAdminFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.helpers.SafeFunctions;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

public class ApptecMainActivity extends TabActivity {
	private IApptecClientServiceRemote apptecServiceBinder;
	private Handler mHandler;
	private Runnable mRunnable;
	private boolean serviceConnected = false;
	private boolean serviceBound = false;
	/**
	 * Polling delays in milliseconds. updateViewInterval starts at 300 and is replaced by 5000
	 * once the client is registered, staying there for the activity's lifetime.
	 */
	private int updateViewIntervalWhenRegistered = 5000;
	private int updateViewInterval = 300;
	/**
	 * Both start true, so a service connection delivered before onStart and onResume is released
	 * instead of kept.
	 */
	private boolean paused = true;
	private boolean stopped = true;
	private boolean initialized = false;
	/**
	 * Set once the unenrollment view is shown so the Runnable stops reposting itself; onResume
	 * clears it again.
	 */
	private boolean pollingStopped = false;
	/**
	 * Last registration flag read from the service; after it turns true, polling no longer calls
	 * updateStatus.
	 */
	private boolean isClientRegistered = false;
	/**
	 * Timestamp of the most recent bind attempt, used to space rebind attempts at least 5 seconds
	 * apart.
	 */
	private long lastBindTry = 0;
	private Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.mainlayout);
		startApptecClientService();

		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				// While unregistered, every tick queries the service. Once registered, the tick
				// only stretches the delay and reposts.
				if (!isClientRegistered) {
					updateStatus();
				} else {
					updateViewInterval = updateViewIntervalWhenRegistered;
				}

				// Reposts itself only while resumed and not stopped for unenrollment, so polling
				// ends without an explicit removal.
				if (mHandler != null && !paused && !pollingStopped) {
					mHandler.postDelayed(mRunnable, updateViewInterval);
				}
			}
		};

		// Half a second after creation, sends the "clearapppolicy" action to the client service
		// through startService.
		Runnable clearAppPolicyCache = new Runnable() {
			@Override
			public void run() {
				Intent clearintent = new Intent(context, ApptecClientService.class);
				clearintent.setAction("clearapppolicy");
				context.startService(clearintent);
			}
		};

		mHandler.postDelayed(clearAppPolicyCache,500);

	}


	@SuppressWarnings("deprecation")
	private void initRegisteredView() {
		Log.d("BelneNor: view r", "update status");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		TabHost tabHost = getTabHost();
		// Clears existing tabs first, because this view can be rebuilt after the unregistered view
		// and would otherwise stack duplicates.
		tabHost.clearAllTabs();

		// The tags "Status" and "Messages" are what updateStatus passes to setCurrentTabByTag when
		// the launch intent asks for a tab.
		TabHost.TabSpec status = tabHost.newTabSpec("Status");
		TextView statusIndicator = new TextView(ApptecMainActivity.this);
		statusIndicator.setTextColor(Color.WHITE);
		// A 30 dp height converted to pixels: at density 2.0 this gives 60 px.
		statusIndicator.setHeight((int)(30*metrics.density));
		statusIndicator.setText("Status");
		statusIndicator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

		// Both state entries map to white, so tab text stays white whether or not the tab is
		// selected.
		ColorStateList csl = new ColorStateList(
				new int[][] {
						new int[] {android.R.attr.state_selected},
						new int[1]
				},
				new int[] {
						Color.WHITE,
						Color.WHITE,
				}
		);

		// A StateListDrawable uses the first matching state set. The empty set matches everything,
		// so it must stay last or the selected and pressed colours would never show.
		StateListDrawable sld1 = new StateListDrawable();
		sld1.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld1.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#08507f")));
		sld1.addState(new int[] { }, new ColorDrawable(Color.BLACK));

		statusIndicator.setBackgroundDrawable(sld1);
		statusIndicator.setTextColor(csl);

		status.setIndicator(statusIndicator);
		Intent statusIntent = new Intent(this, ApptecStatusActivity.class);
		status.setContent(statusIntent);

		TabHost.TabSpec messages = tabHost.newTabSpec("Messages");
		TextView messagesIndicator = new TextView(ApptecMainActivity.this);
		messagesIndicator.setHeight((int)(30*metrics.density));
		messagesIndicator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		messagesIndicator.setText("Messages");

		messagesIndicator.setTextColor(csl);

		StateListDrawable sld2 = new StateListDrawable();
		sld2.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld2.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#08507f")));
		sld2.addState(new int[] { }, new ColorDrawable(Color.BLACK));

		messagesIndicator.setBackgroundDrawable(sld2);
		messages.setIndicator(messagesIndicator);
		Intent messagesIntent = new Intent(this, ApptecMessageActivity.class);
		messages.setContent(messagesIntent);

		TabHost.TabSpec info = tabHost.newTabSpec("Info");
		TextView infoIndicator = new TextView(ApptecMainActivity.this);
		infoIndicator.setHeight((int)(30*metrics.density));
		infoIndicator.setText("Info");
		infoIndicator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		infoIndicator.setTextColor(csl);

		StateListDrawable sld3 = new StateListDrawable();
		sld3.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld3.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#08507f")));
		sld3.addState(new int[] { }, new ColorDrawable(Color.BLACK));

		infoIndicator.setBackgroundDrawable(sld3);
		info.setIndicator(infoIndicator);
		Intent infoIntent = new Intent(this, ApptecInfoActivity.class);
		info.setContent(infoIntent);

		tabHost.addTab(status);
		tabHost.addTab(messages);
		tabHost.addTab(info);
	}

	@SuppressWarnings("deprecation")
	private void initNotRegisteredView() {
		Log.d("BelneNor: view nr", "update status");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		TabHost tabHost = getTabHost();
		tabHost.clearAllTabs();

		TabHost.TabSpec status = tabHost.newTabSpec("Pairing");

		TextView statusIndicator = new TextView(ApptecMainActivity.this);
		statusIndicator.setTextColor(Color.WHITE);
		statusIndicator.setHeight((int)(30*metrics.density));
		statusIndicator.setText("Pairing");
		statusIndicator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

		ColorStateList csl = new ColorStateList(
				new int[][] {
						new int[] {android.R.attr.state_selected},
						new int[1]
				},
				new int[] {
						Color.WHITE,
						Color.WHITE,
				}
		);

		StateListDrawable sld1 = new StateListDrawable();
		sld1.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld1.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#08507f")));
		sld1.addState(new int[] { }, new ColorDrawable(Color.BLACK));

		statusIndicator.setBackgroundDrawable(sld1);
		statusIndicator.setTextColor(csl);


		status.setIndicator(statusIndicator);
		Intent statusIntent = new Intent(this, ApptecPairingActivity.class);
		status.setContent(statusIntent);

		tabHost.addTab(status);
	}

	@SuppressWarnings("deprecation")
	private void initUnenrollmentView() {
		Log.d("BelneNor: view nr", "update status");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		TabHost tabHost = getTabHost();
		tabHost.clearAllTabs();

		TabHost.TabSpec status = tabHost.newTabSpec("Unenrollment");

		TextView statusIndicator = new TextView(ApptecMainActivity.this);
		statusIndicator.setTextColor(Color.WHITE);
		statusIndicator.setHeight((int)(30*metrics.density));
		statusIndicator.setText("Unenrollment");
		statusIndicator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

		ColorStateList csl = new ColorStateList(
				new int[][] {
						new int[] {android.R.attr.state_selected},
						new int[1]
				},
				new int[] {
						Color.WHITE,
						Color.WHITE,
				}
		);

		StateListDrawable sld1 = new StateListDrawable();
		sld1.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld1.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#08507f")));
		sld1.addState(new int[] { }, new ColorDrawable(Color.BLACK));

		statusIndicator.setBackgroundDrawable(sld1);
		statusIndicator.setTextColor(csl);


		status.setIndicator(statusIndicator);
		Intent statusIntent = new Intent(this, ApptecUnenrollmentStatusActivity.class);
		status.setContent(statusIntent);

		tabHost.addTab(status);

		// Hides the tab bar so the unenrollment content fills the screen with no way to switch
		// tabs.
		tabHost.getTabWidget().setVisibility(View.GONE);
	}


	/**
	 * Rebinds only when the shared binder is null and more than 5000 ms have passed. For example,
	 * with a last try at 10,000, a call at 14,000 does nothing and one at 15,001 binds again.
	 */
	private void checkBinderConnection() {
		IApptecClientServiceRemote apptecServiceBinder = SharedServiceBinder.getBinder();
		long currentTime = System.currentTimeMillis();

		if (apptecServiceBinder == null && (currentTime-lastBindTry) > 5000) {
			lastBindTry = currentTime;
			Log.d("BelneNor: binder", "reestablish binder connection");
			serviceConnected = false;
			Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
			connectToService.setPackage(getApplicationContext().getPackageName());
			serviceBound = bindService(connectToService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}


	@Override
	protected void onPause() {
		// Marked paused before unbinding, so a connection callback that arrives later unbinds
		// immediately instead of storing the binder.
		paused = true;
		super.onPause();

		if (mHandler != null) {
			// A null token removes every pending post, including the polling Runnable and a
			// still-pending clearAppPolicyCache.
			mHandler.removeCallbacksAndMessages(null);
		}

		unbindService();
	}

	@Override
	protected void onResume() {
		paused = false;
		pollingStopped = false;
		super.onResume();

		// When onResume is re-entered from onServiceConnected the binder is already set, so
		// bindService does nothing and updateStatus can query the service directly.
		bindService();
		updateStatus();

		if (mHandler == null) {
			mHandler = new Handler();
		}

		mHandler.postDelayed(mRunnable, updateViewInterval);
	}

	/**
	 * Without a local binder it only attempts a rebind. Otherwise it queries the service until the
	 * client is both registered and initialized, then applies any tab the launch intent requests.
	 */
	private void updateStatus() {
		if (apptecServiceBinder == null) {
			checkBinderConnection();
		} else {
			if (!isClientRegistered || !initialized) {
				if (serviceBound && serviceConnected) {
					try {
						boolean registered = apptecServiceBinder.isClientRegistered();
						boolean unenrollmentActive = apptecServiceBinder.getPreference("unenrollmentActive", "false").equals("true");;

						if (unenrollmentActive) {
							// The unenrollment is treated as stale 180,000 ms after its start
							// time. With start 1,000,000 the timeout is 1,180,000; with the "0"
							// default any current time exceeds 180,000, so a missing start time
							// counts as stale immediately.
							long threeMinutesTimeoutTime = Long.parseLong(apptecServiceBinder.getPreference("unenrollmentStartTime", "0")) + 1000 * 60 * 3;

							if (System.currentTimeMillis() > threeMinutesTimeoutTime) {
								Log.e("BelneNor: MainActivity", "It seems that an unenrollment hasn't been finished properly !");
								Log.e("BelneNor: MainActivity", "Show the pairing screen, try to reset the admin rules");
								unenrollmentActive = false;
								try {
									ApptecAdminFunctions.readAndSetDeviceAdminRulesFromProfile();

									// SAFE restrictions are reapplied only when the
									// installed-version check returns at least 1000 and
									// SafeFunctions initialises.
									if (ApptecDeviceInfo.isSamsungSafeInstalled(null) >= 1000) {
										boolean inited = SafeFunctions.getInstance().init(this);
										if (inited) {
											Log.v("BelneNor: AppTec Unenrollment", "Reset SAFE Restrictions");
											SafeFunctions.getInstance().readAndSetRestrictionsFromProfile();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						if (!unenrollmentActive) {
							// The unregistered view is built only once, guarded by initialized. A
							// later switch to registered rebuilds the tabs once as the registered
							// view.
							if (!registered && !initialized) {
								initNotRegisteredView();
								initialized = true;
							} else if (registered) {
								initRegisteredView();
								initialized = true;
							}
						} else {
							initUnenrollmentView();
							initialized = true;

							// The unenrollment screen stays without further polling until the next
							// onResume clears pollingStopped.
							pollingStopped = true;
							mHandler.removeCallbacks(mRunnable);
						}

						// Stored after the view is chosen. From here on, the outer check skips the
						// service query when registered and initialized.
						isClientRegistered = registered;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("BelneNor: MainActivity", "service is not bound and not Connected");
				}
			}

			// Runs on every call after registration, so the "showMessages" or "showStatus" action
			// of the launch intent keeps selecting that tab.
			if (isClientRegistered && initialized) {
				Intent intent = getIntent();
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("showMessages")) {
						getTabHost().setCurrentTabByTag("Messages");
					} else if (action.equals("showStatus")) {
						getTabHost().setCurrentTabByTag("Status");
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		stopped = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	}

	/**
	 * Releases the binding only when the service is both bound and connected.
	 */
	private void unbindService() {
		if (serviceConnection != null) {
			if (serviceConnected && serviceBound) {
				unbindServiceConnection();
			}
		}
	}

	/**
	 * Unlike checkBinderConnection it checks the local field and skips the 5 second throttle. It
	 * still records lastBindTry, so a following rebind waits 5 seconds.
	 */
	private void bindService() {
		long currentTime = System.currentTimeMillis();
		if (apptecServiceBinder == null) {
			lastBindTry = currentTime;
			Intent connectToService = new Intent(IApptecClientServiceRemote.class.getName());
			connectToService.setPackage(getApplicationContext().getPackageName());
			serviceBound = bindService(connectToService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A connection that arrives while the activity is stopped or paused is released right
			// away.
			if (stopped || paused) {
				unbindServiceConnection();
			} else {
				apptecServiceBinder = IApptecClientServiceRemote.Stub.asInterface(service);
				SharedServiceBinder.setBinder(apptecServiceBinder);
				serviceConnected = true;
				if (!paused) {
					// Re-runs onResume so the status check and polling start with the fresh
					// binder.
					onResume();
				}
			}
		}

		// Clears the binder in both places, so the next updateStatus goes through
		// checkBinderConnection to rebind.
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			serviceBound = false;
			apptecServiceBinder = null;
			SharedServiceBinder.setBinder(null);

			Log.d("BelneNor: info", "Service connection crashed");
		}
	};

	/**
	 * A successful unbind leaves the binder fields as they were; only the catch block resets them
	 * to the unbound state.
	 */
	private void unbindServiceConnection() {
		if (serviceConnection != null) {
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				Log.e("BelneNor: unbind service", String.valueOf(e.getMessage()));
				apptecServiceBinder = null;
				SharedServiceBinder.setBinder(null);
				serviceBound = false;
				serviceConnected = false;
			}
		}
	}

	private void startApptecClientService() {
		Intent service = new Intent(this, ApptecClientService.class);
		// Starting the service separately keeps it running independently of this activity's bind
		// and unbind cycle.
		startService(service);
	}
}
