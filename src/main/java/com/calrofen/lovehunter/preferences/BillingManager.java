/*
 * Creates a BillingProcessor on the application context with itself as the handler. The
 * processor's callbacks for purchases, restored history, errors and initialisation therefore
 * arrive here, and each one is only written to the log.
 */
package com.calrofen.lovehunter.preferences;

import android.content.Context;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * The app's connection to in-app billing. Purchases themselves go through BuyShotsFragment's
 * processor; this one only binds the service and logs what it reports.
 */
public class BillingManager implements BillingProcessor.IBillingHandler {
    private static final String _TAG = "BillingManager";
    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private final BillingProcessor billingProcessor;

    public BillingManager(Context context) {
        // Using the application context keeps the processor from holding on to an activity passed
        // in as the context.
        billingProcessor = new BillingProcessor(context.getApplicationContext(), LICENSE_KEY, this);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(_TAG, "onProductPurchased: " + productId);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // The owned products are read from the processor once its history is restored, so the log
        // lists them.
        Log.d(_TAG, "onPurchaseHistoryRestored: " + billingProcessor.listOwnedProducts());
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.w(_TAG, "onBillingError: " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        Log.d(_TAG, "onBillingInitialized");
    }
}
