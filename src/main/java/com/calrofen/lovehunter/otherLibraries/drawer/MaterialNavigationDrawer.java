/*
 * Base activity that lays out a toolbar and a drawer, lets the subclass add a header and sections
 * in init, and then shows a section in main_container. A row click goes to onClick, which either
 * starts an intent or calls setSection. setSection replaces the fragment and then calls setFrag,
 * which records currentSection and clears childShown. setFragmentChild shows a deeper fragment and
 * sets childShown, which back uses to return to currentSection. The index of the current section
 * is saved in the state bundle and used again on recreation.
 */
package com.calrofen.lovehunter.otherLibraries.drawer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrofen.lovehunter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with a toolbar and a navigation drawer: a custom header, the sections, the language and
 * instruction entries. Section fragments go into main_container. The subclass builds the drawer in
 * init(Bundle); on a fresh start the first section is shown.
 */
public abstract class MaterialNavigationDrawer<Fragment extends android.support.v4.app.Fragment>
        extends AppCompatActivity implements MaterialSectionListener {

    /**
     * Bundle key for the index of currentSection within sections.
     */
    private static final String STATE_SECTION = "drawer_section";

    protected TextView languageTextView;
    protected TextView instructionTextView;

    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private ViewGroup headerSlot;
    private LinearLayout sectionList;
    private ActionBarDrawerToggle drawerToggle;
    private final List<MaterialSection> sections = new ArrayList<>();
    private MaterialSection currentSection;
    /**
     * True while a fragment from setFragmentChild replaces the section's own fragment; setFrag
     * resets it.
     */
    private boolean childShown;

    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerPanel = findViewById(R.id.drawer_panel);
        headerSlot = (ViewGroup) findViewById(R.id.drawer_header);
        sectionList = (LinearLayout) findViewById(R.id.drawer_sections);
        languageTextView = (TextView) findViewById(R.id.drawer_language);
        instructionTextView = (TextView) findViewById(R.id.drawer_instruction);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // init runs after all views are found, because addSection and setDrawerHeaderCustom use
        // sectionList and headerSlot; sections must be added here for the first-section logic
        // below.
        init(savedInstanceState);

        // With no sections, nothing is selected and currentSection stays null.
        if (sections.isEmpty()) {
            return;
        }
        if (savedInstanceState == null) {
            setSection(sections.get(0));
        } else {
            // The fragment manager has put the shown fragment back; only the drawer state returns.
            int index = savedInstanceState.getInt(STATE_SECTION, 0);
            // Clamps the saved index: -1 from indexOf becomes 0, and an index past the end, e.g. 5
            // with 3 sections, becomes 2.
            MaterialSection section = sections.get(Math.max(0, Math.min(index, sections.size() - 1)));
            select(section);
            setFrag(section.getTitle(), section, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle's icon to the drawer's open state once restoration has finished.
        drawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when currentSection is null or not in the list; onCreate clamps that back to
        // 0.
        outState.putInt(STATE_SECTION, sections.indexOf(currentSection));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves a child fragment for its section, and only
        // then behaves as usual.
        if (drawerLayout.isDrawerOpen(drawerPanel)) {
            closeDrawer();
        } else if (childShown && currentSection != null) {
            setSection(currentSection);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The default click: an intent section starts its intent, any other is shown.
     */
    @Override
    public void onClick(MaterialSection section) {
        if (section.getTargetIntent() != null) {
            // The row's click handler has already selected this row, so an intent section is
            // unselected again because it opens another screen.
            section.unSelect();
            startActivity(section.getTargetIntent());
        } else {
            setSection(section);
        }
        closeDrawer();
    }

    public void setDrawerHeaderCustom(View view) {
        headerSlot.removeAllViews();
        headerSlot.addView(view);
    }

    public void setDrawerBackgroundColor(int color) {
        drawerPanel.setBackgroundColor(color);
    }

    public MaterialSection newSectionWithRealColor(String title, int icon, Fragment target) {
        return new MaterialSection(this, title, icon, target, null, this);
    }

    public MaterialSection newSectionWithRealColor(String title, int icon, Intent target) {
        return new MaterialSection(this, title, icon, null, target, this);
    }

    public void addSection(MaterialSection section) {
        sections.add(section);
        sectionList.addView(section.getView());
    }

    /**
     * Selects the section and shows its fragment with its title.
     */
    public void setSection(MaterialSection section) {
        select(section);
        if (section.getTargetFragment() != null) {
            // commitAllowingStateLoss lets the switch happen even after the state was saved,
            // though that change may be lost if the activity is then recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, section.getTargetFragment())
                    .commitAllowingStateLoss();
        }
        setFrag(section.getTitle(), section, null);
    }

    /**
     * Sets the title and the current section for a fragment the caller has shown itself.
     */
    public void setFrag(String title, MaterialSection section, Build unused) {
        currentSection = section;
        childShown = false;
        // Not null, because onCreate set the toolbar as the action bar.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows a fragment below the current section; back returns to the section.
     */
    public void setFragmentChild(Fragment child, String title) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, child)
                .commitAllowingStateLoss();
        getSupportActionBar().setTitle(title);
        childShown = true;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerPanel);
    }

    /**
     * Unselects every other row, so only this row keeps the selected style.
     */
    private void select(MaterialSection section) {
        for (MaterialSection other : sections) {
            if (other != section) {
                other.unSelect();
            }
        }
        section.select();
    }
}
