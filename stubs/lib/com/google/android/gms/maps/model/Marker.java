// Stand-in for Play services maps: a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final List<Marker> markers;

    /** Made by GoogleMap.addMarker; markers is the map's list, which holds this marker until remove. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.getPosition();
        this.markers = markers;
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
    }
}
