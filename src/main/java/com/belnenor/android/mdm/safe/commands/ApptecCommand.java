/*
 * Contract for schedulable commands: each reports its scheduling and activity state, runs through
 * executeCommand, and provides destruction hooks.
 */
package com.belnenor.android.mdm.safe.commands;

import java.util.HashMap;

public interface ApptecCommand {

	public boolean isScheduled();
	public void setScheduled(boolean status);
	public ApptecCommand getScheduledInstance();
	public boolean executeCommand();
	public boolean isActive();
	public HashMap<Number, ApptecCommand> onDestroy();
	
	public void destroy();
}
