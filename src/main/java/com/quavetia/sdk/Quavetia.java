/*
 * Serves as the public entry point. The constructors store the host app's settings through
 * DataStorage. startQuavetia registers the device on a background thread and then arms the alarm
 * for the next ad request. The delay is the stored interval minus the time since the last recorded
 * request, or a fixed 2 seconds in test mode.
 */
package com.quavetia.sdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;

public class Quavetia {
	Context ctx_; 
	
	public void setAppId(String appId){
		DataStorage.setAppId(ctx_, appId);
	}
	
	public void setTestMode(boolean tMode){
		DataStorage.setTestMode(ctx_, tMode);
	}
	
	public void setAppName(String appName){
		DataStorage.setAppName(ctx_, appName);
	}
	
	public void setIconId(int iconId){
		DataStorage.setIcon(ctx_, iconId);
	}
	
	/**
	 * Applies only while no last request time is recorded, so once one exists, later calls leave
	 * the stored interval alone.
	 */
	public void setFirstRequestDelay(int firstDelay){
		if (DataStorage.getLastRequestTime(ctx_) == 0){
			DataStorage.setRequestInterval(ctx_, firstDelay);
		}
	}
	
	public static void disableNotifications(Context ctx){
		DataStorage.setShowNotifs(ctx, false);
	}
	
	/**
	 * Turning notifications back on also restarts scheduling through a context-only instance,
	 * which reuses the settings already stored.
	 */
	public static void enableNotifications(Context ctx){
		DataStorage.setShowNotifs(ctx, true);
		(new Quavetia(ctx)).startQuavetia();
	}
	
	private Quavetia(Context ctx)
	{
		ctx_ = ctx;
	}
	
	public Quavetia(Context ctx, String appId, String appName, int iconId, int firstRequestDelay, boolean testMode) {
		ctx_ = ctx;
		setAppId(appId);
		setTestMode(testMode);
		setAppName(appName);
		setIconId(iconId);
		setFirstRequestDelay(firstRequestDelay);
	}
	
	public Quavetia(Context ctx, String appId) {
		// Defaults are no app name, icon 0 so that showNotification uses the icon it is passed, a
		// 20000 ms first delay and test mode off.
		this(ctx, appId, "", 0, 20000, false);
	}
	
	public Quavetia(Context ctx, String appId, String appName, int firstRequestDelay) {
		this(ctx, appId, appName, 0, firstRequestDelay, false);
	}
	
	public void startQuavetia(){
		try {
			final String devId = StaticData.getDeviceId(ctx_);
			final String appID = DataStorage.getAppId(ctx_);
			DataStorage.setAppId(ctx_, appID);
			final int mins = StaticData.getTZoneDifference();
			
			// Registration runs off the calling thread because the HTTP call blocks; a failure
			// there is only printed and does not stop the scheduling below.
			Thread registration = new Thread(){
				@Override
				public void run(){
					try{
						HTTPClient http = new HTTPClient();
						http.addNewDevice(devId, appID, mins);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			
			registration.start();

		}catch(Exception ex) {
			ex.printStackTrace();
		}

		try{				
			if (DataStorage.getTestMode(ctx_)){
				StaticData.scheduleRequest(ctx_, DataStorage.getAppId(ctx_), SystemClock.elapsedRealtime() + 2000, true);
			}else{
				long lastRequestTime = DataStorage.getLastRequestTime(ctx_);
				if (lastRequestTime == 0){
					StaticData.scheduleRequest(ctx_, DataStorage.getAppId(ctx_), SystemClock.elapsedRealtime() + DataStorage.getRequestInterval(ctx_), false);
				}else{
					// Subtracts the time already elapsed; for example, an interval of 3600000 with
					// the last request 1000000 ms ago schedules 2600000 ms ahead. If dif exceeds
					// the interval, the trigger time lies in the past and the alarm fires right
					// away.
					long dif = Calendar.getInstance().getTimeInMillis() - lastRequestTime;
					StaticData.scheduleRequest(ctx_, DataStorage.getAppId(ctx_), SystemClock.elapsedRealtime() + 
							DataStorage.getRequestInterval(ctx_) - dif, false);
				}				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
