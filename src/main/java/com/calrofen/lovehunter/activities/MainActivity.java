/*
 * Hosts the navigation drawer that the signed-in user moves around in, and routes launch intents
 * and pushes to the right section or to the hunt game screen. init builds the header and sections,
 * and then the profile photo decides which sections open normally and which ask for a photo first.
 * Hunt state comes from the server: getUserInfo, getUserState and the socket callback spotted turn
 * the status into a GameActivity launch with request code 124, and each return from it fetches the
 * state again. The photo flow runs from permission checks through the camera or gallery, then
 * UCrop, then upload. Static fields such as MainActivityContext, the section objects and the flags
 * let static helpers drive the current instance, so those helpers need onCreate and init to have
 * run first.
 */
package com.calrofen.lovehunter.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.FirebaseInstanceIDService;
import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.VoiceChatListFragment;
import com.calrofen.lovehunter.fragments.authFragments.VoiceAcquaintanceFragment;
import com.calrofen.lovehunter.fragments.mainFragments.AnnouncementFragment;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.fragments.mainFragments.BuyShotsFragment;
import com.calrofen.lovehunter.fragments.mainFragments.DescriptionFragment;
import com.calrofen.lovehunter.fragments.mainFragments.ListOfChatsFragment;
import com.calrofen.lovehunter.fragments.mainFragments.NearChatPagerFragment;
import com.calrofen.lovehunter.fragments.mainFragments.NearFragment;
import com.calrofen.lovehunter.fragments.mainFragments.NewsFragment;
import com.calrofen.lovehunter.fragments.mainFragments.PlacesFragment;
import com.calrofen.lovehunter.fragments.mainFragments.ProfileFragment;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.helpers.HLRealm;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.cookies.PersistentCookieStore;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialNavigationDrawer;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialSection;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialSectionListener;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.subscriptions.CompositeSubscription;

/**
 * Also takes runtime permission results; every request made here uses code 123.
 */
