/*
 * Builds one row of the near list from a profile and the device location: the id, the name, the
 * age worked out from the date of birth, the relative photo path, the coordinates and the distance
 * in whole metres.
 */
package com.calrofen.lovehunter.network.retrofit.mappers;

import android.location.Location;

import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.NearItem;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;

import java.util.List;

import rx.functions.Func2;

/**
 * Makes a row of the near list from a user's profile and the device location: the photo path
 * stays relative, the distance is in whole metres.
 */
public class NearResponseToNearItems implements Func2<ProfileResponse, Location, NearItem> {

    @Override
    public NearItem call(ProfileResponse profileResponse, Location location) {
        NearItem item = new NearItem();
        item.set_id(profileResponse.get_id());
        item.setNearName(profileResponse.getName());
        item.setNearAge(String.valueOf(HLHelper.calculateAge(profileResponse.getDob())));
        // Without a profile photo the row's photo stays unset.
        if (profileResponse.getPhoto() != null && profileResponse.getPhoto().getProfile() != null) {
            item.setNearPhoto(profileResponse.getPhoto().getProfile().getUrl());
        }
        // The position is read as longitude then latitude: [30.5, 50.4] gives lon 30.5 and lat
        // 50.4. A position of any other size leaves the coordinates and distance unset.
        List<Double> position = profileResponse.getLocation();
        if (position != null && position.size() == 2) {
            item.lon = position.get(0);
            item.lat = position.get(1);
            // With no device location the coordinates are still set, but the distance stays unset.
            if (location != null) {
                float[] result = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), item.lat, item.lon, result);
                // The distance is rounded to whole metres as text, so 1234.6 m gives "1235".
                item.setDistanceInMeters(String.valueOf(Math.round(result[0])));
            }
        }
        return item;
    }
}
