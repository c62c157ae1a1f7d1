/*
 * Shows the pending chat invites sent to the current user as a list, and lets the user accept,
 * deny or swipe them away. updateRV loads the invites from the server, turns each one into a
 * NearItem, hands the list to the adapter and reports its size to MainActivity as the request
 * counter. Accept and deny come back from the adapter through the listener methods, answer the
 * invite on the server and then reload the list. A swipe removes the row at once, but the server
 * is told only after the undo Snackbar closes without its action being pressed.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.MyChatRequestsRecyclerViewAdapter;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.interfaces.OnListItemInteractionListener;
import com.calrofen.lovehunter.interfaces.OnRecyclerItemClickListener;
import com.calrofen.lovehunter.models.NearItem;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.Invite;
import com.calrofen.lovehunter.network.retrofit.model.responses.InvitesResponse;
import com.calrofen.lovehunter.recyclerview.SwipeToDeleteCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * A fragment representing a list of Items.
 */
public class ChatRequestsFragment extends Fragment implements OnListItemInteractionListener, OnRecyclerItemClickListener {

    private static final String _TAG = "ChatRequestsFragment";

    public static final String UPDATE_REQUEST_COUNTER = "UPDATE_REQUEST_COUNTER";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Number of grid columns; 1 or less gives a plain vertical list. It stays 1 when the fragment
     * comes from the no-argument newInstance.
     */
    private int mColumnCount = 1;
    /**
     * Created in onCreateView only when the inflated root is a RecyclerView; every later load,
     * swipe and undo works on this adapter's list.
     */
    MyChatRequestsRecyclerViewAdapter adapter;


    /**
     * Last list delivered by updateRV. onAccept and onDeny index into it with the adapter
     * position, and notifyActivity reports its size; it is null until the first load finishes.
     */
    private ArrayList<NearItem> requestList;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChatRequestsFragment() {
    }

