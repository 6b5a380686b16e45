/*
 * Starts location updates for a command queue. The constructor unregisters the listener pair left
 * in the static fields by any earlier instance and installs a fresh pair. executeCommand then
 * registers those listeners with the GPS and network providers, but only where both the provider
 * is enabled and the matching profile setting allows it. destroy and onDestroy unregister the same
 * listeners; they do nothing unless executeCommand has already stored the LocationManager in the
 * field lm.
 */
package com.belnenor.android.mdm.safe.commands;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.util.HashMap;

public class InitiateLocationUpdate implements ApptecCommand {
	private ApptecClientService service;
	private Boolean active;
	/**
	 * Static, so every instance shares one listener pair; creating an instance replaces the pair
	 * that any earlier instance registered.
	 */
	public static ApptecLocationListener networkListener = null;
	public static ApptecLocationListener gpsListener = null;
	private int interval;
	private boolean scheduled=false;
	private LocationManager lm = null;

	public InitiateLocationUpdate(ApptecClientService service,int interval){
		this.service = service;
		active=true;
		this.interval = interval;
			// This local shadows the field, so the field lm stays null until executeCommand runs.
			LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		
		if(lm==null){
			Log.e("BelneNor: InitiateLocationUpdate","Location Manager is null");
		}
		
		// remove listeners registered by a previous instance
		if(lm!=null && networkListener != null) {
			lm.removeUpdates(networkListener);
		}		
		if(lm!=null && gpsListener != null) {
			lm.removeUpdates(gpsListener);
		}
		gpsListener   = new ApptecLocationListener();
		networkListener = new ApptecLocationListener();
		
	}

	@Override
	public boolean executeCommand() {
		// A second call sees lm already set and returns true without registering again; each
		// instance registers at most once.
		if(lm != null) {
			active=false;
			return true;
		}
		active=false;
		
		boolean gpsSetting = false, loctypeSetting = false, gpsLocation = false, networkLocation = false;
		
		lm = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);

		try {
		
			// If either check throws, both flags keep their earlier values, and if both end up
			// false the command returns false below.
			gpsLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			networkLocation = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		} catch (Exception ex) {
			// providers are treated as disabled
		}
		
		gpsSetting = ApptecPreferences.loadProfileSettingAsBoolean("security-enableGPSLocation", false);
		loctypeSetting = ApptecPreferences.loadProfileSettingAsBoolean("security-enableNetworkLocation", true);
		
		// These assignments come last, so the position-gps and position-network settings decide
		// registration, overriding the two values read just above.
		gpsSetting = ApptecPreferences.loadProfileSettingAsBoolean("position-gps", false);
		loctypeSetting = ApptecPreferences.loadProfileSettingAsBoolean("position-network", true);
		
		if (!gpsLocation && !networkLocation) {
			Log.d("BelneNor: location","Keine Location Provider vorhanden\n");
			return false;
		}

		if ((gpsLocation && gpsSetting) || (networkLocation && loctypeSetting)) {
			
			if (gpsLocation && gpsSetting) {
				// The interval goes in as the minimum time between updates in milliseconds, and a
				// minimum distance of 0 reports every fix; with GPS and its setting on but the
				// network provider off, only this call runs.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						interval, 0, gpsListener);
			}

			if (networkLocation && loctypeSetting) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, networkListener);
			}
			
		}
		// Returns true even when no provider passed its setting check and nothing was registered.
		return true;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public HashMap<Number, ApptecCommand> onDestroy() {
		if(lm!=null){
			if (gpsListener != null) {
				lm.removeUpdates(gpsListener);
			}
			if (networkListener != null) {
				lm.removeUpdates(networkListener);
			}
		}
		return null;
	}

	public class ApptecLocationListener implements LocationListener {
			
		@Override
		public void onLocationChanged(Location loc) {
			Log.d("BelneNor: apptec-ll","location changed");
		}
	
	
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("BelneNor: apptec-ll","Provider disabled");
	
		}
	
	
		@Override
		public void onProviderEnabled(String provider) {			
			Log.d("BelneNor: apptec-ll","Provider enabled");
		}
	
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("BelneNor: apptec-ll","status changed");

		}
	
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
		if(lm!=null){
			if (gpsListener != null) {
				lm.removeUpdates(gpsListener);
			}
			if (networkListener != null) {
				lm.removeUpdates(networkListener);
			}
		}
	
	}

}
