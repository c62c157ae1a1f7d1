/*
 * Shows nearby users in a pull-to-refresh list and lets the user send a chat invite to one of
 * them. Each load asks the server for the user list and the device for one location, then turns
 * each profile into a list item. If that errors or times out, a second load runs with the last
 * known location. The same load refreshes cached lists of outgoing and incoming invites. A tap
 * first checks the nearby-chat access time, then checks those cached invites, and only then offers
 * to send a new invite. nearList and nearAdapter are static fields that each load writes and the
 * click handler reads.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.other.NearAdapter;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.interfaces.OnRecyclerItemClickListener;
import com.calrofen.lovehunter.models.NearItem;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.NearResponseToNearItems;
import com.calrofen.lovehunter.network.retrofit.model.Invite;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.otherLibraries.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class NearFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerItemClickListener {
    private static final String _TAG = "NearFragment";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView nearRecycler;
    /**
     * Static, so every instance of this fragment shares it; initAdapter replaces it each time a
     * view is created, and both load paths write to whichever adapter is current.
     */
    private static NearAdapter nearAdapter;
    /**
     * Filled asynchronously by loadOutgoingInvites and loadIncomingInvites and null until their
     * first response; the find methods treat null as having no invites.
     */
    private List<Invite> outgoingInvites;
    private List<Invite> incomingInvites;
    /**
     * Null until the first successful load; onItemClick shows an error toast for null instead of
     * indexing into it.
     */
    private static ArrayList<NearItem> nearList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_near, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.near_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // The adapter must exist before initRecycler attaches it and before updateRV writes to it,
        // so it starts with an empty list.
        initAdapter(new ArrayList<>());
        initRecycler(root);
        updateRV();
        return root;
    }

    private void updateRV() {
        Log.d(_TAG, "updating RV");
        refreshLayout.setRefreshing(true);

        // combineLatest emits only after both the user list and one location have arrived; without
        // a location permission the list comes without distances. The whole chain must finish
        // within 10 seconds or the error branch runs.
        Observable.combineLatest(
                RetrofitApiManager.getNear(),
                HLMyLocation.getSingleLocation(getActivity()).defaultIfEmpty(null),
                (list, location) -> {
                    // One NearItem per profile, in server order; location is null when no fix was
                    // available, and the mapper receives it as it is.
                    List<NearItem> items = new ArrayList<>();
                    NearResponseToNearItems mapper = new NearResponseToNearItems();
                    for (ProfileResponse item : list) {
                        items.add(mapper.call(item, location));
                    }
                    return items;
                })
                .timeout(10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // onItemClick reads positions from nearList, so it must match what the adapter
                    // shows.
                    nearList = (ArrayList<NearItem>) list;
                    nearAdapter.setListData(nearList);
                    nearAdapter.notifyDataSetChanged();
                    // An empty result hides the list but keeps its space in the layout.
                    if (nearAdapter.getItemCount() > 0)
                        nearRecycler.setVisibility(View.VISIBLE);
                    else nearRecycler.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                }, throwable -> {
                    // The spinner is stopped before the fallback starts, and onUpdateError does
                    // not turn it on again, so no spinner shows while the fallback loads.
                    refreshLayout.setRefreshing(false);
                    Log.d(_TAG, "updateRV: error " + throwable.getMessage());
                    throwable.printStackTrace();
                    onUpdateError();
                });

        // The invite lists load in parallel with the user list, not after it, so a tap that comes
        // before they answer finds no existing invite.
        loadOutgoingInvites();
        loadIncomingInvites();
    }

    /**
     * Fallback load with the last known location.
     */
    private void onUpdateError() {
        // Same mapping and 10-second limit as updateRV, but with the last known location; an error
        // here only stops the spinner and prints the trace, with no further fallback.
        Observable.combineLatest(
                RetrofitApiManager.getNear(),
                HLMyLocation.getLastKnownLocation(),
                (list, location) -> {
                    List<NearItem> items = new ArrayList<>();
                    NearResponseToNearItems mapper = new NearResponseToNearItems();
                    for (ProfileResponse item : list) {
                        items.add(mapper.call(item, location));
                    }
                    return items;
                })
                .timeout(10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    nearList = (ArrayList<NearItem>) list;
                    nearAdapter.setListData(nearList);
                    nearAdapter.notifyDataSetChanged();
                    if (nearAdapter.getItemCount() > 0)
                        nearRecycler.setVisibility(View.VISIBLE);
                    else nearRecycler.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                }, throwable -> {
                    refreshLayout.setRefreshing(false);
                    Log.d(_TAG, "updateRV: error 2" + throwable.getMessage());
                    throwable.printStackTrace();
                });
    }

    private void initAdapter(ArrayList<NearItem> list) {
        // A new adapter is built with the activity, and this fragment is registered so taps reach
        // onItemClick.
        nearAdapter = new NearAdapter(getActivity(), list);
        nearAdapter.setClickListener(this);
    }

    private void initRecycler(View root) {
        nearRecycler = (RecyclerView) root.findViewById(R.id.near_recycler);
        nearRecycler.setItemAnimator(new DefaultItemAnimator());
        nearRecycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        nearRecycler.setLayoutManager(llm);
        nearRecycler.setAdapter(nearAdapter);
    }

    private void loadOutgoingInvites() {
        // Each response replaces the whole cached list; an error prints the trace and keeps the
        // previous list.
        RetrofitApiManager.getListOfOutgoingInvites().subscribe(chatInvitesResponse -> {
            outgoingInvites = chatInvitesResponse.getAllInvites();
        }, Throwable::printStackTrace);
    }

    /**
     * Returns the first outgoing invite whose receiver matches, or null when there is none or the
     * list has not loaded yet.
     */
    private Invite findInviteByReceiverId(String receiverID) {
        if (outgoingInvites != null) {
            for (Invite item : outgoingInvites) {
                if (item.getReceiver().equals(receiverID))
                    return item;
            }
        }
        return null;
    }

    private void loadIncomingInvites() {
        RetrofitApiManager.getListOfInvites().subscribe(chatInvitesResponse -> {
            incomingInvites = chatInvitesResponse.getAllInvites();
        }, Throwable::printStackTrace);
    }

    /**
     * Returns the first incoming invite whose sender matches, or null when there is none or the
     * list has not loaded yet.
     */
    private Invite findInviteBySenderId(String senderID) {
        if (incomingInvites != null) {
            for (Invite item : incomingInvites) {
                if (item.getSender().equals(senderID))
                    return item;
            }
        }
        return null;
    }

    /**
     * Tells the user about an existing invite with this user, if there is one.
     *
     * @param userId id of the user to check
     * @return true if an incoming or outgoing invite was found
     */
    private boolean checkIfAlreadyInvited(String userId) {
        // Incoming invites are checked first, so if this user both invited us and was invited by
        // us, only the incoming invite's status is shown.
        Invite incomingInvite = findInviteBySenderId(userId);
        if (incomingInvite != null) {
            // A status other than these three shows nothing, but the method still returns true, so
            // no new invite is offered.
            switch (incomingInvite.getStatus()) {
                case "pending":
                    Toast.makeText(getActivity(), R.string.you_are_already_invited, Toast.LENGTH_LONG).show();
                    break;
                case "allow":
                    Toast.makeText(getActivity(), R.string.you_already_have_chat_with_this_user, Toast.LENGTH_LONG).show();
                    break;
                case "deny":
                    // Only a denied incoming invite can be reversed here: choosing yes sends
                    // acceptance through acceptInvite.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.you_are_already_invited)
                            .setMessage(getString(R.string.accept) + "?")
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                acceptInvite(incomingInvite);
                                dialog.dismiss();
                            }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                            .show();
                    break;
            }
            return true;
        } else {
            Invite answer = findInviteByReceiverId(userId);
            Log.d(_TAG, "inviteUser: answer " + answer);
            if (answer != null) {
                switch (answer.getStatus()) {
                    case "pending":
                        Toast.makeText(getActivity(), R.string.you_have_already_invited, Toast.LENGTH_LONG).show();
                        break;
                    case "allow":
                        Toast.makeText(getActivity(), R.string.you_already_have_chat_with_this_user, Toast.LENGTH_LONG).show();
                        break;
                    case "deny":
                        Toast.makeText(getActivity(), R.string.sorry_invite_rejected, Toast.LENGTH_LONG).show();
                        break;
                }
                return true;
            }
        }
        // False only when neither cached list holds an invite with this user.
        return false;
    }

    @Override
    public void onRefresh() {
        updateRV();
    }

    @Override
    public void onItemClick(int position) {
        // The stored access time is compared with the current time in milliseconds; any time
        // earlier than now opens the purchase dialog and ends the tap.
        if (Utils.getNearChatAccess(getActivity()) < System.currentTimeMillis()) {
            new AlertDialog.Builder(getActivity(), R.style.dialog_theme)
                    .setTitle(R.string.want_to_chat)
                    .setMessage(R.string.buy_this_kind_of_meeting)
                    .setPositiveButton(R.string.buy, (dialog, which) -> {
                        MainActivity.changeBuyShots(getActivity());
                        dialog.dismiss();
                    }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }
        Log.d(_TAG, "onItemClick: " + nearList);
        if (nearList == null) {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The position comes from the adapter and is used to index nearList, which works because
        // both load paths give the adapter this same list.
        String userId = nearList.get(position).get_id();
        if (checkIfAlreadyInvited(userId))
            return;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.near_invite_dialog_title)
                .setMessage(getString(R.string.near_invite_dialog_message))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The user id is captured before the dialog shows, so a reload while the
                    // dialog is open does not change whom the invite goes to.
                    inviteUser(userId);
                    dialog.dismiss();
                }).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onItemLongClick(int position) {
    }

    private void inviteUser(String userId) {
        RetrofitApiManager
                .sendChatInvite(userId)
                .subscribe(chatInviteResponse -> {
                    Log.d(_TAG, "chatInviteResponse: " + chatInviteResponse.getMessage());
                    // A response that comes after the fragment was detached is dropped, as an
                    // error is.
                    if (!isAdded()) return;
                    // 201 means the invite was sent, 208 that we already invited this user, and
                    // 200 that this user already invited us; any other code shows no toast.
                    if (chatInviteResponse.getCode() == 201) {
                        Toast.makeText(getActivity(), R.string.invite_sent, Toast.LENGTH_SHORT).show();
                    } else if (chatInviteResponse.getCode() == 208) {
                        Toast.makeText(getActivity(), R.string.you_have_already_invited, Toast.LENGTH_SHORT).show();
                    } else if (chatInviteResponse.getCode() == 200) {
                        Toast.makeText(getActivity(), R.string.you_are_already_invited, Toast.LENGTH_SHORT).show();
                    }
                    // The invite lists reload after any successful response, so the next tap on
                    // this user finds the new invite.
                    loadOutgoingInvites();
                    loadIncomingInvites();
                }, throwable -> {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void acceptInvite(Invite result) {
        // A null invite is ignored, and nothing is sent.
        if (result != null)
            RetrofitApiManager
                    .respondToChatInvite(result.get_id(), 1)
                    .subscribe(value -> {
                        Log.d(_TAG, "onAccept: responded to chat invite" + value.getMessage());
                        // A chat is started with the sender named in the server's reply; an error
                        // only shows a toast if the fragment is still attached.
                        RetrofitApiManager
                                .startChat(value.getData().getSender(), "", "CHAT_WITH_PEOPLE_NEARBY")
                                .subscribe(chatStartResponse -> {
                                    Log.d(_TAG, "onAccept: create chat response");
                                }, throwable -> {
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // The reload starts right after the chat request is sent, not after it
                        // answers, so the list and invites refresh in parallel with chat creation.
                        updateRV();
                    }, Throwable::printStackTrace);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }
}
