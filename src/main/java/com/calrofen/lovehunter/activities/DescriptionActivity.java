/*
 * Shows DescriptionFragment in description_container, adding it only on the first creation.
 */
package com.calrofen.lovehunter.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.mainFragments.DescriptionFragment;

/**
 * The instructions, opened from the log-in screen.
 */
public class DescriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.description_container, new DescriptionFragment())
                    .commit();
        }
    }
}
