// Stand-in for Play services Places: the API handle a GoogleApiClient is built with.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    private Places() {
    }
}
