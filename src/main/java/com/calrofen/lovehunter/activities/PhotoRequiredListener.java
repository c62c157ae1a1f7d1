package com.calrofen.lovehunter.activities;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialSection;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialSectionListener;

/**
 * Section click handler used while the user has no photo: asks to upload one instead of opening the section.
 */
class PhotoRequiredListener implements MaterialSectionListener {

    final MainActivity activity;

    PhotoRequiredListener(MainActivity activity) {
        this.activity = activity;

    }

    /**
     * The section is unselected so it does not look opened. Confirming the dialog moves to profile
     * and starts photo capture.
     */
    @Override
    public void onClick(MaterialSection materialSection) {
        materialSection.unSelect();
        HLHelper.showDialog(activity, activity.getString(R.string.one_moment),
                activity.getString(R.string.please_upload_photo),
                (dialog, which) -> {
                    activity.setSection(MainActivity.profile);
                    activity.checkPerAndTakePict();
                });
    }
}
