/*
 * A process-wide facade that a host app calls to set up and open a support chat and rating
 * prompts. setContext stores the context and application, and the other paths depend on that
 * state: setApikey reads the app label from it, signOut opens shared preferences through it, and
 * showCaldavio starts the chat activity from it, so setContext must run first. Most configuration
 * calls pass straight through to the User, Partner and Thread model singletons. The prompt texts
 * are kept here, with built-in defaults. recievedNotification turns a push bundle into a system
 * notification when Thread reports no open socket.
 */
package me.caldavio;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import me.caldavio.fragments.CaldavioFragment;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Partner;
import me.caldavio.model.RateManager;
import me.caldavio.model.Thread;
import me.caldavio.model.User;

public class Caldavio {
    private Application application;
    private Context context;
    /**
     * Eager singleton: the constructor is private, so getInstance always returns this one object.
     */
    private static Caldavio ourInstance = new Caldavio();
    /**
     * These four defaults stay in use until the matching setter replaces them, and getters return
     * them unchanged.
     */
    private String starsHeaderText = "Оцени приложение!";
    private String starsBodyText = "Если вы довольны работой нашего приложения, оставьте отзыв! Это займет у вас не более 3 минут.";
    private String rateHeaderText = "Оцени приложение!";
    private String rateBodyText = "Если вы довольны работой нашего приложения, оставьте отзыв! Это займет у вас не более 3 минут.";

    public static Caldavio getInstance() {
        return ourInstance;
    }

    private Caldavio() {
    }

    public void regDeviceId(String regId) {
        User.getInstance().setDeviceToken(regId);
    }

    /**
     * getApplicationName dereferences the context, so setContext has to be called before
     * setApikey. The app name is set first: the key check sends it.
     */
    public void setApikey(String apikey) {
        Partner.getInstance().setAppName(getApplicationName());
        Partner.getInstance().setApikey(apikey);
        // The avatar is sent again only once the user has a non-empty id; getId is dereferenced
        // here, so it must not return null.
        if (User.getInstance() != null && !User.getInstance().getId().equals("")) {
            User.getInstance().sentAvatar(User.getInstance().getPathToAvatar());
        }
    }

    public void signOut() {
        // All three model stores are cleared from the same preferences file in mode 0
        // (MODE_PRIVATE); this throws if setContext was never called, because this.context is
        // still null.
        Partner.getInstance().deleteFromPhone(this.context.getSharedPreferences("com.caldavio.caldavioLib", 0));
        Thread.getInstance().deleteFromPhone(this.context.getSharedPreferences("com.caldavio.caldavioLib", 0));
        User.getInstance().deleteFromPhone(this.context.getSharedPreferences("com.caldavio.caldavioLib", 0));
    }

    public void setUserId(String externalId) {
        User.getInstance().setExtId(externalId);
    }

    public void setUserEmail(String email) {
        User.getInstance().setEmail(email);
    }

    public void sendUserParams() {
        User.getInstance().sendSpecParams();
    }

    public void showChat() {
        showCaldavio();
    }

    public void showChat(String techInfo) {
        Thread.getInstance().setTechInfo(techInfo);
        showCaldavio();
    }

    private void showCaldavio() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context can be an application or
        // service context rather than an activity.
        Intent i = new Intent(getContext(), CaldavioActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        User.getInstance().sendSpecParams();
    }

    public CaldavioFragment getCaldavioFragment(String techInfo) {
        CaldavioFragment fragment = new CaldavioFragment();
        // The fragment is not given techInfo directly; it is left on the Thread singleton.
        Thread.getInstance().setTechInfo(techInfo);
        User.getInstance().sendSpecParams();
        return fragment;
    }

    public CaldavioFragment getCaldavioFragment() {
        CaldavioFragment fragment = new CaldavioFragment();
        User.getInstance().sendSpecParams();
        return fragment;
    }

    /**
     * The lifecycle listener is registered once per application, however often this is called
     * (recievedNotification calls it too).
     */
    public void setContext(Context context) {
        this.context = context;
        // The cast assumes getApplicationContext returns the Application object.
        Application app = (Application) context.getApplicationContext();
        // Identity check against the last stored application: on the first call the field is null,
        // so callbacks are registered; later calls with the same app skip it.
        if (app != this.application)
            app.registerActivityLifecycleCallbacks(new CaldavioApplicationCallbackListener());
        this.application = app;
        // This runs on every setContext call, including the one made for each notification.
        RateManager.appLaunched(this.application);
    }

    public void recievedNotification(Bundle bundle, IntentService intentService, int resIdSmallIcon) {
        // Nothing is posted while Thread reports its socket as open.
        if (!Thread.getInstance().isSocketOpen()) {
            NotificationManager notificationManager = (NotificationManager) intentService.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(intentService, 0, new Intent(intentService, CaldavioActivity.class), 0);
            AvatarManager.getInstance().init(intentService.getBaseContext());
            String senderId = bundle.getString("sender_id");
            String message = bundle.getString("text");
            Intent resultIntent = new Intent(intentService, CaldavioActivity.class);
            Context context;
            // Falls back to the service when no context was set, so setContext below registers
            // lifecycle callbacks for the service's application.
            if (getContext() == null) {
                context = intentService;
            } else {
                context = getContext();
            }
            // Must run before getApplicationName, which is called while the builder is set up and
            // dereferences the stored context.
            setContext(context);
            Bitmap avatar = AvatarManager.getInstance().getNotificationAvatarForSender(senderId);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(intentService).setLargeIcon(avatar).setSmallIcon(resIdSmallIcon).setContentTitle(getApplicationName()).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setAutoCancel(true);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(resultPendingIntent);
            // Blue LED, 3000 ms on and 3000 ms off.
            mBuilder.setLights(Color.BLUE, 3000, 3000);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A sound is added only in normal ringer mode; in silent or vibrate mode the vibrate
            // default added below still applies.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            Notification notification = mBuilder.build();
            // Defaults are OR-ed onto the built object, so vibration is added without clearing
            // flags that build already set.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            mBuilder.setContentIntent(pendingIntent);
            // The fixed id 1 makes each new message replace the previous notification instead of
            // stacking.
            notificationManager.notify(1, notification);
        }
    }

    public void saveNewAvatar(String path) {
        User.getInstance().sentAvatar(path);
    }

    private String getApplicationName() {
        return getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
    }

    public Context getContext() {
        return this.context;
    }

    public Context getApplication() {
        return this.application;
    }

    public void setRateTextColor(int color) {
        // The rate colours live on Partner's rate data, while the rate and stars texts are kept on
        // this singleton.
        Partner.getInstance().getRateData().setRateTextColor(color);
    }

    public void setRateBackgroundColor(int color) {
        Partner.getInstance().getRateData().setRateBackgroundColor(color);
    }

    public void setRateHeaderText(String text) {
        this.rateHeaderText = text;
    }

    public void setRateBodyText(String text) {
        this.rateBodyText = text;
    }

    public void setStarsHeaderText(String text) {
        this.starsHeaderText = text;
    }

    public void setStarsBodyText(String text) {
        this.starsBodyText = text;
    }

    public String getStarsBodyText() {
        return this.starsBodyText;
    }

    public String getStarsHeaderText() {
        return this.starsHeaderText;
    }

    public String getRateBodyText() {
        return this.rateBodyText;
    }

    public String getRateHeaderText() {
        return this.rateHeaderText;
    }
}
