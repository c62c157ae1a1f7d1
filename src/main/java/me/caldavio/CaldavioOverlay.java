/*
 * A started service that shows two system-level overlay windows: a rate panel and a full-screen
 * stars prompt. Both views are created on the first start command and reused for later ones. The
 * intent extras "caldavio.send_stars" and "caldavio.send_rate" choose which view to show, and
 * stars wins when both are present. Nothing new is shown while either view is already visible.
 * onDestroy hides any visible overlay; the lifecycle listener stops this service when the app goes
 * to the background.
 */
package me.caldavio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;

import me.caldavio.overlays.CaldavioOverlayView;
import me.caldavio.overlays.CaldavioRate;
import me.caldavio.overlays.CaldavioStars;

public class CaldavioOverlay extends Service {
    protected LayoutInflater inflater;
    /**
     * Indexed by TypeOfOverlay.getValue(); with length 2, only RATE (0) and STARS (1) have slots,
     * and CHATHEADS has none.
     */
    protected CaldavioOverlayView[] overlays;
    protected WindowManager windowManager;

    protected enum TypeOfOverlay {
        RATE(0),
        STARS(1),
        CHATHEADS(2);
        
        private final int value;

        TypeOfOverlay(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = LayoutInflater.from(this);
        // Slots start as null and are filled by the init methods on the first start command.
        this.overlays = new CaldavioOverlayView[2];
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both slots are filled before isRatingAskShown, which calls isShown on each of them.
        if (this.overlays[TypeOfOverlay.RATE.getValue()] == null) {
            initRate();
        }
        if (this.overlays[TypeOfOverlay.STARS.getValue()] == null) {
            initStars();
        }
        boolean rateRequested = false;
        boolean starsRequested = false;
        // The intent can be null when the system restarts the service, so both flags then stay
        // false and nothing is shown.
        if (intent != null && intent.getExtras() != null) {
            rateRequested = intent.getExtras().containsKey("caldavio.send_rate");
            starsRequested = intent.getExtras().containsKey("caldavio.send_stars");
        }
        // Example: extras with both keys show only the stars view; if the rate panel is already
        // visible, neither is shown.
        if (!isRatingAskShown()) {
            if (starsRequested) {
                showStars();
            } else if (rateRequested) {
                showRate();
            }
        }
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isRatingAskShown() {
        return this.overlays[TypeOfOverlay.RATE.getValue()].isShown() || this.overlays[TypeOfOverlay.STARS.getValue()].isShown();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initStars() {
        // The stars window fills the screen, while the rate window below matches the width and
        // wraps its height; TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 262184, PixelFormat.TRANSLUCENT);
        params.windowAnimations = android.R.style.Animation_Dialog;
        CaldavioStars caldavioStars = new CaldavioStars(getApplicationContext(), this.inflater, this.windowManager, params);
        // The slot is checked again before storing, but the view object above is built either way.
        if (this.overlays[TypeOfOverlay.STARS.getValue()] == null) {
            this.overlays[TypeOfOverlay.STARS.getValue()] = caldavioStars;
        }
    }

    private void initRate() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 262184, PixelFormat.TRANSLUCENT);
        params.windowAnimations = android.R.style.Animation_Translucent;
        CaldavioRate caldavioRate = new CaldavioRate(getApplicationContext(), this.inflater, this.windowManager, params);
        if (this.overlays[TypeOfOverlay.RATE.getValue()] == null) {
            this.overlays[TypeOfOverlay.RATE.getValue()] = caldavioRate;
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Goes through every slot; removeOverlay calls isShown on each one, so this expects both
        // slots to have been filled by a start command.
        for (CaldavioOverlayView view : this.overlays) {
            removeOverlay(view);
        }
        super.onDestroy();
    }

    public void showStars() {
        this.overlays[TypeOfOverlay.STARS.getValue()].showView();
    }

    public void showRate() {
        this.overlays[TypeOfOverlay.RATE.getValue()].showView();
    }

    protected void removeOverlay(CaldavioOverlayView overlay) {
        // Only a visible overlay is hidden; one that is already hidden is left as it is.
        if (overlay.isShown()) {
            overlay.hideView();
        }
    }

    public void showChatHeads() {
    }
}
