/*
 * Builds one drawer row from the drawer_section layout and holds what the row opens: a fragment,
 * an intent, or neither. MaterialNavigationDrawer creates rows through its newSectionWithRealColor
 * methods and reads the package-private getters. select and unSelect change the selected state,
 * the background and the title weight together. The badge hides itself when its text is empty.
 */
package com.calrofen.lovehunter.otherLibraries.drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.lovehunter.R;

/**
 * One row of the drawer: icon, title and badge, opening a fragment or starting an intent. A click
 * marks the row selected, then calls its listener.
 */
public class MaterialSection {

    private final View view;
    private final TextView titleView;
    private final TextView notificationsView;
    private final String title;
    private final Fragment targetFragment;
    private final Intent targetIntent;
    /**
     * Not final, because setOnClickListener may replace the drawer's default handling.
     */
    private MaterialSectionListener listener;

    MaterialSection(Context context, String title, int icon, Fragment targetFragment,
                    Intent targetIntent, MaterialSectionListener listener) {
        this.title = title;
        this.targetFragment = targetFragment;
        this.targetIntent = targetIntent;
        this.listener = listener;
        // Inflated with no parent; addSection later attaches the view to the drawer's list.
        view = LayoutInflater.from(context).inflate(R.layout.drawer_section, null);
        ((ImageView) view.findViewById(R.id.drawer_section_icon)).setImageResource(icon);
        titleView = (TextView) view.findViewById(R.id.drawer_section_title);
        titleView.setText(title);
        notificationsView = (TextView) view.findViewById(R.id.drawer_section_notifications);
        view.setOnClickListener(v -> {
            // Selection comes before the listener, so the listener sees the row already selected
            // and may undo it, as the drawer does for intent sections.
            select();
            this.listener.onClick(this);
        });
    }

    public void setOnClickListener(MaterialSectionListener listener) {
        this.listener = listener;
    }

    public void setNotifications(int count) {
        // Zero or a negative count gives empty text, which hides the badge; 3 shows "3".
        setNotificationsText(count > 0 ? String.valueOf(count) : "");
    }

    public void setNotificationsText(String text) {
        notificationsView.setText(text);
        // TextUtils.isEmpty treats null like "", so null text also hides the badge.
        notificationsView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void unSelect() {
        view.setSelected(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        titleView.setTypeface(null, Typeface.NORMAL);
    }

    void select() {
        view.setSelected(true);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.drawer_section_selected));
        titleView.setTypeface(null, Typeface.BOLD);
    }

    String getTitle() {
        return title;
    }

    Fragment getTargetFragment() {
        return targetFragment;
    }

    Intent getTargetIntent() {
        return targetIntent;
    }

    View getView() {
        return view;
    }
}
