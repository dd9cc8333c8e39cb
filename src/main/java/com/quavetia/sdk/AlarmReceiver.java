/*
 * Turns the alarm broadcast armed by StaticData.scheduleRequest into a service start. When the
 * action matches, it copies the app id and the test flag from the alarm's extras into a new
 * intent, and sets that intent's action to the stored service action and its package to this app.
 */
package com.quavetia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
    	String action = intent.getAction();
    	if (action != null){
    		StaticData.log("Alarmreceiver Action", action);
	    	if (action.equals(StaticData.BROADCAST_ACTION)){
	    		StaticData.log("Alarmreceiver Action", "Action passed");
	    		Intent deliveryServiceIntent = new Intent();
	    		// The service action comes from the alarm extras and is built as FILTER_NAME plus
	    		// the app id, so each app id addresses its own service.
	    		deliveryServiceIntent.setAction(intent.getExtras().getString(StaticData.SERVICE_ACTION));
	    		deliveryServiceIntent.setPackage(ctx.getPackageName());
	    		deliveryServiceIntent.putExtra(StaticData.APP_ID, intent.getExtras().getString(StaticData.APP_ID));
	    		deliveryServiceIntent.putExtra(StaticData.TEST_MODE, intent.getExtras().getBoolean(StaticData.TEST_MODE));
	    		ctx.startService(deliveryServiceIntent);
	    	}
    	}
    }
}
