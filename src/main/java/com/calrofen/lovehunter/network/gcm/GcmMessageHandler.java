/*
 * Turns incoming push messages into system notifications. Each delivered intent is read for its
 * "type" extra and routed to one of three builders: a fixed reminder, a "hunt:spotted" alert that
 * also brings the app forward, or a chat message that is dropped when its sender is in the locally
 * stored banned list. Each builder posts under notification id 0 with a PendingIntent that opens
 * MainActivity, carrying flags that say what opened it. The wakeful intent is completed after
 * routing so the receiver's wake lock is released.
 */
package com.calrofen.lovehunter.network.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.HLNotificationMessage;
import com.calrofen.lovehunter.models.HLNotificationPrey;
import com.calrofen.lovehunter.preferences.UsersLocalData;

public class GcmMessageHandler extends IntentService {


    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the builders below can
     * download avatar bitmaps without blocking the UI thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        Bundle extras = intent.getExtras();
        String notificationType = extras.getString("type");


        // A missing type, or any value other than the three cases, posts nothing but still reaches
        // the wake-lock release below.
        if (notificationType != null) {
            // Each show method catches every Exception itself, so a failure while building a
            // notification cannot skip the completeWakefulIntent call after the switch.
            switch (notificationType) {
                case "reminder":
                    showReminderNotification();
                    break;
                case"hunt:spotted":
                    showPreyNotification(extras);
                    break;
                case "chat":
                    showMessageNotification(extras);
                    break;
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Posts a reminder with a static title and text and the default notification sound, adjusted
     * by checkApiBuild; tapping it opens MainActivity with fromHunt=false.
     */
    public void showReminderNotification() {
        try {
            String alert = getString(R.string.reminder_text);
            Log.w("GCM", "reminder");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_logo_notification)
                            .setContentTitle(getString(R.string.attention))
                            .setAutoCancel(true)
                            .setContentText(alert);

            // Sound
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            // The flags are ORed into one mask, DEFAULT_LIGHTS | DEFAULT_VIBRATE. DEFAULT_SOUND is
            // left out so the sound URI set above is kept instead of being replaced by the system
            // default.
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE;

            mBuilder.setDefaults(defaults);


            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("fromNotification", true);
            notificationIntent.putExtra("fromHunt", false);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // addParentStack adds the parent activities declared for MainActivity in the manifest,
            // so Back after opening from the notification walks up that chain.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            // Request code 0 is shared by all three builders, and FLAG_UPDATE_CURRENT makes a
            // matching existing PendingIntent take the newest extras rather than a second one
            // being created.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotification =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Every builder here uses id 0, so each new notification replaces whichever one from
            // this service is currently shown.
            mNotification.notify(0, checkApiBuild(mBuilder).build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void showMessageNotification(Bundle extras) {
        try {
            HLNotificationMessage message = new HLNotificationMessage();
            message.initDataFromBundle(extras);

            Log.w("GCM", extras.toString());

            // If the sender's id is in the locally stored banned list, the method returns before
            // anything is built or shown.
            if (UsersLocalData.getBanned(getApplicationContext()).contains(message.get_id())) return;


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_logo_notification)
                            .setContentTitle(message.getName())
                            .setAutoCancel(true)
                            .setContentText(message.getText());


            // The photo is fetched synchronously on this worker thread; a null result just leaves
            // the large icon unset below.
            Bitmap bitmap = HLHelper.getBitmapFromURL(message.getPhoto());
            // Entries alternate off and on durations in milliseconds: wait 1000, vibrate 1000,
            // wait 1000, vibrate 1000, wait 1000.
            long[] v = {1000, 1000, 1000, 1000, 1000};
            mBuilder.setVibrate(v);

            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE;

            mBuilder.setDefaults(defaults);

            if (bitmap != null)
                mBuilder.setLargeIcon(bitmap);


            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("fromNotification", true);
            notificationIntent.putExtra("fromMessage", true);
            // The payload is passed as the Bundle's toString() text, so MainActivity receives one
            // string rather than a Bundle.
            notificationIntent.putExtra("extra", extras.toString());


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0, // Указывается в качестве параметра, если нужно использовать несколько PendingIntent. С помощью этого параметра можно иметь доступ к каждому отдельному экземпляру
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotification =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification.notify(0, mBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }


    /**
     * Brings the app's launcher activity to the front first. It then posts a notification whose
     * body is the prey's name, with the prey's photo as the large icon and a sound bundled with
     * the app.
     */
    public void showPreyNotification(Bundle extras) {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
            HLNotificationPrey prey = new HLNotificationPrey();
            prey.initDataFromBundle(extras);

            Log.w("GCM", extras.toString());


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_logo_notification)
                            .setContentTitle(getString(R.string.was_founded_prey))
                            .setAutoCancel(true)
                            .setContentText(prey.getName());

            Bitmap bitmap = HLHelper.getBitmapFromURL(prey.getPhoto());

            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.found_sound);
            mBuilder.setSound(uri);
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE;

            mBuilder.setDefaults(defaults);

            if (bitmap != null)
                mBuilder.setLargeIcon(bitmap);


            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("fromNotification", true);
            notificationIntent.putExtra("fromHunt", true);
            notificationIntent.putExtra("extra", extras.toString());


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0, // Указывается в качестве параметра, если нужно использовать несколько PendingIntent. С помощью этого параметра можно иметь доступ к каждому отдельному экземпляру
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotification =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification.notify(0, checkApiBuild(mBuilder).build());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On API 21 and above, sets public lock-screen visibility, high priority and an empty
     * vibration pattern; below 21 the builder is unchanged. Returns the same builder so the call
     * chains into build().
     */
    private static NotificationCompat.Builder checkApiBuild(NotificationCompat.Builder builder){
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVibrate(new long[0]);
        }
        return builder;
    }
}
