/*
 * Loads meeting places from the server and shows them in a pull-to-refresh list, retrying a failed
 * request once. Each successful response builds a new HLPlace list and, after the last place is
 * added, a new adapter that is set on the recycler. If both attempts fail, the spinner stops and
 * an error toast shows. The inflated root view is kept so a refresh reloads into the same layout.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.adapters.recyclerAdapters.PlacesAdapter;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.HLPlace;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.responses.MeetingsResponse;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView placesRecycler;
    private PlacesAdapter placesAdapter;
    private ArrayList<HLPlace> placesList;
    /**
     * Kept from onCreateView so onRefresh can pass the same view to getPlaces.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_main_places, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.places_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        HLHelper.checkGeo(getActivity());
        getPlaces(root);
        return root;
    }

    private void getPlaces(View root) {
        // Reset before the request, and replaced again by initList when a response arrives.
        placesList = new ArrayList<>();
        PlacesFragment fragment = this;
        // Success builds the list and stops the spinner; a failure sends the same request a second
        // time.
        RetrofitApiManager.getMeetingsPlaces().subscribe(meetingsResponses -> {
            fragment.initList(meetingsResponses, root);
            fragment.refreshLayout.setRefreshing(false);
        }, throwable -> RetrofitApiManager.getMeetingsPlaces().subscribe(meetingsResponses -> {
            // one retry after a failed request
            fragment.initList(meetingsResponses, root);
            fragment.refreshLayout.setRefreshing(false);
        }, throwable1 -> {
            fragment.refreshLayout.setRefreshing(false);
            // The toast uses the root view's context, and it only appears after both attempts have
            // failed.
            Toast.makeText(root.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }));
    }

    private void initList(List<MeetingsResponse> meetingsResponses, View root) {
        // Each response fills a list of its own, so two loads in flight never add to one list.
        placesList = new ArrayList<>();
        // With an empty response the loop never runs, so no adapter is built and the recycler
        // keeps its previous adapter, or none on the first load.
        for (int i = 0; i < meetingsResponses.size(); i++) {
            HLPlace hlPlace = new HLPlace(getActivity());
            hlPlace.setName(meetingsResponses.get(i).getName());
            hlPlace.setPhone(meetingsResponses.get(i).getPhone());
            hlPlace.setWebsite(meetingsResponses.get(i).getWebsite());
            // The address shown is the location's name; a response without a location would throw
            // here.
            hlPlace.setAddress(meetingsResponses.get(i).getLocation().getName());
            // Without geometry, latitude and longitude are left at whatever HLPlace sets by
            // default.
            if (meetingsResponses.get(i).getLocation().getGeometry() != null) {
                hlPlace.setLatitude(meetingsResponses.get(i).getLocation().getGeometry().getLocation().getLat());
                hlPlace.setLongitude(meetingsResponses.get(i).getLocation().getGeometry().getLocation().getLng());
            }
            placesList.add(hlPlace);
            if (i == meetingsResponses.size() - 1) {
                // The adapter is created only once, after the last place has been added, so it
                // always receives the complete list.
                initAdapter(root);
            }
        }
    }

    private void initAdapter(View root) {
        // A new adapter is created for every load instead of updating the old one, and
        // initRecycler then swaps it in.
        placesAdapter = new PlacesAdapter(getActivity(), placesList);
        initRecycler(root);
    }

    private void initRecycler(View root) {
        placesRecycler = (RecyclerView) root.findViewById(R.id.places_main_recycler);
        placesRecycler.setItemAnimator(new DefaultItemAnimator());
        // Not fixed-size, since the list is rebuilt and its row count can change on each load.
        placesRecycler.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        placesRecycler.setLayoutManager(layoutManager);
        placesRecycler.setAdapter(placesAdapter);
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared by the response or by the failed retry.
        refreshLayout.setRefreshing(true);
        getPlaces(root);
    }
}
