/*
 * Shows a fixed five-row list of announcements, each with a picture and text, and hands a phone
 * number taken from a tapped row's text to the listener. append replaces the five slots from a new
 * array, and empty slots bind as invisible rows. onBindViewHolder picks the text language from the
 * device locale.
 */
package com.calrofen.lovehunter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.models.AnnouncementMessage;
import com.calrofen.lovehunter.network.utils.TextUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.AnnouncementViewHolder> {
    private Context context;
    private OnNumberClickListener listener;

    /**
     * Five slots, matching getItemCount; a null slot is an invisible row that still keeps its
     * space in the list.
     */
    private AnnouncementMessage[] messages = new AnnouncementMessage[5];

    public AnnouncementAdapter(Context context, OnNumberClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * An empty array is ignored, and the rows shown stay as they were. Otherwise the first five
     * messages are copied in order and any slot past the array's end is cleared; for example,
     * three messages fill slots 0 to 2 and leave 3 and 4 null. Messages past the fifth are
     * dropped.
     */
    public void append(AnnouncementMessage[] messages) {

        if(messages.length == 0) {
            return;
        }

        for(int i=0; i< 5; i++) {
            if(i < messages.length) {
                this.messages[i] = messages[i];
            }else {
                this.messages[i] = null;
            }
        }

        // Every fill rebinds all five slots; shifting the rows would leave stale ones.
        notifyDataSetChanged();
    }

    @Override
    public AnnouncementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnnouncementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_announcement, parent, false));
    }

    @Override
    public void onBindViewHolder(AnnouncementViewHolder holder, final int position) {
        // Visibility is set both ways because the holder may be recycled from a row of the other
        // kind.
        if(messages[position] == null) {
            holder.root.setVisibility(View.INVISIBLE);
            return;
        }else {
            holder.root.setVisibility(View.VISIBLE);
        }

        holder.message.setText(TextUtils.formatAnnouncement(messages[position].getMessage()));
        // Russian or Ukrainian locales show getMessage; every other language shows getMessageEng.
        if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("uk")) {
            holder.message.setText(TextUtils.formatAnnouncement(messages[position].getMessageEng()));
        } else {
            holder.message.setText(TextUtils.formatAnnouncement(messages[position].getMessage()));
        }

        Picasso.with(context)
                .load(messages[position].getImage())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        // The phone number is taken from getMessage in every locale and passed to the listener as
        // it comes back.
        holder.root.setOnClickListener(view -> listener.onNumberClick(TextUtils.extractPhone(messages[position].getMessage())));
    }

    @Override
    public int getItemCount() {
        return 5;
    }

    public interface OnNumberClickListener {
        void onNumberClick(String number);
    }

    class AnnouncementViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView message;
        CircleImageView image;

        public AnnouncementViewHolder(View root) {
            super(root);

            this.root = root;
            message = (TextView) root.findViewById(R.id.message);
            image = (CircleImageView) root.findViewById(R.id.profileImage);
        }
    }
}
