/*
 * On each broadcast it receives, starts AppService, then checks whether a mobile or Wi-Fi network
 * is connected or connecting. If one is and registration has reached "finish_state", it requests
 * the user's info from the server. It then schedules the hunt timer through BeginGameFragment,
 * whether or not a network was found.
 */
package com.calrofen.lovehunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.Utils;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent arg1) {

    Intent intent = new Intent(context, AppService.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startService(intent);

    boolean isWiFi = false;
    boolean isMobile = false;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // getNetworkInfo can return null for a network type the device lacks, hence the null checks
    // before reading either state.
    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    if (mobile != null) {
      isMobile = mobile.isConnectedOrConnecting();
    }
    if (wifi != null) {
      isWiFi = wifi.isConnectedOrConnecting();
    }
    if (isMobile || isWiFi) {
      if (Utils.getRegisterState(context).equals("finish_state")) {
        // The request is fire-and-forget: the subscription is never kept, and errors are logged
        // only when they carry a message.
        RetrofitApiManager.getUserInfo().subscribe(userInfoResponse -> userInfoResponse.getStatus().equals("spotted"), e -> {
                  if (e != null && e.getMessage() != null)
                    Log.e("getUserInfo", e.getMessage());
                }
        );
      }
      Log.i("NET", "connecte" + isMobile);

    } else {
      Log.i("NET", "not connecte" + isMobile);
    }
    // Runs after both branches, so the hunt timer is set even when the device is offline.
    BeginGameFragment.setTimerForHunt(context);
  }

}
