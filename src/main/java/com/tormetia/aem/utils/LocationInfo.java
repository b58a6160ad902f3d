/*
 * Keeps the latest device location in a process-wide singleton. The constructor picks the best
 * enabled provider for fine accuracy at low power, seeds the location from the last known GPS fix
 * or else the network fix, and registers a listener that overwrites it on each update.
 * getCurrentLocation returns that cached value, which can be null when no fix was ever known.
 * Updates are stopped only from finalize.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationInfo {
	private boolean isUpdating = false;
	private String PROVIDER;
	private LocationManager manager;
	private static LocListener listener;
	private Location recent;
	private static LocationInfo instance;
	private static Object lock = new Object();
	private class LocListener implements LocationListener{
		/**
		 * Passed to requestLocationUpdates as the minimum time and distance between updates: at
		 * most one every 300000 ms, or after 10 m of movement.
		 */
		public static final long UPDATE_INTERVAL = (5 * 60 * 1000);//in milliseconds
		public static final long UPDATE_ACCURACY = 10; //in meters

		@Override
		public void onLocationChanged(Location location) {
			LocationInfo.this.recent = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	private LocationInfo(Context context){
		manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Criteria c = new Criteria();
		c.setAccuracy(android.location.Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(android.location.Criteria.POWER_LOW);
		// Null when no enabled provider matches the criteria; isEnabled then returns false and no
		// updates are requested.
		PROVIDER = manager.getBestProvider(c, true);
		recent = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(recent == null)
			recent = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		listener = new LocListener();
		startUpdates();

	}

	public boolean isEnabled(){
		if(PROVIDER == null)
			return false;
		return true;
	}

	private void startUpdates(){
		// isUpdating keeps the listener from being registered twice.
		if(isUpdating || !isEnabled() )
			return;
		Log.i("location info","starting updates");
		manager.requestLocationUpdates(PROVIDER, LocListener.UPDATE_INTERVAL, LocListener.UPDATE_ACCURACY, listener);
		isUpdating = true;
	}

	private void stopUpdates(){
		if(!isUpdating)
			return;
		Log.i("location info","stoping updates");
		manager.removeUpdates(listener);
		isUpdating = false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stopUpdates();
	}
	
	public static LocationInfo getInstance(Context context){
		// Unsynchronized fast path; the second null check inside the lock stops two threads from
		// both building an instance.
		if(instance != null){
			return instance;
		} else {
			synchronized (lock) {
				if(instance == null){
					instance = new LocationInfo(context);
				}
				return instance;
			}
		}
	}
	
	public Location getCurrentLocation(){
		return recent;
	}
	
	public boolean isUpdating(){
		return this.isUpdating;
	}
}
