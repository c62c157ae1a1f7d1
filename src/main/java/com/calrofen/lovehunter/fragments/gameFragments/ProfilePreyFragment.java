/*
 * Shown once the prey is reached. It marks the prey location state "no", stops location tracking
 * and shows the distance text built from HLConst.distance. A poll reads the current profile's
 * status every second. When the status becomes "sleeping", the poll refreshes the user state,
 * broadcasts FINISH, finishes the game activity and opens the chat with the prey's name, id, age,
 * chat id and the fromHunt flag. The attract button does the same hand-off through startChat.
 * subscription is shared by the poll, startChat and onDestroyView, each of which stops it.
 */
package com.calrofen.lovehunter.fragments.gameFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.ChatActivity;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfilePreyFragment extends Fragment {
    /**
     * Action broadcast just before the game activity is finished and the chat opened.
     */
    public static final String FINISH = "finish";
    private TextView text;
    Subscription subscription;
    /**
     * Last status read by the poll; only "sleeping" ends the game from here.
     */
    private String status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_profile_prey, container, false);
        // Storing "no" makes MapFragment.setPreyPosition(JSONObject) drop further prey positions.
        UsersLocalData.savePreyLocationState(getActivity(), "no");
        text = (TextView) view.findViewById(R.id.profile_prey_text);
        text.setText(getString(R.string.twenty_m_first) + " " + HLConst.distance + " " + getString(R.string.twenty_m_second));

        // Any running HLMyLocation tracking is stopped before polling starts.
        HLMyLocation.stopSubscribe();
        // The first tick comes one second after subscribing. observeOn moves each tick to the main
        // thread, where the view, broadcast and startActivity calls below must run.
        subscription = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {

                })
                .subscribe(tick -> {
                    // A null status throws here. Any exception in this handler is routed to the
                    // error handler below, which logs it and ends the polling.
                    status = HLApplication.currentProfile.getStatus();
                    if (status.equals("sleeping")) {
                        // Same hand-off as startChat, plus a refresh of the user state and a
                        // toast; the poll then unsubscribes itself so the chat opens once.
                        MainActivity.getUserState(true);
                        Intent intent = new Intent(FINISH);
                        getActivity().sendBroadcast(intent);
                        GameActivity.finishActivity();
                        Intent i = new Intent(getActivity(), ChatActivity.class);
                        Bundle b = new Bundle();
                        b.putString("name", GameActivity.name);
                        b.putString("_id", GameActivity.id);
                        b.putString("age", GameActivity.age);
                        b.putString("chatId", GameActivity.chatId);
                        b.putBoolean("fromHunt", true);
                        i.putExtras(b);
                        startActivity(i);
                        Toast.makeText(getActivity(), getResources().getString(R.string.goal), Toast.LENGTH_LONG).show();
                        subscription.unsubscribe();
                    }
                }, throwable -> {
                    Log.e("wqffq", "wefewfw");
                });

        view.findViewById(R.id.profile_prey_attract).setOnClickListener(view1 -> {

            startChat();

        });

        TextView name = (TextView) view.findViewById(R.id.profile_prey_name);
        TextView age = (TextView) view.findViewById(R.id.profile_prey_age);
        ImageView photo = (ImageView) view.findViewById(R.id.profile_prey_photo);

        Picasso.with(getActivity()).load(GameActivity.photo).fit().centerCrop().placeholder(R.drawable.placeholder).into(photo);
        name.setText(GameActivity.name);
        age.setText(GameActivity.age);

        return view;
    }


    @Override
    public void onDestroyView() {
        // Polling stops with the view, so ticks stop once the view is gone.
        subscription.unsubscribe();
        super.onDestroyView();
    }

    /**
     * Same hand-off to the chat as the sleeping branch, but started by the user and with no toast;
     * the polling stops, so the chat is opened only once. The state is not re-read here: the
     * server ends the game only on the finish sent below, so it would still reopen the game;
     * MainActivity re-reads it when the game screen's result comes back.
     */
    private void startChat() {
        subscription.unsubscribe();
        if (BeginGameFragment.frameLayout != null) {
            BeginGameFragment.frameLayout.setVisibility(View.VISIBLE);
            BeginGameFragment.scrollView.setVisibility(View.GONE);
        }
        Intent intent = new Intent(FINISH);
        getActivity().sendBroadcast(intent);
        GameActivity.finishActivity();
        Intent i = new Intent(getActivity(), ChatActivity.class);
        Bundle b = new Bundle();
        b.putString("name", GameActivity.name);
        b.putString("_id", GameActivity.id);
        b.putString("age", GameActivity.age);
        b.putString("chatId", GameActivity.chatId);
        b.putBoolean("fromHunt", true);
        i.putExtras(b);
        startActivity(i);
    }
}
