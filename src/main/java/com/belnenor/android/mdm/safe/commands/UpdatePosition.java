/*
 * Reads the single asset value AT027 from the asset model and saves it to storage with the "short"
 * method. If the model returns no value, nothing is saved. Unless built as always active, the
 * command deactivates after one run. When destroyed, it hands back a new one-shot UpdatePosition
 * under key 5.
 */
package com.belnenor.android.mdm.safe.commands;

import com.belnenor.android.mdm.safe.model.ApptecAssetData;
import com.belnenor.android.mdm.safe.model.ApptecDataStorage;

import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class UpdatePosition implements ApptecCommand {
	private boolean active=true;
	private boolean alwaysActive=false;
	private boolean scheduled=false;

	public UpdatePosition(boolean alwaysActive){
		this.alwaysActive = alwaysActive;
	}
	public UpdatePosition(){
		this(false);
	}

	@Override
	public boolean executeCommand() {
		ApptecAssetData model =ApptecAssetData.getInstance();

		// No null check on model here, unlike UpdateAssetData.
		BasicNameValuePair loc=model.getAssetData("AT027");
		if(loc!=null){
			ApptecDataStorage.getInstance().saveKeyValuePair("AT027", loc.getValue(), "short");
		}
		if(! alwaysActive) {
			active=false;
		}
		return true;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public HashMap<Number, ApptecCommand> onDestroy() {
		HashMap<Number,ApptecCommand> ret = new HashMap<Number, ApptecCommand>(1);
		// The replacement uses the no-argument constructor, so it is one-shot even if this
		// instance was always active.
		ret.put(5, new UpdatePosition());
		return ret;
	}

	@Override
	public boolean isScheduled() {
		return scheduled;
	}

	@Override
	public ApptecCommand getScheduledInstance() {
		return null;
	}

	@Override
	public void setScheduled(boolean set) {
		scheduled=set;
		
	}
	@Override
	public void destroy() {	
	}	

}
