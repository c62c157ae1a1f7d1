/*
 * Runs the hunt game in the background as a foreground service. onCreate logs in with the stored
 * phone number, starts the socket and restores whatever state the server reports; it also posts
 * the ongoing notification, registers a receiver for the game's action broadcasts, starts location
 * updates every seven minutes and schedules a repeating wake-up alarm. Most receiver branches save
 * a hunt state string in UsersLocalData before calling the matching HLSocketManager method.
 * Location fixes go out through sendLocation, which releases the locks taken by wakeUp whether the
 * request succeeds or fails. The static context and connectionObservable fields are set in
 * onCreate, and other classes reach the service through them.
 */
package com.calrofen.lovehunter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calrofen.lovehunter.activities.ChatActivity;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import io.socket.emitter.Emitter;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

import static android.app.PendingIntent.FLAG_CANCEL_CURRENT;
import static com.calrofen.lovehunter.helpers.HLMyLocation.getSingleLocation;
import static com.calrofen.lovehunter.helpers.HLMyLocation.setUpForService;
import static com.calrofen.lovehunter.helpers.HLMyLocation.unsubscribeService;
import static com.calrofen.lovehunter.helpers.HLSocketManager.cancelHunt;
import static com.calrofen.lovehunter.helpers.HLSocketManager.disconnect;
import static com.calrofen.lovehunter.helpers.HLSocketManager.finish;
import static com.calrofen.lovehunter.helpers.HLSocketManager.playMap;
import static com.calrofen.lovehunter.helpers.HLSocketManager.rejectHunt;
import static com.calrofen.lovehunter.helpers.HLSocketManager.scanHunt;
import static com.calrofen.lovehunter.helpers.HLSocketManager.sendMessage;
import static com.calrofen.lovehunter.helpers.HLSocketManager.sleepHunt;
import static com.calrofen.lovehunter.helpers.HLSocketManager.startHunt;
import static com.calrofen.lovehunter.helpers.HLSocketManager.startMapHunt;
import static com.calrofen.lovehunter.helpers.HuntStateNotifications.huntOverNotification;
import static com.calrofen.lovehunter.helpers.HuntStateNotifications.huntStartedNotification;
import static com.calrofen.lovehunter.preferences.UsersLocalData.saveActionOnConnected;
import static com.calrofen.lovehunter.preferences.UsersLocalData.saveHasUnreadMes;
import static com.calrofen.lovehunter.preferences.UsersLocalData.saveHuntState;
import static com.calrofen.lovehunter.preferences.UsersLocalData.savePreyAge;
import static com.calrofen.lovehunter.preferences.UsersLocalData.savePreyId;
import static com.calrofen.lovehunter.preferences.UsersLocalData.savePreyName;
import static com.calrofen.lovehunter.preferences.UsersLocalData.saveSpottedWhenBackground;
import static java.util.Objects.nonNull;

public class AppService extends Service {
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Set by the constructor, so it points to the most recently constructed service object.
     */
    private static AppService instance;

    /**
     * Assigned in onCreate. The static helpers below (socketHuntSpotted, startGame, finishGame)
     * read it, so they depend on onCreate having run first; before that it is null.
     */
    public static Context context;

    private PublishSubject<Long> notifySubject = PublishSubject.create();
    /**
     * Both locks are taken in wakeUp and released in backToSleep. wakeUp replaces them with new
     * objects after releasing the old ones.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * The same request code and the same TIMER_WAKEUP action are used to schedule the alarm in
     * onCreate and to cancel it in onDestroy. That match lets onDestroy find and cancel the
     * scheduled PendingIntent, so changing either one in only one place leaves the alarm running.
     */
    private static final int WAKEUP_ALARM_CODE = 5324;
    private static final String TIMER_WAKEUP = "TIMER_WAKEUP";
    /**
     * Id under which startForeground posts the ongoing notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 58;

    /**
     * Marks that unread chat messages exist when the socket delivers "chat:message". It is added
     * only after a successful login in onCreate and removed in onDestroy; removal needs this exact
     * object, which is why it is kept in a field.
     */
    private Emitter.Listener chatEventListener = args -> {
        saveHasUnreadMes(AppService.this, true);
    };

    /**
     * Created at the end of onCreate. The connectivity branch of the receiver emits null on it
     * each time the device reports a connection. Each onCreate replaces it, so subscribers of an
     * earlier subject get no further events.
     */
    static PublishSubject<Object> connectionObservable;

