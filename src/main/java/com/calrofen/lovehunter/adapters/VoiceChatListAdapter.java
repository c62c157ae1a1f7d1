/*
 * Lists open voice chats by their owner's name, age and photo, and on a tap records which chat was
 * chosen before calling back. The chosen chat id goes into a static field shared by every instance
 * and read through getOpenChatId. The video type and session id are saved through UsersLocalData
 * against MainActivity's context, so that context must be set before any tap. setList swaps in a
 * new list and redraws all rows.
 */
package com.calrofen.lovehunter.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.VideoChatListModel;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.recyclerAdapters.ItemClick;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoiceChatListAdapter extends RecyclerView.Adapter<VoiceChatListAdapter.ViewHolder> {

    private Random mRandom = new Random();
    private List<VideoChatListModel> list = new ArrayList<>();
    private Context mContext;
    public ItemClick itemClick;
    public Activity activity;
    /**
     * Static, so it outlives the adapter and holds the last chat tapped in any instance; it is
     * null until the first tap.
     */
    public static String openChatId;

    public VoiceChatListAdapter(Context context, ItemClick itemClick, Activity activity) {
        mContext = context;
        this.itemClick = itemClick;
        this.activity = activity;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public CircleImageView imageView;
        public RelativeLayout item;


        public ViewHolder(View v) {
            super(v);

            mTextView = (TextView) v.findViewById(R.id.user_name);
            imageView = (CircleImageView) v.findViewById(R.id.user_photo);
            item = (RelativeLayout) v.findViewById(R.id.item);
        }
    }

    @Override
    public VoiceChatListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.voice_chat_item, parent, false);
        return new VoiceChatListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoiceChatListAdapter.ViewHolder holder, final int position) {
        // The age is turned to text and parsed back to pick a plural form; with age 25 the label
        // reads the owner's name, a comma and the plural string for 25.
        holder.mTextView.setText(list.get(position).getOwnerData().getName() + ", " + getPluralAge(String.valueOf(list.get(position).getOwnerData().getAge())));
        // With no photo the image view gets the placeholder, so a recycled row never keeps an
        // earlier user's picture.
        if(list.get(position).getOwnerData().getPhoto() != null) {

            Picasso.with(mContext)
                    .load(BuildConfig.PHOTOS_URL + list.get(position).getOwnerData().getPhoto().getProfile().getUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.imageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.mipmap.ic_launcher);
        }
        // The three saves run before the callback, so the code it runs can read the video type,
        // chat id and session id.
        holder.item.setOnClickListener(view -> {
            UsersLocalData.saveCheckVideoType(MainActivity.MainActivityContext, "fromConnect");
            setOpenChatId(list.get(position).getId());
            UsersLocalData.saveConnectToChatSessionId(MainActivity.MainActivityContext, list.get(position).getSessionId());

            itemClick.itemClickCallback();
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show only after
     * another notify.
     */
    public void setList(List<VideoChatListModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * The text must hold a whole number or parseInt throws. The number both picks the plural form
     * and fills the format argument; an empty string comes back only when the context has no
     * resources.
     */
    private String getPluralAge(String ageText) {
        int age = Integer.parseInt(ageText);
        if(mContext.getResources() != null) {
            return mContext.getResources().getQuantityString(R.plurals.plurel_old, age, new Object[] {Integer.valueOf(age)});
        }

        return "";
    }

    public static String getOpenChatId() {
        return openChatId;
    }

    public void setOpenChatId(String openChatId) {
        VoiceChatListAdapter.openChatId = openChatId;
    }
}
