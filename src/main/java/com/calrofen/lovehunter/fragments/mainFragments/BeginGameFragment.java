/*
 * Drives the hunt screen: it swaps between an action panel and a progress scroll view according to
 * the user's status from the server, starts or stops hunting, and schedules daily start and end
 * alarms. Views are kept in static fields filled by initViews, so the static methods setValues and
 * tryToStartHunt need onCreateView to have run first. A tap on start fetches the profile and asks
 * for a photo or a shot purchase when needed; otherwise it calls tryToStartHunt, which broadcasts
 * "start_hunt" when the work state and targets allow it, or reschedules the alarms when no photo
 * is set. cancelTimerForHunt and setTimerForHunt build the same two PendingIntents, with request
 * codes 0 and 1, so each can cancel what the other set. The stop button broadcasts the sleep and
 * stop intents and reschedules the alarms, and start and stop each lock the opposite button for
 * five seconds.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TimeUtils;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HLRealm;
import com.calrofen.lovehunter.helpers.HLSearchDisabler;
import com.calrofen.lovehunter.helpers.HLSearchEnabler;
import com.calrofen.lovehunter.helpers.HuntStateNotifications;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.otherLibraries.CircleProgress.CircleProgress;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Most state is static and shared by every instance and by outside callers, so the most recently
 * created view owns frameLayout, scrollView and actionText.
 */
public class BeginGameFragment extends Fragment {

    public static final String SLEEP_HUNT = "sleep_hunt";

    private static final String _TAG = "BeginGameFragment";
    private static final String TAG = "status user beginGameFr";
    private static FrameLayout gameStart;
    /**
     * frameLayout and scrollView are switched as a pair, one VISIBLE and the other GONE, except
     * where a branch touches only one of them.
     */
    public static LinearLayout frameLayout;
    private static TextView actionText;
    /**
     * Overwritten by every successful profile fetch in getUserFirstTime and tryToStartHunt.
     */
    public static HLUser currentUser;
    private CircleProgress progress;
    public static ScrollView scrollView;
    private FrameLayout gameStop;
    private TextView end_button_text;
    private static TextView start_button_text;

    /**
     * True between onCreate or onResume and onPause or onDetach; tryToStartHunt posts the
     * hunt-started notification only while this is false.
     */
    public static boolean isActive = false;
    /**
     * Kept so that timer callbacks, which run off the main thread, can post view changes with
     * runOnUiThread.
     */
    private static Activity activity;

