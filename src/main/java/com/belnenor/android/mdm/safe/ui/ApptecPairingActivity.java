/*
 * Pairs the device with a server, either from email, password and identifier typed into the form
 * or from credentials found in an SMS. Typed values go to ApptecClientService as a "register"
 * Intent. A background task then polls the shared binder for up to serviceTimeout seconds and
 * shows either success or the service's last pairing error. While the activity is resumed, a
 * Handler-driven Runnable keeps looking for a pairing SMS and offers its contents in a dialog.
 * onResume moves on to the main activity once the client is registered; the form fields are saved
 * on pause and restored on resume.
 */
package com.belnenor.android.mdm.safe.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceFunctions;
import com.belnenor.android.mdm.safe.helpers.ApptecDeviceInfo;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.belnenor.android.mdm.safe.services.handover.HandoverSAFE;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

@SuppressLint("HandlerLeak")
public class ApptecPairingActivity extends Activity
{
	/**
	 * Application context used for Toasts, service starts and the SMS lookup.
	 */
	private Context instanceContext;
	/**
	 * The activity itself, for dialog builders and finish() inside anonymous listeners, where
	 * "this" would mean the listener.
	 */
	private Activity activity;

	public ProgressDialog pd;
	/**
	 * Stops a second pairing from starting while one runs. It is cleared when a pairing starts and
	 * set again by onPostExecute or when the SMS search finds a message.
	 */
	private boolean executionFinished = true;

	/**
	 * Written on the background thread and read in onPostExecute; it stays at its previous value
	 * when no binder was available.
	 */
	private boolean registered = false;
	private String lastError = "";
	
	private Handler pairingSMSHandler = new Handler();
	/**
	 * Only ever set to true in this class, so every onResume restarts the SMS search after 250 ms.
	 */
	private boolean runSMSFinderOnResume = true;
	private Runnable smsRunnable = null;
	private AlertDialog smsDialog = null;
	private String spEmail;
	private String spPassword;
	private String spIdentifier;
	private String spSmsId;
	@SuppressWarnings("unused")
	private Bundle mBundle = null;

	/**
	 * In seconds, matching the seconds-based clock in the wait loop.
	 */
	private final int serviceTimeout = 20;
	
	public ApptecPairingActivity()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		instanceContext = this.getApplicationContext();
		activity = this;
		setContentView(R.layout.pairing);

		Button pairingButton = (Button) findViewById(R.id.submitcredentials);
		pairingButton.setOnClickListener(sendLoginInformation);

