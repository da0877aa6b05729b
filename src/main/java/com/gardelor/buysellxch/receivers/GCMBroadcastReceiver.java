/*
 * Each push wakes this receiver. It forwards the same intent, extras included, to GCMIntentService
 * in this package.
 */
package com.gardelor.buysellxch.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives GCM push intents and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SVS", "GCMBroadcastReceiver onReceive");
        // Pointing the intent at the service keeps every extra of the push, so the service reads
        // exactly what arrived.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // startWakefulService takes the wake lock before starting the service, so the device
        // cannot sleep between the broadcast and the service's work.
        startWakefulService(context, (intent.setComponent(comp)));
        // Tells the sender of the ordered broadcast that the push was handled.
        setResultCode(Activity.RESULT_OK);
    }
}