public class MainActivity extends MaterialNavigationDrawer<android.support.v4.app.Fragment> implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the subscriptions of checkState, initStateHunt and the avatar upload so that onDestroy
     * can drop them together, after which their callbacks are no longer delivered.
     */
    private CompositeSubscription subscription;

    /**
     * One shared listener, swapped onto the gated sections by disableSectionsIfNoPhoto and
     * replaced by the activity itself in enableSectionsOnPhotoUploaded.
     */
    MaterialSectionListener notAllowedListener = new PhotoRequiredListener(MainActivity.this);

    private static final String _TAG = "MainActivity";

    /**
     * Broadcast actions and extra keys: executorHunt sends SCAN_HUNT with LATITUDE and LONGITUDE
     * doubles, and initSocket sends START_HUNT with no extras.
     */
    public static final String DISCONNECT = "disconnect";
    public static final String SCAN_HUNT = "scan_hunt";
    public static final String START_HUNT = "start_hunt";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Static so the static navigation helpers can select them; addSections assigns them, so they
     * stay null until init runs.
     */
    private static MaterialSection game, letKnow, voiceMeetings, buyShots, news, adsHunter, near;
    public static MaterialSection profile;
    private MaterialSection chats, chats_near, description;
    /**
     * Set in onCreate; static helpers cast it to MaterialNavigationDrawer or Activity, so calling
     * them before any onCreate fails.
     */
    public static Context MainActivityContext;
    public static String videoRandomState;
    /**
     * Passes socket chat messages to ChatActivity while it is open; otherwise the message is not
     * passed on, and a "sleeping" profile status just returns early.
     */
    public static HLSocketManager.GetExec executor = new HLSocketManager.GetExec() {
        @Override
        public void getMessage(Object... args) {
            Log.w("get message", "success");
            if (ChatActivity.isActive) {
                ChatActivity.getMessageChat(args);
            } else {
                if (HLApplication.currentProfile.getStatus().equals("sleeping")) {
                    return;
                }
            }
        }
    };
    /**
     * Makes getUserInfo run its socket and FCM setup once per activity creation; onCreate resets
     * it to true.
     */
    private static boolean isFirstHunt = true;

    /**
     * buyButton names a pending purchase that onActivityResult carries out and then resets to "";
     * myStatus keeps the last status seen by getUserInfo or updateUserInfo.
     */
    public static String buyButton = "", myStatus, age;
    /**
     * Read by the camera result case 1337 as the UCrop source, and checked by changeOriginalAvatar
     * before it uploads.
     */
    public static Uri imageUri;
    public static TextView drawerName, drawerAge;
    public static CircleImageView drawerImage;
    /**
     * True from onCreate or onResume until onStop or onDestroy; getUserInfo's one-time setup runs
     * only while it is true.
     */
    public static boolean isActive = false;
    /**
     * Taken from the "isActiveGame" launch extra and used once by initSocket, which sets it back
     * to false.
     */
    public static boolean isActiveGame = false;
    /**
     * Taken from the "needToStartHunt" launch extra; startHuntIfNeed reads it after every profile
     * fetch in getUserInfo.
     */
    public static boolean enableHunt = false;

    /**
     * Only compared against zero: onResume sets it to 0 or 1 from the stored unread flag, and the
     * receiver and messageListener raise it.
     */
    public static int unreadChatCnt = 0;
    public android.support.v4.app.Fragment beginGameFragment;
    private ListOfChatsFragment friendsListOfChatsFragment;
    private ListOfChatsFragment nearListOfChatsFragment;
    private NearChatPagerFragment nearChatsPagerFragment;

    /**
     * Socket emitter callbacks may arrive off the main thread, so the badge update is posted with
     * runOnUiThread, where views may be touched.
     */
    private Emitter.Listener messageListener = args -> {
        unreadChatCnt = 1;
        MainActivity.this.runOnUiThread(() -> {
            MainActivity.this.setUnreadChatCounter();
        });
    };
    private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    /**
     * ListOfChatsAdapter's request code for the chat screen; its result refreshes both chat lists.
     * Permission requests here use 123 too, in their own namespace.
     */
    final int REQUEST_FOR_CHATS = 123;

    /**
     * Points at the most recently created instance, set at the start of onCreate.
     */
    public static MainActivity mainActivity;

    /**
     * Fetches the profile, maps it to HLUser and writes it to Realm with ProfileFragment's start
     * callback before it decides anything. Any exception from the write or the steps after it is
     * caught and skips the remaining steps, and network errors are only logged when they carry a
     * message.
     */
    public static void getUserInfo() {
        Log.d(_TAG, "getUserInfo: ");
        RetrofitApiManager.getUserInfo().subscribe(profileResponse -> {
            HLUser hlUser = new ProfileResponseToHLUser().call(profileResponse);
            myStatus = hlUser.getStatus();
            Log.d(_TAG, "getUserInfo: profileResponse");
            try {
                HLRealm.writeToRealmFromBundle(hlUser, ProfileFragment.executorForStart);

                // Example: the first call after onCreate with status "hunting" takes this branch,
                // so the socket and FCM setup run but getUserState does not; a later call with
                // "hunting" skips this branch and reaches getUserState through the else-if.
                if (isFirstHunt && isActive) {
                    isFirstHunt = false;
                    initSocket();
                    sendFcmIdToServer();

                    if (hlUser.getStatus().equals("scanning")) {
                        executorHunt();
                    }
                } else if (hlUser.getStatus().equals("spotted") || hlUser.getStatus().equals("hunting")
                        || hlUser.getStatus().equals("murdered")) {
                    getUserState(false);
                }
                // Runs after either branch on every successful fetch, including the first one.
                startHuntIfNeed(hlUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            if (error != null) {
                if (error.getMessage() != null) {
                    Log.e("getUserInfo", error.getMessage());
                }
            }
        });
    }

    /**
     * The same fetch and Realm write as getUserInfo, but with an empty write callback and no hunt,
     * socket or FCM follow-up; write failures are ignored.
     */
    public static void updateUserInfo() {
        RetrofitApiManager.getUserInfo().subscribe(profileResponse -> {
            HLUser hlUser = new ProfileResponseToHLUser().call(profileResponse);
            myStatus = hlUser.getStatus();
            Log.d(_TAG, "updateUserInfo: profileResponse");
            try {
                HLRealm.writeToRealmFromBundle(hlUser, (bundle) -> {
                });
            } catch (Exception e) {

            }


        }, error -> {
            if (error != null) {
                if (error.getMessage() != null) {
                    Log.e("getUserInfo", error.getMessage());
                }
            }
        });
    }

    /**
     * Registers with GCM on a worker thread and sends the result to the server from onPostExecute
     * on the main thread. If registration throws, the id stays "" and that empty string is still
     * saved and sent.
     */
    @SuppressLint("StaticFieldLeak")
    public static void getGcmId(final Context mContext) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String gcmId = "";

                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    if (gcm != null) {
                        gcmId = gcm.register(PROJECT_NUMBER);
                        Log.w("GCM", gcmId);
                    }
                } catch (Exception e) {
                    Log.e("Error", "getGcmId " + e.toString());
                    e.printStackTrace();
                }
                return gcmId;
            }

            // Saves the id locally first, then sends it in a profile edit that carries only the
            // GCM id.
            @Override
            protected void onPostExecute(String s) {
                Log.w("GCM", "Save gcm id into shared prefs");
                HawkStorage.saveGcmId(s);
                ProfileRequest profileRequest = new ProfileRequest();
                profileRequest.setGcmId(s);
                RetrofitApiManager.editProfile(profileRequest).
                        onErrorResumeNext(throwable -> {
                            return null;
                        }).
                        subscribe(profileResponse -> {
                        }, error -> {
                            if (error != null) {
                                if (error.getMessage() != null) {
                                    Log.e("editProfile", error.getMessage());
                                }
                            }
                        });
            }
        };
        task.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Sends the current Firebase token as the profile's gcm id.
     */
    private static void sendFcmIdToServer() {
        String fcmToken = FirebaseInstanceIDService.getToken();
        ProfileRequest profileRequest = new ProfileRequest();
        profileRequest.setGcmId(fcmToken);
        // retry(5) resubscribes up to five times after an error, so up to six requests are made
        // before the error reaches printStackTrace.
        RetrofitApiManager.editProfile(profileRequest)
                .retry(5)
                .subscribe(profileResponse -> {
                            Log.d(_TAG, "sendRegistrationToServer: fcmID: " + profileResponse.getFcmId());
                        },
                        Throwable::printStackTrace);
    }

    /**
     * Starts location updates only when HLMyLocation reports no active scan, so repeated calls do
     * not stack listeners. Each non-null fix goes out as an app-wide SCAN_HUNT broadcast; null
     * fixes are dropped.
     */
    public static void executorHunt() {
        if (!HLMyLocation.isActiveScan) {
            HLMyLocation.setUp(HLApplication.appContext, (context, location) -> {
                Log.d("MainActivity", "location executor in main activity");
                if (location != null) {
                    Intent i = new Intent(SCAN_HUNT);
                    i.putExtra(LATITUDE, location.getLatitude());
                    i.putExtra(LONGITUDE, location.getLongitude());
                    HLApplication.appContext.sendBroadcast(i);
                }

            }, 300000);
        }

    }

    /**
     * Builds the game screen from the socket payload of a spotted event. Any open GameActivity is
     * closed and location updates are stopped first. A missing name, age or _id throws
     * JSONException, which is caught, so no screen opens. Request code 124 makes onActivityResult
     * fetch the state again once the game screen returns.
     */
    public static void spotted(JSONObject jsonObject) {
        try {
            if (GameActivity.isActive) {
                GameActivity.finishActivity();
            }
            HLMyLocation.stopSubscribe();
            Intent goToGame = new Intent(MainActivityContext, GameActivity.class);
            Bundle bundle = new Bundle();
            LatLng latLng;
            String uri = null, name, age, id;
            name = jsonObject.getString("name");
            age = jsonObject.getString("age");
            id = jsonObject.getString("_id");
            // The photo URL is taken from photoOriginal.profile.url first.
            if (!jsonObject.isNull("photoOriginal")) {
                JSONObject photo = jsonObject.getJSONObject("photoOriginal");
                if (!photo.isNull("profile")
                        && !photo.getJSONObject("profile").isNull("url")) {
                    uri = photo.getJSONObject("profile").getString("url");
                }
            }
            // Falls back to photo.profile.url only when photoOriginal gave nothing. Example:
            // photoOriginal null and photo.profile.url "/p.jpg" produce MEDIA_SERVER_URL +
            // "/p.jpg".
            if (TextUtils.isEmpty(uri) && !jsonObject.isNull("photo")) {
                JSONObject photo = jsonObject.getJSONObject("photo");
                if (!photo.isNull("profile")
                        && !photo.getJSONObject("profile").isNull("url")) {
                    uri = photo.getJSONObject("profile").getString("url");
                }
            }
            if (!TextUtils.isEmpty(uri)) {
                bundle.putString("photo", BuildConfig.MEDIA_SERVER_URL + uri);
            }
            // Location is optional here; index 0 is read as latitude and index 1 as longitude.
            if (!jsonObject.isNull("location")) {
                JSONArray jsonArrayLoc = jsonObject.getJSONArray("location");
                latLng = new LatLng(jsonArrayLoc.getDouble(0), jsonArrayLoc.getDouble(1));
                bundle.putParcelable("location", latLng);
            }
            bundle.putString("name", name);
            bundle.putString("age", age);
            bundle.putString("_id", id);
            bundle.putString("status", "spotted");
            goToGame.putExtra("extra", bundle);
            ((Activity) MainActivityContext).startActivityForResult(goToGame, 124);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when the launch intent marked a game as active. It clears the flag, broadcasts
     * START_HUNT and swaps in a new BeginGameFragment under the game section.
     * commitAllowingStateLoss keeps the commit from throwing when it runs from a network callback
     * after the state was saved, at the cost of the change being lost on restore.
     */
    private static void initSocket() {
        if (isActiveGame) {
            isActiveGame = false;
            Intent i = new Intent(START_HUNT);
            MainActivityContext.sendBroadcast(i);
            ((MaterialNavigationDrawer) MainActivityContext).setSection(game);
            ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new BeginGameFragment())
                    .commitAllowingStateLoss();
            ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources().
                    getString(R.string.play), game, new Build());

        }
    }

    /**
     * The same three steps as the other static helpers: select the drawer section, replace the
     * main container, then update the title through setFrag.
     */
    private static void startProfileFragment() {
        ((MaterialNavigationDrawer) MainActivityContext).setSection(profile);
        ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new ProfileFragment())
                .commitAllowingStateLoss();
        ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources().
                getString(R.string.my_profile), profile, new Build());
    }

    /**
     * Shows a new BeginGameFragment rather than the one built in addSections, under the game
     * section and the play title.
     */
    private static void startGameFragment() {
        ((MaterialNavigationDrawer) MainActivityContext).setSection(game);
        ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new BeginGameFragment()).commitAllowingStateLoss();
        ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources().
                getString(R.string.play), game, new Build());
    }

    /**
     * Returns quietly when no MainActivity was ever created; otherwise it selects buyShots and
     * replaces the container with a new BuyShotsFragment.
     */
    public static void changeBuyShots(Context context) {
        if (MainActivityContext == null) {
            return;
        }
        ((MaterialNavigationDrawer) MainActivityContext).setSection(buyShots);
        ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new BuyShotsFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Follows the status the server sent with the prey (the cached myStatus may be behind it).
     * Only "murdered" also passes chatId.
     */
    public static void setStateHunt(Context context, HLUser user) {
        // The status comes from the user argument, not from the static myStatus. "scanning" and
        // "sleeping" only log, and any other unknown status does nothing. Only "spotted" closes an
        // open GameActivity before launching, and every launch uses request code 124.
        String myStatus = user.getStatus();
        Intent goToGame;
        if (myStatus.equals("scanning")) {
            Log.w("status user", "scanning");
            return;
        } else if (myStatus.equals("spotted")) {
            Log.w("status user", "spotted");
            if (GameActivity.isActive) {
                GameActivity.finishActivity();
                Log.d("GameActivity", "setStateHunt: finished game act");

            }
            goToGame = new Intent(context, GameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("status", "spotted");
            bundle.putString("photo", user.getPreferredPhoto());
            bundle.putString("name", user.getName());
            bundle.putString("age", String.valueOf(HLHelper.calculateAge(user.getDob())));
            bundle.putString("_id", user.getId());
            bundle.putParcelable("location", user.getLocation());
            goToGame.putExtra("extra", bundle);
            ((Activity) context).startActivityForResult(goToGame, 124);
        } else if (myStatus.equals("hunting")) {
            Log.w("status user", "hunting");
            goToGame = new Intent(context, GameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("status", "hunting");
            bundle.putString("photo", user.getPreferredPhoto());
            bundle.putString("name", user.getName());
            bundle.putString("age", String.valueOf(HLHelper.calculateAge(user.getDob())));
            bundle.putString("_id", user.getId());
            bundle.putParcelable("location", user.getLocation());
            goToGame.putExtra("extra", bundle);
            ((Activity) context).startActivityForResult(goToGame, 124);
        } else if (myStatus.equals("murdered")) {
            Log.w("status user", "murdered");
            goToGame = new Intent(context, GameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("status", "murdered");
            bundle.putString("photo", user.getPreferredPhoto());
            bundle.putString("name", user.getName());
            bundle.putString("age", String.valueOf(HLHelper.calculateAge(user.getDob())));
            bundle.putString("_id", user.getId());
            bundle.putString("chatId", user.getChatId());
            bundle.putParcelable("location", user.getLocation());
            goToGame.putExtra("extra", bundle);
            ((Activity) context).startActivityForResult(goToGame, 124);
        } else if (myStatus.equals("sleeping")) {
            Log.w("status user", "sleeping");
        }
    }

    /**
     * Fetches the hunt state and hands it to setStateHunt with the static context. Exceptions from
     * setStateHunt, such as a context that is not an Activity, are caught and printed.
     */
    public static void getUserState(boolean firstTry) {
        RetrofitApiManager.getStateHunt().map(new ProfileResponseToHLUser()).subscribe(hlUser -> {
            try {
                setStateHunt(MainActivityContext, hlUser);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, error -> {
            if (error != null) {
                if (error.getMessage() != null) {
                    Log.e("getUserState", error.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes the game fragment only while it marks itself active; onStop clears that flag, so
     * calls made while the activity is hidden do nothing.
     */
    public static void updateGameScreen() {
        try {
            if (BeginGameFragment.isActive) {
                BeginGameFragment.getUserFirstTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with enableHunt true, a status of "sleeping" starts the hunt attempt, while
     * "scanning" skips it.
     */
    private static void startHuntIfNeed(HLUser user) {
        if (enableHunt && !user.getStatus().equals("scanning")) {
            BeginGameFragment.tryToStartHunt(MainActivityContext);
        }
    }

    /**
     * Without RECORD_AUDIO it requests the permission with code 123, and
     * onRequestPermissionsResult then runs the same two branches. With the permission it acts on
     * the stored video type: "fromCreate" fetches the own profile id and creates a chat,
     * "fromConnect" joins the stored session id, and any other value does nothing.
     */
    public static void checkPerAudio(Activity activity) {
        String permission = Manifest.permission.RECORD_AUDIO;

        int grant = ContextCompat.checkSelfPermission(HLApplication.appContext,
                permission);

        if (grant != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 123);
        } else {
            // The stored session id is saved as the video session and marked as started from
            // "list" before the socket connects.
            String type = UsersLocalData.getCheckVideoType(HLApplication.appContext);

            if (type.equals("fromCreate")) {
                RetrofitApiManager.getUserInfo().
                        subscribe(profileResponse -> {
                            videoRandomState = "from_create";
                            UsersLocalData.saveCreatorChatId(AppService.context, "createdByMy");
                            HLSocketManager.createChat(profileResponse.getId());
                        }, error -> {
                            Log.d("MainActivity", "checkPerAudio: error: " + error.getMessage());
                            error.printStackTrace();
                        });
            } else if (type.equals("fromConnect")) {
                videoRandomState = "from_first_connect";
                UsersLocalData.saveCreatorChatId(AppService.context, "connected");
                String chatId = UsersLocalData.getConnectToChatSessionId(HLApplication.appContext);
                UsersLocalData.saveVideoSessionId(AppService.context, chatId);
                UsersLocalData.saveOnVideoChatFrom(AppService.context, "list");
                HLSocketManager.connectToVideoChat(chatId);
            }
        }
    }

    /**
     * Drops pending subscriptions and clears isActive before the base class tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        Log.w(_TAG, "onDestroy");
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        isActive = false;
        // Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mainActivityReceiver);
        super.onDestroy();
    }

    /**
     * Clearing both flags makes getUserInfo's one-time setup and updateGameScreen skip while the
     * activity is not visible.
     */
    @Override
    protected void onStop() {
        Log.w(_TAG, "onStop");
        isActive = false;
        BeginGameFragment.isActive = false;
        super.onStop();
    }

    /**
     * Each resume re-checks the photo to gate sections. A spotted status forces the game screen.
     * Otherwise the notification extras of the launch intent are routed once, then removed.
     */
    @Override
    protected void onResume() {
        Log.w(_TAG, "onResume");
        super.onResume();
        isActive = true;
        // The response arrives later, so the badge below is already set when the photo gate and
        // the routing run.
        RetrofitApiManager.getUserInfo().subscribe(profileResponse -> {
            if (profileResponse.getPhoto() == null) {
                disableSectionsIfNoPhoto();
            } else {
                enableSectionsOnPhotoUploaded();
            }
            if (profileResponse.getStatus().equals("spotted")) {
                startGameFragment();
                initStateHunt();
            } else {

                // fromHunt and fromMessage stay in the intent, but they are only read behind
                // fromNotification, so later resumes do not act on them.
                if (getIntent().getBooleanExtra("fromNotification", false)) {
                    getIntent().removeExtra("fromNotification");
                    if (getIntent().getBooleanExtra("fromHunt", false)) {
                        checkState();
                    } else if (getIntent().getBooleanExtra("fromMessage", false)) {
                        startChat(getIntent().getStringExtra("extra"));
                    }

                }

            }
        }, error -> {
        });

        // The stored flag overrides counts added by the receiver: if the flag is false,
        // unreadChatCnt becomes 0 even after three pushes while the activity was hidden.
        boolean hasUnread = UsersLocalData.getHasUnreadMes(this);

        if (hasUnread) {
            unreadChatCnt = 1;
        } else {
            unreadChatCnt = 0;
        }
        setUnreadChatCounter();
        setChatRequestsCounter();
    }

    /**
     * The order matters: subscription must exist before checkState or the upload can add to it,
     * and MainActivityContext and isActive must be set before any static helper or getUserInfo
     * uses them. The receiver registered here is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(_TAG, "onCreate");
        Intent startIntent = getIntent();

        // isFirstHunt is reset below so each new instance repeats the socket and FCM setup once.
        mainActivity = this;
        subscription = new CompositeSubscription();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setCountHunter();

        Utils.saveRegisterState(this, "finish_state");
        isFirstHunt = true;

        MainActivityContext = this;
        isActive = true;

        FirebaseUtil.getUserData(RetrofitApiManager.getUserId(), this);

        // A prey spotted while the app was in the background is replayed from the stored JSON and
        // photo as a "canceled" game screen.
        if (UsersLocalData.getSpottedWhenBackground(MainActivityContext).equals("yes")) {
            String jsonResponse = UsersLocalData.getPreyJSON(MainActivityContext);
            String photo = UsersLocalData.getJSONPhoto(MainActivityContext);

            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                Intent goToGame;
                if (GameActivity.isActive) {
                    GameActivity.finishActivity();
                }
                goToGame = new Intent(this, GameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("status", "canceled");
                bundle.putString("photo", photo);
                bundle.putString("name", jsonObject.getString("name"));
                bundle.putString("age", jsonObject.getString("age"));
                bundle.putString("_id", jsonObject.getString("_id"));
                // Unlike spotted, location is required here: a missing array throws JSONException,
                // which is caught, and no game screen opens.
                JSONArray jsonArrayLoc = jsonObject.getJSONArray("location");
                LatLng latLng = new LatLng(jsonArrayLoc.getDouble(0), jsonArrayLoc.getDouble(1));
                bundle.putParcelable("location", latLng);
                goToGame.putExtra("extra", bundle);
                startActivityForResult(goToGame, 124);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // These extras are read once per creation; isActiveGame and enableHunt are used later by
        // initSocket and startHuntIfNeed when getUserInfo runs.
        String buyShotType = startIntent.getStringExtra("start buy");
        isActiveGame = startIntent.getBooleanExtra("isActiveGame", false);
        enableHunt = startIntent.getBooleanExtra("needToStartHunt", false);
        Log.v("needToEnableHunt", "need to enable hunt: " + enableHunt);

        setListeners();
        // A direct fromMessage launch opens the people-you-met chat list at once; the "extra"
        // string it passes is not used by startChat.
        if (startIntent.getBooleanExtra("fromMessage", false)) {
            startChat(startIntent.getStringExtra("extra"));
        }

        Bundle args = startIntent.getBundleExtra("extra");
        if (args != null) {
            String typeNotification = args.getString("firebase_not");
            if (typeNotification != null) {
                if (typeNotification.equals("attract_hunters")) {

                }
            }
        }

        if (startIntent.getBooleanExtra("FromLogin", false)) {
            closeDrawer();
        }

        // Only the value "buy" opens the shop; MainActivityContext is already set above, so
        // changeBuyShots does not return early.
        if (buyShotType != null) {
            if (buyShotType.equals("buy")) {
                changeBuyShots(MainActivity.this);
            }
        }
        // Forty seconds after creation, the hunt timer in BeginGameFragment is started with this
        // activity.
        Completable.timer(40, TimeUnit.SECONDS).
                subscribe(() -> {
                    BeginGameFragment.setTimerForHunt(MainActivity.this);
                });

        // From here on, foreground pushes reach ForegroundNotificationReceiver until onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FOREGROUND_NOTIFICATION_FROM_SERVER");
        registerReceiver(mainActivityReceiver, intentFilter);

        // A missing extra becomes "" because a switch on a null String throws
        // NullPointerException; unknown values fall through without action.
        String screen = startIntent.getStringExtra("screenState");
        if (screen == null) {
            screen = "";
        }
        switch (screen) {
            case "newnear_message":
                startChatNear(null);
                break;
            case "new_message":
                startChat(null);
                break;
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreate registers it and holds this
     * instance.
     */
    BroadcastReceiver mainActivityReceiver = new ForegroundNotificationReceiver(MainActivity.this);


    /**
     * Asks the server for the hunt state; only "spotted" goes on, and initStateHunt then fetches
     * the state a second time before it launches the game.
     */
    private void checkState() {
        subscription.add(RetrofitApiManager.getStateHunt().map(new ProfileResponseToHLUser())
                .subscribe(hlUser -> {
                    if (hlUser.getStatus().equals("spotted")) {
                        initStateHunt();
                    }

                }, error -> {
                    // On a failure that carries a message, the game section is shown instead;
                    // failures without a message change nothing.
                    if (error != null) {
                        if (error.getMessage() != null) {
                            Log.e("getUserState", error.getMessage());

                            ((MaterialNavigationDrawer) MainActivityContext).setSection(game);
                            ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new BeginGameFragment())
                                    .commitAllowingStateLoss();
                            ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources().
                                    getString(R.string.play), game, new Build());
                        }
                    }
                }));
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * for.
     */
    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called by the drawer base class to fill the drawer; sections exist only after this, and
     * every method that touches them relies on that.
     */
    @Override
    public void init(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because setDrawerHeaderCustom attaches it; the static drawer
        // views are captured from it first.
        View header = inflater.inflate(R.layout.drawer_header, null);

        setViewsOfDrawer(header);

        setDrawerHeaderCustom(header);
        setDrawerBackgroundColor(getResources().getColor(R.color.main_color));

        // Sections are built last, after the header is in place.
        addSections();
    }

    /**
     * Always launches the game screen as "spotted", whatever status the server returns, closing
     * any open GameActivity first and passing chatId. The result returns with code 124.
     */
    private void initStateHunt() {
        subscription.add(RetrofitApiManager.getStateHunt().map(new ProfileResponseToHLUser())
                .subscribe(hlUser -> {
                    if (GameActivity.isActive) {
                        GameActivity.finishActivity();
                    }
                    Intent goToGame = new Intent(MainActivity.this, GameActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "spotted");
                    bundle.putString("photo", hlUser.getPreferredPhoto());
                    bundle.putString("name", hlUser.getName());
                    bundle.putString("age", String.valueOf(HLHelper.calculateAge(hlUser.getDob())));
                    bundle.putString("_id", hlUser.getId());
                    bundle.putString("chatId", hlUser.getChatId());
                    bundle.putParcelable("location", hlUser.getLocation());
                    goToGame.putExtra("extra", bundle);
                    startActivityForResult(goToGame, 124);
                }, error -> {
                    if (error != null) {
                        if (error.getMessage() != null) {
                            Log.e("getUserState", error.getMessage());
                        }
                    }
                }));
    }

    /**
     * Selects the chats section, shows a new ListOfChatsFragment in "people you met" mode and sets
     * the title; the name argument is not read.
     */
    private void startChat(String name) {
        setSection(chats);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, ListOfChatsFragment.newInstance("CHAT_WITH_PEOPLE_YOU_MET")).commitAllowingStateLoss();
        setFrag(getResources().getString(R.string.friendship_hunters),
                chats, new Build());
    }

    /**
     * Shows a ListOfChatsFragment in nearby mode, although the chats_near section itself was built
     * with a NearChatPagerFragment.
     */
    private void startChatNear(String name) {
        setSection(chats_near);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, ListOfChatsFragment.newInstance("CHAT_WITH_PEOPLE_NEARBY")).commitAllowingStateLoss();
        setFrag(getResources().getString(R.string.chat_with_ppl_nearby),
                chats_near, new Build());
    }

    /**
     * Stored in static fields so that changePhoto and other screens can load the avatar and texts
     * into the drawer header.
     */
    private void setViewsOfDrawer(View header) {
        drawerAge = (TextView) header.findViewById(R.id.main_drawer_age);
        drawerName = (TextView) header.findViewById(R.id.main_drawer_name);
        drawerImage = (CircleImageView) header.findViewById(R.id.main_drawer_photo);
    }

    /**
     * Builds every section with its fragment, keeping references to the friends chat list and the
     * near pager for later refreshes.
     */
    private void addSections() {
        beginGameFragment = new BeginGameFragment();
        chats = newSectionWithRealColor(getString(R.string.friendship_hunters), R.drawable.cloud_icon, friendsListOfChatsFragment = ListOfChatsFragment.newInstance("CHAT_WITH_PEOPLE_YOU_MET"));
        game = newSectionWithRealColor(getString(R.string.play), R.drawable.target_icon, beginGameFragment);
        buyShots = newSectionWithRealColor(getString(R.string.buy_shots), R.drawable.bank_icon, new BuyShotsFragment());
        profile = newSectionWithRealColor(getString(R.string.my_profile), R.drawable.profile_icon, new ProfileFragment());
        adsHunter = newSectionWithRealColor(getString(R.string.place_for_hunting), R.drawable.point_icon, new PlacesFragment());
        near = newSectionWithRealColor(getString(R.string.near), R.drawable.near_people_icon, new NearFragment());
        chats_near = newSectionWithRealColor(getString(R.string.chat_with_ppl_nearby), R.drawable.chat_near_people_icon, nearChatsPagerFragment = NearChatPagerFragment.newInstance());
        news = newSectionWithRealColor(getString(R.string.news_string), R.drawable.ic_news_list, new NewsFragment());
        description = newSectionWithRealColor(getString(R.string.description), R.drawable.document_icon, new DescriptionFragment());
        letKnow = newSectionWithRealColor(getString(R.string.let_know), R.drawable.ic_chat_white_36dp, new AnnouncementFragment());
        voiceMeetings = newSectionWithRealColor(getString(R.string.voice_meetings), R.drawable.ic_record_voice_over_white_36dp, new VoiceChatListFragment());
        // The order of the addSection calls is the order of the drawer entries, from profile first
        // to adsHunter last.
        addSection(profile);
        addSection(description);
        addSection(game);
        addSection(chats);
        addSection(near);
        addSection(chats_near);
        addSection(letKnow);
        addSection(voiceMeetings);
        addSection(buyShots);
        addSection(news);
        addSection(adsHunter);

        // Logout entry is only offered in debug builds
        if (BuildConfig.BUILD_TYPE.contains("debug")) {
            MaterialSection logout = newSectionWithRealColor("Выйти", android.R.drawable.ic_menu_close_clear_cancel, new Intent());
            // Removes the token, the cookies and the default shared preferences (commit writes
            // synchronously) before finishAffinity closes the activities in this task.
            logout.setOnClickListener(section -> {
                HawkStorage.removeToken();
                new PersistentCookieStore(MainActivity.this).removeAll();
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().clear().commit();
                finishAffinity();
            });
            addSection(logout);
        }
    }

    /**
     * Seven sections are gated; profile, description, news and adsHunter stay reachable so the
     * user can still upload a photo. Calling this before init throws, because the sections are
     * still null.
     */
    final void disableSectionsIfNoPhoto() {
        game.setOnClickListener(notAllowedListener);
        chats.setOnClickListener(notAllowedListener);
        chats_near.setOnClickListener(notAllowedListener);
        near.setOnClickListener(notAllowedListener);
        letKnow.setOnClickListener(notAllowedListener);
        voiceMeetings.setOnClickListener(notAllowedListener);
        buyShots.setOnClickListener(notAllowedListener);
    }

    /**
     * Gives the gated sections the activity's own drawer click handling back; running it again is
     * harmless since it only sets the same listener.
     */
    final void enableSectionsOnPhotoUploaded() {
        game.setOnClickListener(MainActivity.this);
        chats.setOnClickListener(MainActivity.this);
        chats_near.setOnClickListener(MainActivity.this);
        near.setOnClickListener(MainActivity.this);
        letKnow.setOnClickListener(MainActivity.this);
        voiceMeetings.setOnClickListener(MainActivity.this);
        buyShots.setOnClickListener(MainActivity.this);
    }

    /**
     * Shows an exact count on the nearby chats entry; the null check covers calls made before
     * init.
     */
    public void setChatRequestsCounter(int count) {
        if (chats_near != null) {
            chats_near.setNotifications(count);
        }
    }

    /**
     * Counts the pending invites from the server on every call, for example on each onResume, and
     * shows that number.
     */
    public void setChatRequestsCounter() {
        if (chats_near != null) {
            RetrofitApiManager.getListOfInvites().subscribe(listOfInvite -> {
                        chats_near.setNotifications(listOfInvite.getPendingInvites().size());
                    }
                    , Throwable::printStackTrace);
        }
    }

    /**
     * Shows a number on the chats entry, unlike the no-argument overload, which only shows a
     * marker.
     */
    public void setUnreadChatCounter(int count) {
        if (chats != null) {
            chats.setNotifications(count);
        }
    }

    /**
     * Example: unreadChatCnt 3 shows "!" and 0 clears the text, so the badge never shows the real
     * count.
     */
    public void setUnreadChatCounter() {
        if (chats != null) {
            if (unreadChatCnt > 0) {
                chats.setNotificationsText("!");
            } else {
                chats.setNotificationsText("");
            }
        }
    }

    /**
     * Attaches empty click handlers to the language and instruction views that the drawer base
     * class provides.
     */
    private void setListeners() {
        languageTextView.setOnClickListener((v) -> {
        });
        instructionTextView.setOnClickListener(v -> {
        });
    }

    /**
     * Handles the 1234 result: the "response" string is JSON whose profile.url, prefixed with
     * MEDIA_SERVER_URL, becomes the avatar shown in the profile header and the drawer. Any missing
     * key or load failure is caught, and the sections then stay as they were.
     */
    private void changePhoto(Bundle data) {
        try {
            Log.w("changeAvatar", "success");
            JSONObject jsonAvatar = new JSONObject(data.getString("response"));
            String avatar = BuildConfig.MEDIA_SERVER_URL + jsonAvatar.getJSONObject("profile").getString("url");
            HLApplication.currentProfile.setPhoto(avatar);
            Picasso.with(this).load(avatar).fit().centerCrop().placeholder(R.drawable.placeholder).into(ProfileFragment.photoTop);
            Picasso.with(this).load(avatar).fit().centerCrop().placeholder(R.drawable.placeholder).into(drawerImage);

            enableSectionsOnPhotoUploaded();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fragment or purchase dispatch runs first, and the request-code switch below then runs
     * for every result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // BuyShotsFragment gets the result directly, which also skips the pending-purchase
        // handling below.
        android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (frag instanceof BuyShotsFragment) {
            frag.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // A pending purchase is carried out once and then cleared; "" or any other value does
            // nothing.
            switch (buyButton) {
                case "hunter":
                    BuyShotsFragment.buyHunterSignal(this, "map");
                    buyButton = "";
                    break;

                case "announcements":
                    BuyShotsFragment.buyAnnoun(this);
                    buyButton = "";
                    break;
                case "video":
                    BuyShotsFragment.buyVideo(this);
                    buyButton = "";
                    break;

                case "all":
                    BuyShotsFragment.buyAll(this);
                    buyButton = "";
                    break;
            }
        }
        Log.w("photoUri", "onActivityResult " + resultCode);
        // 1337 is the camera capture, cropped from imageUri, and 1338 is the gallery pick, cropped
        // from the returned data URI; both only crop on RESULT_OK.
        switch (requestCode) {
            case 1337:
                if (resultCode == MainActivity.this.RESULT_OK) {
                    // Example name: "hl_<manufacturer>_<product>_<yyyyMMdd-HHmmss>", with spaces
                    // changed to underscores, saved as a .jpeg in the app cache directory.
                    String photoName = "hl_" + Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + new SimpleDateFormat("yyyyMMdd'-'HHmmss", Locale.getDefault()).format(new Date());
                    photoName = photoName.replaceAll(" ", "_");
                    Uri destinationUri = Uri.fromFile(new File(this.getCacheDir(), photoName + ".jpeg"));
                    advancedConfig(basisConfig(UCrop.of(MainActivity.imageUri, destinationUri)))
                            .start(MainActivity.this);
                }
                break;
            case 1338:
                if (resultCode == MainActivity.this.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    String photoName = "hl_" + Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + new SimpleDateFormat("yyyyMMdd'-'HHmmss", Locale.getDefault()).format(new Date());
                    photoName = photoName.replaceAll(" ", "_");
                    Uri destinationUri = Uri.fromFile(new File(this.getCacheDir(), photoName + ".jpeg"));
                    advancedConfig(basisConfig(UCrop.of(selectedImage, destinationUri)))
                            .start(MainActivity.this);
                }
                break;
            // Reads UCrop's output, starts the upload and shows the cropped file locally at once;
            // any exception while reading or showing it produces the error dialog.
            case UCrop.REQUEST_CROP:
                try {
                    final Uri resultUri = UCrop.getOutput(data);
                    changePhoto(resultUri);
                    Picasso.with(this).load(resultUri).fit().centerCrop().placeholder(R.drawable.placeholder).into(ProfileFragment.photoTop);
                    Picasso.with(this).load(resultUri).fit().centerCrop().placeholder(R.drawable.placeholder).into(drawerImage);
                } catch (Exception ex) {
                    HLHelper.showDialog(this, getString(R.string.error));
                    ex.printStackTrace();
                }
                break;
            // Refreshes whichever chat lists exist, whatever the result code.
            case REQUEST_FOR_CHATS:
                if (friendsListOfChatsFragment != null) {
                    friendsListOfChatsFragment.updateChatsFromAnotherThread(this);
                }
                if (nearListOfChatsFragment != null) {
                    nearListOfChatsFragment.updateChatsFromAnotherThread(this);
                }
                break;
            // Only a RESULT_OK return carries the "args" bundle that changePhoto(Bundle) reads.
            case 1234:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("args");
                    changePhoto(bundle);
                }
                break;
            // Every return from the game screen fetches the state again, which can open the game
            // once more if the status is still spotted, hunting or murdered.
            case 124:
                getUserState(true);
                break;
        }
    }

    /**
     * Opens the URI read-only, decodes a bitmap from the descriptor and closes the descriptor
     * after decoding.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Fixes the crop to a 1:1 square.
     */
    private UCrop basisConfig(@NonNull UCrop uCrop) {
        return uCrop.withAspectRatio(1, 1);
    }

    /**
     * Saves the crop as JPEG at quality 90 and colors the crop screen with the app's main and
     * accent colors.
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.main_color));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.main_color));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));
        return uCrop.withOptions(options);
    }

    /**
     * Decodes the cropped image twice and makes two uploads: the original-avatar upload runs on
     * its own, while the avatar upload shows a progress dialog and is tracked in subscription.
     * Decoding errors that are OutOfMemoryError or IOException show a toast instead.
     */
    private void changePhoto(Uri resultUri) {
        try {
            final ProgressDialog dialog = new ProgressDialog(this);
            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
            RetrofitApiManager.changeUserOriginalAvatar(HLHelper.getFileFromBitmap(this, originalBitmap))
                    .subscribe(profileResponse -> {
                            },
                            throwable -> {
                                throwable.printStackTrace();
                            });
            // doOnSubscribe shows the dialog when the request starts, and doOnTerminate dismisses
            // it on success or on error.
            final Activity activity = MainActivity.this;
            subscription.add(RetrofitApiManager.changeUserAvatar(HLHelper.getFileFromBitmap(this, MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri)))
                    .doOnSubscribe(() -> {
                        dialog.setIndeterminate(true);
                        dialog.setInverseBackgroundForced(false);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setMessage(activity.getString(R.string.loading));
                        dialog.show();
                    })
                    .doOnTerminate(() -> {
                        dialog.dismiss();
                    })
                    .subscribe(profileResponse -> {
                        // A successful upload marks this activity's result OK, sends the file
                        // again through changeOriginalAvatar and opens the gated sections.
                        activity.setResult(RESULT_OK, new Intent());

                        changeOriginalAvatar(resultUri);
                        enableSectionsOnPhotoUploaded();

                    }, error -> {
                        if (error != null) {
                            if (error.getMessage() != null) {
                                Log.e("changeUserAvatar", error.getMessage());
                            }
                        }
                    }));

        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.out_of_memory_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Decodes and uploads on a new thread so the main thread does not wait for bitmap decoding. It
     * returns at once while no camera imageUri is set, and any exception or OutOfMemoryError on
     * that thread is only printed.
     */
    private void changeOriginalAvatar(Uri resultUri) {
        final Activity activity = MainActivity.this;
        new Thread(() -> {
            try {
                if (MainActivity.imageUri == null)
                    return;
                RetrofitApiManager.changeUserAvatar(HLHelper.getFileFromBitmap(activity,
                        MediaStore.Images.Media.getBitmap(activity.getContentResolver(), resultUri)))
                        .subscribe(profileResponse -> {
                                },
                                throwable -> {
                                    throwable.printStackTrace();
                                });
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Stores the settings' small radius as a string in HLConst.distance, so a radius of 500
     * becomes "500".
     */
    private void setCountHunter() {
        RetrofitApiManager.getSettings()
                .subscribe(settingsResponse -> {
                    HLConst.distance = String.valueOf(settingsResponse.getSmallRadius());
                }, error -> {
                    if (error != null) {
                        if (error.getMessage() != null) {
                            Log.e("settingsResponse", error.getMessage());
                        }
                    }
                });
    }

    /**
     * Without storage read permission it only asks, and onRequestPermissionsResult opens the
     * picker after a grant; otherwise it opens the gallery picker with code 1338.
     */
    public void checkPerStore() {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";

        int grant = ContextCompat.checkSelfPermission(this, permission);

        if (grant != PackageManager.PERMISSION_GRANTED) {

            String[] permission_list = new String[1];
            permission_list[0] = permission;
            ActivityCompat.requestPermissions(this, permission_list, 123);
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 1338);
        }
    }

    /**
     * Without the camera permission it only asks, and onRequestPermissionsResult takes the photo
     * after a grant; otherwise it takes the photo at once.
     */
    public void checkPerCam() {
        String permission = Manifest.permission.CAMERA;

        int grant = ContextCompat.checkSelfPermission(this, permission);

        if (grant != PackageManager.PERMISSION_GRANTED) {

            String[] permission_list = new String[1];
            permission_list[0] = permission;
            ActivityCompat.requestPermissions(this, permission_list, 123);
        } else {
            HLHelper.takePhoto(this);
        }
    }

    /**
     * Asks for both permissions only when both are missing.
     */
    public void checkPerAndTakePict() {
        String permission1 = "android.permission.READ_EXTERNAL_STORAGE";
        String permission2 = Manifest.permission.CAMERA;

        int grantRead = ContextCompat.checkSelfPermission(this, permission1);
        int grantCamera = ContextCompat.checkSelfPermission(this, permission2);

        // Example: storage granted and camera not granted skips the request and calls editPhotoM
        // directly.
        if (grantRead != PackageManager.PERMISSION_GRANTED && grantCamera != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[2];
            permission_list[0] = permission1;
            permission_list[1] = permission2;
            ActivityCompat.requestPermissions(this, permission_list, 123);
        } else {
            HLHelper.editPhotoM(this, this);
        }
    }

    /**
     * Code 123 is shared by the audio, storage, camera and combined requests, so the permission
     * names in the result tell them apart. An empty result, as from a cancelled request, passes
     * none of the length checks and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 123:
                int grantResult = grantResults.length;
                int audio = -1;

                // If RECORD_AUDIO appeared more than once, the last index would win.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        audio = i;
                    }
                }
                if (audio != -1) {
                    // This repeats checkPerAudio's granted branch, reading the stored video type
                    // again.
                    if ((grantResults.length > 0) && (grantResults[audio]
                            == PackageManager.PERMISSION_GRANTED) && permissions[audio].
                            equals(Manifest.permission.RECORD_AUDIO)) {
                        String type = UsersLocalData.getCheckVideoType(MainActivityContext);

                        if (type.equals("fromCreate")) {
                            RetrofitApiManager.getUserInfo()
                                    .subscribe(profileResponse -> {
                                        videoRandomState = "from_create";
                                        UsersLocalData.saveCreatorChatId(AppService.context, "createdByMy");
                                        HLSocketManager.createChat(profileResponse.getId());
                                    }, error -> {

                                    });
                        } else if (type.equals("fromConnect")) {
                            videoRandomState = "from_first_connect";
                            UsersLocalData.saveCreatorChatId(AppService.context, "connected");
                            String chatId = UsersLocalData.getConnectToChatSessionId(MainActivityContext);
                            UsersLocalData.saveVideoSessionId(AppService.context, chatId);
                            UsersLocalData.saveOnVideoChatFrom(AppService.context, "list");
                            HLSocketManager.connectToVideoChat(chatId);
                        }
                    }
                }
                // A two-entry result comes only from checkPerAndTakePict and goes straight to
                // editPhotoM; single-entry results are matched on their first permission name.
                if (grantResult == 2) {
                    HLHelper.editPhotoM(this, this);
                } else if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) && permissions[0].
                        equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 1338);
                } else if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) && permissions[0].
                        equals(Manifest.permission.CAMERA)) {
                    HLHelper.takePhoto(this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Selects the voice meetings section and shows a new VoiceAcquaintanceFragment, going through
     * the static context instead of this instance.
     */
    public void selectVoiceMeetings() {
        ((MaterialNavigationDrawer) MainActivityContext).setSection(voiceMeetings);
        ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager()
                .beginTransaction().replace(R.id.main_container, new VoiceAcquaintanceFragment())
                .commitAllowingStateLoss();
        ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources()
                        .getString(R.string.play), game, new Build());
    }

    /**
     * Selects the announcement section and shows a new AnnouncementFragment with the let_know
     * title, again through the static context.
     */
    public void selectLetKnow() {
        ((MaterialNavigationDrawer) MainActivityContext).setSection(letKnow);
        ((MaterialNavigationDrawer) MainActivityContext).getSupportFragmentManager()
                .beginTransaction().replace(R.id.main_container, new AnnouncementFragment())
                .commitAllowingStateLoss();
        ((MaterialNavigationDrawer) MainActivityContext).setFrag(MainActivityContext.getResources()
                        .getString(R.string.let_know), game, new Build());
    }

}
