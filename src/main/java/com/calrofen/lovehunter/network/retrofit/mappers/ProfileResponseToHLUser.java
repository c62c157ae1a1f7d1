package com.calrofen.lovehunter.network.retrofit.mappers;

import android.os.Bundle;

import com.google.gson.Gson;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;

import java.util.HashMap;

import rx.functions.Func1;

/**
 * Reads a profile into HLUser through HLUser.initDataFromBundle. The signed-in user's id is left
 * as it is, because the profile may be someone else's (the prey). A profile without targets gets
 * all three unset.
 */
public class ProfileResponseToHLUser implements Func1<ProfileResponse, HLUser> {

    @Override
    public HLUser call(ProfileResponse profileResponse) {
        Bundle bundle = new Bundle();
        // HLUser takes its data from a bundle, so the profile goes in as JSON text under
        // "response".
        bundle.putString("response", new Gson().toJson(profileResponse));
        HLUser user = new HLUser();
        user.initDataFromBundle(bundle, false);
        // Set after initDataFromBundle, so the three false entries replace whatever it left for a
        // missing target.
        if (profileResponse.getTarget() == null) {
            HashMap<String, Boolean> target = new HashMap<>();
            target.put("love", false);
            target.put("friendship", false);
            target.put("flirtation", false);
            user.setTarget(target);
        }
        return user;
    }
}
