/*
 * Binds a list of HLConversation entries into item_friends_list rows, each showing the receiver's
 * photo, time, last message and a "name, age" line. Tapping a row that is not banned opens
 * ChatActivity for a result, carrying the receiver as an HLSender bundle and the current chats
 * type. The options icon opens FriendsOptionsDialog, whose block action flips the conversation's
 * banned flag, calls the RefreshCallback, shows a toast and rebinds every row. The context must be
 * an Activity, since the row click casts it to start the chat.
 */
package com.calrofen.lovehunter.adapters.recyclerAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.ChatActivity;
import com.calrofen.lovehunter.dialogs.FriendsOptionsDialog;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.HLConversation;
import com.calrofen.lovehunter.models.HLSender;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ListOfChatsAdapter extends RecyclerView.Adapter<ListOfChatsAdapter.ViewHolder> {

    private ArrayList<HLConversation> listData;
    private Context mContext;
    /**
     * Request code for startActivityForResult; the hosting Activity gets 123 back in
     * onActivityResult when ChatActivity finishes.
     */
    private int REQUEST_FOR_CHATS = 123;
    private RefreshCallback callback;
    /**
     * Sent to ChatActivity under HLConst.CHAT_TYPE_KEY; setChatsType changes it only for click
     * listeners set by later binds.
     */
    private String chatsType = "CHAT_WITH_PEOPLE_YOU_MET";

    public ListOfChatsAdapter(Context mContext, ArrayList<HLConversation> listData, RefreshCallback callback) {
        this.listData = listData;
        this.mContext = mContext;
        this.callback = callback;
    }

    /**
     * Swaps the list without notifying the RecyclerView, so the caller must trigger a notify call
     * before the rows change.
     */
    public void setListData(ArrayList<HLConversation> listData) {
        this.listData = listData;
    }

    public void setChatsType(String chatsType) {
        this.chatsType = chatsType;
    }

    /**
     * Returns the same list instance the adapter reads, so edits to it show up on the next bind.
     */
    public ArrayList<HLConversation> getListData() {
        return listData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_friends_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final HLConversation conversation = listData.get(position);
        // With a null photo the view gets the placeholder, so a recycled holder never keeps the
        // previous row's image.
        if (conversation.getReceiverPhoto() != null) {
            Picasso.with(mContext).load(conversation.getReceiverPhoto()).fit().centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.photo);
        } else {
            Picasso.with(mContext).cancelRequest(holder.photo);
            holder.photo.setImageResource(R.drawable.placeholder);
        }
        holder.time.setText(conversation.getCreatedAt());
        holder.message.setText(conversation.getLastMessage());
        // For a receiver named Anna aged 25 this yields "Anna, 25 " followed by the ages string.
        String strName = conversation.getReceiverName() + ", " + conversation.getReceiverAge() + " " + mContext.getString(R.string.ages);
        holder.nameAndAge.setText(strName);
        holder.item.setActivated(false);
        if (!conversation.isBanned()) {
            holder.ripple.setOnClickListener(view -> {
                // A minimal HLSender is built from the conversation so ChatActivity receives the
                // receiver's name, id, age and the chat id through HLHelper.getBundleUser.
                HLSender friend = new HLSender();
                friend.setName(conversation.getReceiverName());
                friend.set_id(conversation.getReceiverId());
                friend.setAge(conversation.getReceiverAge());
                friend.setChatId(conversation.get_id());
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtras(HLHelper.getBundleUser(friend));
                intent.putExtra(HLConst.CHAT_TYPE_KEY, chatsType);
                ((Activity) mContext).startActivityForResult(intent, REQUEST_FOR_CHATS);
            });
        } else {
            // An empty listener replaces any chat-opening listener left on a recycled holder, so a
            // banned row does nothing when tapped.
            holder.ripple.setOnClickListener(view -> {

            });
        }
        holder.options.setOnClickListener(view -> {
            FriendsOptionsDialog dialog = new FriendsOptionsDialog(mContext, conversation.getReceiverId());
            // Only the in-memory flag is flipped here; the dialog updates the stored banned list
            // itself, after this listener returns.
            dialog.setOnBlockListener(() -> {
                conversation.setBanned(!conversation.isBanned());
                callback.onRefresh();
                // The flag is already flipped at this point, so not banned means the user was just
                // unlocked.
                if (!conversation.isBanned()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.user) + " " + conversation.getReceiverName() + " " + mContext.getResources().getString(R.string.unlocked), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.user) + " " + conversation.getReceiverName() + " " + mContext.getResources().getString(R.string.banned), Toast.LENGTH_SHORT).show();
                }
                // Rebinding all rows re-runs the banned checks, so the row's click listener and
                // background match the new flag.
                notifyDataSetChanged();
            });
            dialog.show();
        });
        // Both branches set a background, so a recycled row never keeps the gray or ripple look of
        // its previous conversation.
        if (conversation.isBanned()) {
            holder.backgroundLayout.setBackgroundColor(mContext.getResources().getColor(R.color.divider_gray));
        } else {
            holder.backgroundLayout.setBackground(mContext.getResources().getDrawable(R.drawable.selector_default_ripple));
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }


    /**
     * Looks up the row's child views once when a row is inflated, so binds only set values and
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView nameAndAge;
        TextView message;
        TextView time;
        RelativeLayout item;
        FrameLayout ripple;
        ImageView options;
        LinearLayout backgroundLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            ripple = (FrameLayout) itemView.findViewById(R.id.item_friends_ripple);
            photo = (CircleImageView) itemView.findViewById(R.id.item_friends_photo);
            item = (RelativeLayout) itemView.findViewById(R.id.item_friends_layout);
            nameAndAge = (TextView) itemView.findViewById(R.id.item_friends_name_age);
            message = (TextView) itemView.findViewById(R.id.item_friends_text);
            time = (TextView) itemView.findViewById(R.id.item_friends_time);
            options = (ImageView) itemView.findViewById(R.id.options);
            backgroundLayout = (LinearLayout) itemView.findViewById(R.id.background_layout);
        }
    }

}
