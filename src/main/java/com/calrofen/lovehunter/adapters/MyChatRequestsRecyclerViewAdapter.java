/*
 * Reuses NearAdapter's row binding for chat invitations and adds accept and deny buttons whose
 * taps go to an OnListItemInteractionListener with the row's current position. Rows use their own
 * layout, which must hold both the fields NearAdapter fills and the two buttons.
 */
package com.calrofen.lovehunter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.adapters.other.NearAdapter;
import com.calrofen.lovehunter.interfaces.OnListItemInteractionListener;
import com.calrofen.lovehunter.models.NearItem;

import java.util.ArrayList;

public class MyChatRequestsRecyclerViewAdapter extends NearAdapter {
    OnListItemInteractionListener interactionListener;

    public MyChatRequestsRecyclerViewAdapter(Context context, ArrayList<NearItem> data) {
        super(context, data);
    }

    public MyChatRequestsRecyclerViewAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the subclass holder so that the cast in onBindViewHolder always succeeds.
     */
    @Override
    public ChatReqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_request_item, parent, false);
        return new ChatReqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The parent fills photo, name, age and distance and sets its own click handlers first.
        super.onBindViewHolder(holder, position);
        ChatReqViewHolder chatHolder = (ChatReqViewHolder) holder;
        // The listener must be set before any tap, since a null listener is not checked here. The
        // position is read at tap time, so a row moved up by a swipe-delete answers its own invite.
        chatHolder.bAccept.setOnClickListener(v -> interactionListener.onAccept(chatHolder.getAdapterPosition()));
        chatHolder.bDeny.setOnClickListener(v -> interactionListener.onDeny(chatHolder.getAdapterPosition()));
    }

    /**
     * Can be set after construction, because the field is read when a button is tapped, not when
     * the row is bound.
     */
    public void setInteractionListener(OnListItemInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Looks up the two buttons once, when the row view is made.
     */
    class ChatReqViewHolder extends NearAdapter.ViewHolder {
        public Button bAccept;
        public Button bDeny;

        public ChatReqViewHolder(View view) {
            super(view);
            bAccept = (Button) view.findViewById(R.id.b_accept);
            bDeny = (Button) view.findViewById(R.id.b_deny);
        }
    }
}
