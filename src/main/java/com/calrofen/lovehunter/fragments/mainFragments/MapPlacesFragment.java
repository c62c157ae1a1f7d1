/*
 * Shows a single marker on a Google map at the latitude and longitude passed in the arguments.
 * onCreateView initialises the maps library, creates the MapView and asks for the map
 * asynchronously; onMapReady then adds the marker and moves the camera. The lifecycle overrides
 * forward each fragment event to the MapView, which needs these calls to draw, pause and free its
 * resources.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrofen.lovehunter.R;

/**
 * A meeting place on the map, at the "latitude" and "longitude" arguments.
 */
public class MapPlacesFragment extends Fragment implements OnMapReadyCallback {

    private MapView mMapView;

    public MapPlacesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_places, container, false);
        // Initialising first lets CameraUpdateFactory and the other map factories be used before
        // the map itself is ready.
        MapsInitializer.initialize(getActivity());
        mMapView = (MapView) v.findViewById(R.id.map);
        // Passing the saved state lets the MapView restore its own state after the fragment is
        // recreated.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // getDouble returns 0.0 for a missing key, so a missing coordinate puts the marker at 0.
        // getArguments() must be non-null here.
        LatLng place = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
        googleMap.addMarker(new MarkerOptions().position(place));
        try {
            // The bounds contain one point, padded by 200 px. newLatLngBounds throws
            // IllegalStateException when the map has not been laid out yet; the catch logs it and
            // the camera stays where it was, while the marker has already been added.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(place).build(), 200));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView adds its own state to the bundle, which onCreateView later hands back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
