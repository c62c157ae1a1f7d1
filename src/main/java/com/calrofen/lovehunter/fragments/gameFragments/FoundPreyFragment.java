/*
 * Shows the found prey's name, age and photo from GameActivity's static fields and lets the user
 * stop hunting, dismiss this prey, or start catching it. Stop and dismiss both call reject first,
 * which stores the prey location state as "no" and rejects the hunt. They then send their
 * broadcasts and restart the hunt timer through BeginGameFragment. Catching clears notifications,
 * waits for a location fix and broadcasts START_MAP_HUNT to this app's package, with the
 * coordinates when a fix exists. countPressed and subscription carry the catch state from the
 * clicks to onStop and onDestroy, which release the location requests.
 */
package com.calrofen.lovehunter.fragments.gameFragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.helpers.HLNotificationManager;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.squareup.picasso.Picasso;

import rx.Subscription;

public class FoundPreyFragment extends Fragment {

    private static final String _TAG = "FoundPreyFragment";

    /**
     * These are the extra keys and broadcast action used by the catch button; receivers read the
     * coordinates under LATITUDE and LONGITUDE.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String START_MAP_HUNT = "start_map_hunt";
    /**
     * Holds the single-fix request made by a sixth or later catch press; each such press replaces
     * it, and onStop unsubscribes whatever it holds at that point.
     */
    public Subscription subscription;

    /**
     * flag to not allow user many times press this button
     */
    private int countPressed;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_game_founded_prey, container, false);
        // Each new view starts the catch count over at 0. Only a count of 0 takes the first-press
        // path below, so presses 2 to 5 do nothing beyond clearing notifications, and from the
        // sixth press on each press requests a single fix.
        countPressed = 0;
        final FrameLayout animationView = (FrameLayout) result.findViewById(R.id.game_founded_view);
        // The empty listener makes the overlay clickable, so touches on it are consumed instead of
        // reaching views behind it while it is visible.
        animationView.setOnClickListener(view -> {

        });

        final FoundPreyFragment fragment = this;
        result.findViewById(R.id.stop_hunting).setOnClickListener(view -> {
            // Declining only closes the dialog; confirming ends the hunt with the stop_hunting and
            // sleep_hunt pair rather than the start_hunt used by dismiss.
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(R.string.are_you_sure)
                    .setMessage(R.string.reject_and_stop_hunt)
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Reject runs before the broadcasts, so the stored prey state is already
                        // "no" when receivers react to stop_hunting, which sends hunt:cancel.
                        fragment.reject();
                        Intent intent = new Intent("stop_hunting");
                        fragment.getActivity().sendBroadcast(intent);
                        Intent intent1 = new Intent("sleep_hunt");
                        fragment.getActivity().sendBroadcast(intent1);
                        BeginGameFragment.setTimerForHunt(fragment.getActivity());
                        dialog.dismiss();
                    })
                    .show();
        });
        result.findViewById(R.id.founded_prey_dismiss).setOnClickListener(view -> {
            // Dismissing skips the confirmation: it rejects this prey, broadcasts start_hunt and
            // restarts the hunt timer.
            fragment.reject();
            Intent intent = new Intent("start_hunt");
            fragment.getActivity().sendBroadcast(intent);
            BeginGameFragment.setTimerForHunt(fragment.getActivity());
        });

        result.findViewById(R.id.founded_prey_catching).setOnClickListener(view -> {
            // Notifications are cleared on every catch press, including the presses the count
            // below ignores.
            HLNotificationManager.hideTargetNotification(fragment.getActivity());
            NotificationManager nMgr = (NotificationManager) fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
            if (countPressed == 0) {
                // first click
                countPressed++;
                // On the first press the overlay is shown at once; HLMyLocation keeps reporting
                // until the callback calls stopSubscribe, so only the first fix is sent.
                animationView.setVisibility(View.VISIBLE);
                HLMyLocation.setUp(fragment.getActivity(), (context, location) -> {
                    Log.d(_TAG, "onClick yes " + countPressed);
                    HLMyLocation.stopSubscribe();
                    final Intent intent = new Intent(START_MAP_HUNT);
                    // setPackage keeps this broadcast inside the app.
                    intent.setPackage(fragment.getActivity().getPackageName());
                    // With no fix the action is still sent, just without LATITUDE and LONGITUDE.
                    if (location != null) {
                        intent.putExtra(LATITUDE, location.getLatitude());
                        intent.putExtra(LONGITUDE, location.getLongitude());
                    }
                    fragment.getActivity().sendBroadcast(intent);
                }, 100);
            } else if (countPressed++ > 4) {
                // Later presses ask for one fix and show the overlay only when it arrives;
                // stopSubscribe also ends any tracking still running from the first press.
                subscription = HLMyLocation.getSingleLocation(fragment.getActivity())
                        .subscribe((location) -> {
                            Log.d(_TAG, "onClick yes " + countPressed);
                            animationView.setVisibility(View.VISIBLE);
                            HLMyLocation.stopSubscribe();
                            final Intent intent = new Intent(START_MAP_HUNT);
                            intent.setPackage(fragment.getActivity().getPackageName());
                            if (location != null) {
                                intent.putExtra(LATITUDE, location.getLatitude());
                                intent.putExtra(LONGITUDE, location.getLongitude());
                            }
                            fragment.getActivity().sendBroadcast(intent);
                        });
            }
        });

        TextView name = (TextView) result.findViewById(R.id.founded_prey_name);
        TextView age = (TextView) result.findViewById(R.id.founded_prey_age);
        ImageView image = (ImageView) result.findViewById(R.id.founded_prey_photo);
        // These values are read from GameActivity's statics once, when the view is built.
        name.setText(GameActivity.name);
        age.setText(GameActivity.age);
        // RGB_565 uses half the bytes per pixel of ARGB_8888, which is enough for a photo with no
        // transparency.
        Picasso.with(getActivity()).load(GameActivity.photo).config(Bitmap.Config.RGB_565).fit().centerCrop().placeholder(R.drawable.placeholder).into(image);

        //show popup about cancel
        if (GameActivity.status.equals("canceled")) {
            // A hunt whose GameActivity.status is already "canceled" shows its dialog as soon as
            // this screen is built.
            GameActivity.showCanceledDialog();
        }

        return result;
    }

    /**
     * Shared by stop and dismiss. The stored "no" state is checked by
     * MapFragment.setPreyPosition(JSONObject) before it draws new prey positions.
     */
    private void reject() {
        HLNotificationManager.hideTargetNotification(getActivity());
        UsersLocalData.savePreyLocationState(getActivity(), "no");
        GameActivity.rejectHunt(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The single fix asked for by a later catch press is released here.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        // A catch press still waiting for its first fix stops the tracking it started.
        if (countPressed > 0) {
            HLMyLocation.stopSubscribe();
        }
        super.onDestroy();
    }
}
