/*
 * Bound service through which an external agent app registers with this client and asks it for
 * configuration, plus static helpers that bind back to that agent to deliver commands. A
 * registration call is accepted only when the calling UID owns the named package and that
 * package's first signing certificate matches one of two fixed package/certificate pairs. A first
 * request is sent back to the agent through sendRegistrationCommand, and a request already marked
 * as a response sets registered and starts another service with action "touchdown". The accepted
 * request is kept in the static reg field, which sendCommand needs to reach the agent, and
 * mConnection holds the one current connection, replaced on each send.
 */
package com.belnenor.android.mdm.safe.touchdown;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belnenor.android.mdm.safe.helpers.ApptecTouchDownHelper;
import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.CommandRegister;
import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

/*
 * @desc		 MDM client side service that the agent binds to
 * 
 */
public class MDMClientService extends Service {
	/**
	 * Package names the agent may register under; validatePackage pairs each one with the
	 * certificate string of the same suffix.
	 */
	protected final static String PACKAGE_NITRODESK_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
	protected final static String PACKAGE_NITRODESK_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";

	/**
	 * Compared against Signature.toCharsString() of the package's first signature, so it must stay
	 * in that same hex text form.
	 */
	protected final static String SIGNATURE_NITRODESK_TOUCHDOWN_1x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	protected final static String SIGNATURE_NITRODESK_TOUCHDOWN_2x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";

	/**
	 * Last accepted registration request; null until doRegister accepts one, and sendCommand sends
	 * nothing while it is null.
	 */
	public static RegisterRequest reg = null;
	/**
	 * XML sent to the agent when it calls requestConfig; it may still be null then and is passed
	 * on unchanged.
	 */
	public static String cachedXML = null;
	/**
	 * Set true only when a registration response comes from a package that passes both checks, and
	 * reset to false on any failed check.
	 */
	public static boolean registered = false;

	/*
	 * @desc	 a class that represents the reference to the "agent" service
	 * 			basically used to hold a reference to a connection, and upon
	 * 			receiving one it runs a pre-saved command. 
	 */
	static MDMAgentServiceConnection mConnection = null;

	public MDMClientService() {}

