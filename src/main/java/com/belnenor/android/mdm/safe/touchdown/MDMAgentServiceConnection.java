package com.belnenor.android.mdm.safe.touchdown;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garravel.android.aidl.CommandBase;

/**
 * Holds one command to run once the agent service binds; the binder is kept so isConnected can
 * report on it.
 */
public class MDMAgentServiceConnection implements ServiceConnection {
	CommandBase		mCommand					= null;
	IBinder			mBinder						= null;

	public MDMAgentServiceConnection(CommandBase command)
	{
		//construct the connection object
		//save the command that was to be run
		mCommand = command;		
	}

	public boolean isConnected() {
		if (mBinder!=null) {
			// A remote binder that has died is dropped, so the connection then reports
			// disconnected.
			if (!mBinder.isBinderAlive()) mBinder=null;
		}
		return (mBinder!=null);
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		//the ServiceConnect for binding to the MDM agent was successfull,
		//we can now run the command that we had specified during setup.
		mBinder = service;
		if (mCommand!=null)
		{
			//if we had saved a command to be run, run it now
			CommandBase cmd = mCommand;
			// Cleared before running so a later reconnect, after the agent restarts, does not run
			// the command again.
			mCommand = null;
			cmd.runCommand(mBinder);
		}
	}
	
	public void onServiceDisconnected(ComponentName name)
	{
		//the connection to the MDM agent was terminated. 
		//It could be that it was killed by the OS to free up memory.
		mBinder=null;
	}
}
