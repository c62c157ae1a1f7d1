/*
 * Shows the hunter's name, age, gender-based title and photo, all read from TourActivity's static
 * profile data. It forwards two taps: the photo hint starts TourActivity's permission check, and
 * the next button asks the parent fragment to advance the tour. The photo view is public and
 * static, so it refers to the view of the most recently created instance.
 */
package com.calrofen.lovehunter.fragments.tourFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.TourActivity;
import com.calrofen.lovehunter.fragments.listeners.OnNextTourItemListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class TourProfileHunterFragment extends Fragment implements View.OnClickListener {

    public static CircleImageView photo;

    private TextView nameT;
    private TextView ageT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_profile_hunting, container, false);
        // initViews must run first because setValues writes into nameT, ageT and photo.
        initViews(v);
        setTitle(v);
        setValues();
        return v;
    }

    private void setTitle(View v) {
        TextView title = (TextView) v.findViewById(R.id.tour_profile_title);
        // A sex value of 0 picks the he_is_hunter title; any other value picks she_is_hunter.
        title.setText(getString(TourActivity.sex == 0 ? R.string.he_is_hunter : R.string.she_is_hunter));
    }

    private void setValues() {
        nameT.setText(TourActivity.name);
        // For an age of 25 the text is "25", a space, then the ages string.
        ageT.setText(String.valueOf(TourActivity.age) + " " + getString(R.string.ages));
        // With no photo the view keeps its layout image; otherwise Picasso scales and crops the
        // image to the view and shows the placeholder while loading.
        if (TourActivity.profile.getPhoto() != null) {
            Picasso.with(getActivity())
                    .load(TourActivity.profile.getPhoto())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(photo);
        }
    }

    private void initViews(View v) {
        photo = (CircleImageView) v.findViewById(R.id.tour_profile_photo);
        nameT = (TextView) v.findViewById(R.id.tour_profile_name);
        ageT = (TextView) v.findViewById(R.id.tour_profile_age);
        v.findViewById(R.id.toure_profile_next).setOnClickListener(this);
        LinearLayout photoHint = (LinearLayout) v.findViewById(R.id.profile_hunting_take_photo);
        photoHint.setOnClickListener(view -> {
            // doCheck gates the tap; the activity's checkPer runs only when it returns true.
            if (TourActivity.doCheck(getActivity()))
                ((TourActivity) getActivity()).checkPer();
        });
    }

    @Override
    public void onClick(View v) {
        Fragment parent = getParentFragment();
        // Does nothing when there is no parent or the parent does not implement
        // OnNextTourItemListener.
        if (v.getId() == R.id.toure_profile_next && parent != null && parent instanceof OnNextTourItemListener) {
            ((OnNextTourItemListener) parent).onNextTourItem();
        }

    }
}
