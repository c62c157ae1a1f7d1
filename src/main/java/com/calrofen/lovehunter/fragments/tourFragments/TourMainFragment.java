/*
 * Hosts the tour pages in a ViewPager and moves to the next page when a child page asks through
 * OnNextTourItemListener. The nested adapter builds each page fragment by position and takes its
 * page count from the static pages array, which holds three entries. The child pages find this
 * host through getParentFragment, which works because the pager is built on
 * getChildFragmentManager.
 */
package com.calrofen.lovehunter.fragments.tourFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.listeners.OnNextTourItemListener;

public class TourMainFragment extends Fragment implements OnNextTourItemListener {

    private static final int PAGE_PROFILE_HUNTER = 0;
    private static final int PAGE_SACRIFICE = 1;
    private static final int PAGE_TARGET = 2;
    private static final int PAGE_EDIT_TARGET = 3;
    private static int[] pages = new int[]{0, 1, 2};
    private ViewPager pager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_main, container, false);
        // Using the child fragment manager makes this fragment the pages' parent, which their next
        // buttons rely on to reach onNextTourItem.
        AppSectionsPagerAdapter adapter = new AppSectionsPagerAdapter(getChildFragmentManager(), getActivity());
        pager = (ViewPager) v.findViewById(R.id.tour_pager);
        pager.setAdapter(adapter);
        return v;

    }

    @Override
    public void onNextTourItem() {
        // With three pages, positions 0 and 1 advance with a smooth scroll and position 2 does
        // nothing. pager is set in onCreateView, so this must not run before the view exists.
        if (pager.getCurrentItem() < pages.length - 1) pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }


    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        Context mContext;

        public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new TourProfileHunterFragment();
                case 1:
                    return new TourSacrificeFragment();
                case 2:
                    return new TourTargetFragment();
                case 3:
                    return new TourEditTargetFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // The pager shows only as many pages as the pages array has entries.
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return mContext.getString(R.string.she_is_hunter);
                case 1:
                    return mContext.getString(R.string.who_is_sacrifice);
                case 2:
                    return mContext.getString(R.string.target_of_hunting);
                case 3:
                    return mContext.getString(R.string.target_of_hunting);
            }
            return null;
        }
    }
}
