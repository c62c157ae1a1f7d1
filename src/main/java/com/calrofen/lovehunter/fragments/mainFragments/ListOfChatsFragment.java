/*
 * Shows one type of the user's chats, chosen by the chatsType argument, as a list that refreshes
 * from the server. updateChats fetches the chats, keeps those with a receiver and a receiver
 * photo, converts them to HLConversations and passes them to initConversations, which flags banned
 * partners and feeds the adapter. Refreshes are triggered by view creation, by becoming the
 * visible page, by the adapter's callback and by socket messages on the event registered for this
 * chat type. The socket listener is registered in onCreateView and removed in onDestroyView, and a
 * refresh only runs once rootView is set.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.recyclerAdapters.ListOfChatsAdapter;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.models.HLConversation;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ChatResponseToHLConversation;
import com.calrofen.lovehunter.network.retrofit.model.responses.ChatResponse;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.calrofen.lovehunter.recyclerview.SwipeToDeleteCallback;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

public class ListOfChatsFragment extends BaseFragment implements Emitter.Listener {

    private static final String _TAG = "ListOfChatsFragment";

    /**
     * True from onCreate until onDetach.
     */
    public boolean isActive = false;

    /**
     * Each instance has its own list and adapter, so each chat type stays in its own list.
     */
    private ArrayList<HLConversation> friendsList;
    private ListOfChatsAdapter mAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * The default is replaced in onCreate by the argument, which also selects the socket event and
     * the type sent to getChats and deleteChat.
     */
    private String chatsType = "CHAT_WITH_PEOPLE_YOU_MET";

    /**
     * Kept so that refreshes can find the status text and post to the UI thread; it is null before
     * onCreateView, and updateChats does nothing until then.
     */
    private View rootView;

    public static ListOfChatsFragment newInstance(String chatsType) {
        Bundle args = new Bundle();
        // chatsType goes into the arguments because onCreate reads it from there; a fragment made
        // with the bare constructor has no arguments and fails in onCreate.
        args.putString("chatsType", chatsType);
        ListOfChatsFragment fragment = new ListOfChatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void call(Object... args) {
        // Runs for every socket event this fragment is registered for and reloads the whole list.
        updateChats();
    }

    public void updateChatsFromAnotherThread(Context context) {
        Log.d(_TAG, "updateChatsFromAnotherThread: chat:message");
        if (rootView != null) {
            // Posting to rootView runs the refresh on the main thread, where updateChats may touch
            // views; View.post can be called from any thread. The context parameter is not used.
            rootView.post(() -> ListOfChatsFragment.this.updateChats());
        }
    }

    private void updateChats() {
        if (rootView == null) return;
        // The same TextView shows the no-chats text, the wait text or the error text.
        TextView textView = (TextView) rootView.findViewById(R.id.message_text);
        Log.d(_TAG, "updateChats: ");
        // The request ends with the fragment.
        subscription().add(RetrofitApiManager
                .getChats(chatsType)
                .flatMap(new Func1<List<ChatResponse>, Observable<List<HLConversation>>>() {
                    @Override
                    public Observable<List<HLConversation>> call(List<ChatResponse> chatResponses) {
                        Func1<ChatResponse, HLConversation> map = new ChatResponseToHLConversation();
                        List<HLConversation> list = new ArrayList<HLConversation>();
                        for (ChatResponse chatResponse : chatResponses) {
                            // Chats with no receiver, or a receiver without a photo, are dropped
                            // before mapping and never reach the adapter.
                            if (chatResponse.getReceiver() != null &&
                                    chatResponse.getReceiver().getPhoto() != null) {
                                list.add(map.call(chatResponse));
                            }
                        }
                        return Observable.just(list);
                    }
                })
                .subscribe(model -> {
                    // An empty list shows the no-chats message and a non-empty one hides it. The
                    // list is handed on in both cases, so an empty result clears the old rows.
                    if (model.size() == 0) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.no_chats);
                    } else {
                        textView.setText(R.string.wait);
                        textView.setVisibility(View.GONE);
                    }
                    initConversations(new ArrayList<HLConversation>(model), getActivity());
                }, error -> {
                    // On failure the rows stay as they were and the error text is shown.
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.error);
                    if (error != null && error.getMessage() != null) {
                        Log.e("getChats", error.getMessage());
                    }
                }));
    }

    public void initConversations(ArrayList<HLConversation> list, Context context) {
        // A conversation is flagged as banned when its receiver id is in the locally stored banned
        // set.
        Set<String> mSet = UsersLocalData.getBanned(context);
        for (HLConversation conversation : list) {
            if (mSet.contains(conversation.getReceiverId())) {
                conversation.setBanned(true);
            }
        }
        // Boolean ordering puts false before true, so unbanned chats come first, and the sort is
        // stable, so each group keeps the server's order. For example, A(banned), B, C(banned)
        // becomes B, A, C.
        Collections.sort(list, (first, second) ->
                ((Boolean) first.isBanned()).compareTo(second.isBanned()));
        friendsList = list;
        mAdapter.setListData(friendsList);
        mAdapter.notifyDataSetChanged();
    }

    public ListOfChatsFragment() {
    }


    @Override
    public void onDetach() {
        isActive = false;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        // Requires arguments; see newInstance.
        chatsType = getArguments().getString("chatsType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(_TAG, "onCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_main_friends, container, false);
        initAdapter();
        initRecycler(rootView);
        this.rootView = rootView;

        // Chat types other than these two get no socket listener and refresh only on creation, on
        // becoming visible or through the adapter callback.
        if (chatsType.equals("CHAT_WITH_PEOPLE_YOU_MET")) {
            HLSocketManager.addSocketListener("chat:message", this);
            // Opening the list of people met marks unread messages as seen in local data.
            UsersLocalData.saveHasUnreadMes(getActivity(), false);
        } else if (chatsType.equals("CHAT_WITH_PEOPLE_NEARBY")) {
            HLSocketManager.addSocketListener("chat:messageNear", this);
        }

        updateChats();
        // The unread counter is reset to zero and the activity redraws its badge.
        MainActivity.unreadChatCnt = 0;
        ((MainActivity) getActivity()).setUnreadChatCounter();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Inside a pager this reloads the list each time the tab becomes visible; the isResumed
        // check keeps it from running before the fragment is resumed.
        if (isVisibleToUser && isResumed()) {
            updateChats();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both events are removed whatever chatsType registered, so a destroyed view is no longer
        // refreshed by socket traffic.
        HLSocketManager.removeSocketListener("chat:message", this);
        HLSocketManager.removeSocketListener("chat:messageNear", this);
    }

    private void initAdapter() {
        friendsList = new ArrayList<>();
        // The adapter's callback reloads through the posting path, so the refresh runs on the main
        // thread whichever thread calls it.
        mAdapter = new ListOfChatsAdapter(getActivity(), friendsList, () -> updateChatsFromAnotherThread(getActivity()));
        mAdapter.setChatsType(chatsType);
    }

    @Override
    public void onResume() {
        super.onResume();
        HLHelper.hideKeyboard(getActivity());
    }


    private void initRecycler(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.friends_main_recycler); //recycler view
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // delete on swipe
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(getActivity()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                final int position = viewHolder.getAdapterPosition();
                // The row is removed locally at once; the item and position are kept for undo.
                final HLConversation item = mAdapter.getListData().remove(position);
                mAdapter.notifyItemRemoved(position);
                Snackbar snackbar = Snackbar.make(rootView, "Чат удален", Snackbar.LENGTH_LONG);
                snackbar.setAction("Отмена", v -> {
                    mAdapter.getListData().add(position, item);
                    mAdapter.notifyItemInserted(position);
                });
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Only a dismissal other than the undo action deletes the chat on the
                        // server by its id and type; a failure is only printed, and the row stays
                        // gone.
                        if (event != DISMISS_EVENT_ACTION) {
                            RetrofitApiManager.deleteChat(item.get_id(), chatsType)
                                    .subscribe(messageResponse -> {
                                    }, throwable -> throwable.printStackTrace());
                        }
                    }
                });
                snackbar.show();
                View v = getView();
                // Any touch on the fragment's view closes the Snackbar and so commits the
                // deletion; returning false lets the touch continue.
                v.setOnTouchListener((view, motionEvent) -> {
                    snackbar.dismiss();
                    return false;
                });
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

}