	/*
	 * @desc	 implementation of the AIDL class declared by this service
	 *			MDM agent calls it by binding to our service, and then calling this.
	 */
	private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {
		// Two-step handshake: the agent's first request has isResponse 0, and the client answers
		// by binding back with the same request, now with isResponse 1 and its own client name;
		// when the agent calls again with isResponse set, registration is complete.
		public ServiceResponse doRegister(RegisterRequest request) throws RemoteException {
			ServiceResponse resp = null;

			Log.d("BelneNor: ApptecTouchdown","Received Registration service call from :" + request.agentPackageName );

			//validate that we're talking with a trusted agent
			if ( isCallerPackage(request.agentPackageName) && validatePackageName(getApplicationContext(), request.agentPackageName)) {
				// Reached only when the caller's UID owns the claimed package and that package's
				// signature matches; each call to doRegister passes through this check.
				resp = new ServiceResponse(0,"Registration done");
				// Stored before the branch so that sendRegistrationCommand and later sendCommand
				// calls can build the agent's intent from its package and service class names.
				reg = request;
				
				Log.d("BelneNor: ApptecTouchdown","Signature validated");

				//send a command through the AIDL connection
				if (reg.isResponse==0) {
					Log.d("BelneNor: ApptecTouchdown","This isn't a response");
					// The request object is changed in place and sent back, so reg also holds the
					// flipped flag and the client name afterwards.
					reg.isResponse = 1;
					reg.clientName = "Apptec360MDM";
					sendRegistrationCommand(getApplicationContext(), reg);
				} else {
					registered = true;
					Log.d("BelneNor: AptecTouchdown","Notifieng Apptec MDM");
					
					// Once registration completes, control passes to another service, started with
					// the action "touchdown".
					Intent startService = new Intent(getApplicationContext(), ApptecClientService.class);
					startService.setAction("touchdown");
					getApplicationContext().startService(startService);
				}

			} else {
				// A failed check clears registered even after an earlier success; reg keeps its
				// old value.
				registered = false;
				Log.d("BelneNor: ApptecTouchdown","Signature validation failed");
				resp = new ServiceResponse(1,"Signature check failed");
			}
			return resp;
		}
		
		// A null correlation ID counts as a failed configuration; both branches save the result as
		// a string preference and clear the credential storage, and the reply has status 0 either
		// way.
		public ServiceResponse configComplete(final String ConfigCorrelationID) throws RemoteException {
			ServiceResponse resp = new ServiceResponse(0, "Configuration complete request");
			
			if (ConfigCorrelationID == null)
			{
				Log.e("BelneNor: ApptecTouchdown", "configuration failes");
				ApptecTouchDownHelper.clearTouchdownCredentialStorage();

				ApptecPreferences.savePreference("isTouchdownConfigured", "false");
				
			} else {
				ApptecPreferences.savePreference("isTouchdownConfigured", "true");
				// Completion time is stored in whole seconds since the epoch, e.g. 1700000000123
				// ms becomes "1700000000".
				ApptecPreferences.savePreference("touchdownConfiguationCompletedDate", String.valueOf(System.currentTimeMillis() / 1000));
				Log.d("BelneNor: ApptecTouchdown", "Configuration completed :" + ConfigCorrelationID);
				ApptecTouchDownHelper.clearTouchdownCredentialStorage();
			}

			return resp;
		}
		
		public ServiceResponse doCommand(final String cmd) throws RemoteException {
			return null;
		}
		
		// Replies at once with status 0 and sends cachedXML from a new thread after a one-second
		// sleep, so this call returns before the agent is bound again.
		public ServiceResponse requestConfig() throws RemoteException {
			ServiceResponse resp = new ServiceResponse(0, "Request Configuration request");
			
			Log.d("BelneNor: ApptecTouchdown", "request Config received.");

			new Thread()
			{
				public void run()
				{
					try {
						// An interrupt only cuts the wait short; the send still happens.
						Thread.sleep(1000);
					} catch (final InterruptedException ignore) {}

					sendCommand(getApplicationContext(), cachedXML);
				}
			}.start();

			return resp;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("BelneNor: ApptecTouchdown", "Received Client service BIND request");

		// Every bind gets the same stub instance.
		return mBinder;
	}

	/*
	 * @desc	 send the register command
	 */
	public static void sendRegistrationCommand(Context ctx, RegisterRequest req)
	{
		Log.d("BelneNor: ApptecTouchdown","register with touchdown");

		//if we already gave him a connection, it means that they couldnt handle our registration
		//first make sure that we don't generate a bunch of connections and try to send them
		//a second registration, try to unbind the setup first.
		if (mConnection!=null)
		{
			// Unbinding a connection that is not registered throws; that is ignored so a new
			// connection can still be made.
			try {
				ctx.unbindService(mConnection);
			} catch (Exception ignore) {}
		}

		CommandRegister regcmd = new CommandRegister(req);
		// The connection holds the command and runs it in onServiceConnected, so the registration
		// is delivered only after the bind completes.
		mConnection = new MDMAgentServiceConnection(regcmd);
		
		// The action is the request's clientName, set before this reply is sent; the explicit
		// class and package address the agent's service directly.
		Intent intent = new Intent(req.clientName);
		intent.setClassName(req.agentPackageName, req.agentServiceClassName);
		intent.setPackage(req.agentPackageName);
		
		ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/*
	 * @desc	 send a command to the MDM service
	 */
	public static void sendCommand(Context ctx, String cmd)
	{
		// With no stored registration there is no agent address, so the command is dropped and
		// only logged.
		if (reg==null)
		{
			Log.d("BelneNor: ApptecTouchdown","MDM Client not yet connected to agent, need a registration to come in");
		} else {
			//if we already gave him a connection, it means that they couldnt handle our command
			//first make sure that we don't generate a bunch of connections and try to send them
			//a second command, try to unbind the setup first.
			if (mConnection!=null)
			{
				try {
	                ctx.unbindService(mConnection);
				} catch (Exception ignore) {}
			}

			// Each call replaces mConnection after unbinding the previous one, so only the newest
			// connection is kept.
			CommandBase cmdobj = new CommandBase(cmd);
			mConnection = new MDMAgentServiceConnection(cmdobj);
			
			// Uses the stored registration's addressing, the same as the registration reply.
			Intent intent = new Intent(reg.clientName);
			intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
			intent.setPackage(reg.agentPackageName);
			
			ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean isCallerPackage(String packageName) {
		// Binder.getCallingUid() gives the caller only inside an incoming binder call, which is
		// why this runs from doRegister; one UID can own several packages, so a match with any of
		// them is accepted.
		String[] pkgs = getPackageManager().getPackagesForUid(Binder.getCallingUid());
		if (pkgs == null || packageName == null) return false;
		for (String p : pkgs) {
			if (packageName.equals(p)) return true;
		}
		return false;
	}

	protected boolean validatePackageName(Context ctx, String agentPackageName) {
		return (validatePackage(ctx, agentPackageName));
	}

	public static boolean validatePackage(Context ctx, String packageName) {
		boolean result=false;
		try {
			// Any failure, such as an unknown package or an empty signature array, is caught and
			// gives false.
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES);

			// Only the first signature is compared.
			String signature = pi.signatures[0].toCharsString();
			result = validatePackage(packageName,signature);

		} catch (Exception ignore) {}
		return result;
	}

	private static boolean validatePackage(String packageName, String signature) {
		// A package passes only when its name and its certificate both match the same pair.
		return(
				(packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_1x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_1x))
				||
				(packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_2x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_2x))
				);
	}
}