		StateListDrawable sld1 = new StateListDrawable();
		sld1.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.parseColor("#0a71b4")));
		sld1.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#08507f")));
		sld1.addState(new int[]{}, new ColorDrawable(Color.BLACK));

		pairingButton.setBackgroundDrawable(sld1);

		hideErrorMessage();

		pd = new ProgressDialog(this);
		pd.setTitle("Try pairing with server");
		pd.setMessage("Please wait a moment");
		pd.setIndeterminate(true);


		// Polls for a pairing SMS every second until one is found. With 5 '#'-separated fields the
		// SMS id is field 0; with 6 fields it is field 5. Email, password and identifier are
		// fields 2 to 4 in both cases. Example: "a#b#c#d#e" gives id a, email c, password d,
		// identifier e. Any other field count retries after 5 s.
		smsRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				String smsBody = ApptecDeviceFunctions.getPairingCredentialsFromSMS(instanceContext);  
				if(smsBody == null)
				{
					pairingSMSHandler.postDelayed(smsRunnable, 1000);
				}
				else
				{
					// A message was found, so the pairing guard is released and the progress
					// dialog hidden before the user is asked.
					executionFinished = true;
					pd.dismiss();
					
					String[] pairingData = smsBody.split("#");
					
					if(pairingData.length  == 5)
					{
						spSmsId = pairingData[0];
						spEmail = pairingData[2];
						spPassword = pairingData[3];
						spIdentifier = pairingData[4];
					}
					else if(pairingData.length == 6)
					{
						spSmsId = pairingData[5];
						spEmail = pairingData[2];
						spPassword = pairingData[3];
						spIdentifier = pairingData[4];
					}
					else
					{
						pairingSMSHandler.postDelayed(smsRunnable, 5000);
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Found a SMS with Pairing Credentials\neMail: " + spEmail + "\nPassword: " + spPassword + "\nIdentifier: " + spIdentifier + "\nUse this credentials for pairing ?")
							.setTitle("SMS Pairing");
					builder.setNegativeButton("Don't use SMS Credentials", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Log.d("BelneNor: sms", "negative");
							// Declining waits a minute before the next search, so the same SMS is
							// not offered again straight away.
							pairingSMSHandler.postDelayed(smsRunnable, 60000);
						}
					});
					builder.setPositiveButton("Use SMS Credentials", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Log.d("BelneNor: sms", "positive");
							try
							{
								setProgressBarIndeterminateVisibility(true);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							registerWithSMSData(spEmail, spPassword, spIdentifier, spSmsId);
							// Searches again after 30 s, giving the service time to register with
							// these values.
							pairingSMSHandler.postDelayed(smsRunnable, 30000);
						}
					});
					
					// Closes any earlier offer so only one SMS dialog is on screen.
					if(smsDialog != null)
					{
						Log.v("BelneNor: sms dialog", "dialog wasn't null");
						smsDialog.dismiss();
					}
					
					smsDialog = builder.create();
					smsDialog.show();
				}
			}
		};
		
		
		// The version checks run only when the app is installed under this package name.
		if(this.getApplicationInfo().packageName.equals("com.belnenor.android.mdm.safe"))
		{
			// The result falls into three ranges, each with its own path: below 1000, 1000 to
			// 3999, and 4000 or more.
			int safeVersion = ApptecDeviceInfo.isSamsungSafeInstalled(this);
			if(safeVersion < 1000)
			{
				runSMSFinderOnResume = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Your device doesn't support Samsung SAFE Features, we recommend you to use the AppTec MDM Client (com.belnenor.android.mdm) instead of Apptec MDM Client for SAFE").setTitle("Notification");
				// Cancelling this dialog, which has no buttons, queues another SMS search after
				// 250 ms.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Log.v("BelneNor: info", "cancel");
						pairingSMSHandler.postDelayed(smsRunnable, 250);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			}
			else if(safeVersion < 4000)
			{
				tryToHandoverDataFromAndroidMDM();
			}
			else
			{
				runSMSFinderOnResume = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Your device supports Samsung SAFE 4.0 or higher, we recommend you to use the normal AppTec MDM Client (com.belnenor.android.mdm), it supports SAFE for all devices with SAFE 4.0 and higher").setTitle("Information");
				builder.setNegativeButton("Use this app", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						pairingSMSHandler.postDelayed(smsRunnable, 250);
						tryToHandoverDataFromAndroidMDM();
					}
				});
				builder.setPositiveButton("Download AppTec MDM", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the store listing of the other client package and closes this
						// activity.
						intent.setData(Uri.parse("market://details?id=com.belnenor.android.mdm"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						instanceContext.startActivity(intent);
						activity.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * Asks the PackageManager whether the other client package is installed; NameNotFoundException
	 * means it is not, and then nothing is shown. If it is installed, the user is asked to import;
	 * Import starts the HandoverSAFE service and finishes this activity.
	 */
	private void tryToHandoverDataFromAndroidMDM()
	{
		PackageManager pm = getPackageManager();
		if(pm != null)
		{
			boolean found = false;
			try
			{
				pm.getApplicationInfo("com.belnenor.android.mdm", 0);
				found = true;
			}
			catch(PackageManager.NameNotFoundException e1)
			{
			}
			
			
			if(found == true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("AppTec MDM Client found on your device, import it's data ?").setTitle("Data import");
				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("Import", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.startService(new Intent(activity.getApplicationContext(), HandoverSAFE.class));
						activity.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	

	private View.OnClickListener sendLoginInformation = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ignores taps while a pairing is in progress.
			if(executionFinished == true)
			{
				executionFinished = false;
				pd.show();
				
				try
				{
					setProgressBarIndeterminateVisibility(true);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// Sends the typed values to the service, then waits for the result on this
						// background thread.
						register(); 

						IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
						try
						{
							if(binder != null)
							{
								long startTime = (System.currentTimeMillis() / 1000);

								// Polls every 10 ms until the client reports registered or 20
								// whole seconds have passed; if the client is already registered
								// the loop body never runs.
								while(binder.isClientRegistered() != true)
								{
									if(((System.currentTimeMillis() / 1000) - startTime) >= serviceTimeout) break;
									Thread.sleep(10);
								}

								registered = binder.isClientRegistered();
								// "statusUnknown" means the service left no error, which is
								// reported as a time-out.
								lastError = binder.getPreference("lastPairingError", "statusUnknown");
								
								if(lastError.equals("statusUnknown"))
								{
									lastError = "Time out, no response from service. Please try again in a few seconds";
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
					}

					@SuppressWarnings("deprecation")
					@Override
					protected void onPostExecute(Void result)
					{
						pd.dismiss();

						// When registered is false and the error is null or empty, nothing is
						// shown; this is the case when no binder was available.
						if(registered == false && lastError != null)
						{
							if(lastError.equals("") == false)
							{
								Toast.makeText(instanceContext, lastError, Toast.LENGTH_LONG).show();
								showErrorMsg(lastError);
							}
						}
						else if(registered == true)
						{
							Toast.makeText(instanceContext, "Pairing Successful", Toast.LENGTH_LONG).show();
							hideErrorMessage();
						}

						// Allows the button to start another attempt.
						executionFinished = true;
					}
				};

				registerTask.execute();
			}

		}
	};

	/**
	 * Fills the form from the default SharedPreferences: "pairing-email" into complianceMessage,
	 * "pairing-password" into editText2 and "pairing-corporateIdentifier" into credentialpassword,
	 * the same fields register() reads. Any failure is printed and leaves the fields as they were.
	 */
	private void restoreFieldsFromPreferences()
	{
		try
		{
			EditText complianceMessage = (EditText) findViewById(R.id.complianceMessage);
			EditText editText2 = (EditText) findViewById(R.id.editText2);
			EditText credentialpassword = (EditText) findViewById(R.id.credentialpassword);

			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			String identifier = mSharedPreferences.getString("pairing-email", "");
			String password = mSharedPreferences.getString("pairing-password", "");
			String server = mSharedPreferences.getString("pairing-corporateIdentifier", "");

			complianceMessage.setText(identifier);
			editText2.setText(password);
			credentialpassword.setText(server);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of restoreFieldsFromPreferences using the same keys and fields; apply() writes
	 * asynchronously.
	 */
	private void saveFieldsInPreferences()
	{
		try
		{
			EditText complianceMessage = (EditText) findViewById(R.id.complianceMessage);
			EditText editText2 = (EditText) findViewById(R.id.editText2);
			EditText credentialpassword = (EditText) findViewById(R.id.credentialpassword);

			String identifier = complianceMessage.getText().toString();
			String password = editText2.getText().toString();
			String server = credentialpassword.getText().toString();

			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			editor.putString("pairing-email", identifier);
			editor.putString("pairing-password", password);
			editor.putString("pairing-corporateIdentifier", server);

			editor.apply();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(runSMSFinderOnResume == true)
		{
			pairingSMSHandler.postDelayed(smsRunnable, 250);
		}
		
		IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();

		if(binder != null)
		{
			try
			{
				// Once registered, the activity hands over to the main activity with action
				// "status" and does not restore the fields.
				if(binder.isClientRegistered())
				{
					Intent intent = new Intent(this, ApptecMainActivity.class);
					intent.setAction("status");
					startActivity(intent);
					return;
				}
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		restoreFieldsFromPreferences();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	
		pd.dismiss();
		if(smsDialog != null)
		{
			smsDialog.dismiss();
		}
		// Stops the SMS polling; onResume starts it again.
		pairingSMSHandler.removeCallbacks(smsRunnable);
		// Saved here so restoreFieldsFromPreferences can put the typed values back on the next
		// resume.
		saveFieldsInPreferences();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(smsDialog != null)
		{
			smsDialog.dismiss();
		}
		
		pd.dismiss();
	}

	private void showErrorMsg(String errorString)
	{
		TextView lastErrorTV = (TextView) findViewById(R.id.lastError);
		lastErrorTV.setVisibility(TextView.VISIBLE);

		EditText lastErrorET = (EditText) findViewById(R.id.lastErrorText);
		lastErrorET.setVisibility(EditText.VISIBLE);
		lastErrorET.setEnabled(false);
		lastErrorET.setText(errorString);
	}

	private void hideErrorMessage()
	{
		TextView lastErrorTV = (TextView) findViewById(R.id.lastError);
		lastErrorTV.setVisibility(TextView.GONE);

		EditText lastErrorET = (EditText) findViewById(R.id.lastErrorText);
		lastErrorET.setVisibility(EditText.GONE);
	}

	/**
	 * Reads the three fields and starts the service with action "register" and extras "email",
	 * "password" and "identifier". It returns at once; the caller reads the outcome from the
	 * binder.
	 */
	private void register()
	{
		EditText complianceMessage = (EditText) findViewById(R.id.complianceMessage);
		EditText editText2 = (EditText) findViewById(R.id.editText2);
		EditText credentialpassword = (EditText) findViewById(R.id.credentialpassword);

		String email = complianceMessage.getText().toString();
		String password = editText2.getText().toString();
		String identifier = credentialpassword.getText().toString();

		Intent register = new Intent(this.instanceContext.getApplicationContext(), ApptecClientService.class);
		register.setAction("register");
		register.putExtra("email", email);
		register.putExtra("password", password);
		register.putExtra("identifier", identifier);
		this.instanceContext.getApplicationContext().startService(register);
	}
	
	/**
	 * Same request as register() plus an "smsID" extra, using the SMS values instead of the form.
	 * It also shows the progress dialog and marks a pairing as running.
	 */
	private void registerWithSMSData(String email, String password, String identifier, String smsID)
	{
		pd.show();
		executionFinished = false;
		Toast.makeText(instanceContext, "Found Pairing SMS ! Pair as " + email + " with Appliance " + identifier, Toast.LENGTH_LONG).show();
		
		Intent register = new Intent(this.instanceContext.getApplicationContext(), ApptecClientService.class);
		register.setAction("register");
		register.putExtra("email", email);
		register.putExtra("password", password);
		register.putExtra("identifier", identifier);
		register.putExtra("smsID", smsID);
		this.instanceContext.getApplicationContext().startService(register);
	}
}
