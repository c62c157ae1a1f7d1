/*
 * Builds a top-anchored overlay asking the user to rate, with colours from the Partner singleton's
 * rate data and texts from the app singleton. The support button, the store button and a rightward
 * swipe hand off to the base class's userGoesToSupport, userGoesToStore and userAskedForLater.
 * generateRateUsage records each outcome under the type "rate".
 */
package me.caldavio.overlays;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.Partner;
import me.caldavio.model.CaldavioRateData;
import me.caldavio.model.CaldavioRateUsage;
import me.caldavio.model.CaldavioRateUsageManager;

public class CaldavioRate extends CaldavioOverlayView {

    /**
     * This tag is stored in every usage this overlay records; it is static and not final, so all
     * instances share it.
     */
    public static String type = "rate";

    public CaldavioRate(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        super(context, inflater, windowManager, params);
    }

    @Override
    public View createView() {
        View view = inflater.inflate(R.layout.caldavio_rate, null);
        // One text colour drives the text of all four views and a 2-pixel stroke on both buttons'
        // backgrounds, which must be GradientDrawable instances or the casts throw.
        CaldavioRateData rateData = Partner.getInstance().getRateData();

        ((GradientDrawable)view.findViewById(R.id.caldavio_goto_advice).getBackground()).setStroke(2, rateData.getRateTextColor());
        ((GradientDrawable)view.findViewById(R.id.caldavio_goto_store).getBackground()).setStroke(2, rateData.getRateTextColor());
        ((TextView)view.findViewById(R.id.caldavio_rate_header)).setTextColor(rateData.getRateTextColor());
        ((TextView)view.findViewById(R.id.caldavio_rate_body)).setTextColor(rateData.getRateTextColor());
        ((Button)view.findViewById(R.id.caldavio_goto_advice)).setTextColor(rateData.getRateTextColor());
        ((Button)view.findViewById(R.id.caldavio_goto_store)).setTextColor(rateData.getRateTextColor());

        ((TextView)view.findViewById(R.id.caldavio_rate_header)).setText(Caldavio.getInstance().getRateHeaderText());
        ((TextView)view.findViewById(R.id.caldavio_rate_body)).setText(Caldavio.getInstance().getRateBodyText());

        view.setBackgroundColor(rateData.getRateBackgroundColor());

        view.findViewById(R.id.caldavio_goto_advice).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userGoesToSupport();
                    // Either button sets rate_result to 0; only a star rating sets another value.
                    rate_result = 0;
                }
            }
        );

        view.findViewById(R.id.caldavio_goto_store).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userGoesToStore();
                    rate_result = 0;
                }
            }
        );

        // This changes the gravity on the shared window layout params, not on the view.
        params.gravity = Gravity.TOP;

        // a horizontal swipe to the right postpones the rating
        view.setOnTouchListener(new View.OnTouchListener() {
            // These hold the raw screen coordinates of the touch-down, the origin for each later
            // move.
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Returning true for the down event is what makes Android deliver the move
                        // and up events of the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A swipe counts only if it goes right more than it goes up or down. From
                        // a down at (100, 200), a move to (160, 230) gives 60 > 30 and postpones,
                        // while a move to (160, 290) gives 60 < 90 and does nothing. Leftward
                        // moves never qualify.
                        int moveX = (int)(event.getRawX() - initialTouchX);
                        int moveY = (int)(event.getRawY() - initialTouchY);
                        if (moveX > 0 && moveX > Math.abs(moveY)) {
                            userAskedForLater();
                        }

                        return true;
                }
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

        // The usage carries the action, this overlay's type and the current rate_result, and it is
        // added to the manager's list before being sent.
        CaldavioRateUsage usage = manager.generateUsage(action, type, rate_result);
        manager.getUsages().add(usage);
        manager.sendUsage(usage);
    }
}
