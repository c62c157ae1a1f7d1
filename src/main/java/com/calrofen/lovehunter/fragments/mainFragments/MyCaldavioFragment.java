/*
 * Overrides nothing but onCreate, which only calls the parent, so it adds no view or behaviour of
 * its own.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class MyCaldavioFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
