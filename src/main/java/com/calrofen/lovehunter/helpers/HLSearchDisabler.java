/*
 * Broadcast receiver that, when its broadcast arrives, checks whether an active hunt should be put
 * to sleep and does so. Without a connection, it registers connectionReceiver on the application
 * context for connectivity changes and defers the check until the network is back; that inner
 * receiver then unregisters itself. The check fetches user info and starts the socket. It stops
 * the hunt only during sleep_time while the server status is scanning.
 */
package com.calrofen.lovehunter.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calrofen.lovehunter.TimeUtils;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

public class HLSearchDisabler extends BroadcastReceiver {
    private static final String _TAG = "Disabler";

    /**
     * Runs the deferred check on the first connectivity broadcast that finds a connection.
     * Broadcasts that arrive while still offline are ignored, and the receiver stays registered.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(_TAG, "onReceive: inner reciever");
            if (HLHelper.isConnected()) {
                stopHuntIfDue(context);
                context.getApplicationContext().unregisterReceiver(this);
            }
        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(_TAG, "onReceive: execute");
        if (HLHelper.isConnected()) {
            stopHuntIfDue(context);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.getApplicationContext().registerReceiver(connectionReceiver, intentFilter);
        }
    }

    private void stopHuntIfDue(Context context) {
        Log.d(_TAG, "stopHuntIfDue: ");
        // retry(100) resubscribes up to 100 times on error before the error handler logs the
        // message.
        RetrofitApiManager.getUserInfo()
                .retry(100)
                .subscribe(userInfoResponse -> {
                    try {
                        Log.d(_TAG, "Try to set socket");
                        HLSocketManager.startSocket();
                        // A fixed 5-second pause follows the socket start and comes before the
                        // state check. It blocks whichever thread delivers the response.
                        Thread.sleep(5000);
                        Log.d(_TAG, "Tried to set socket");
                        if (TimeUtils.getWorkState().equals("sleep_time") && userInfoResponse.getStatus().equals("scanning")) {
                            Log.d(_TAG, "onReceive: stop hunt");
                            stopHunt(context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                    if (throwable != null && throwable.getMessage() != null)
                        Log.e("getUserInfo", throwable.getMessage());
                });
    }

    /**
     * Puts the hunt to sleep over the socket, posts the hunt-over notification, then clears and
     * re-arms the hunt timer.
     */
    private void stopHunt(Context context) {
        HLSocketManager.sleepHunt();
        HuntStateNotifications.huntOverNotification(context);
        BeginGameFragment.cancelTimerForHunt(context);
        BeginGameFragment.setTimerForHunt(context);
    }
}
