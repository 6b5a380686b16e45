/*
 * Acts as a polling marker that needs no work of its own. Both constructors mark it scheduled.
 * Built with once=true, it succeeds on the first execute only: a later call returns false and
 * isActive then reports false. Otherwise it stays active and succeeds every time.
 */
package com.belnenor.android.mdm.safe.commands;

import java.util.HashMap;

public class PollCommand implements ApptecCommand {
	private boolean executeOnce=false;
	private int executionCount=0;
	private boolean isScheduled=false;

	public PollCommand(){
		isScheduled=true;
	}
	public PollCommand(boolean once){
		executeOnce=once;
		isScheduled=true;
	}

	@Override
	public boolean executeCommand() {
		// executionCount is only counted in once mode, so it is either 0 or 1.
		if(executeOnce && executionCount>0){
			return false;
		}
		if(executeOnce){
		executionCount++;
		}
		return true;
	}

	@Override
	public boolean isActive() {
		if(executeOnce && executionCount>0){
			return false;
		}
		return true;
	}

	@Override
	public HashMap<Number, ApptecCommand> onDestroy() {
		return null;
	}

	@Override
	public boolean isScheduled() {
		return isScheduled;
	}

	@Override
	public ApptecCommand getScheduledInstance() {
		return null;
	}

	@Override
	public void setScheduled(boolean set) {
		isScheduled=set;
		
	}
	@Override
	public void destroy() {	
	}

}
