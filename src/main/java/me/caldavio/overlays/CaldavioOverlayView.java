package me.caldavio.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import me.caldavio.Caldavio;
import me.caldavio.model.CaldavioRateUsage;
import me.caldavio.model.RateManager;

/**
 * One rating prompt drawn as an overlay window. The user's answer is recorded as a rate usage,
 * booked in RateManager, and the prompt closes; answers that arrive while it is hidden are ignored.
 */
public abstract class CaldavioOverlayView {

    protected Context context;
    protected LayoutInflater inflater;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams params;
    protected int rate_result;

    private View view;
    private boolean shown;

    public CaldavioOverlayView(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        this.context = context;
        this.inflater = inflater;
        this.windowManager = windowManager;
        this.params = params;
    }

    public abstract View createView();

    protected abstract void generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult action);

    public void showView() {
        // A second call while shown adds no second window.
        if (shown) {
            return;
        }
        // createView sets the gravity in params, so it runs before the window is added.
        view = createView();
        windowManager.addView(view, params);
        shown = true;
    }

    public void hideView() {
        if (!shown) {
            return;
        }
        // shown goes false before the window is removed. view is dropped, so the next showView
        // builds a new one.
        shown = false;
        windowManager.removeView(view);
        view = null;
    }

    public boolean isShown() {
        return shown;
    }

    protected void userGoesToStore() {
        // Ignores taps that come after the prompt is hidden, so one answer is booked at most once.
        if (!shown) {
            return;
        }
        // The usage is recorded and RateManager booked while the prompt is still shown. The window
        // closes next, and only then does the store open.
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.store);
        RateManager.rateClicked();
        hideView();
        RateManager.rateApp(context);
    }

    protected void userGoesToSupport() {
        if (!shown) {
            return;
        }
        // The same order as for the store: record, book, close, then open the chat.
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.support);
        RateManager.cancelRate();
        hideView();
        Caldavio.getInstance().showChat();
    }

    protected void userAskedForLater() {
        if (!shown) {
            return;
        }
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.later);
        RateManager.rateLater();
        hideView();
    }
}
