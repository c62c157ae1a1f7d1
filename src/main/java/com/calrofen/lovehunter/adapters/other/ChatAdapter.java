/*
 * Backs a paging list view of chat messages, drawing each one in one of two layouts depending on
 * whether the user sent it. The message list is the caller's own list, held in the inherited items
 * field, and addMessage appends to it on the UI thread. Rows are for display only.
 */
package com.calrofen.lovehunter.adapters.other;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.models.HLMessage;
import com.calrofen.lovehunter.otherLibraries.listview.PagingBaseAdapter;

import java.util.ArrayList;

public class ChatAdapter extends PagingBaseAdapter {
    private Context mContext;

    public ChatAdapter(Context context, ArrayList<HLMessage> data) {
        this.mContext = context;
        this.items = data;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so ids shift when messages are inserted.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is not used, so a row's layout
        // always matches its message's sender.
        HLMessage message = items.get(i);
        View rowView;
        if (message.isMyMessage())
            rowView = LayoutInflater.from(mContext).inflate(R.layout.item_message_my, viewGroup, false);
        else
            rowView = LayoutInflater.from(mContext).inflate(R.layout.item_message, viewGroup, false);

        TextView text, time;
        if (message.isMyMessage()) {
            text = (TextView) rowView.findViewById(R.id.text_message_my);
            time = (TextView) rowView.findViewById(R.id.text_message_my_date);
        } else {
            text = (TextView) rowView.findViewById(R.id.text_message);
            time = (TextView) rowView.findViewById(R.id.text_message_date);
        }

        // A null text or date leaves that view's text as the layout gives it.
        if (message.getText() != null)
            text.setText(message.getText());

        if (message.getDate() != null)
            time.setText(message.getDate());

        return rowView;
    }

    /**
     * Every row is disabled, so taps and selection do nothing.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Can be called off the UI thread; the add and the redraw are sent to the UI thread. The
     * context must be an Activity, or the cast fails.
     */
    public void addMessage(HLMessage message){
        ((Activity)mContext).runOnUiThread(() -> {
            items.add(message);
            notifyDataSetChanged();
        });
    }
}
