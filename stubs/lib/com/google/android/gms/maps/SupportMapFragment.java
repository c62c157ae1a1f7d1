// Stand-in for Play services maps: the map fragment type (the app holds one in a field only).
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
