package com.calrofen.lovehunter.fragments;

import android.support.v4.app.Fragment;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's fragments: requests added to subscription() end with the fragment.
 */
public class BaseFragment extends Fragment {

    private CompositeSubscription subscription;

    /**
     * A new holder is made when there is none yet or the last one was already unsubscribed.
     */
    protected CompositeSubscription subscription() {
        // An unsubscribed CompositeSubscription unsubscribes anything added to it at once, so a
        // new one is needed for later requests.
        if (subscription == null || subscription.isUnsubscribed()) {
            subscription = new CompositeSubscription();
        }
        return subscription;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            // Ends every request still running, so none calls back into a destroyed fragment.
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
