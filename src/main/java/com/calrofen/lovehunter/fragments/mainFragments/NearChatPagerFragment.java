/*
 * Hosts two tabs in a ViewPager: the nearby chat list and the chat request list. onViewCreated
 * builds MyAdapter on the child fragment manager and links the TabLayout to the pager, so the tab
 * titles come from getPageTitle. updatePages lets outside code make the pager rebuild both pages.
 * The hosting context is kept as a FragmentsInteraction listener between onAttach and onDetach.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.interfaces.FragmentsInteraction;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NearChatPagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NearChatPagerFragment extends Fragment {
    private static final String _TAG = "NearChatPagerFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private MyAdapter adapter;

    /**
     * Set only when the host context implements FragmentsInteraction, and cleared in onDetach.
     */
    private FragmentsInteraction mListener;

    private ViewPager mViewPager;

    public NearChatPagerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NearChatPagerFragment.
     */
    public static NearChatPagerFragment newInstance(String param1, String param2) {
        NearChatPagerFragment fragment = new NearChatPagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public static NearChatPagerFragment newInstance() {
        return new NearChatPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(_TAG, "onCreateView: ");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_near_chat_pager, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(_TAG, "onViewCreated: ");
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.chat_tabs);

        // The child fragment manager ties the page fragments to this fragment's lifetime.
        adapter = new MyAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0, false);
        // ViewPager raises any limit below 1 to 1, so the second tab is still created next to the
        // first.
        mViewPager.setOffscreenPageLimit(0);
        tabLayout.setupWithViewPager(mViewPager);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            // The uri is not passed on; the host always receives an empty string.
            mListener.onFragmentInteractionEvent("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentsInteraction) {
            mListener = (FragmentsInteraction) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void updatePages() {
        // Does nothing before onViewCreated has built the adapter.
        if (adapter != null)adapter.notifyDataSetChanged();
    }


    public static class MyAdapter extends FragmentPagerAdapter {

        Context context;

        public MyAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null; getCount keeps the pager within those two.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ListOfChatsFragment.newInstance("CHAT_WITH_PEOPLE_NEARBY");
                    break;
                case 1:
                    fragment = ChatRequestsFragment.newInstance();
                    break;
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.dialog);
                case 1:
                    return context.getString(R.string.dialog_z);
            }
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged detach and reattach both pages, so
            // their views are recreated and reload their data; for the chat list this reruns
            // onCreateView and with it updateChats.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
