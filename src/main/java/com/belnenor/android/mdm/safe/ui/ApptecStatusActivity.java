/*
 * Shows the device's policy status entries and a compliance notice, both read from the shared
 * client service binder, and refreshes them in a loop while the screen is resumed. onResume
 * creates mHandler and starts an UpdateViewTask. Its background step, getViewData, queries the
 * binder and sets hasListDataChanged by comparing the new list with the old one field by field.
 * onPostExecute then either refills the adapter and redraws, or only refreshes the compliance
 * text, and reposts mRunnable so runs start at least minUpdateViewInterval ms apart. onPause
 * clears mHandler, which ends the loop. Item clicks start market, certificate, for-result or plain
 * intents, and onActivityResult routes their results back to the clicked entry.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;
import com.belnenor.android.mdm.safe.ui.helper.StatusListAdapter;
import com.belnenor.android.mdm.safe.ui.lib.ApptecActionIntentForResult;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ApptecStatusActivity extends Activity {

	private Activity activity;
	private Handler mHandler;

	/**
	 * Minimum gap in ms between the start of one update run and the start of the next; a run that
	 * took 300 ms is followed after 700 ms, and one that took 1500 ms is followed at once.
	 */
	private int minUpdateViewInterval = 1000;
	private Runnable mRunnable;
	/**
	 * Hash of listData at the last time its entries were copied into the adapter; -1 until the
	 * first fill.
	 */
	private int statusHashCode = -1;
	private boolean updateViewFinished = true;
	/**
	 * Written by getViewData on the background thread and read by onPostExecute on the UI thread.
	 */
	private boolean hasListDataChanged = false;

	private boolean isClientRegistered = false;
	private boolean isDeviceCompliant = false;
	/**
	 * Starts true, and getViewData asks the binder again only while it is still true, so once
	 * false it stays false for the life of this activity.
	 */
	private boolean hasDeviceDefaultProfile = true;
	/**
	 * Minutes reported by the service; the compliance text shows it only when it is above zero.
	 */
	private int timeUntilOutOfComplianceAction = -1;
	private String outOfComplianceAction = "";

	private List<PolicyStatus> listData = null;
	private StatusListAdapter statusListAdapter = null;

	/**
	 * Random request code for certificate intents; onActivityResult compares incoming request
	 * codes against it.
	 */
	private int activityCode = -1;
	/**
	 * Set true just before a certificate intent starts and cleared on every click and on the
	 * matching result, so only that result reaches lastPolicyStatusClicked.onResult.
	 */
	private boolean serviceConnectedToCallActivitiesOnResult = false;
	private PolicyStatus lastPolicyStatusClicked = null;
	/**
	 * Hash of listData recorded when the adapter was last cleared and refilled.
	 */
	private int listElementsHashCode = -1;
	/**
	 * Maps a request code, which is the clicked entry's type, to the entry waiting for its result;
	 * a second click on an entry of the same type replaces the first.
	 */
	private HashMap<Integer, PolicyStatus> activityForResultRequestCodeToPolicyStatus = new HashMap<Integer, PolicyStatus>(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apptec_status);

		Random rn = new Random();
		activityCode = rn.nextInt(); // generate an int Id for this activity
		activity = this;

		// Each run builds a fresh UpdateViewTask because an AsyncTask instance can be executed
		// only once.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				UpdateViewTask uvt = new UpdateViewTask();
				uvt.execute();
			}
		};

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("BelneNor: StatusActivity", "on start");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null) {
			// A null token removes every pending post of mRunnable; nulling mHandler also stops a
			// task that is already running from reposting, since onPostExecute checks for null.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		Log.d("BelneNor: StatusActivity", "on pause");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.apptec_status, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BelneNor: StatusActivity", "on resume");

		// The handler is reused if it still exists, and one task is started right away to begin
		// the refresh loop.
		if (mHandler == null) {
			mHandler = new Handler();
		}

		UpdateViewTask uvt = new UpdateViewTask();
		uvt.execute();
		
	}

	/**
	 * Gets all data which needs to be show on the view (message list and some infos about the client, compliance)
	 */
	private void getViewData() {
		// Runs on the AsyncTask background thread, so only fields are set here and no views are
		// touched.
		IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();

		if (binder == null) {
			Log.d("BelneNor: status activity", "binder is null");
		} else {
			try {
				isClientRegistered = binder.isClientRegistered();

				if (isClientRegistered) {
					// Asks the service to refresh its status information before the list is read
					// back.
					binder.updatePolicyRulesStatusInformation(false, false);
					List<PolicyStatus> newlistData = binder.getPolicyRulesStatusInformationSerialized(false, false);

					// Compared before listData is replaced, so an unchanged list keeps the old
					// objects.
					hasListDataChanged = hasListDataChanged(newlistData, listData);

					if (hasListDataChanged) {
						Log.d("BelneNor: dbg", "data changed");
						listData = newlistData;
					}

					isDeviceCompliant = binder.isDeviceCompliant();

					if (hasDeviceDefaultProfile)
						hasDeviceDefaultProfile = binder.hasDefaultProfile();

					timeUntilOutOfComplianceAction = binder.getTimeUntilOutOfComplianceAction();
					outOfComplianceAction = binder.getOutOfComplianceAction();
				} else {
					// An unregistered client always counts as changed, so every run rebuilds the
					// single pairing entry.
					hasListDataChanged = true;
				}
			} catch (Exception e) {
				// A failing remote call leaves the fields that were not yet set at their earlier
				// values.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares two list of PolicyStatus objects (old and new data list)
	 * @param newData new data to compare
	 * @param oldData old data to compare
	 * @return true if the data have been changed (order in the list counts!)
	 */
	private boolean hasListDataChanged(List<PolicyStatus> newData, List<PolicyStatus> oldData) {
		boolean hasChanged = true;

		// Two null lists are equal; exactly one null list is a change.
		if (newData == null && oldData == null) {
			hasChanged = false;
		} else if (newData == null && oldData != null || newData != null && oldData == null) {
			hasChanged = true;
		} else {
			try {
				// Lists of different sizes keep hasChanged true; with equal sizes, the first
				// differing field ends the scan, e.g. when entry 1 of 3 has a new priority, the
				// loop stops at i = 1.
				if (newData.size() == oldData.size()) {
					hasChanged = false;

					for (int i = 0; i < newData.size(); i++) {
						PolicyStatus newStatus = newData.get(i);
						PolicyStatus oldStatus = oldData.get(i);

						if (newStatus.status != oldStatus.status) {
							hasChanged = true;
							break;
						}

						if (newStatus.type != oldStatus.type) {
							hasChanged = true;
							break;
						}
						
						 if (newStatus.sybmolId !=  oldStatus.sybmolId) {
							hasChanged = true;
							break;
						}

						if (newStatus.internetConnectionRequired != oldStatus.internetConnectionRequired) {
							hasChanged = true;
							break;
						}

						if (newStatus.priority != oldStatus.priority) {
							hasChanged = true;
							break;
						}

						// Titles and descriptions are resolved with this activity as context
						// before being compared with equals.
						if (!newStatus.getDescription(activity).equals(oldStatus.getDescription(activity))) {
							hasChanged = true;
							break;
						}

						if (!newStatus.getTitle(activity).equals(oldStatus.getTitle(activity))) {
							hasChanged = true;
							break;
						}

						if (newStatus.intentData == null && oldStatus.intentData != null || newStatus.intentData != null && oldStatus.intentData == null) {
							hasChanged = true;
							break;
						}

						if (newStatus.intentData != null && oldStatus.intentData != null) {
							if (newStatus.intentData.length != oldStatus.intentData.length) {
								hasChanged = true;
								break;
							}

							// Elements that are null in both arrays match; the inner break leaves
							// only this loop, but the outer loop cannot reset hasChanged to false.
							for (int j = 0; j < newStatus.intentData.length; j++) {
								if (newStatus.intentData[j] == null && oldStatus.intentData[j] == null) {
									continue;
								} else if (!newStatus.intentData[j].equals(oldStatus.intentData[j])) {
									hasChanged = true;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception during the comparison is treated as a change.
				e.printStackTrace();
				hasChanged = true;
			}
		}

		return hasChanged;
	}

	/**
	 * Updates the view to the new data loaded in getViewData()
	 */
	private void updateViewWithNewData() {
		Log.d("BelneNor: StatusActivity", "update data");
		int lvId = R.id.messagelist;

		try {
			ListView statusList = (ListView) findViewById(lvId);

			// The adapter is attached again before it is notified, so the ListView picks up the
			// contents that were swapped in.
			if (statusListAdapter != null) {
				statusList.setAdapter(statusListAdapter);
				statusListAdapter.notifyDataSetChanged();
			}
			// When the client is not registered, the compliance box is left as it was.
			if (isClientRegistered) {
				// check if device is compliant
				updateComplianceMessageContainer();

			}

		} catch (Exception e) {
			Log.e("BelneNor: status activity", e.getMessage() + " ");
		}
	}

	/**
	 * Shows/hides the compliance message (if not compliant) 
	 * and shows information about what kind of action will be executed (e.g. uninstall if out ot compliance date over)
	 */
	private void updateComplianceMessageContainer() {

		try {
			if (isClientRegistered) {

				// The box is shown only for a registered device that is not compliant, and hidden
				// otherwise.
				if (!isDeviceCompliant) {
					((LinearLayout) findViewById(R.id.complianceMessageContainer)).setVisibility(View.VISIBLE);
					TextView msg = (TextView) findViewById(R.id.complianceMsg);

					// A device that still has the default profile gets the enrollment request
					// instead of the action countdown.
					if (hasDeviceDefaultProfile) {
						msg.setText("Request your admin to enroll a profile");
					} else {
						String notCompliantMsg = "Please fulfill all actions";

						int timeUntilOutOfComplianceAction = this.timeUntilOutOfComplianceAction;
						String action = outOfComplianceAction;

						// For example, 45 minutes with action "uninstall" gives "Please fulfill
						// all actions" followed by a line "Time left until uninstall: 45 minutes";
						// the line is left out when the time is zero or below, or when the action
						// is "nothing".
						if (timeUntilOutOfComplianceAction > 0 && !action.equals("nothing"))
							notCompliantMsg += "\nTime left until " + action + ": " + timeUntilOutOfComplianceAction + " minutes";

						msg.setText(notCompliantMsg);
					}

				} else {
					((LinearLayout) findViewById(R.id.complianceMessageContainer)).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * handles onActivityResult for not executable actions via a market intent or certificate intent, startActivityForResult or startActivity 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// from certificate intent
		if (requestCode == activityCode && serviceConnectedToCallActivitiesOnResult) {
			// Cleared first, so a later result with the same code does not call onResult again.
			serviceConnectedToCallActivitiesOnResult = false;
			IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();

			if (binder == null)
				Log.e("BelneNor: status activity", "binder is null");

			try {
				lastPolicyStatusClicked.onResult(activity.getApplicationContext(), binder);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// from intents for policyStatus implementing ApptecActionIntentForResult
		if (activityForResultRequestCodeToPolicyStatus.containsKey(requestCode)) {
			// The entry is removed before dispatch, so each request code is handled once per
			// click.
			PolicyStatus ps = activityForResultRequestCodeToPolicyStatus.get(requestCode);
			activityForResultRequestCodeToPolicyStatus.remove(requestCode);

			// Only entries that implement ApptecActionIntentForResult receive resultCode and data.
			if (ps instanceof ApptecActionIntentForResult) {
				((ApptecActionIntentForResult) ps).onResult(resultCode, data);

			}
		}

	}
	// update the list if data changed
	private void populateListViewAdapter(StatusListAdapter adapter) {
		try {
			if (adapter == null) {
				return;
			}

			// An unregistered client gets one entry whose intent data names the pairing activity
			// class.
			if (!isClientRegistered) {
				adapter.removeAll();
				PolicyStatus ps = new PolicyStatus(R.drawable.delete, 0, "Client isn't Paired With Server", "Click Here to Start Device Pairing", new String[] {
						"com.belnenor.android.mdm.safe.ui.ApptecPairingActivity.class"
				});

				adapter.add(ps);
			} else {
				// The adapter is refilled only when the list's hash differs from the one recorded
				// at the last refill.
				if (listData.hashCode() != listElementsHashCode) {

					// populate list adapter
					if (listData == null) {
						Log.d("BelneNor: error", "no policy status information available");
					} else {
						adapter.removeAll();
						listElementsHashCode = listData.hashCode();
						int hashCode = listData.hashCode();

						if (statusHashCode != hashCode) {

							for (PolicyStatus policyStatus : listData) {
								// Null entries in the service list are skipped.
								if (policyStatus != null) {
									adapter.add(policyStatus);
								}
							}

							statusHashCode = hashCode;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class UpdateViewTask extends AsyncTask<Void, Void, Void> {
		private long startTime = 0;

		@Override
		protected void onPreExecute() {
			// The start time is taken on the UI thread before the background fetch, so the
			// measured delta includes the binder calls.
			startTime = System.currentTimeMillis();

			int lvId = R.id.messagelist;
			ListView statusList = (ListView) findViewById(lvId);

			// The adapter and the click listener are created once, on the first run after the
			// activity is created.
			if (statusListAdapter == null) {
				statusListAdapter = new StatusListAdapter(activity.getApplicationContext(), lvId);

				statusList.setAdapter(statusListAdapter);
				statusList.setOnItemClickListener(new policyStatusClickListener());

			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				getViewData();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The list is rebuilt and redrawn only when getViewData saw a list change; the
			// compliance text is updated on every run.
			if (hasListDataChanged) {
				populateListViewAdapter(statusListAdapter);
				updateViewWithNewData();
			} else
				updateComplianceMessageContainer();

			long currentTime = System.currentTimeMillis();
			long delta = currentTime - startTime;
			long nextStart = 0;

			// For example, a run that took 400 ms gives nextStart = 600, and any run of 1000 ms or
			// longer gives 0.
			if (delta < minUpdateViewInterval) {
				nextStart = minUpdateViewInterval - delta;
			}

			// mHandler is null after onPause, which stops the loop here.
			if (mHandler != null)
				mHandler.postDelayed(mRunnable, nextStart);
		}
	}

	private class policyStatusClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			ListView listView = (ListView) parent;
			StatusListAdapter sla = (StatusListAdapter) listView.getAdapter();
			PolicyStatus ps = sla.getItem(position);
			// Kept so that a certificate result can be passed back to this entry.
			lastPolicyStatusClicked = ps;
			Intent intent = ps.getIntent(activity);

			// When an entry has no intent but declares a click action, onClick runs, and the
			// intent branches below are still checked.
			if (intent == null && ps.isClickAction(activity)) {
				try {
					ps.onClick(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			serviceConnectedToCallActivitiesOnResult = false;

			// A broadcast carrying this app's package name is sent before the store intent is
			// started.
			if (ps.isMarketIntent()) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.belnenor.android.mdm.safe.ACCESS_APP_STORE");
				broadcast.putExtra("package", getApplicationContext().getPackageName());
				activity.getApplicationContext().sendBroadcast(broadcast);

				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// fall back to the store page of the package
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ps.intentData[1]));
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						view.getContext().startActivity(marketIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (ps.isCertificateIntent()) {
				// Set before starting, so the result that carries activityCode triggers
				// lastPolicyStatusClicked.onResult.
				serviceConnectedToCallActivitiesOnResult = true;

				try {
					activity.startActivityForResult(intent, activityCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (ps.isIntentForResult(activity)) {

				try {
					// save policy status object and the corresponding inject request code
					activityForResultRequestCodeToPolicyStatus.put(ps.type, ps);
					// The entry's type serves as the request code that onActivityResult later
					// looks up in the map.
					activity.startActivityForResult(ps.getIntent(activity), ps.type);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (ps != null) {
				if (intent != null) {

					try {
						// Intents that carry the device admin extra are started from the activity
						// itself; others are started from the clicked view's context.
						if (intent.hasExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)) {
							activity.startActivity(intent);
						} else {

							view.getContext().startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
