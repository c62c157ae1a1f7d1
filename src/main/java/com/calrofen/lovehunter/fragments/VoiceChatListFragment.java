/*
 * Shows a refreshable list of voice chat entries that arrive asynchronously through
 * HLSocketManager, and lets the user start a chat of their own. The views and the host activity
 * are kept in static fields so that the static entry points setListData and startVideoChat, called
 * from outside the fragment, can reach the current screen. onCreateView fills these fields and
 * onDestroyView clears them. The screen starts in the progress state and requests the list two
 * seconds after creation and again on each swipe. setListData then replaces the progress state
 * with either the list or the empty placeholder.
 */
package com.calrofen.lovehunter.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.VideoChatListModel;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.VoiceChatListAdapter;
import com.calrofen.lovehunter.fragments.authFragments.VoiceAcquaintanceFragment;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialNavigationDrawer;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class VoiceChatListFragment extends Fragment {

    /**
     * Static so that the static methods below can reach them; they hold live objects only between
     * onCreateView and onDestroyView.
     */
    private static Activity activity;
    private static RecyclerView list;
    public static ProgressBar progressBar;
    private static RelativeLayout emptyList;
    private static Button button;
    private static SwipeRefreshLayout swipe;
    /**
     * Copy of the most recently delivered list, handed to VoiceAcquaintanceFragment by
     * startVideoChat; stays null until the first setListData call.
     */
    private static List<VideoChatListModel> idList;

    public VoiceChatListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.voice_chat_list_fragment, container, false);
        // Resets MainActivity's random-chat state whenever the view is built; onResume does the
        // same when the user returns to this screen.
        MainActivity.videoRandomState = "";
        button = (Button) v.findViewById(R.id.create_button);
        list = (RecyclerView) v.findViewById(R.id.list);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        emptyList = (RelativeLayout) v.findViewById(R.id.emptyList);

        swipe = (SwipeRefreshLayout) v.findViewById(
                R.id.activity_main_swipe_refresh_layout);

        // Must be stored before any socket answer reaches setListData, which uses it for the
        // adapter, the item callback and the dialog.
        activity = getActivity();
        // Relies on progressBar, button and list having been looked up above; it hides the button
        // and the list until data arrives.
        startProgress();

        // A pull only sends the request; setListData turns off the refresh spinner once the answer
        // arrives.
        swipe.setOnRefreshListener(() -> HLSocketManager.getList());

        button.setOnClickListener(view -> {
            // User info is fetched on every press. Errors are dropped, so a failed request makes
            // the press do nothing.
            RetrofitApiManager.getUserInfo().subscribe(userInfo -> {
                // A user without a photo only sees an information dialog, and the flow stops
                // there.
                if (userInfo.getPhoto() == null) {
                    AlertDialog.Builder builderInner = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
                    builderInner.setCancelable(false);
                    builderInner.setMessage(getActivity().getString(R.string.video_photo))
                            .setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
                            })
                            .show();
                } else {
                    // A stored date later than now counts as an active period and leads to the
                    // audio permission check. For example, date = now + 60000 takes the first
                    // branch, while date = 0 gets the purchase prompt. A date exactly equal to
                    // timeNow matches neither branch, so nothing is shown.
                    long date = Utils.getVideoDate(getActivity());
                    long timeNow = System.currentTimeMillis();

                    if (date > timeNow) {
                        // Records that the permission flow started from the create button; this is
                        // saved before checkPerAudio runs.
                        UsersLocalData.saveCheckVideoType(MainActivity.MainActivityContext, "fromCreate");
                        MainActivity.checkPerAudio(getActivity());
                    } else if (date == 0 || date < timeNow) {

                        // Purchase prompt: OK opens the buy-shots screen through MainActivity, and
                        // Cancel only closes the dialog.
                        AlertDialog.Builder builderInner2 = new AlertDialog.Builder(MainActivity.MainActivityContext, R.style.dialog_theme);
                        builderInner2.setCancelable(false);
                        builderInner2.setMessage(getActivity().getResources().getString(R.string.buy_in_store))
                                .setPositiveButton(getActivity().getResources().getString(R.string.ok), (dialog, which) -> {
                                    MainActivity.changeBuyShots(getActivity());
                                    dialog.dismiss();
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.cancel), (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .show();
                    }
                }

            }, error -> {
            });

        });


        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));


        // Waits two seconds, then asks the socket for the list. The answer comes back through
        // setListData, not here, and timer errors are ignored.
        Observable.timer(2, TimeUnit.SECONDS).subscribe(aLong -> {
            HLSocketManager.getList();
        }, throwable -> {
        });
        return v;
    }

    /**
     * Posts to the UI thread through MainActivity and builds a new adapter on each delivery.
     * Clicking an item leads to itemClickCallback with the stored activity.
     */
    public static void setListData(List<VideoChatListModel> videoChatListModels, Context context) {
        ((AppCompatActivity) MainActivity.MainActivityContext).runOnUiThread(() -> {
            // A list that comes after the view was destroyed has nowhere to go.
            if (list == null) return;
            VoiceChatListAdapter voiceChatAdapter = new VoiceChatListAdapter(context, () -> itemClickCallback(activity), activity);
            list.setAdapter(voiceChatAdapter);
            voiceChatAdapter.setList(videoChatListModels);
            // Entries are copied one by one into a new list, so idList does not share the caller's
            // list object.
            idList = new ArrayList<>();
            // stopProgress makes the list visible, so the empty check below must come after it to
            // hide the list again when there are no entries.
            stopProgress();
            swipe.setRefreshing(false);
            if (videoChatListModels.size() == 0) {
                emptyList.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                emptyList.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < videoChatListModels.size(); i++) {
                idList.add(videoChatListModels.get(i));
            }

            // The explanatory dialog appears on every delivery until the user presses OK, which
            // saves "show". It cannot be cancelled, so OK is the only way out.
            String state = UsersLocalData.getDialogState(context);
            if (!state.equals("show")) {
                AlertDialog.Builder builderInner = new AlertDialog.Builder(activity, R.style.dialog_theme);
                builderInner.setCancelable(false);
                builderInner.setMessage(MainActivity.MainActivityContext.getResources().getString(R.string.video_dialog_message))
                        .setPositiveButton(MainActivity.MainActivityContext.getResources().getString(R.string.ok), (dialog, which) -> {
                            UsersLocalData.saveDialogState(activity, "show");
                            dialog.dismiss();
                        })
                        .show();
            }

        });

    }

    /**
     * Posts to the UI thread because the fragment switch must run there. It passes the caller's
     * user data together with idList and the adapter's open chat id.
     */
    public static void startVideoChat(String whoId, String name, String photo) {
        ((AppCompatActivity) MainActivity.MainActivityContext).runOnUiThread(() -> {

            Fragment fragment = VoiceAcquaintanceFragment.newInstance(whoId, name, photo, idList, VoiceChatListAdapter.getOpenChatId());
            ((MaterialNavigationDrawer) MainActivity.MainActivityContext).setFragmentChild(fragment, MainActivity.MainActivityContext.getResources().getString(R.string.talk_with_your_prey));
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.videoRandomState = "";
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later socket answers must not reach the old activity and views.
        activity = null;
        list = null;
        progressBar = null;
        emptyList = null;
        button = null;
        swipe = null;
    }

    /**
     * Needs progressBar, button and list to be non-null, which holds only while the view exists.
     */
    public static void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    public static void stopProgress() {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
    }


    /**
     * An item click goes to the same audio permission check as the create button, but without
     * saving the check video type first.
     */
    public static void itemClickCallback(Activity activity) {
        MainActivity.checkPerAudio(activity);
    }
}
