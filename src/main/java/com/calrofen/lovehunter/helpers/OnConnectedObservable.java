/*
 * Holds a broadcast receiver that unregisters itself from the application context once
 * HLHelper.isConnected reports a connection. It also has a factory that returns a new
 * PublishSubject, exposed only as an Observable.
 */
package com.calrofen.lovehunter.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import rx.Observable;
import rx.subjects.PublishSubject;

public class OnConnectedObservable {

    private final static String _TAG = "OnConnectedObservable";

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(_TAG, "onReceive: inner reciever");
            if (HLHelper.isConnected()) {
                // If the receiver was never registered on the application context,
                // unregisterReceiver throws IllegalArgumentException.
                context.getApplicationContext().unregisterReceiver(this);
            }
        }
    };

    public static Observable<Object> create() {
        return PublishSubject.create().asObservable();
    }
}
