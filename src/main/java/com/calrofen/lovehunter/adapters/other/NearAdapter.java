/*
 * Binds nearby users to rows showing photo, name, age and distance, and serves as the base for the
 * chat request list. A tap on a row's background goes to an optional click listener with the
 * position, and a tap on the photo opens a preview dialog for that user. The data list comes
 * either from the constructor or from setListData. The second constructor leaves it null, so one
 * of these must supply it before the view asks for a count.
 */
package com.calrofen.lovehunter.adapters.other;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.dialogs.ProfilePreviewDialog;
import com.calrofen.lovehunter.interfaces.OnRecyclerItemClickListener;
import com.calrofen.lovehunter.models.NearItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NearAdapter extends RecyclerView.Adapter<NearAdapter.ViewHolder> {
    /**
     * Optional; it is set through setClickListener and checked for null on each tap.
     */
    protected OnRecyclerItemClickListener clickListener;
    protected ArrayList<NearItem> listData;
    protected Context mContext;

    public NearAdapter(Context context, ArrayList<NearItem> data) {
        this.listData = data;
        this.mContext = context;
    }

    public NearAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter to redraw.
     */
    public void setListData(ArrayList<NearItem> listData) {
        this.listData = listData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout ripple;
        RelativeLayout item, backgroundLayout;
        CircleImageView photo;
        TextView name, age, distance;

        public ViewHolder(View v) {
            super(v);
            ripple = (FrameLayout) v.findViewById(R.id.near_ripple);
            item = (RelativeLayout) v.findViewById(R.id.neat_item);
            photo = (CircleImageView) v.findViewById(R.id.near_photo);
            name = (TextView) v.findViewById(R.id.near_name);
            age = (TextView) v.findViewById(R.id.near_age);
            distance = (TextView) v.findViewById(R.id.near_distance);
            backgroundLayout = (RelativeLayout) v.findViewById(R.id.back_lay);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_near_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        NearItem item = listData.get(position);
        // The stored photo path is added to the photo host, and the same URL feeds both the row
        // image and the preview dialog.
        final String photoURL = BuildConfig.PHOTOS_URL + item.getNearPhoto();
        Picasso.with(mContext)
                .load(photoURL)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.photo);
        holder.name.setText(item.getNearName());
        holder.age.setText(item.getNearAge() + " " + mContext.getResources().getString(R.string.nea_ag));
        // Distance arrives as text in meters and must parse as an integer. Above 1000 it shows
        // whole kilometers, truncated: 2500 becomes 2 km, while exactly 1000 stays 1000 m. With no
        // distance, the view's text is left unchanged.
        if (item.getDistanceInMeters() != null) {
            if (Integer.valueOf(item.getDistanceInMeters()) > 1000) {
                Integer kilometers = (Integer.valueOf(item.getDistanceInMeters()) / 1000);
                holder.distance.setText(String.valueOf(Math.round(kilometers)) + " " + mContext.getResources().getString(R.string.nea_km));
            } else {
                holder.distance.setText(item.getDistanceInMeters() + " " + mContext.getResources().getString(R.string.nea_m));
            }
        }
        // Every bound row starts deactivated, clearing any activated state a recycled view
        // carried.
        holder.item.setActivated(false);
        // The position is fixed at bind time, and a missing listener makes the tap do nothing.
        holder.backgroundLayout.setOnClickListener(v -> {
            if (clickListener != null)
                clickListener.onItemClick(position);
        });

        holder.photo.setOnClickListener(v -> ProfilePreviewDialog.create(mContext, item.getNearName(), item.getNearAge(), photoURL).show());
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public void setClickListener(OnRecyclerItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<NearItem> getListData() {
        return listData;
    }
}
