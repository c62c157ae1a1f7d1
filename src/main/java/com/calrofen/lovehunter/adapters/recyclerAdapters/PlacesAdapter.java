/*
 * Shows HLPlace entries in item_places_main rows with distance, name, phone, address and website
 * text. Tapping a row opens a new MapPlacesFragment as a child fragment of the hosting
 * MaterialNavigationDrawer, passing the place's coordinates under "latitude" and "longitude" and
 * using the place name as the title. setListData swaps the list and redraws every row. The context
 * must be a MaterialNavigationDrawer, since the click handler casts it.
 */
package com.calrofen.lovehunter.adapters.recyclerAdapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.mainFragments.MapPlacesFragment;
import com.calrofen.lovehunter.models.HLPlace;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialNavigationDrawer;

import java.util.ArrayList;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

    private ArrayList<HLPlace> listData;
    private Context mContext;

    public PlacesAdapter(Context mContext, ArrayList<HLPlace> listData) {
        this.listData = listData;
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_places_main, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final HLPlace place = listData.get(position);
        holder.distance.setText(place.getDistance());
        holder.name.setText(place.getName());
        holder.phone.setText(place.getPhone());
        holder.address.setText(place.getAddress());
        holder.website.setText(place.getWebsite());
        holder.ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh fragment is created on each tap; it gets the place's coordinates only
                // through its argument Bundle.
                MapPlacesFragment mapPlacesFragment = new MapPlacesFragment();
                Bundle data = new Bundle();
                data.putDouble("latitude", place.getLatitude());
                data.putDouble("longitude", place.getLongitude());
                mapPlacesFragment.setArguments(data);
                ((MaterialNavigationDrawer) mContext).setFragmentChild(mapPlacesFragment, listData.get(position).getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Unlike ListOfChatsAdapter.setListData, this notifies the RecyclerView itself, so callers
     * need no extra refresh.
     */
    public void setListData(ArrayList<HLPlace> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    /**
     * Caches the five text views and the ripple container of one row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView distance;
        TextView address;
        TextView phone;
        TextView name;
        TextView website;
        MaterialRippleLayout ripple;
        
        public ViewHolder(View itemView) {
            super(itemView);

            distance = (TextView) itemView.findViewById(R.id.item_places_distance);
            address = (TextView) itemView.findViewById(R.id.item_places_address);
            phone = (TextView) itemView.findViewById(R.id.item_places_phone);
            name = (TextView) itemView.findViewById(R.id.item_places_name);
            website = (TextView) itemView.findViewById(R.id.item_places_website);
            ripple = (MaterialRippleLayout) itemView.findViewById(R.id.item_places_ripple);
        }
    }

}
