/*
 * Builds a centred overlay with a star rating bar. A rating of four or more sends the user to the
 * store and a lower one to support, while touching the background or the later control postpones.
 * generateRateUsage records each outcome under the type "stars" together with the chosen rating.
 */
package me.caldavio.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.Partner;
import me.caldavio.model.CaldavioRateUsage;
import me.caldavio.model.CaldavioRateUsageManager;

public class CaldavioStars extends CaldavioOverlayView {

    public static String type = "stars";

    public CaldavioStars(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        super(context, inflater, windowManager, params);
    }

    @Override
    public View createView() {
        RelativeLayout back;
        View view = inflater.inflate(R.layout.caldavio_stars, null);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Only the third layer of the bar's layered progress drawable is tinted.
        stars.getDrawable(2).setColorFilter(Color.rgb(250, 149, 16), PorterDuff.Mode.SRC_ATOP);

        ((TextView)view.findViewById(R.id.caldavio_stars_header)).setText(Caldavio.getInstance().getStarsHeaderText());
        ((TextView)view.findViewById(R.id.caldavio_stars_body)).setText(Caldavio.getInstance().getStarsBodyText());

        params.gravity = Gravity.CENTER;

        back = (RelativeLayout) view.findViewById(R.id.back);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // setRating(0) below fires this listener again with fromUser false; this check
                // keeps that reset from counting as a choice.
                if (fromUser) {
                    // The cast truncates: 3.5 stars stores 3 and goes to support, while 4.0 stores
                    // 4 and goes to the store.
                    rate_result = (int)rating;
                    System.out.println(rate_result);
                    if (rating >= 4.0) {
                        userGoesToStore();
                    } else {
                        userGoesToSupport();
                    }

                    // Clearing the bar lets a later pick of the same rating register as a change
                    // again.
                    ratingBar.setRating(0);
                }
            }
        });

        // This runs on any touch action, and returning false leaves the event to the view's own
        // handling.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userAskedForLater();

                return false;
            }
        });
        view.findViewById(R.id.caldavio_stars_later).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userAskedForLater();

                return false;
            }
        });

        return view;
    }

    @Override
    public void showView() {
        super.showView();
    }

    @Override
    protected void generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult action) {
        CaldavioRateUsageManager manager = Partner.getInstance().getRateUsages();

        // This follows the same flow as the rate overlay but is tagged "stars", so rate_result
        // holds the truncated star value once a rating has been chosen.
        CaldavioRateUsage usage = manager.generateUsage(action, type, rate_result);
        manager.getUsages().add(usage);
        manager.sendUsage(usage);
    }
}
