/*
 * Displays the static description layout with no logic of its own; the view is inflated unattached
 * so that the container attaches it.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrofen.lovehunter.R;

public class DescriptionFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_description, container, false);
    }
}
