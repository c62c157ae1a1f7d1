package com.calrofen.lovehunter.network.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM pushes and hands them to GcmMessageHandler under a wake lock, which the
 * handler releases when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Names the handler service explicitly, so the push is delivered to this app's
        // GcmMessageHandler.
        ComponentName handler = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        // The wake lock is held until the handler calls completeWakefulIntent with this intent.
        startWakefulService(context, intent.setComponent(handler));
        setResultCode(Activity.RESULT_OK);
    }
}
