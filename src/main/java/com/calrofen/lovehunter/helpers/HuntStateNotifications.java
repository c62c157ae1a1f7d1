/*
 * Posts two status notifications for a hunt, one when it starts and one when it is over, both
 * built on a shared base. Each uses a fixed id, so posting it again replaces the earlier copy,
 * while the different ids 56 and 57 let both show at once. The shared base sets the icons, low
 * priority, a silent sound, auto-cancel and a tap that opens MainActivity.
 */
package com.calrofen.lovehunter.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;

public class HuntStateNotifications {

    private static RemoteViews view;

    private static Builder buildBaseNotification(Context context){
        Builder notification = new Builder(context);

        notification.setSmallIcon(R.drawable.ic_logo_notification);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        notification.setAutoCancel(true);
        notification.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 and the same intent mean both notifications get one shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        notification.setContentIntent(pendingIntent);

        // Priority is set only when the SDK level is above Jelly Bean (API 16).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            notification.setPriority(Notification.PRIORITY_LOW);
        }

        // An empty sound Uri keeps the notification silent.
        notification.setSound(Uri.EMPTY);
        view = new RemoteViews(context.getPackageName(), R.layout.simple_notificaton);

        return notification;
    }

    public static void huntStartedNotification(Context context){
        // A fixed id, so a second hunt-started notice replaces the first and does not stack.
        int id = 56;

        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Builder builder = buildBaseNotification(context);
        builder.setContentTitle(context.getString(R.string.hunt_started));
        builder.setContentText(context.getString(R.string.searching_for_people));

        Notification notification = builder.build();
        manager.notify(id, notification);
    }

    public static void huntOverNotification(Context context){
        int id = 57;

        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Builder builder = buildBaseNotification(context);
        builder.setContentTitle(context.getString(R.string.hunt_over));
        builder.setContentText(context.getString(R.string.search_over));

        Notification notification = builder.build();
        manager.notify(id, notification);
    }
}
