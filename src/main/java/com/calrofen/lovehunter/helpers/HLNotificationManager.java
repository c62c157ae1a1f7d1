/*
 * Builds and posts system notifications for incoming chat messages and for found-prey events, each
 * from a JSON payload. Every notification decodes a photo into the custom notification_view
 * layout, adds a raw sound with default lights and vibration, and sets a tap intent on top of a
 * synthetic back stack, then passes the builder through checkApiBuild before posting. Message
 * notifications share id 0 and prey notifications share TARGET_NOTIFICATION_ID, so a newer one of
 * each kind replaces the older, and hideTargetNotification clears only the prey kind. After
 * posting, a screen and a CPU wake lock are each held for at most one second.
 */
package com.calrofen.lovehunter.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.ChatActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.models.HLMessage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

public class HLNotificationManager {

    /**
     * Fixed id for prey notifications. Both prey methods post under it and hideTargetNotification
     * cancels it, so one cancel call removes whichever prey notification is showing.
     */
    private static final int TARGET_NOTIFICATION_ID = 3001;

    /**
     * Removes the current prey notification if one is posted. Message notifications, posted under
     * id 0, are left alone.
     */
    static public void hideTargetNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(TARGET_NOTIFICATION_ID);
    }

    /**
     * Only the first vararg is read, and it must be a JSONObject with a chatId key. A wrong type,
     * an empty array or a missing key raises an exception that the outer catch logs, and no
     * notification is shown.
     */
    static public void setMessageNotification(Context context, Object... receivedNotification) {
        try {
            JSONObject jsonData = (JSONObject) receivedNotification[0];
            Log.e("HLNotificationManager", receivedNotification.toString());
            HLMessage messageObject = new HLMessage();
            messageObject.initWithJSONDataFromNotification(jsonData);
            // Messages from a sender in the local banned list are dropped before any network work
            // is done.
            if (UsersLocalData.getBanned(context).contains(messageObject.getSenderId())) {
                return;
            }
            // Echoes of the current user's own messages are also dropped, by comparing the sender
            // id with the logged-in user id.
            messageObject.setIsMyMessage(messageObject.getSenderId().equals(RetrofitApiManager.getUserId()));
            if (messageObject.isMyMessage()) {
                return;
            }
            // The photo is fetched here for the custom layout. Any IOException is only logged,
            // which leaves bitmap null: the layout shows no image, but the notification is still
            // posted.
            Bitmap bitmap = null;
            try {
                URL url = new URL(messageObject.getSenderPhoto());
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // notification_view receives the photo, the sender name and the message text in its
            // image, title and msg views.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
            contentView.setImageViewBitmap(R.id.image, bitmap);
            contentView.setTextViewText(R.id.title, messageObject.getSenderName());
            contentView.setTextViewText(R.id.msg, messageObject.getText());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_logo_notification)
                    .setContentTitle(messageObject.getSenderName())
                    .setAutoCancel(true)
                    .setContentText(messageObject.getText())
                    .setContent(contentView);

            // The large icon comes from a second fetch of the same URL through HLHelper, separate
            // from the bitmap decoded above.
            if (messageObject.getSenderPhoto() != null)
                builder.setLargeIcon(HLHelper.getBitmapFromURL(messageObject.getSenderPhoto()));

            // Messages use the signal_sound raw resource, addressed by an android.resource URI
            // built from the package name and resource id. Prey notifications use prey_sound
            // instead.
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.signal_sound));
            // Lights and vibration come from the system defaults. DEFAULT_SOUND is not in the
            // mask, so the custom sound set above is kept.
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            //intent for ChatActivity start
            Intent resultIntent = new Intent(context, ChatActivity.class);
            // ChatActivity gets the raw payload, the chat id, the sender id, the age as text and
            // the name, plus flags that mark a notification entry.
            resultIntent.putExtra("fromNotification", true);
            resultIntent.putExtra("fromMessage", true);
            resultIntent.putExtra("extra", jsonData.toString());
            resultIntent.putExtra("chatId", jsonData.getString("chatId"));
            resultIntent.putExtra("_id", messageObject.getSenderId());
            resultIntent.putExtra("age", String.valueOf(messageObject.getSenderAge()));
            resultIntent.putExtra("name", messageObject.getSenderName());
            resultIntent.putExtra("fromHunt", true);

            // The back stack is built from the manifest parents of MainActivity, with the chat
            // intent on top. Request code 0 with FLAG_UPDATE_CURRENT means a later message reuses
            // a matching PendingIntent and replaces its extras with the newest ones.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            // Posting under id 0 means each new message notification replaces the previous one
            // instead of stacking.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //mId allows you to update the notification later on.
            notificationManager.notify(0, checkApiBuild(builder).build());

            // briefly wake the screen and CPU so the notification is noticed
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            // The full lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
            // keeps it lit a little after release. The partial lock covers the CPU. Both carry a
            // 1000 ms timeout and are released right after they are acquired.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(1000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyCpuLock");
            wl_cpu.acquire(1000);
            wl.release();
            wl_cpu.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the prey's name from the name key and, if present, the photo found at
     * photo.profile.url. The photo is read over the network inside this method, so it must run off
     * the main thread. Any exception, including a missing name or photo key, is logged and no
     * notification appears.
     */
    static public void showPreyNotification(Context context, JSONObject jsonData) throws JSONException {
        try {
            String msgText = jsonData.getString("name");
            String photoUrl = null;
            // The relative path is joined to BuildConfig.MEDIA_HOST_URL only when both profile and
            // url are present and not null. Otherwise photoUrl stays null, URL construction throws
            // MalformedURLException, and the IOException branch leaves bitmap null.
            if (!jsonData.getJSONObject("photo").isNull("profile") && !jsonData.getJSONObject("photo").getJSONObject("profile").isNull("url"))
                photoUrl = BuildConfig.MEDIA_HOST_URL + jsonData.getJSONObject("photo").getJSONObject("profile").getString("url");
            Bitmap bitmap = null;
            try {
                URL url = new URL(photoUrl);
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
            contentView.setImageViewBitmap(R.id.image, bitmap);
            // The title comes from the was_founded_prey string resource, and the body is the
            // prey's name.
            contentView.setTextViewText(R.id.title, context.getString(R.string.was_founded_prey));
            contentView.setTextViewText(R.id.msg, msgText);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_logo_notification)
                    .setContentTitle(context.getString(R.string.was_founded_prey))
                    .setAutoCancel(true)
                    .setContentText(msgText)
                    .setContent(contentView);

            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.prey_sound));
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            // When a URL exists, the photo is fetched again through HLHelper and replaces bitmap.
            // The large icon is set only if that result is not null; the custom layout keeps the
            // first decode.
            if (photoUrl != null)
                bitmap = HLHelper.getBitmapFromURL(photoUrl);
            if (bitmap != null)
                builder.setLargeIcon(bitmap);

            // A tap opens MainActivity with the raw payload and flags that mark a hunt entry from
            // a notification.
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.putExtra("fromNotification", true);
            resultIntent.putExtra("fromHunt", true);
            resultIntent.putExtra("extra", jsonData.toString());

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            // Posting under TARGET_NOTIFICATION_ID replaces any earlier prey notification and lets
            // hideTargetNotification remove it.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //mId allows you to update the notification later on.
            notificationManager.notify(TARGET_NOTIFICATION_ID, checkApiBuild(builder).build());

            // This is the same one-second screen and CPU wake as for messages.
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(1000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyCpuLock");
            wl_cpu.acquire(1000);
            wl.release();
            wl_cpu.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same steps as showPreyNotification after a 3-second timer, on a new thread, so it
     * can be called from the main thread and returns at once. Failures inside the body are caught
     * and logged there. The error callback only sees failures of the timer chain itself.
     */
    static public void showPreyNotificationNotOnMainThread(final Context context, JSONObject jsonData) throws JSONException {
        Observable.timer(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(aLong -> {
                    try {
                        String msgText = jsonData.getString("name");
                        String photoUrl = null;
                        if (!jsonData.getJSONObject("photo").isNull("profile") && !jsonData.getJSONObject("photo").getJSONObject("profile").isNull("url"))
                            photoUrl = BuildConfig.MEDIA_HOST_URL + jsonData.getJSONObject("photo").getJSONObject("profile").getString("url");
                        Bitmap bitmap = null;
                        try {
                            URL url = new URL(photoUrl);
                            try (InputStream in = (InputStream) url.getContent()) {
                                bitmap = BitmapFactory.decodeStream(in);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
                        contentView.setImageViewBitmap(R.id.image, bitmap);
                        contentView.setTextViewText(R.id.title, context.getString(R.string.was_founded_prey));
                        contentView.setTextViewText(R.id.msg, msgText);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_logo_notification)
                                .setContentTitle(context.getString(R.string.was_founded_prey))
                                .setAutoCancel(true)
                                .setContentText(msgText)
                                .setContent(contentView);

                        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.prey_sound));
                        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                        if (photoUrl != null)
                            bitmap = HLHelper.getBitmapFromURL(photoUrl);
                        if (bitmap != null)
                            builder.setLargeIcon(bitmap);

                        Intent resultIntent = new Intent(context, MainActivity.class);
                        resultIntent.putExtra("fromNotification", true);
                        resultIntent.putExtra("fromHunt", true);
                        resultIntent.putExtra("extra", jsonData.toString());

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(resultPendingIntent);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        //mId allows you to update the notification later on.
                        notificationManager.notify(TARGET_NOTIFICATION_ID, checkApiBuild(builder).build());

                        PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, "MyLock");
                        wl.acquire(1000);
                        PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "MyCpuLock");
                        wl_cpu.acquire(1000);
                        wl.release();
                        wl_cpu.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                    Log.e("dqawfw",throwable.getMessage());
                });

    }

    /**
     * On Lollipop and later, marks the notification public so its content shows on a secure lock
     * screen, raises the priority to high and sets an empty vibration pattern. On older versions
     * the builder is returned unchanged. Either way the same builder instance is returned, for
     * chaining.
     */
    private static NotificationCompat.Builder checkApiBuild(NotificationCompat.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[0]);
        }
        return builder;
    }
}
