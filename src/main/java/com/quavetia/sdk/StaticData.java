/*
 * Holds shared constants and helpers: intent extra keys, a logger, notification display, alarm
 * scheduling and device identity. scheduleRequest arms an AlarmManager broadcast to AlarmReceiver
 * carrying the keys defined here. The receiver reads the extras back by the same constants, so
 * both sides must use them.
 */
package com.quavetia.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

class StaticData {
	public static final boolean LOG_ENABLED = false;
	
	public static String APP_ID = "APP_ID";
	public static String TEST_MODE = "TEST_MODE";
	
	public static String SERVICE_ACTION = "SERVICE_ACTION";
			
	public static String BROADCAST_ACTION = "SUPER_AD_BROADCAST";
	public static String FILTER_NAME = "com.quavetia.sdk.Serv";
	
	public static int[] icons = {android.R.drawable.star_on, android.R.drawable.ic_input_add, android.R.drawable.presence_online};
	
	public static void log(String value){
		log("QuaveTia", value);
	}
	
	/**
	 * The body is empty, so every log call in the SDK is discarded whatever LOG_ENABLED holds.
	 */
	public static void log(String tag, String value){
	}
	
	/**
	 * Picks one of the three built-in drawables, each with equal chance.
	 */
	public static int getRandomIcon(){
		Random rnd = new Random();
		return icons[rnd.nextInt(icons.length)];
	}
	
	@SuppressWarnings("deprecation")
	public static void showNotification(Context ctx, int icon, String title, String body, String url){
		// A stored icon overrides the argument, since 0 means that none was stored.
		int iconId = (DataStorage.getIcon(ctx) != 0) ? DataStorage.getIcon(ctx) : icon;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(iconId, title, System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		// Tapping the notification opens url through ACTION_VIEW, and FLAG_AUTO_CANCEL below
		// dismisses it.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		
		// Prefixes the stored app name when there is one; for example, the name News with the body
		// Sale gives News: Sale.
		String text = (!DataStorage.getAppName(ctx).equals("")) ? DataStorage.getAppName(ctx) + ": " + body : body;
		
		notification.setLatestEventInfo(ctx.getApplicationContext(), title, text, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND; 
       
		// The fixed id 1 makes each new notification replace the previous one.
		mNotificationManager.notify(1, notification);
	}
	
	public static void scheduleRequest(Context ctx, String appId, long when, boolean testMode){
		Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
		alarmIntent.setAction(BROADCAST_ACTION);
		alarmIntent.putExtra(APP_ID, appId);
		alarmIntent.putExtra(SERVICE_ACTION, FILTER_NAME + appId);
		alarmIntent.putExtra(TEST_MODE, testMode);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a new call update the extras of a matching
		// PendingIntent, so the latest schedule replaces any earlier pending alarm.
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts when from boot and wakes the device, which is why callers
		// add their delay to SystemClock.elapsedRealtime().
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, mAlarmSender);
	}
	
	public static String getDeviceId(Context ctx){
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			
		// Falls back to the Wi-Fi MAC address when the telephony id is null or empty.
		String imei = tm.getDeviceId();
		String devid = "";
		
		if (imei != null && !imei.equals(""))
			devid = imei;
		else
		{
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			devid = wifiInfo.getMacAddress();
		}

		return devid;
	}
	
	public static int getTZoneDifference(){
	    TimeZone tz = Calendar.getInstance().getTimeZone();
	    // Takes the offset at the current instant, including daylight saving, in minutes; for
	    // example, 7200000 ms gives 120.
	    return tz.getOffset(System.currentTimeMillis()) / 60000;
	}
}