    /**
     * Dispatches on the broadcast action. Most branches save a hunt state string first and then
     * call the socket helper, so the saved state changes even when the socket call that follows
     * fails.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("stop_hunting")) {
                // The fragment views are static and may be null when that screen was never built.
                // The catch swallows that error, but a failure in saveHuntState or cancelHunt also
                // skips the view switch.
                try {
                    saveHuntState(context, "spotted");
                    cancelHunt(context);
                    BeginGameFragment.frameLayout.setVisibility(View.VISIBLE);
                    BeginGameFragment.scrollView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intentAction.equals("reject_hunt")) {
                try {
                    saveHuntState(context, "hunt:reject");
                    // The hunt being rejected is identified by the "target_id" extra.
                    rejectHunt(intent.getStringExtra("target_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intentAction.equals("sleep_hunt")) {
                try {
                    // With both coordinates present, the two-argument call is used and no hunt
                    // state is saved. Without them, the state becomes "sleeping" first. The 0
                    // defaults are never used, because both extras were checked.
                    if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
                        sleepHunt(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
                    } else {
                        saveHuntState(context, "sleeping");
                        sleepHunt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Kept in its own try so the start screen is restored even if the sleep call above
                // threw.
                try {
                    BeginGameFragment.frameLayout.setVisibility(View.VISIBLE);
                    BeginGameFragment.scrollView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction.equals("finish")) {
                // Unlike the branches above, this branch and the following ones have no try, so an
                // exception from the socket helper propagates out of onReceive.
                saveHuntState(context, "hunt:finish");
                finish();
            } else if (intentAction.equals("disconnect")) {
                disconnect();
            } else if (intentAction.equals("play_map")) {
                saveHuntState(context, "hunt:playMap");
                // A missing latitude or longitude extra is sent as 0.0, here and in the next two
                // branches.
                playMap(context, intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
            } else if (intentAction.equals("start_map_hunt")) {
                saveHuntState(context, "hunt:startMap");
                startMapHunt(context, intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));

            } else if (intentAction.equals("scan_hunt")) {
                saveHuntState(context, "hunt:scan");
                scanHunt(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));

            } else if (intentAction.equals("start_hunt")) {
                // Resets the spotted-in-background flag to "no" before the hunt starts.
                saveSpottedWhenBackground(context, "no");
                saveHuntState(context, "start_hunt");
                startHunt();
            } else if (intentAction.equals("send_message")) {
                // The "sender_id" extra is used as the recipient of the outgoing message. The
                // success callback only logs.
                String targetId = intent.getStringExtra("sender_id");
                String message = intent.getStringExtra("message_edit");
                String chatType = intent.getStringExtra(HLConst.CHAT_TYPE_KEY);
                sendMessage(message, targetId, chatType,
                        args -> {
                            Log.w("chat send", "success");
                        });

            } else if (intentAction.equals(TIMER_WAKEUP)) {
                Log.d(_TAG, "onReceive: WAKE UP TIMER");
                // wakeUp takes the Wi-Fi and wake locks only when the screen is off. A location
                // fix, or a failure to get one, then releases them through sendLocation or
                // backToSleep. When not connected, no fix is requested; the wake lock then ends by
                // its two-minute timeout, and the Wi-Fi lock stays held until the next wakeUp or
                // backToSleep.
                AppService.this.wakeUp();
                if (HLHelper.isConnected())
                    getSingleLocation(context).subscribe(location ->
                            sendLocation(location.getLatitude(), location.getLongitude()), throwable -> backToSleep());
            } else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (HLHelper.isConnected()) {
                    Log.d(_TAG, "onReceive: connected to server");
                    // Subscribers are told about the connection before the location is sent.
                    // backToSleep on failure does nothing when no locks are held.
                    connectionObservable.onNext(null);
                    getSingleLocation(context).subscribe(location ->
                            sendLocation(location.getLatitude(), location.getLongitude()), throwable -> backToSleep());
                }
            }
            // Runs after every action this receiver gets, including one that matched no branch.
            MainActivity.updateUserInfo();
        }
    };

    /**
     * Static socket callback for incoming chat messages. When ChatActivity reports itself active,
     * the arguments are handed to it; otherwise nothing here uses them.
     */
    public static HLSocketManager.GetExec executor = new HLSocketManager.GetExec() {
        @Override
        public void getMessage(Object... args) {
            Log.w("get message", "success");
            if (ChatActivity.isActive) {
                ChatActivity.getMessageChat(args);
            } else {
                if (TimeUtils.getWorkState().equals("start_time")) {
                }
            }
        }
    };