    /**
     * Chooses the visible panel from the status string; "hunting" and any status outside the five
     * checked leave visibility unchanged. With no shots left, the action panel shows the buy_shots
     * text in both the limited and the unlimited case, and the start button later reads that text
     * back to open the purchase screen.
     */
    public static void setValues(Context context, HLUser user) {
        if (user.getShots() >= 1) {
            if (user.getStatus().equals("scanning")) {
                Log.w(TAG, "scanning");
                frameLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            } else if (user.getStatus().equals("spotted")) {
                Log.w(TAG, "spotted");
                frameLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            } else if (user.getStatus().equals("hunting")) {
                Log.w(TAG, "hunting");
            } else if (user.getStatus().equals("murdered")) {
                Log.w(TAG, "murdered");
                frameLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            } else if (user.getStatus().equals("sleeping")) {
                Log.w(TAG, "sleeping");
                frameLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }

        } else if (!user.isUnlimitedShots()) {
            frameLayout.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            actionText.setText(context.getString(R.string.buy_shots));
        } else {
            frameLayout.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.VISIBLE);
            actionText.setText(context.getString(R.string.buy_shots));
        }
    }

    /**
     * Initial load from onCreateView: it maps the profile response to an HLUser, stores it and
     * applies setValues. Exceptions from setValues, such as a view field not yet set, are caught
     * and printed, and errors without a message are dropped silently.
     */
    public static void getUserFirstTime() {

        RetrofitApiManager.getUserInfo()
                .subscribe((r) -> {
                    HLUser user = new ProfileResponseToHLUser().call(r);
                    try {
                        currentUser = user;
                        setValues(HLApplication.getInstance(), user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, (throwable) -> {
                    if (throwable == null || throwable.getMessage() == null) return;
                    Log.e("getUserInfo", throwable.getMessage());
                });
    }

    /**
     * A hunt starts only in the "start_time" work state with at least one of the love, flirtation
     * or friendship targets set. It then broadcasts "start_hunt", writes the user through HLRealm,
     * shows the progress view, cancels the alarms and notifies if the fragment is inactive.
     * Example: "start_time" with all three targets false only shows the check-targets toast and
     * leaves the views and alarms as they were.
     */
    public static void tryToStartHunt(Context context) {
        RetrofitApiManager.getUserInfo()
                .subscribe((r) -> {
                    HLUser user = new ProfileResponseToHLUser().call(r);

                    try {
                        currentUser = user;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // the default photo URL counts as no photo uploaded
                    String photo = currentUser.getPhoto();
                    if ((photo.equals("http://photo-host.example/") ? null : photo) != null) {
                        Log.v("hey", "I am here");
                        // Read once, so the three checks below all act on the same state.
                        String workState = TimeUtils.getWorkState();
                        if (workState.equals("start_time")) {
                            if(r.getTarget().getLove() || r.getTarget().getFlirtation() || r.getTarget().getFriendship()) {
                                Intent it = new Intent("start_hunt");
                                HLApplication.getInstance().sendBroadcast(it);
                                HLRealm.writeToRealmFromBundle(currentUser, ProfileFragment.executorForStart);
                            } else{
                                Toast.makeText(context,context.getResources().getString(R.string.check_some_target_to_hunt),Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The visibility changes run in their own try, so a failure on the static
                        // views does not skip the alarm cancel and notification below.
                        try {
                            if (workState.equals("start_time")) {
                                if(r.getTarget().getLove() || r.getTarget().getFlirtation() || r.getTarget().getFriendship()){
                                    frameLayout.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                }

                            } else {
                                frameLayout.setVisibility(View.VISIBLE);
                                scrollView.setVisibility(View.GONE);

                                Toast.makeText(context, context.getResources().getString(R.string.not_hunting_time), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Both alarms are cancelled once a hunt is started by hand;
                        // setTimerForHunt, for example from the stop button, schedules them again.
                        if (workState.equals("start_time") && (r.getTarget().getLove() || r.getTarget().getFlirtation() || r.getTarget().getFriendship())) {
                            cancelTimerForHunt(HLApplication.getInstance());
                            if (!isActive) {
                                HuntStateNotifications.huntStartedNotification(HLApplication.getInstance());
                            }
                        }
                    } else {
                        // Without a usable photo no hunt starts; the toast appears only while
                        // MainActivity is active, and in both cases the alarms are cancelled and
                        // set again for the next window.
                        if (MainActivity.isActive) {
                            Toast.makeText(HLApplication.getInstance(), HLApplication.getInstance().getString(R.string.upload_photo), Toast.LENGTH_LONG).show();
                            cancelTimerForHunt(HLApplication.getInstance());
                            setTimerForHunt(HLApplication.getInstance());
                        } else {
                            cancelTimerForHunt(HLApplication.getInstance());
                            setTimerForHunt(HLApplication.getInstance());
                        }
                    }
                }, (throwable) -> {
                    if (throwable == null || throwable.getMessage() == null) return;
                    Log.e("getUserInfo", throwable.getMessage());
                });
    }

    /**
     * Rebuilds the two PendingIntents with the same components and request codes as
     * setTimerForHunt. AlarmManager.cancel matches alarms by Intent equality, so these remove the
     * alarms set there even though FLAG_CANCEL_CURRENT creates new PendingIntent objects.
     */
    public static void cancelTimerForHunt(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intentStart = new Intent(context, HLSearchEnabler.class);
        Intent intentEnd = new Intent(context, HLSearchDisabler.class);

        PendingIntent pendingIntentStart =
                PendingIntent.getBroadcast(context, 0, intentStart,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntentEnd =
                PendingIntent.getBroadcast(context, 1, intentEnd,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pendingIntentStart);
        am.cancel(pendingIntentEnd);

    }

    /**
     * Cancels any pending pair first, then sets one RTC_WAKEUP alarm for HLSearchEnabler at the
     * start time and one for HLSearchDisabler at the end time. Each alarm fires once, so this
     * method must be called again to cover later days.
     */
    public static void setTimerForHunt(Context context) {

        Log.d(_TAG, "setTimerForHunt: ");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intentStart = new Intent(context, HLSearchEnabler.class);
        Intent intentEnd = new Intent(context, HLSearchDisabler.class);

        PendingIntent pendingIntentStart =
                PendingIntent.getBroadcast(context, 0, intentStart,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntentEnd =
                PendingIntent.getBroadcast(context, 1, intentEnd,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntentStart);
        am.cancel(pendingIntentEnd);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The hour comes from the current profile and the minute from local preferences; seconds
        // and milliseconds keep the current time's values.
        calendar.set(Calendar.HOUR_OF_DAY, HLApplication.currentProfile.getTimeRangeStart());
        calendar.set(Calendar.MINUTE, UsersLocalData.getStartTimeHuntM(context));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(System.currentTimeMillis());
        endCalendar.set(Calendar.HOUR_OF_DAY, HLApplication.currentProfile.getTimeRangeEnd());
        endCalendar.set(Calendar.MINUTE, UsersLocalData.getEndTimeHuntM(context));

        long longTimeStart = calendar.getTimeInMillis();
        long longTimeEnd = endCalendar.getTimeInMillis();

        // Equal start and end means an empty window: no alarm is set, and since both were
        // cancelled above, nothing stays scheduled.
        if (longTimeStart == longTimeEnd)
            return;

        if (System.currentTimeMillis() > longTimeStart) {
            // A time already passed today moves forward one day (INTERVAL_DAY). Example: at 22:00 a
            // 09:30 start becomes tomorrow's 09:30. Start and end are shifted on their own, so the
            // end alarm may fire before the start alarm.
            longTimeStart += AlarmManager.INTERVAL_DAY;
        }

        // Example: at 22:00 with an end of 21:00, the end moves to tomorrow's 21:00 while a 23:00
        // start stays today.
        if (System.currentTimeMillis() > longTimeEnd) {
            longTimeEnd += AlarmManager.INTERVAL_DAY;
        }

        // Since API 19, set may be batched or deferred by the system, so these alarms are not
        // exact.
        am.set(AlarmManager.RTC_WAKEUP, longTimeStart, pendingIntentStart);
        am.set(AlarmManager.RTC_WAKEUP, longTimeEnd, pendingIntentEnd);

        // Logs the minutes until each alarm using integer division, so 0 means under a minute.
        Log.d(_TAG, "setTimerForHuntStart: in N minutes: " + ((longTimeStart - System.currentTimeMillis()) / 1000 / 60));
        Log.d(_TAG, "setTimerForHuntEnd: in N minutes: " + ((longTimeEnd - System.currentTimeMillis()) / 1000 / 60));
    }

    /**
     * Marks the fragment active and starts the HLHelper timer; onDetach stops it, which keeps the
     * two calls paired over the fragment's attachment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        HLHelper.startTimer();
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        isActive = false;
        HLHelper.stopTimer();
        super.onDetach();
    }

    /**
     * initViews must run before initListeners, which sets a listener on gameStop, and before
     * getUserFirstTime, whose callback writes to the static views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_begin_game, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.play_hunt);

        initViews(view);
        initListeners(view);

        progress.startAnim();

        getUserFirstTime();

        return view;
    }

    /**
     * isActive follows visibility: onPause clears it and onResume sets it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Fills both the static and the instance view fields; the listeners still look gameStart and
     * start_button_text up again by id.
     */
    private void initViews(View view) {

        progress = (CircleProgress) view.findViewById(R.id.begin_game_progress);
        scrollView = (ScrollView) view.findViewById(R.id.main_game_view_progress);
        frameLayout = (LinearLayout) view.findViewById(R.id.main_game_action);
        gameStop = (FrameLayout) view.findViewById(R.id.main_game_stop);
        actionText = (TextView) view.findViewById(R.id.main_game_action_text);
        end_button_text = (TextView) view.findViewById(R.id.end_button_text);
        start_button_text = (TextView) view.findViewById(R.id.start_button_text);
        gameStart = (FrameLayout) view.findViewById(R.id.button_start_hunt);
    }

    private void initListeners(View view) {
        view.findViewById(R.id.button_start_hunt).setOnClickListener(v -> {

            RetrofitApiManager.getUserInfo()
                    .subscribe((r) -> {
                        // A null photo only shows a non-cancelable dialog whose OK button does
                        // nothing more; the default-photo check in tryToStartHunt applies only
                        // after this.
                        if (r.getPhoto()==null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
                            builder.setCancelable(false);
                            builder.setMessage(getActivity().getString(R.string.photo_request))
                                    .setPositiveButton(getActivity().getString(R.string.ok),
                                            (dialog, which) -> {
                                            })
                                    .show();
                        }else {
                            // The shot state is read back from the text that setValues wrote, so
                            // changing that string resource or how it is set affects this check.
                            if (actionText.getText().toString().equals(getString(R.string.buy_shots))) {
                                MainActivity.changeBuyShots(getActivity());
                            }else{
                                tryToStartHunt(getActivity());
                                HLHelper.checkGeo(getActivity());

                                // Stop stays unclickable with end_button_text visible for five
                                // seconds after a start, then both are restored on the UI thread.
                                view.findViewById(R.id.main_game_stop).setClickable(false);
                                view.findViewById(R.id.end_button_text).setVisibility(View.VISIBLE);
                                Observable.timer(5, TimeUnit.SECONDS).subscribe((t) -> {
                                    activity.runOnUiThread(() -> {
                                        view.findViewById(R.id.main_game_stop).setClickable(true);
                                        view.findViewById(R.id.end_button_text).setVisibility(View.INVISIBLE);
                                    });
                                });
                            }
                        }
                    }, (throwable) -> {
                    });


        });

        // The let-know action runs only when MainActivity hosts the fragment; other hosts ignore
        // the tap.
        view.findViewById(R.id.button_let_know).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).selectLetKnow();
            }
        });

        view.findViewById(R.id.button_voice_meetings).setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity(), R.style.dialog_theme)
                    .setMessage(getString(R.string.not_payed_voice_meetings))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        });

        // Sends the SLEEP_HUNT and "stop_hunting" broadcasts, then schedules the next window's
        // alarms using MainActivity's stored context rather than this fragment's.
        gameStop.setOnClickListener((v) -> {
            Intent intent = new Intent(SLEEP_HUNT);
            getActivity().sendBroadcast(intent);
            Intent it = new Intent("stop_hunting");
            getActivity().sendBroadcast(it);
            setTimerForHunt(MainActivity.MainActivityContext);

            // Mirrors the start lock: start stays unclickable for five seconds while
            // start_button_text is shown.
            view.findViewById(R.id.button_start_hunt).setClickable(false);
            view.findViewById(R.id.start_button_text).setVisibility(View.VISIBLE);
            Observable.timer(5, TimeUnit.SECONDS).subscribe((t) -> {
                activity.runOnUiThread(() -> {
                    view.findViewById(R.id.button_start_hunt).setClickable(true);
                    view.findViewById(R.id.start_button_text).setVisibility(View.INVISIBLE);

                });
            });

        });
    }
}
