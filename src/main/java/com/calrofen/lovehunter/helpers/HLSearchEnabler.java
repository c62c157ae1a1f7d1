/*
 * Broadcast receiver that starts the hunt when its broadcast arrives and the schedule allows,
 * deferring until a connection exists in the same way as HLSearchDisabler. When MainActivity is
 * active, the start is handed to BeginGameFragment directly. Otherwise user info is fetched and
 * the socket started, and the hunt starts only in start_time. Whenever tryToStartHunt runs, the
 * hunt timer is cleared and set again.
 */
package com.calrofen.lovehunter.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calrofen.lovehunter.TimeUtils;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;

public class HLSearchEnabler extends BroadcastReceiver {
    private static final String _TAG = "Enabler_reciever";

    /**
     * Unregisters itself only after a connectivity broadcast that finds a connection, so
     * broadcasts that arrive while offline leave it waiting.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(_TAG, "onReceive: inner reciever");
            if (HLHelper.isConnected()) {
                startHuntIfDue(context);
                context.getApplicationContext().unregisterReceiver(this);
            }
        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(_TAG, "onReceive: execute");
        if (HLHelper.isConnected()) {
            startHuntIfDue(context);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.getApplicationContext().registerReceiver(connectionReceiver, intentFilter);
        }
    }

    private void startHuntIfDue(Context context) {
        if (!MainActivity.isActive) {
            RetrofitApiManager.getUserInfo()
                    .retry(100)
                    .subscribe(userInfoResponse -> {
                        // The response is mapped to HLUser outside the try block, so a mapping
                        // failure is not handled by the catch below.
                        HLUser user = new ProfileResponseToHLUser().call(userInfoResponse);
                        try {
                            Log.d(_TAG, "Try to set socket");
                            HLSocketManager.startSocket();
                            Thread.sleep(5000);
                            Log.d(_TAG, "Tried to set socket");
                            // Unlike the disabler, this check reads no server status; only the
                            // local work state must be start_time.
                            if (TimeUtils.getWorkState().equals("start_time")) {
                                Log.d(_TAG, "onReceive: start hunt");
                                tryToStartHunt(user, context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, throwable -> {
                        if (throwable != null && throwable.getMessage() != null)
                            Log.e("getUserInfo", throwable.getMessage());
                    });
        } else
            BeginGameFragment.tryToStartHunt(context);
    }

    /**
     * A user without a photo gets no start_hunt broadcast and no started notification. The timer
     * is cleared and re-armed whether or not a photo is set.
     */
    private void tryToStartHunt(HLUser user, Context context) {
        if (user.getPhoto() != null) {
            Log.d(_TAG, "Try to start hunt");
            final Intent push = new Intent("start_hunt");
            context.sendBroadcast(push);
            BeginGameFragment.cancelTimerForHunt(context);
            HuntStateNotifications.huntStartedNotification(context);
        }
        BeginGameFragment.cancelTimerForHunt(context);
        BeginGameFragment.setTimerForHunt(context);
    }
}
