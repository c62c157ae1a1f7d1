/*
 * Shows the hunt map with the user's marker and the prey's marker, and lets the user cancel the
 * hunt or send a call of love. The map, both markers, the prey position and the ready flag are
 * static. This lets the static setPreyPosition methods, fed with positions from elsewhere, draw on
 * the current instance's map through the UI thread of GameActivity.gameContext. onCreateView
 * starts the MapView and asks for the map. onMapReady stores it and starts location updates, each
 * of which redraws the user's marker, fits the camera around both markers and broadcasts PLAY_MAP
 * with the coordinates. onDetach clears the static state so a later instance starts empty.
 */
package com.calrofen.lovehunter.fragments.gameFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.helpers.HLNotificationManager;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private static final String _TAG = "MapFragment";
    /**
     * PLAY_MAP is the action broadcast on each location fix, with the coordinates under LATITUDE
     * and LONGITUDE.
     */
    public static final String PLAY_MAP = "play_map";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * Static so the static enableCallOfLove can reach it; it is set in onCreateView, so calls
     * before the first view is built find it null.
     */
    public static TextView callOfLoveButton;

    //Play Services
    private GoogleApiClient client;
    private SupportMapFragment mapView;
    /**
     * Null until onMapReady and again after onDetach. setPreyPosition catches the exception this
     * causes, and setMyLocation checks mapReady before using it.
     */
    private static GoogleMap map;
    MapView mMapView;
    private static LatLng preyPosition;
    private static LatLng locPrey;
    private static Marker myMarker;
    private static Marker preyMarker;
    /**
     * Set in onMapReady and cleared in onDetach; location callbacks draw nothing while it is
     * false.
     */
    private static boolean mapReady;
    private int callClickedCount;

    /**
     * Random id passed to enableAutoManage in loadMap.
     */
    private int idClient;

    /**
     * The "location" array is read as element 0, element 1 into a LatLng, and the LatLng overload
     * swaps them again, so element 1 ends up as latitude: [30.5, 50.4] becomes a marker at
     * latitude 50.4, longitude 30.5. Positions are dropped unless the stored prey location state
     * is "yes". A missing key or a non-number value is logged and ignored.
     */
    public static void setPreyPosition(JSONObject object) {
        try {
            JSONArray array = object.getJSONArray("location");
            LatLng loc = new LatLng(array.getDouble(0), array.getDouble(1));
            if (UsersLocalData.getPreyLocationState(GameActivity.gameContext).equals("yes")) {
                setPreyPosition(loc);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clickability and background change together: disabled means not clickable with the gray
     * drawable, enabled means clickable with the purple one. It needs both callOfLoveButton and
     * GameActivity.gameContext to be set.
     */
    private static void enableCallOfLove(boolean isEnabled) {
        callOfLoveButton.setClickable(isEnabled);
        Drawable buttonStyle;
        Drawable buttonColor = GameActivity.gameContext.getResources().getDrawable(R.drawable.gray_but);
        if (isEnabled) {
            buttonStyle = GameActivity.gameContext.getResources().getDrawable(R.drawable.background_purple_button);
        } else {
            buttonStyle = buttonColor;
        }
        callOfLoveButton.setBackgroundDrawable(buttonStyle);
    }

    public static void setPreyPosition(final LatLng position) {
        // Can be called from any thread: the drawing is posted to GameActivity's UI thread,
        // because map and marker calls must run there.
        locPrey = position;
        ((Activity) GameActivity.gameContext).runOnUiThread(() -> {
            try {
                // A prey position leaves call of love as it is. After a click, only its 8-second
                // timer turns it back on.
                enableCallOfLove(callOfLoveButton.isClickable());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // preyPosition is stored before the map is touched. If map is still null and the
                // marker call throws, a later fix in setMyLocation still includes this position in
                // the camera bounds.
                preyPosition = new LatLng(position.longitude, position.latitude);
                // Removing the old marker first keeps only one prey marker on the map.
                if (preyMarker != null) {
                    preyMarker.remove();
                }
                preyMarker = map.addMarker(new MarkerOptions()
                        .position(preyPosition)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // A missing user marker, or one at 0,0, is left out, so the camera then fits the
                // prey alone.
                if (myMarker != null && myMarker.getPosition() != null && !myMarker.getPosition().equals(new LatLng(0f, 0f))) {
                    builder.include(myMarker.getPosition());
                }
                if (preyPosition != null) {
                    builder.include(preyPosition);
                }

                // 200 is the padding in pixels kept around the bounds.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                map.animateCamera(cu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The background thread only computes the client id; loadMap builds the GoogleApiClient itself
     * on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load map on background
        new Thread(this::loadMap).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_game_map, container, false);
        try {
            // MapsInitializer prepares the factories used later, such as BitmapDescriptorFactory
            // and CameraUpdateFactory; only an InflateException is caught here.
            MapsInitializer.initialize(getActivity());
            mMapView = (MapView) v.findViewById(R.id.map);
            // The MapView needs the fragment's lifecycle forwarded to it: onCreate here, then
            // onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy below.
            mMapView.onCreate(savedInstanceState);
            // getMapAsync delivers the map to onMapReady on this fragment.
            mMapView.getMapAsync(this);
        } catch (InflateException e) {
            Log.e("DataMap", "Inflate exception");
        }

        final MapFragment fragment = this;
        v.findViewById(R.id.game_map_cancel).setOnClickListener(view -> {

            // Storing "no" first makes setPreyPosition(JSONObject) ignore prey positions that are
            // still arriving. Location tracking is then stopped before start_hunt is broadcast and
            // the hunt timer restarts.
            UsersLocalData.savePreyLocationState(fragment.getActivity(), "no");
            HLNotificationManager.hideTargetNotification(fragment.getActivity());
            GameActivity.rejectHunt(fragment.getActivity());
            HLMyLocation.stopSubscribe();
            HLMyLocation.stopSubscribe();
            Intent intent = new Intent("start_hunt");
            fragment.getActivity().sendBroadcast(intent);
            BeginGameFragment.setTimerForHunt(fragment.getActivity());

        });

        // Each new view replaces the static reference, so enableCallOfLove acts on the button of
        // the view built last.
        callOfLoveButton = (TextView) v.findViewById(R.id.game_map_lure_goal);
        callOfLoveButton.setOnClickListener(view -> {
            Log.d(_TAG, "onCreateView: " + RetrofitApiManager.getUserId());
            // Sends the call-of-love message to the prey at GameActivity.id, with this user's
            // photo and id, then greys the button out.
            FirebaseUtil.sendMessageById(GameActivity.id, getResources().getString(R.string.goal_msg1), getResources().getString(R.string.goal_msg2), HLApplication.currentProfile.getPhoto(), RetrofitApiManager.getUserId(), fragment.getActivity());
            enableCallOfLove(false);
            // Observable.timer emits on RxJava's computation scheduler, hence the hop to the UI
            // thread. If the fragment has left its activity by then, getActivity returns null and
            // the exception is caught.
            Observable.timer(8, TimeUnit.SECONDS)
                    .subscribe(tick -> {
                        try {
                            fragment.getActivity().runOnUiThread(() -> {
                                enableCallOfLove(true);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                    });
        });

        String hint = GameActivity.name + ", " + GameActivity.age + " " + getString(R.string.ages);
        ((TextView) v.findViewById(R.id.game_map_title)).setText(hint);

        return v;
    }

    @Override
    public void onDetach() {
        // Pending location callbacks see mapReady false and draw nothing, and a later instance
        // does not reuse markers from this map.
        HLMyLocation.stopSubscribe();
        map = null;
        myMarker = null;
        preyMarker = null;
        preyPosition = null;
        mapReady = false;
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mapReady is set before setMyLocation so the first fix can already draw.
        map = googleMap;
        //setup marker
        mapReady = true;
        setMyLocation();
    }

    public void setMyLocation() {
        final MapFragment fragment = this;
        // The callback runs on each fix until stopSubscribe. The previous user marker is removed
        // first, so a null location removes it without drawing a new one.
        HLMyLocation.setUp(getActivity(), (context, location) -> {
            if (mapReady) {
                if (myMarker != null)
                    myMarker.remove();

                if (location != null) {
                    myMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_loc)));

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(myMarker.getPosition());
                    if (preyPosition != null) {
                        builder.include(preyPosition);
                    }

                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                    // An IllegalStateException from the camera is logged, and the broadcast below
                    // still goes out.
                    try {
                        map.animateCamera(cu);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    // Sent only while the fragment is attached, and only to this app's package.
                    if (fragment.getActivity() != null) {
                        Intent intent = new Intent(PLAY_MAP);
                        intent.setPackage(fragment.getActivity().getPackageName());
                        intent.putExtra(LATITUDE, location.getLatitude());
                        intent.putExtra(LONGITUDE, location.getLongitude());
                        fragment.getActivity().sendBroadcast(intent);
                    }
                }
            }
        }, 1000);
    }

    @SuppressLint("ValidFragment")
    private void loadMap() {
        // enableAutoManage takes an int client id; the hash of a random UUID is used, negated by
        // Math.abs when it is below zero.
        idClient = UUID.randomUUID().hashCode();
        if (idClient < 0) {
            idClient = Math.abs(idClient);
        }

        final MapFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            //Set up play services
            try {
                // enableAutoManage ties the client to the activity's lifecycle; a failed
                // connection only shows a toast.
                client = new GoogleApiClient.Builder(fragment.getActivity())
                        .enableAutoManage(fragment.getActivity(), idClient, connectionResult -> {

                            //Respond to failure
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.load_map_error), Toast.LENGTH_SHORT).show();

                        }).addApi(Places.GEO_DATA_API).build();


                client.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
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
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }
}