    /**
     * Also serves as the notification channel id on Android O and later.
     */
    private static final String _TAG = "AppService";

    public AppService() {
        instance = this;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Normally we would do some work here, like download a file.
            // For our sample, we just sleep for 5 seconds.
            long endTime = System.currentTimeMillis() + 5 * 1000;
            // The loop handles wait returning early, for example on a spurious wakeup, by waiting
            // again for only the time that is left. A five-second block per message happens on the
            // handler thread, so messages from onStartCommand are processed one after another.
            while (System.currentTimeMillis() < endTime) {
                synchronized (this) {
                    try {
                        wait(endTime - System.currentTimeMillis());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                1);
        thread.start();

        // The stored phone number is the login for authorization and, after a successful login, is
        // also saved as the token through HawkStorage.
        String userPhone = UsersLocalData.getUserPhone(context);
        // Deferred copy of the authorization below; it is never subscribed
        Observable.defer(() -> {
            RetrofitApiManager.authorization(userPhone, "PASSWORD_PLACEHOLDER")
                    .delay(3, TimeUnit.SECONDS)
                    .doOnError(throwable -> Log.e("doOnErrore", throwable.getMessage()))
                    .doOnNext(postAuthResponse -> Log.w("doOnNext", postAuthResponse.toString()))
                    .retry(5)
                    .subscribe(response -> {
                        HLSocketManager.startSocketFromService();
                        HawkStorage.setToken(userPhone);
                        String status = response.getStatus();

                        if (status.equals("hunting")) {
                            HLSocketManager.startSocket();
                        } else if (status.equals("scanning")) {
                            saveHuntState(context, "start_hunt");
                            startHunt();
                        } else if (status.equals("spotted")) {
                            Log.e("startSpotedAfterRestart", "spotted");
                            RetrofitApiManager.getStateHunt()
                                    .map(new ProfileResponseToHLUser())
                                    .subscribe(user -> {
                                                try {
                                                    Log.e("startSpotedAfterRestart", "preyData");
                                                    double[] location = {
                                                            user.getLocation().latitude,
                                                            user.getLocation().longitude
                                                    };
                                                    String url = user.getOriginalPhoto().substring(BuildConfig.MEDIA_HOST_URL.length());
                                                    JSONObject preyData;
                                                    String preyJson = "{\n" +
                                                            "  \"_id\": \"" + user.getId() + "\",\n" +
                                                            "  \"photo\": {\n" +
                                                            "    \"profile\": {\n" +
                                                            "      \"width\": 150,\n" +
                                                            "      \"url\": \"" + url + "\",\n" +
                                                            "      \"type\": \"image/png\",\n" +
                                                            "      \"size\": 49318,\n" +
                                                            "      \"path\": \"/home/user/lovehunter/public/images/users/302f1719ea2c0c7acc85.jpg\",\n" +
                                                            "      \"name\": \"hunter_1994920581\",\n" +
                                                            "      \"height\": 150,\n" +
                                                            "      \"format\": \"PNG\",\n" +
                                                            "      \"depth\": 8\n" +
                                                            "    }\n" +
                                                            "  },\n" +
                                                            "  \"name\": " + JSONObject.quote(user.getName()) + ",\n" +
                                                            "  \"age\": " + HLHelper.calculateAge(user.getDob()) + ",\n" +
                                                            "  \"location\": [\n" +
                                                            "" + location[0] + ",\n" +
                                                            "" + location[1] + "\n" +
                                                            "  ]\n" +
                                                            "}";
                                                    preyData = new JSONObject(preyJson);
                                                    socketHuntSpotted(preyData);
                                                } catch (JSONException e) {
                                                    Log.e("startSpotedAfterReCAT", "exeption");
                                                    e.printStackTrace();
                                                }
                                            }, throwable -> {
                                                if (throwable == null) return;
                                                if (throwable.getMessage() == null) return;
                                                Log.e("startSpotedAfterReTHR1", throwable.getMessage());
                                                Log.e("getUserState", throwable.getMessage());
                                            }
                                    );
                        }
                        HLSocketManager.addSocketListener("chat:message", chatEventListener);
                    }, throwable -> {
                        Log.e("throwable1", throwable.getMessage());
                    });
            return Observable.empty();
        });
        // delay holds each result for three seconds before it is delivered. retry(5) resubscribes
        // after an error up to five more times, so there are at most six attempts, and doOnError
        // logs each failed one.
        RetrofitApiManager.authorization(userPhone, "PASSWORD_PLACEHOLDER")
                .delay(3, TimeUnit.SECONDS)
                .doOnError(throwable -> Log.e("doOnErrore", throwable.getMessage()))
                .doOnNext(postAuthResponse -> Log.w("doOnNext", postAuthResponse.toString()))
                .retry(5)
                .subscribe(response -> {
                    // The socket is started from the service and the token saved before the status
                    // is checked, so this runs for every status.
                    HLSocketManager.startSocketFromService();
                    HawkStorage.setToken(userPhone);
                    String status = response.getStatus();

                    // "hunting" starts the socket again, and "scanning" saves "start_hunt" and
                    // starts a hunt. "spotted" rebuilds the prey from the server. Any other status
                    // only leads to the chat listener being added below.
                    if (status.equals("hunting")) {
                        HLSocketManager.startSocket();
                    } else if (status.equals("scanning")) {
                        saveHuntState(context, "start_hunt");
                        startHunt();
                    } else if (status.equals("spotted")) {
                        Log.e("startSpotedAfterRestart", "spotted");
                        RetrofitApiManager.getStateHunt()
                                .map(new ProfileResponseToHLUser())
                                .subscribe(user -> {
                                            try {
                                                Log.e("startSpotedAfterRestart", "preyData");
                                                double[] location = {
                                                        user.getLocation().latitude,
                                                        user.getLocation().longitude
                                                };
                                                // Cuts off exactly MEDIA_HOST_URL.length() leading
                                                // characters without checking the prefix. For
                                                // example, with a 20-character host only the text
                                                // after character 20 is kept. socketHuntSpotted
                                                // later puts APP_SERVER_URL in front of this
                                                // relative part. A photo string shorter than the
                                                // host throws StringIndexOutOfBoundsException, which
                                                // the JSONException catch does not handle.
                                                String url = user.getOriginalPhoto().substring(BuildConfig.MEDIA_HOST_URL.length());
                                                JSONObject preyData;
                                                // Builds the shape that socketHuntSpotted reads:
                                                // _id, name, age, location and photo.profile.url. Of
                                                // the profile fields, only url is read there. The
                                                // name goes through JSONObject.quote, but the id and
                                                // url are inserted as they are, so a quote character
                                                // in either makes the parse fail into the
                                                // JSONException catch.
                                                String preyJson = "{\n" +
                                                        "  \"_id\": \"" + user.getId() + "\",\n" +
                                                        "  \"photo\": {\n" +
                                                        "    \"profile\": {\n" +
                                                        "      \"width\": 150,\n" +
                                                        "      \"url\": \"" + url + "\",\n" +
                                                        "      \"type\": \"image/png\",\n" +
                                                        "      \"size\": 49318,\n" +
                                                        "      \"path\": \"/home/user/lovehunter/public/images/users/302f1719ea2c0c7acc85.jpg\",\n" +
                                                        "      \"name\": \"hunter_1994920581\",\n" +
                                                        "      \"height\": 150,\n" +
                                                        "      \"format\": \"PNG\",\n" +
                                                        "      \"depth\": 8\n" +
                                                        "    }\n" +
                                                        "  },\n" +
                                                        "  \"name\": " + JSONObject.quote(user.getName()) + ",\n" +
                                                        "  \"age\": " + HLHelper.calculateAge(user.getDob()) + ",\n" +
                                                        "  \"location\": [\n" +
                                                        "" + location[0] + ",\n" +
                                                        "" + location[1] + "\n" +
                                                        "  ]\n" +
                                                        "}";
                                                preyData = new JSONObject(preyJson);
                                                // The age is written as a JSON number, for example
                                                // 25. socketHuntSpotted reads it with getString, and
                                                // JSONObject turns it into the string "25".
                                                socketHuntSpotted(preyData);
                                            } catch (JSONException e) {
                                                Log.e("startSpotedAfterReCAT", "exeption");
                                                e.printStackTrace();
                                            }
                                        }, throwable -> {
                                            // Errors that are null or have no message are dropped
                                            // without logging.
                                            if (throwable == null) return;
                                            if (throwable.getMessage() == null) return;
                                            Log.e("startSpotedAfterReTHR1", throwable.getMessage());
                                            Log.e("getUserState", throwable.getMessage());
                                        }
                                );
                    }
                    // Reached only after a successful login. If every attempt fails, the chat
                    // listener is never added.
                    HLSocketManager.addSocketListener("chat:message", chatEventListener);
                }, throwable -> {
                    // Reached only after the retries are used up.
                    Log.e("throwable2", throwable.getMessage());
                });


        Log.d(_TAG, "onCreate; set TimeCheck");

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        // Custom notification layout showing the app icon, the GPS title and a "searching for
        // people" message.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.ser_not);
        contentView.setImageViewBitmap(R.id.image, icon);
        contentView.setTextViewText(R.id.title, getString(R.string.gps_title));
        contentView.setTextViewText(R.id.msg, getString(R.string.searching_for_people));
        Notification.Builder builder = new Notification.Builder(this);
        // Android O and later require a channel before the notification can post. The channel
        // reuses the log tag as its id, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(_TAG, getString(R.string.gps_title), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(_TAG);
        }
        // Called inside onCreate, so the service becomes a foreground service as soon as it
        // starts, with a notification the user cannot swipe away.
        startForeground(SERVICE_NOTIFICATION_ID, builder
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.heart)
                .setContentTitle(getString(R.string.gps_title))
                .setContent(contentView)
                .build());


        // Each action string must match a branch in broadcastReceiver; an action listed here but
        // missing there only triggers MainActivity.updateUserInfo.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stop_hunting");
        intentFilter.addAction("reject_hunt");
        intentFilter.addAction("sleep_hunt");
        intentFilter.addAction("finish");
        intentFilter.addAction("disconnect");
        intentFilter.addAction("play_map");
        intentFilter.addAction("start_map_hunt");
        intentFilter.addAction("scan_hunt");
        intentFilter.addAction("start_hunt");
        intentFilter.addAction("send_message");
        intentFilter.addAction(TIMER_WAKEUP);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // On Android 13 and later the receiver is registered as not exported. On earlier versions,
        // the sender must hold the package-scoped permission named here, or the broadcast is not
        // delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }


        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        // onStartCommand posts to this handler and skips posting while it is still null.
        mServiceHandler = new ServiceHandler(mServiceLooper);
        FirebaseUtil.getUserData(RetrofitApiManager.getUserId(), getApplicationContext());
        MainActivity.getUserInfo();
        // Requests location updates every seven minutes. A null fix is only logged; a non-null fix
        // is sent to the server.
        setUpForService(context, (context, location) -> {
            if (nonNull(location)) {
                Log.d("Location_log", "sending location :" + location.getLongitude() + ", "+ location.getLatitude());
                sendLocation(location.getLatitude(), location.getLongitude());
            } else Log.d("Location_log", "location null");
        }, 60000 * 7); // 7 min

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent wakeupIntent = new Intent(TIMER_WAKEUP);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, WAKEUP_ALARM_CODE, wakeupIntent, FLAG_CANCEL_CURRENT);
        // The first alarm fires right away and then about every 40 minutes of elapsed time, waking
        // the device each time. FLAG_CANCEL_CURRENT replaces an alarm PendingIntent left from an
        // earlier onCreate.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                2400000L, pendingIntent); // 40 min
        connectionObservable = PublishSubject.create();
    }

    /**
     * Posts the coordinates to the server. Success and failure both call backToSleep, so locks
     * taken by wakeUp do not outlast the request; a failure with no message is not logged.
     */
    final void sendLocation(double lat, double lon) {
        RetrofitApiManager.location(lat, lon)
                .subscribe(response -> {
                            Log.d("Location_log", "applaied location : " + response.getLocation());
                            backToSleep();
                        }, throwable -> {
                            backToSleep();
                            if (throwable == null || throwable.getMessage() == null) return;
                            Log.e("Location_log", throwable.getMessage());
                        }
                );

    }


    /**
     * Each step has its own try, so a failed sleepHunt still lets the notification check run. A
     * null currentProfile or null status throws inside the second try and is only logged. The
     * hunt-over notification appears only when the status is "scanning".
     */
    private static void finishGame() {
        try {


            sleepHunt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {


            if (HLApplication.currentProfile.getStatus().equals("scanning")) {
                huntOverNotification(context);
            }
        } catch (Exception e) {
            Log.d("AppService", "finishGame: error3 " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * When offline, the hunt is not started; action code 0 is saved in UsersLocalData instead.
     */
    private static void startGameOnConnected() {
        if (HLHelper.isConnected()) {
            startGame();
        } else {
            saveActionOnConnected(context, 0);
        }
    }

    /**
     * After starting the hunt and showing its notification, action code 2 is saved in
     * UsersLocalData.
     */
    private static void startGame() {

        startHunt();
        huntStartedNotification(context);
        saveActionOnConnected(context, 2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        // If we get killed, after returning from here, restart
        Message msg;

        // Each start request queues one message carrying its startId for ServiceHandler.
        if (mServiceHandler != null) {
            msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then logs in and restores state again.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Undoes what onCreate set up: location updates, the receiver, the alarm and the chat
     * listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(_TAG, "onDestroy: ");
        unsubscribeService();
        unregisterReceiver(broadcastReceiver);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent wakeupIntent = new Intent(TIMER_WAKEUP);
        // The intent is rebuilt with the same action and request code so that it matches the
        // scheduled alarm. FLAG_CANCEL_CURRENT also cancels that PendingIntent itself.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, WAKEUP_ALARM_CODE, wakeupIntent, FLAG_CANCEL_CURRENT);
        alarm.cancel(pendingIntent);
        HLSocketManager.removeSocketListener("chat:message", chatEventListener);
    }

    /**
     * Does nothing while the screen is on. Otherwise it wakes the network and holds the CPU so a
     * location can be sent from the timer branch of the receiver.
     */
    final void wakeUp() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // isInteractive is used from API 20 on; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = power.isInteractive();
        } else screenOn = power.isScreenOn();
        if (screenOn) return;

        //wake up the network; locks still held from the last wake-up go first
        backToSleep();
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "myId");
        wifiLock.acquire();
        wifiManager.startScan();
        wifiManager.reconnect();

        //keep the CPU awake
        wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "location wakeup");
        // The wake lock ends by itself after two minutes. The Wi-Fi lock has no timeout and is
        // released only by backToSleep.
        wakeLock.acquire(120000); //2min
        Log.d(_TAG, "wakeUp: wake lock is " + wakeLock.isHeld() + ", wifi lock is " + wifiLock.isHeld());
    }

    /**
     * Can be called any number of times; the null and isHeld checks make extra calls do nothing.
     */
    private void backToSleep() {
        if (nonNull(wakeLock) && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(_TAG, "backToSleep: ");
        }
        if (nonNull(wifiLock) && wifiLock.isHeld()) {
            wifiLock.release();
            Log.d(_TAG, "backToSleep: wifi");
        }
    }

    /**
     * Schedules a one-shot restart of this service three seconds after the app's task is removed.
     * ELAPSED_REALTIME does not wake the device, so a sleeping device starts it only once it
     * wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(_TAG, "onTaskRemoved: ");
        Intent restartService = new Intent(getApplicationContext(), AppService.class);
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 2, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000, restartServicePI);
    }

    public static void socketHuntSpotted(JSONObject preyData) {
        // The hunt state and the prey's id, name and age are saved in their own try before
        // anything else is read. A missing field stops saving at that field, leaving the earlier
        // fields saved.
        try {
            saveHuntState(context, "spotted");
            savePreyId(context, preyData.getString("_id"));
            savePreyName(context, preyData.getString("name"));
            savePreyAge(context, preyData.getString("age"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String id = "";
            String name = "";
            String age = "";
            String location = "";
            String preyAvatar = "";
            id = preyData.getString("_id");
            name = preyData.getString("name");
            age = preyData.getString("age");
            location = preyData.getString("location");
            // getJSONObject("photo") throws when photo is missing, which ends this block through
            // the catch. The isNull checks cover a profile or url that is present but null, and
            // then preyAvatar stays empty.
            if (!preyData.getJSONObject("photo").isNull("profile") && !preyData.getJSONObject("photo").getJSONObject("profile").isNull("url")) {
                String photoPath = preyData.getJSONObject("photo").getJSONObject("profile").getString("url");
                preyAvatar = BuildConfig.APP_SERVER_URL + photoPath;
            }
            Log.w("socket", "hunt:spotted " + preyData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spotted screen is shown only while the app is in the foreground. Otherwise the prey
        // is kept only in the values saved above.
        if (Foreground.get().isForeground()) {
            MainActivity.spotted(preyData);
        }
    }

    /**
     * Starts the map at GameActivity.location. Any exception, such as a missing location or
     * activity state, shows the cancelled dialog instead.
     */
    public static void socketStartedMap() {
        try {
            GameActivity.startMap(GameActivity.location);
        } catch (Exception e) {
            GameActivity.showCanceledDialog();
            e.printStackTrace();
        }
    }

    /**
     * Passes the map update to GameActivity; failures are only logged.
     */
    public static void socketPlayMap(JSONObject playMapData) {
        try {
            Log.w("socket", "hunt:playMap " + playMapData);
            GameActivity.setPreyLocation(playMapData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
