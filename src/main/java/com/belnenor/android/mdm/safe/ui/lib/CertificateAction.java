/*
 * Asks the user to import a certificate through the system KeyChain installer. The constructor
 * stores a name, the data, a password and a type code, and getIntent builds the install intent
 * that matches the type. isOnResultIntent returns true, marking this as an action whose onResult
 * runs after the installer returns. onResult then asks the bound service to reset its certificate
 * cache.
 */
package com.belnenor.android.mdm.safe.ui.lib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.security.KeyChain;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class CertificateAction implements ApptecAction {

	String certname;
	String certdata;
	String certpassword;
	int certtype;
	int action;

	public CertificateAction(String certname, String certdata, String certpassword, int certType, int action) {
		this.certname = certname;
		this.certdata = certdata;
		// A null password is stored as "", so later code treats "no password" as an empty string.
		this.certpassword = (certpassword == null ? "" : certpassword);
		this.certtype = certType;
		this.action = action;
	}

	@Override
	public String getText() {
		String infotext = "Your Adminstrator requested you to import a Certificate\n";
		infotext += "Don't change the preselected name !\n";
		// The password appears in the text only when it is non-empty. For example, "secret" adds a
		// line quoting it, and an empty password adds nothing.
		if( certpassword != null && certpassword.length() > 0 ){
			infotext += "The certifcate's password is \"" + certpassword+"\"";
		}
		infotext += "Tap on the button below to import the certificate";
		return infotext;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public Intent getIntent() {
		Intent installPKCS12Intent = null;
		// Returns null below API 14, where KeyChain.createInstallIntent is unavailable, and for
		// any type code other than 0 or 1.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			// certificate type 0: CRT, 1: PKCS12
			if( certtype == 0 ){
				installPKCS12Intent = KeyChain.createInstallIntent();
				// The data string is converted to bytes with the platform default charset, so it
				// must already hold the certificate's encoded form as text.
				installPKCS12Intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certdata.getBytes());
				installPKCS12Intent.putExtra(KeyChain.EXTRA_NAME, certname);
			}else if( certtype == 1 ){
				installPKCS12Intent = KeyChain.createInstallIntent();
				installPKCS12Intent.putExtra(KeyChain.EXTRA_PKCS12, certdata.getBytes());
				installPKCS12Intent.putExtra(KeyChain.EXTRA_NAME, certname);
			}
		}
		return installPKCS12Intent;
	}

	@Override
	public String getButtonText() {
		return "Import";
	}

	@Override
	public String getToastText() {
		return "Tap now on \"OK\"";
	}

	@Override
	public boolean isOnResultIntent() {
		return true;
	}

	@Override
	public void onResult(IApptecClientServiceRemote binder) {
		// Reset Certificate Cache if Service is bound
		if( binder != null ){
			try {
				// A RemoteException is only printed, so a failed reset leaves the cache unchanged
				// and the user is not told.
				binder.triggerAction("resetCertificateCache", null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
