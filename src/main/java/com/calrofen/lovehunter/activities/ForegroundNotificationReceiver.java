/*
 * Listens for the foreground push broadcast that MainActivity registers, then re-checks the
 * profile photo to gate drawer sections and updates the unread-chat badge. It holds the activity
 * it reports to and calls back into its section and counter methods.
 */
package com.calrofen.lovehunter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

/**
 * Refreshes section availability and the unread chat marker when a push arrives while the app is in the foreground.
 */
class ForegroundNotificationReceiver extends BroadcastReceiver {
    final MainActivity activity;

    ForegroundNotificationReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action added to MainActivity's intent filter is handled, and the profile fetch
        // below runs for every such push, whatever its tag.
        if (intent.getAction().equals("FOREGROUND_NOTIFICATION_FROM_SERVER")) {
            RetrofitApiManager.getUserInfo()
                    .subscribe(profileResponse -> {
                        if (profileResponse.getPhoto() == null) {
                            activity.disableSectionsIfNoPhoto();
                        } else {
                            activity.enableSectionsOnPhotoUploaded();
                        }
                    }, Throwable::printStackTrace);

            if (intent.hasExtra("Tag")) {
                switch (intent.getStringExtra("Tag")) {
                    case "new_message":
                        // Any positive count makes setUnreadChatCounter show "!", so each further
                        // message keeps the same badge.
                        MainActivity.unreadChatCnt += 1;
                        activity.setUnreadChatCounter();
                        break;
                    case "newnear_message":
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
