/*
 * Lets the user leave the tour for MainActivity once storage access is granted, and shows a
 * running progress animation instead of the logo when a game is already active. A tap on the
 * action frame calls checkPer. If storage is not granted, it requests READ_EXTERNAL_STORAGE and
 * CAMERA under request code 123. If storage is granted, it refreshes the user through TourActivity
 * and hands over to MainActivity with the isActiveGame flag. onRequestPermissionsResult repeats
 * that hand-over when the storage grant comes back. The logo and progress views are static, so
 * they point at the views of the most recently created instance.
 */
package com.calrofen.lovehunter.fragments.tourFragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.activities.TourActivity;
import com.calrofen.lovehunter.otherLibraries.CircleProgress.CircleProgress;

public class TourEditTargetFragment extends Fragment {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * superclass.
     */
    final int PERMISSIONS_REQUEST = 123;
    public static ImageView logo;
    public static CircleProgress circleProgress;


    public TourEditTargetFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_edit_target, container, false);
        logo = (ImageView) v.findViewById(R.id.edit_target_tour_logo);
        circleProgress = (CircleProgress) v.findViewById(R.id.edit_target_tour_progress);
        FrameLayout frameLay = (FrameLayout) v.findViewById(R.id.edit_target_tour_action);
        frameLay.setOnClickListener(view -> checkPer());
        // Must run after both static views are bound, since it changes their visibility and starts
        // the animation.
        setActivated();
        return v;

    }

    private void setActivated() {
        if (TourActivity.isActiveGame) {
            logo.setVisibility(View.GONE);
            circleProgress.setVisibility(View.VISIBLE);
            circleProgress.startAnim();
        }
    }


    /**
     * Only READ_EXTERNAL_STORAGE decides the branch. CAMERA is requested alongside it but not
     * checked here, so an existing storage grant leads straight to MainActivity.
     */
    public void checkPer() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST);

            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST);
            }
        } else {
            // The user is refreshed before MainActivity starts, and finish closes the tour
            // activity so back navigation does not return to it.
            TourActivity.updateUser(getActivity());
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("isActiveGame", TourActivity.isActiveGame);
            startActivity(intent);
            getActivity().finish();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Only the first entry is read, which is READ_EXTERNAL_STORAGE by the order of the
                // request array. An empty array, as when the request is interrupted, or a denial
                // leaves the user on this page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TourActivity.updateUser(getActivity());
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("isActiveGame", TourActivity.isActiveGame);
                    startActivity(intent);
                    getActivity().finish();
                }

            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }


    }
}
