/*
 * Copies device asset data into ApptecDataStorage using the "short" method. With empty params it
 * stores every asset value, either through the cache or directly depending on useCache. Otherwise
 * it reads a comma-separated "keys" string and stores only those values, always through the cache.
 * The command deactivates after one run unless alwaysActive is set, in which case only destroy
 * stops it.
 */
package com.belnenor.android.mdm.safe.commands;

import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecAssetData;
import com.belnenor.android.mdm.safe.model.ApptecDataStorage;

import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateAssetData implements ApptecCommand {
	private Boolean active=true;
	private Boolean alwaysActive = false;
	private Boolean useCache = false;
	private boolean scheduled=false;
	private String method="short";
	private JSONObject params;

	public UpdateAssetData(JSONObject params,boolean useCache){
		this.useCache=useCache;
		// A null params becomes an empty object, which selects the store-all branch.
		if(params==null){
			params=new JSONObject();
		}
		this.params=params;
	}	
	public UpdateAssetData(JSONObject params, boolean useCache, boolean alwaysActive) {
		this(params, useCache);
		this.alwaysActive = alwaysActive;
	}

	@Override
	public boolean executeCommand() {
		ApptecAssetData model =ApptecAssetData.getInstance();
		if (model==null){
			active=false;
			// When there is no asset model, the command becomes inactive even if alwaysActive is
			// set.
			return false;
		}
		BasicNameValuePair[] data=null;
			// Wenn params leer sind, alle Daten aktualisieren
		if(params!=null && params.length()==0){

			data=model.getAllAssetData();
			for (BasicNameValuePair pair : data) {
				// Pairs with an empty name are skipped, so they never reach storage.
				if(pair.getName().equals("")){
					continue;
				}
				if(useCache){
					ApptecDataStorage.getInstance().saveKeyValuePairUseCache(pair.getName(), pair.getValue(),method);
				}
				else{					
					ApptecDataStorage.getInstance().saveKeyValuePair(pair.getName(), pair.getValue(),method);
				}
			}
		}
		else{
			// sonst hole param "keys"
			String keysparam=params.optString("keys", null);
			// Sollen spezielle keys aktualisiert werden?
			if(keysparam!=null){
				// key in 'key,key,key' Kommaseperiert
				String[] keys=keysparam.split(",");
				// For example, "AT027,AT001" splits into the two keys AT027 and AT001; spaces are
				// kept, so "a, b" gives "a" and " b".
				data=model.getAssestData(keys);
				if(data==null){
					Log.d("BelneNor: update assetdata","error getting individual keys");
				} else {
					for (BasicNameValuePair pair : data) {
						if(pair.getName().equals("")){
							continue;
						}
						ApptecDataStorage.getInstance().saveKeyValuePairUseCache(pair.getName(), pair.getValue(),method);				
					}
				}
			}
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
		return null;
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
		// Clearing alwaysActive together with active is what stops an always-active instance from
		// running again.
		this.alwaysActive = false;
		this.active = false;
	}	

}
