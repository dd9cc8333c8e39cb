/*
 * Runs one ad request each time the scheduled alarm fires. Unless the stored notification switch
 * is off, it asks the server for an ad, records success or counts a failure, and saves the
 * returned interval and hours. It shows a notification for result 1 inside those hours, then
 * schedules the next run using the stored interval.
 */
package com.quavetia.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class Serv extends IntentService {
	public Serv(){
		super("Serv");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String appId = intent.getStringExtra(StaticData.APP_ID);
		boolean testMode = intent.getBooleanExtra(StaticData.TEST_MODE, false);
		// Returning here schedules no further request, so the alarm chain stops until something
		// starts it again.
		if (!DataStorage.getShowNotifs(this)){
			return;
		}

		AdResponse ad = null;
		try{
			ad = new HTTPClient().requestAd(StaticData.getDeviceId(this), appId, testMode);
		}catch(Exception ex){
			DataStorage.setErrorCounter(this, DataStorage.getErrorCounter(this) + 1);
		}

		if (ad != null){
			DataStorage.setLastRequestTime(this, Calendar.getInstance().getTimeInMillis());
			DataStorage.setErrorCounter(this, 0);
			if (ad.requestInterval > 0){
				DataStorage.setRequestInterval(this, ad.requestInterval);
			}
			DataStorage.setStartNotTime(this, ad.startTime);
			DataStorage.setEndNotTime(this, ad.endTime);

			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// An end at or before the start means no window, so any hour passes; with start 9 and
			// end 17, hour 17 fails.
			boolean inHours = ad.endTime <= ad.startTime || (hour >= ad.startTime && hour < ad.endTime);
			if (ad.result == 1 && inHours){
				StaticData.showNotification(this, StaticData.getRandomIcon(), ad.title, ad.body, ad.url);
			}
		}

		StaticData.scheduleRequest(this, appId, SystemClock.elapsedRealtime() + DataStorage.getRequestInterval(this), testMode);
	}
}
