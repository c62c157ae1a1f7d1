/*
 * Lets the user pick one of two targets, lion or bunny, stored in TourActivity.profile as
 * sacrifice 0 or 1. TourTargetFragment later sends that value as the target gender. The view
 * starts from the stored value. Each image tap that passes TourActivity.doCheck writes the new
 * value and swaps the highlight. The next button asks the parent fragment to move to the next tour
 * page.
 */
package com.calrofen.lovehunter.fragments.tourFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.TourActivity;
import com.calrofen.lovehunter.fragments.listeners.OnNextTourItemListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class TourSacrificeFragment extends Fragment implements View.OnClickListener {


    public TourSacrificeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_sacrifice, container, false);
        TextView lionLabel = (TextView) v.findViewById(R.id.sacrifice_tour_lion_label);
        TextView bunnyLabel = (TextView) v.findViewById(R.id.sacrifice_tour_bunny_label);
        CircleImageView lion = (CircleImageView) v.findViewById(R.id.sacrifice_tour_lion);
        CircleImageView bunny = (CircleImageView) v.findViewById(R.id.sacrifice_tour_bunny);
        v.findViewById(R.id.tour_sacrifice_next).setOnClickListener(this);
        // Only 0 selects the lion; any nonzero stored value shows the bunny as chosen.
        if (TourActivity.profile.getSacrifice() == 0) {
            lionLabel.setActivated(true);
            bunnyLabel.setActivated(false);
            // The chosen image gets the accent border and an activated label, and the other gets a
            // transparent border and a deactivated label. Both click handlers keep this same
            // pairing.
            lion.setBorderColorResource(R.color.colorAccent);
            bunny.setBorderColorResource(R.color.transparent);
        } else {
            lion.setBorderColorResource(R.color.transparent);
            bunny.setBorderColorResource(R.color.colorAccent);
            lionLabel.setActivated(false);
            bunnyLabel.setActivated(true);
        }

        lion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When doCheck returns false, the stored value and the highlight stay unchanged.
                if (TourActivity.doCheck(getActivity())) {
                    TourActivity.profile.setSacrifice(0);
                    lion.setBorderColorResource(R.color.colorAccent);
                    bunny.setBorderColorResource(R.color.transparent);
                    lionLabel.setActivated(true);
                    bunnyLabel.setActivated(false);
                }
            }
        });
        bunny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TourActivity.doCheck(getActivity())) {
                    TourActivity.profile.setSacrifice(1);
                    lion.setBorderColorResource(R.color.transparent);
                    bunny.setBorderColorResource(R.color.colorAccent);
                    lionLabel.setActivated(false);
                    bunnyLabel.setActivated(true);
                }
            }
        });
        return v;


    }

    @Override
    public void onClick(View v) {
        Fragment parent = getParentFragment();
        // Only the next button is registered with this listener. The parent check means a missing
        // or non-listening parent just ignores the tap.
        if (v.getId() == R.id.tour_sacrifice_next && parent != null && parent instanceof OnNextTourItemListener) {
            ((OnNextTourItemListener) parent).onNextTourItem();
        }

    }
}
