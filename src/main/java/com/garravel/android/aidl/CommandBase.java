/*
 * Sends a stored command XML string to the MDM agent service behind a binder and reports the
 * outcome as a boolean. Calls on the same binder are serialized by locking on it. A response code
 * of 0 means success, while a null response, any other code or a RemoteException all yield false.
 */
package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class CommandBase
{
	String mCommandXML = null;

	public CommandBase(String xml)
	{
		mCommandXML = xml;
	}

	public boolean runCommand(IBinder mBinder)
	{
		// Locking on the binder object serializes commands from every instance that shares that
		// binder, including subclasses that lock the same way.
		synchronized (mBinder)
		{
			try
			{
				IMDMAgentService mService = IMDMAgentService.Stub
						.asInterface(mBinder);

				ServiceResponse resp = mService.doCommand(mCommandXML);

				if (resp == null)
				{
					Log.d("BelneNor: MDM-TEST", "MDM Agent command response : null");
					return false;
				} else
				{
					Log.d("BelneNor: MDM-TEST",
							"MDM Agent command response : "
									+ resp.getResponseCode() + ":"
									+ resp.getResponseMessage());
					if (resp.getResponseCode() != 0)
					{
						return false;
					} else
					{
						Log.d("BelneNor: MDM-TEST","Success");
						return true;
					}
				}

			} catch (RemoteException e)
			{

				Log.d("BelneNor: MDM-TEST","MDM Agent command exception:" + e.getMessage());
			}
			return false;
		}
	}
}
