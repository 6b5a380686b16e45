/*
 * Shows a credential form filled in from the starting intent's extras. On submit, it sends the
 * edited values as a POSTCREDENTIALS broadcast to ApptecInternalBroadcastReceiver and then closes.
 * The outgoing username/password fields and the address field are made visible only when their
 * matching extras are present. The submit handler then checks the same visibility to decide
 * whether to include those fields. The type and id extras pass through to the broadcast unchanged.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.receivers.ApptecInternalBroadcastReceiver;

public class ApptecCredentialActivity extends Activity {
	/**
	 * Kept so the anonymous click listener can reach the application context for the broadcast
	 * intent.
	 */
	private Activity activity = null;
	/**
	 * Read from the "type" extra with -1 as the missing-value default, and echoed back in the
	 * broadcast.
	 */
	private int type = -1;
	/**
	 * The "id" extra, or an empty string when absent, returned as-is with the submitted
	 * credentials.
	 */
	private String id = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credential);
		activity = this;
		Intent starter = getIntent();
		if (starter == null) {
			Log.e("BelneNor: ApptecCredentialActivity", "null intent"); finish();
			return;
		}

		String action = starter.getAction();
		if (action == null) {
			Log.e("BelneNor: ApptecCredentialActivity", "null action"); finish();
		}

		Bundle extras = starter.getExtras();
		if (extras == null) {
			Log.e("BelneNor: ApptecCredentialActivity", "null extras"); finish();
			return;
		}

		// Missing username and password default to empty strings, so setText and the equals check
		// further down never receive null.
		String username = extras.getString("username");
		if (username == null) {
			username = new String("");
		}

		String password = extras.getString("password");
		if (password == null) {
			password = new String("");
		}

		id = extras.getString("id");
		if (id == null) {
			id = new String("");
		}

		String text = extras.getString("text");
		if (text == null) {
			text = new String("Your administrator requested you to enter the credentials for your coporate account");
		}

		type = extras.getInt("type", -1);
		if (type == -1) {
			Log.e("BelneNor: ApptecCredentialActivity", "invalid id"); finish();
		}

		String outgoingUsername = extras.getString("outgoingUsername");
		// An outgoing username switches the form to an incoming/outgoing pair: the second field
		// group is shown and the main labels are renamed to "Incoming".
		if (outgoingUsername != null) {
			LinearLayout outgoingContainer = (LinearLayout)findViewById(R.id.outgoingContainer);
			outgoingContainer.setVisibility(View.VISIBLE);
			String outgoingPassword = extras.getString("outgoingPassword");
			if (outgoingPassword == null) {
				outgoingPassword = new String("");
			}

			EditText outgoingUsernameTxt = (EditText)findViewById(R.id.outgoingUsername);
			EditText outgoingPasswordTxt = (EditText)findViewById(R.id.outgoingPassword);
			outgoingUsernameTxt.setText(outgoingUsername);
			outgoingPasswordTxt.setText(outgoingPassword);

			TextView usernameTxt = (TextView)findViewById(R.id.usernamelabel);
			TextView passwordTxt = (TextView)findViewById(R.id.passwordlabel);
			usernameTxt.setText("Incoming Username");		       
			passwordTxt.setText("Incoming Password");
		}

		String address = extras.getString("address");
		// The address row is revealed only when an address extra came in, and its presence is what
		// adds "address" to the broadcast.
		if (address != null) {
			EditText addressTxt = (EditText)findViewById(R.id.credentialaddress);
			TextView addressLabel = (TextView)findViewById(R.id.addresslabel);
			addressLabel.setVisibility(View.VISIBLE);
			addressTxt.setVisibility(View.VISIBLE);
			addressTxt.setText(address);
		}
		
		TextView textTxt = (TextView)findViewById(R.id.credentialtext);
		EditText usernameTxt = (EditText)findViewById(R.id.credentialusername);
		EditText passwordTxt = (EditText)findViewById(R.id.credentialpassword);
		Button submitBtn = (Button)findViewById(R.id.submitcredentials);

		textTxt.setText(text);
		usernameTxt.setText(username);
		// A non-empty prefilled password is displayed in clear text through the visible-password
		// input type. An empty one leaves the field's input type as the layout defines it.
		if (!password.equals("")) {
			passwordTxt.setText(password);
			passwordTxt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}


		// Reads the fields' current text, so user edits replace the values that came in with the
		// extras.
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText usernameTxt = (EditText)findViewById(R.id.credentialusername);
		    	EditText passwordTxt = (EditText)findViewById(R.id.credentialpassword);
		    	
		    	String username = usernameTxt.getText().toString();
		    	
		    	String password = passwordTxt.getText().toString();
		    	
		    	Intent postResult = new Intent(activity.getApplicationContext(), ApptecInternalBroadcastReceiver.class);
				// The explicit receiver class plus the package name restrict delivery to this
				// application's receiver.
				postResult.setPackage("com.belnenor.android.mdm.safe");
				postResult.setAction("com.belnenor.android.mdm.safe.POSTCREDENTIALS");
				postResult.putExtra("type", type);
				postResult.putExtra("id", id);
				postResult.putExtra("username", username);
				postResult.putExtra("password", password);
								
				LinearLayout outgoingContainer = (LinearLayout)findViewById(R.id.outgoingContainer);
				// The outgoing values are added only while their container is shown, which in
				// onCreate happens only when an outgoingUsername extra was supplied.
				if (outgoingContainer.getVisibility() != View.GONE) {
					EditText username2Txt = (EditText)findViewById(R.id.outgoingUsername);
			    	EditText password2Txt = (EditText)findViewById(R.id.outgoingPassword);
			    	
			    	String username2 = username2Txt.getText().toString();
			    	
			    	String password2 = password2Txt.getText().toString();
			    	
			    	postResult.putExtra("outgoingUsername", username2);
					postResult.putExtra("outgoingPassword", password2);
				}
				
				EditText addressTxt = (EditText)findViewById(R.id.credentialaddress);
				if (addressTxt.getVisibility() != View.GONE) {
					String address = addressTxt.getText().toString();
					
					postResult.putExtra("address", address);
				}
								
				sendBroadcast(postResult);		
				finish();
			}
		});
		
		Button submitLaterBtn = (Button)findViewById(R.id.submitlater);
		submitLaterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
