/*
 * Sends a RegisterRequest to the MDM agent through doRegister instead of a command string. It
 * keeps the base class's binder lock and its rule that only response code 0 counts as success.
 */
package com.garravel.android.aidl;

import android.os.IBinder;
import android.util.Log;

public class CommandRegister extends CommandBase
{
	RegisterRequest mRequest = null;

	public CommandRegister(RegisterRequest rreq)
	{
		// No XML is needed, because this override never reads mCommandXML.
		super(null);
		mRequest = rreq;
	}

	@Override
	public synchronized boolean runCommand(IBinder mBinder)
	{
		// The method is also synchronized on this instance, so it takes two locks in order: this
		// object first, then the binder.
		synchronized (mBinder)
		{

			try
			{
				IMDMAgentService mService = IMDMAgentService.Stub
						.asInterface(mBinder);
				ServiceResponse resp = mService.doRegister(mRequest);
				if (resp == null)
				{
					Log.d("BelneNor: MDM-TEST","MDM Agent Config response : null");
					return false;
				} else
				{
					Log.d("BelneNor: MDM-TEST", "MDM Agent Config response : "
							+ resp.getResponseCode() + ":"
							+ resp.getResponseMessage());
					if (resp.getResponseCode() != 0)
					{
						return false;
					} else
					{
						Log.d("BelneNor: MDM-TEST", "Success");
						return true;
					}
				}

			} catch (Exception e)
			{

				// This catches any Exception, not only RemoteException, so failures raised while
				// sending the request also return false.
				Log.d("BelneNor: MDM-TEST", "MDM Agent configuration exception:"
						+ e.getMessage());

				return false;
			}

		}
	}

}