    @SuppressWarnings("unused")
    public static ChatRequestsFragment newInstance(int columnCount) {
        ChatRequestsFragment fragment = new ChatRequestsFragment();
        // The column count travels in the arguments Bundle so that onCreate reads it back, also
        // when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChatRequestsFragment newInstance() {
        return new ChatRequestsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mColumnCount keeps its default of 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatrequests_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, 1 gives a LinearLayoutManager and 3 gives a three-column
            // GridLayoutManager.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Starts empty; rows appear when updateRV replaces the adapter's data.
            ArrayList<NearItem> list = new ArrayList<>();
            adapter = new MyChatRequestsRecyclerViewAdapter(getActivity(), list);
            adapter.setInteractionListener(this);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(getActivity()) {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    final int position = viewHolder.getAdapterPosition();
                    // The row is removed locally straight away; position and item are kept so the
                    // undo action can put the same item back at the same index.
                    final NearItem item = adapter.getListData().remove(position);
                    adapter.notifyItemRemoved(position);
                    Snackbar snackbar = Snackbar.make(getView(), "Заявка удалена", Snackbar.LENGTH_LONG);
                    // Undo reinserts the item, and the dismiss callback then sees
                    // DISMISS_EVENT_ACTION and sends nothing to the server.
                    snackbar.setAction("Отмена", v -> {
                        adapter.getListData().add(position, item);
                        adapter.notifyItemInserted(position);
                    });
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Any other dismissal (timeout, swipe, a newer Snackbar or the touch
                            // listener below) makes the removal final: the invite is first
                            // answered with 0, as onDeny does, and only after that call succeeds
                            // is it deleted. If the answer fails, a toast is shown and no delete
                            // is sent.
                            if (event != DISMISS_EVENT_ACTION) {
                                RetrofitApiManager.respondToChatInvite(item.getInviteId(), 0)
                                        .subscribe(respondToChatInviteResponse -> {
                                            RetrofitApiManager.deleteChatInvite(item.getInviteId())
                                                    .subscribe(messageResponse -> {
                                                    }, throwable -> {
                                                        throwable.printStackTrace();
                                                    });
                                        }, throwable -> {
                                            Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        });

                            }
                        }
                    });
                    snackbar.show();
                    // Touching the fragment's root view dismisses the Snackbar at once, which
                    // commits the removal through the callback above; returning false leaves the
                    // touch to its usual handling.
                    View view = getView();
                    view.setOnTouchListener((v, motionEvent) -> {
                        snackbar.dismiss();
                        return false;
                    });
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here, once the view and the adapter exist.
        updateRV();
    }

    private void updateRV() {
        // The invites are mapped to NearItems and must arrive within 10 seconds, timed on the main
        // thread scheduler, or the error branch runs.
        RetrofitApiManager.getListOfInvites()
                .map(new Func1<InvitesResponse, List<NearItem>>() {
                    @Override
                    public List<NearItem> call(InvitesResponse invitesResponse) {
                        List<NearItem> list = new ArrayList<NearItem>();
                        for (Invite invite : invitesResponse.getPendingInvites()) {
                            NearItem nearItem = new NearItem();
                            try {
                                nearItem.setInviteId(invite.get_id());
                                // A null sender profile gets a placeholder age and name, but the
                                // continue skips the list.add below, so that invite is not added
                                // to the list.
                                if (invite.getSenderProfile() == null) {
                                    nearItem.setNearAge("--");
                                    nearItem.setNearName(getString(R.string.profile_deleted));
                                    continue;
                                }
                                nearItem.set_id(invite.getSenderProfile().get_id());
                                // The age is computed from the sender's date of birth and stored
                                // as text.
                                nearItem.setNearAge(HLHelper.calculateAge(invite.getSenderProfile().getDob()) + "");
                                nearItem.setNearName(invite.getSenderProfile().getName());
                                // As with a null profile, continue here skips list.add, so only
                                // senders whose profile has a photo reach the list.
                                if (invite.getSenderProfile().getPhoto() == null) {
                                    //noinspection UnnecessaryContinue
                                    continue;
                                } else {
                                    nearItem.setNearPhoto(invite.getSenderProfile().getPhoto().getProfile().getUrl());
                                }
                            } catch (Exception e) {
                                // An exception while copying fields is logged and the loop goes
                                // on, so the item is still added with whatever fields were set
                                // before the failure.
                                Log.d(_TAG, "updateRV: item error");
                                e.printStackTrace();
                            }
                            list.add(nearItem);
                        }
                        return list;
                    }
                })
                .timeout(10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(nearItems -> {
                    // The cast holds because the map step builds an ArrayList.
                    requestList = (ArrayList<NearItem>) nearItems;
                    adapter.setListData(requestList);
                    adapter.notifyDataSetChanged();
                    notifyActivity();
                }, throwable -> {
                    // On an error or timeout the old rows stay on screen and the counter is not
                    // updated.
                    Log.d(_TAG, "updateRV: error " + throwable.getMessage());
                    throwable.printStackTrace();
                });
    }

    /**
     * Pushes the current number of requests to MainActivity's counter. The catch covers a null
     * requestList, a host that is not MainActivity or a detached fragment; such failures are only
     * printed.
     */
    public void notifyActivity(){
        // sending event to activity
        try{
            ((MainActivity) getActivity()).setChatRequestsCounter(requestList.size());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAccept(int i) {
        Log.d(_TAG, "onAccept: ");
        // i is the adapter position, read against requestList, the list the last load handed to
        // the adapter.
        String inviteId = requestList.get(i).getInviteId();
        String senderId = requestList.get(i).get_id();
        // 1 accepts the invite. The server's reply names the sender, which is used to open a
        // CHAT_WITH_PEOPLE_NEARBY chat; the list reloads straight after that request is started,
        // without waiting for its result.
        RetrofitApiManager.respondToChatInvite(inviteId, 1)
                .subscribe(respondToChatInviteResponse -> {
                    Log.d(_TAG, "onAccept: responded to chat invite" + respondToChatInviteResponse.getMessage());
                    RetrofitApiManager.startChat(respondToChatInviteResponse.getData().getSender(), "", "CHAT_WITH_PEOPLE_NEARBY")
                            .subscribe(startChatResponse -> {
                                Log.d(_TAG, "onAccept: create chat response");
                            }, throwable -> {
                                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            });
                    updateRV();
                }, throwable -> {
                    Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onDeny(int i) {
        Log.d(_TAG, "onDeny: ");
        String inviteId = requestList.get(i).getInviteId();
        // 0 declines the invite; on success the list reloads, and on failure only a toast is
        // shown.
        RetrofitApiManager.respondToChatInvite(inviteId, 0)
                .subscribe(respondToChatInviteResponse -> {
                    Log.d(_TAG, "onDeny: responded to chat invite " + respondToChatInviteResponse.getMessage());
                    updateRV();
                }, throwable -> {
                    Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Chat request item representation
     */
    public static class ChatRequestItem {


    }
}
