/*
 * Handles Firebase push messages: on creation it subscribes to the "News" topic. For each message
 * with a notification payload it posts a notification that opens MainActivity, and it broadcasts
 * FOREGROUND_NOTIFICATION_FROM_SERVER. A "screenState" data entry is passed on as the activity
 * extra "screenState" and as the broadcast extra "Tag". Messages with only a data payload are
 * ignored.
 */
package com.calrofen.lovehunter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calrofen.lovehunter.activities.MainActivity;

@SuppressWarnings("ALL")
public class FirebaseMessagingServices extends FirebaseMessagingService {
  public static final String TAG = "notofication_tag";

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs on every service creation; the result is only logged, and a failed subscription is not
    // retried here.
    FirebaseMessaging.getInstance().subscribeToTopic("News")
        .addOnCompleteListener(task -> {
          Log.d(TAG, !task.isSuccessful() ? "Subscribe failed" : "Subscribed to 'News'");

        });
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    if (remoteMessage.getNotification() == null) return;
    String message = remoteMessage.getNotification().getBody();
    String title = remoteMessage.getNotification().getTitle();

    Intent intentBackGround = new Intent(this, MainActivity.class);
    Intent intentBackGroundBroadcast = new Intent("FOREGROUND_NOTIFICATION_FROM_SERVER");
    if (remoteMessage.getData().containsKey("screenState")) {
      String tag = remoteMessage.getData().get("screenState");
      intentBackGround.putExtra("screenState", tag);
      intentBackGroundBroadcast.putExtra("Tag", tag);
    }

    // A title with no body posts no notification, yet the broadcast below is still sent.
    if (message != null)
      sendNotification(message, title, intentBackGround);

    sendBroadcast(intentBackGroundBroadcast);
  }

  private void sendNotification(String body, String title, Intent intent) {
    // If MainActivity is already in the task, the activities above it are closed and it receives
    // this intent.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Every call uses request code 0 and notification id 0, so each new message replaces the last
    // notification, and FLAG_UPDATE_CURRENT overwrites the pending intent's extras; FLAG_ONE_SHOT
    // lets that intent fire only once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_logo_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setPriority(Notification.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(0, notificationBuilder.build());
  }


  /**
   * Builds a notification from the hunt_signal_notification_view layout with the message, an
   * optional second line and an image, reading resources through AppService.context. A sound of
   * "hunter_signal" picks the signal sound and any other value picks the default one, so sound
   * must not be null.
   */
  @SuppressLint("InvalidWakeLockTag")
  private void showNotification(String contentText, String contentTwo, Intent intent, String sound, @Nullable Bitmap bitmap) {
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    RemoteViews notificationView = new RemoteViews(AppService.context.getPackageName(), R.layout.hunt_signal_notification_view);
    notificationView.setImageViewBitmap(R.id.image, bitmap);
    notificationView.setTextViewText(R.id.title, AppService.context.getString(R.string.was_founded_prey));
    notificationView.setTextViewText(R.id.msg, contentText);
    if (contentTwo != null)
      notificationView.setTextViewText(R.id.msgTwo, contentTwo);


    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setAutoCancel(true)
        .setPriority(Notification.PRIORITY_HIGH)
        .setContentTitle("LoveHunting")
        .setContentText(contentText)
        .setSmallIcon(R.drawable.ic_logo_notification)
        .setContentIntent(pendingIntent)
        .setContent(notificationView);

    if (bitmap != null)
      notificationBuilder.setLargeIcon(bitmap);

    notificationBuilder.setSound(sound.equals("hunter_signal") ?
        Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.signal_sound) :
        Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.default_sound));
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(0, notificationBuilder.build());
    PowerManager pm = (PowerManager) AppService.context.getSystemService(Context.POWER_SERVICE);
    // Each lock has a 1000 ms timeout but is released straight away; ACQUIRE_CAUSES_WAKEUP turns
    // the screen on when the lock is acquired, and ON_AFTER_RELEASE keeps it lit briefly after
    // release.
    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE, "MyLock");
    wl.acquire(1000L);
    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
    wl_cpu.acquire(1000L);
    wl.release();
    wl_cpu.release();
    // wakePhone repeats the same lock sequence, but with its exceptions caught.
    wakePhone();
  }

  @SuppressLint("InvalidWakeLockTag")
  private void wakePhone() {
    // Any failure, such as a null AppService.context, is swallowed so that the caller still
    // returns normally.
    try {
      PowerManager powerManager = (PowerManager) AppService.context.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
          PowerManager.ON_AFTER_RELEASE, "MyLock");
      wl.acquire(1000L);
      PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
      wl_cpu.acquire(1000L);
      wl.release();
      wl_cpu.release();
    } catch (Exception ignored) {
    }
  }
}
