/*
 * Shows four access options (nearby chat, announcements, voice meetings, all) and sells each as a
 * consumable in-app product through a BillingProcessor. Each grant is a time-limited expiry stored
 * both locally through Utils and remotely through FirebaseUtil. A tap checks the stored expiry,
 * asks for confirmation, maps the option to a product id in buy, and then either starts the
 * purchase or, during the free period, calls onProductPurchased directly. The free period is
 * decided in checkIsNowForFree from the Firebase server clock, and the static isNowForFree flag
 * then changes button labels and dialog text for every later instance.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.calrofen.lovehunter.preferences.BillingManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the billing handler, so the processor created in onCreateView reports initialization,
 * purchases and errors back to this instance.
 */
public class BuyShotsFragment extends BaseFragment implements BillingProcessor.IBillingHandler {
    private static final String _TAG = "BuyShotsFragment";

    /**
     * When true, every product id becomes the Play test id android.test.purchased and
     * IN_APP_BILLING_KEY is empty; the key is computed from this flag once, when the class loads.
     */
    private static boolean TESTING = false;

    /**
     * onProductPurchased compares incoming product ids against these constants to decide which
     * expiries to write.
     */
    private static final String NEAR_CHAT_ID = "com.calrofen.lovehunter.huntersignal";
    private static final String ANNOUNCEMENTS_ID = "com.calrofen.lovehunter.announcement";
    private static final String VOICE_METTINGS_ID = "com.calrofen.lovehunter.voice";
    private static final String ALL_SERVICES_ID = "com.calrofen.lovehunter.lovehunter.all";


    public static final String IN_APP_BILLING_KEY = TESTING ? "" :
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private BillingProcessor bp;
    private String currentProduct;
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    private static final String SUBSCRIPTION_ID = "com.calrofen.lovehunter";

    public static String fromWh = "";
    /**
     * Both flags are static, so they outlive any single fragment instance; availableForFreeShown
     * makes the free notice and the fragment reload happen at most once.
     */
    private static boolean availableForFreeShown = false;
    private static boolean isNowForFree = false;

    private RelativeLayout buyHunterSignal;
    private RelativeLayout buyAnnouncements;
    private RelativeLayout buyVoiceMeetings;
    private RelativeLayout buyAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_buy_shots, container, false);
        // Each onCreateView creates a new processor and overwrites sbp, so the static buy methods
        // always use the most recently created one.
        bp = new BillingProcessor(getActivity(), IN_APP_BILLING_KEY, this);
        sbp = bp;
        initView(v);
        // Runs after initView, so this instance's labels use the flag's earlier value; if the
        // check turns the flag on, the fragment is replaced with a fresh one that relabels itself.
        checkIsNowForFree();
        return v;
    }

    private void initView(View v) {
        if (isNowForFree){
            ArrayList<View> buyTextViews = new ArrayList<>();
            // Flag 1 is View.FIND_VIEWS_WITH_TEXT; every matching view is cast to TextView and
            // given the "get" label instead of "buy".
            v.findViewsWithText(buyTextViews, getActivity().getString(R.string.buy), 1);
            for (View view:buyTextViews) {
                ((TextView) view).setText(R.string.get_str);
            }
        }
        buyHunterSignal = (RelativeLayout) v.findViewById(R.id.buy_near_chat);
        buyAnnouncements = v.findViewById(R.id.buy_announcements);
        buyVoiceMeetings = v.findViewById(R.id.buy_voice_meetings);
        buyAll = v.findViewById(R.id.buy_all);
        buyHunterSignal.setOnClickListener(view -> {
            // The stored value is an expiry in epoch milliseconds, written by onProductPurchased;
            // e.g. an expiry five days ahead shows the toast instead of the purchase dialog.
            long time = Utils.getNearChatAccess(getActivity());
            long now = System.currentTimeMillis();
            if (time > now) {
                Toast.makeText(getActivity(), R.string.already_purchased, Toast.LENGTH_SHORT).show();
            } else if (time == 0 || time < now) {
                showDialog(PaymentValue.HUNTER_SIGNAL);
            }
        });

        buyAnnouncements.setOnClickListener(view -> {
            long time = Utils.getAnnouncementDate(getActivity());
            long now = System.currentTimeMillis();
            if (time > now) {
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_myself_already), Toast.LENGTH_SHORT).show();
            } else if (time == 0 || time < now) {
                showDialog(PaymentValue.ANNOUNCEMENTS);
            }
        });

        buyVoiceMeetings.setOnClickListener(view -> {
            long time = Utils.getVideoDate(getActivity());
            long now = System.currentTimeMillis();
            if (time > now) {
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_videodating_already), Toast.LENGTH_SHORT).show();
            } else if (time == 0 || time < now) {
                showDialog(PaymentValue.VOICE_MEETINGS);
            }
        });

        // Checks only the all-services expiry, but buying the all-services product also writes the
        // three single expiries.
        buyAll.setOnClickListener(view -> {
            long time = Utils.getAllDate(getActivity());
            long now = System.currentTimeMillis();
            if (time > now) {
                Toast.makeText(getActivity(), getResources().getString(R.string.buy_all_packages), Toast.LENGTH_SHORT).show();
            } else if (time == 0 || time < now) {
                showDialog(PaymentValue.ALL_SERVICES);
            }
        });
    }

    private void showAvailableForFreeMes() {
        try {
            new AlertDialog.Builder(getActivity(), R.style.dialog_theme)
                    .setTitle(R.string.only_now)
                    .setMessage(R.string.for_free_until)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                    .show();
        }catch (Exception e){

        }
    }

    /**
     * Reuses the paid path with null details, so a free grant stores and consumes exactly like a
     * purchase; onProductPurchased never reads details.
     */
    private void getForFree(String procuctId){
        onProductPurchased(procuctId, null);
    }

    private void checkIsNowForFree(){
        // This Firebase location holds the difference in milliseconds between the local clock and
        // the server clock, so adding it to the device time estimates server time and changing the
        // device clock does not change the outcome.
        DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // A missing value unboxes to null and throws, which the catch below absorbs,
                    // leaving isNowForFree unchanged.
                    double offset = snapshot.getValue(Double.class);
                    long estimatedServerTimeMs = (long) (System.currentTimeMillis() + offset);
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months are zero-based, and set leaves hour, minute and second at
                    // the current time of day.
                    calendar.set(2019, 0, 11);
                    Log.d(_TAG, "onDataChange: server time: " + estimatedServerTimeMs + " sys time: " + System.currentTimeMillis());
                    // Integer division truncates, so 3.9 remaining days logs as 3, and the figure
                    // turns negative once the cutoff has passed.
                    Log.d(_TAG, "onDataChange: ends in " + ((calendar.getTimeInMillis()-estimatedServerTimeMs)/1000/60/60/24) + " days");
                    // The flag is only ever set here, never cleared, so it stays true for the rest
                    // of the process.
                    if (estimatedServerTimeMs < calendar.getTimeInMillis()) {
                        isNowForFree = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The reload lets a new instance run initView with the flag already true; that
                // instance's own check finds availableForFreeShown set and does not reload again.
                if (isNowForFree && !availableForFreeShown){
                    showAvailableForFreeMes();
                    availableForFreeShown = true;
                    Fragment frag = null;
                    try {
                        frag = (BuyShotsFragment.class).newInstance();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_container, frag)
                            .commit();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Lets lint check that only these four constants are passed to showDialog, createMessage and
     * buy.
     */
    @IntDef({
            PaymentValue.HUNTER_SIGNAL,
            PaymentValue.ANNOUNCEMENTS,
            PaymentValue.VOICE_MEETINGS,
            PaymentValue.ALL_SERVICES
    })
    @interface PaymentValue {
        int HUNTER_SIGNAL = 0;
        int ANNOUNCEMENTS = 1;
        int VOICE_MEETINGS = 2;
        int ALL_SERVICES = 3;
    }

    private void showDialog(@PaymentValue int type) {
        new AlertDialog.Builder(getActivity(), R.style.dialog_theme).setMessage(createMessage(type))
                .setNegativeButton(getString(R.string.cancel), (dialog1, which) -> {
                })
                .setPositiveButton(getString(R.string.ok), (dialog12, which) -> {
                    // If billing has not finished initializing, pressing OK does nothing.
                    if (bp.isInitialized()) {
                        buy(type);
                    }
                }).show();
    }

    private String createMessage(@PaymentValue int type) {
        // E.g. outside the free period, HUNTER_SIGNAL yields the buy string, a space, the
        // lowercased nearby-chat string and a question mark.
        StringBuilder sb = new StringBuilder();
        if (isNowForFree){
            sb.append(getString(R.string.get_str)).append(" ");
        }else {
            sb.append(getString(R.string.buy)).append(" ");
        }
        switch (type) {
            case PaymentValue.HUNTER_SIGNAL:
                sb.append(getString(R.string.chat_with_people_nearby).toLowerCase());
                break;
            case PaymentValue.ANNOUNCEMENTS:
                sb.append(getString(R.string.buy_unlimited_announcements).toLowerCase());
                break;
            case PaymentValue.VOICE_MEETINGS:
                sb.append(getString(R.string.buy_voice_meetings).toLowerCase());
                break;
            case PaymentValue.ALL_SERVICES:
                sb.append(getString(R.string.buy_all).toLowerCase());
                break;
        }
        sb.append("?");
        return sb.toString();
    }


    /**
     * Sets currentProduct and the static MainActivity.buyButton tag before branching, so both are
     * set on the free path and the paid path alike.
     */
    private void buy(@PaymentValue int type) {
        switch (type) {
            case PaymentValue.HUNTER_SIGNAL:
                MainActivity.buyButton = "hunter";
                currentProduct = TESTING ? "android.test.purchased" : NEAR_CHAT_ID;
                break;
            case PaymentValue.ANNOUNCEMENTS:
                MainActivity.buyButton = "announcements";
                currentProduct = TESTING ? "android.test.purchased" : ANNOUNCEMENTS_ID;
                break;
            case PaymentValue.VOICE_MEETINGS:
                MainActivity.buyButton = "video";
                currentProduct = TESTING ? "android.test.purchased" : VOICE_METTINGS_ID;
                break;
            case PaymentValue.ALL_SERVICES:
                MainActivity.buyButton = "all";
                currentProduct = TESTING ? "android.test.purchased" : ALL_SERVICES_ID;
                break;
        }
        if (isNowForFree){
            getForFree(currentProduct);
        } else {
            // Starts the Play purchase flow; its result arrives through onActivityResult and then
            // onProductPurchased.
            bp.purchase(getActivity(), currentProduct);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        Log.d("onProductPurchased", "BuyShotsfragment");
        // Expiry is counted from now, not added to an existing expiry; the click handlers only
        // offer a purchase once the stored expiry has passed.
        long now = System.currentTimeMillis();
        String userId = RetrofitApiManager.getUserId();
        // The success dialog is shown before the product id is matched, so it appears even for an
        // id that matches none of the branches.
        HLHelper.showDialog(getActivity(), getString(R.string.purchase_success));
        // each purchase grants access for 2628002880 ms (about one month)
        if (productId.equals((TESTING ? "android.test.purchased" : NEAR_CHAT_ID))) {

            // 2628002880 / 86400000 is about 30.42 days of access.
            Utils.saveNearChatAccess(getActivity(), now + 2628002880L);
            FirebaseUtil.updateBillingNearChat(userId, now + 2628002880L);

            Log.w("consumePurchase", "NEAR_CHAT_ID");
            // Consuming the purchase lets the same product be bought again after the access
            // expires.
            bp.consumePurchase((TESTING ? "android.test.purchased" : NEAR_CHAT_ID));

        } else if (productId.equals(TESTING ? "android.test.purchased" : ANNOUNCEMENTS_ID)) {

            Utils.saveAnnouncementDate(getActivity(), now + 2628002880L);
            FirebaseUtil.updateBuillingAnnoun(userId, now + 2628002880L);

            Log.w("consumePurchase", "ANNOUNCEMENTS_ID");
            bp.consumePurchase((TESTING ? "android.test.purchased" : ANNOUNCEMENTS_ID));

        } else if (productId.equals(TESTING ? "android.test.purchased" : VOICE_METTINGS_ID)) {
            Utils.saveVideoDate(getActivity(), now + 2628002880L);
            FirebaseUtil.updateBuillingVideo(userId, now + 2628002880L);

            Log.w("consumePurchase", "VOICE_METTINGS_ID");
            bp.consumePurchase((TESTING ? "android.test.purchased" : VOICE_METTINGS_ID));

        } else if (productId.equals(TESTING ? "android.test.purchased" : ALL_SERVICES_ID)) {
            Log.w("consumePurchase", "ALL_SERVICES_ID");
            bp.consumePurchase((TESTING ? "android.test.purchased" : ALL_SERVICES_ID));

            // All four expiries are written, so the three single options also report as already
            // purchased until this one expires.
            Utils.saveNearChatAccess(getActivity(), now + 2628002880L);
            Utils.saveAnnouncementDate(getActivity(), now + 2628002880L);
            Utils.saveVideoDate(getActivity(), now + 2628002880L);
            Utils.saveAllDate(getActivity(), now + 2628002880L);

            FirebaseUtil.updateBillingNearChat(userId, now + 2628002880L);
            FirebaseUtil.updateBuillingAnnoun(userId, now + 2628002880L);
            FirebaseUtil.updateBuillingVideo(userId, now + 2628002880L);
            FirebaseUtil.updateBuillingAll(userId, now + 2628002880L);
        }
        // Runs after every callback, whatever the product id.
        HLApplication.billingManager = new BillingManager(getActivity());
    }

    /**
     * Set only in onCreateView, so the static buy methods below must be called after a
     * BuyShotsFragment view has been created.
     */
    private static BillingProcessor sbp;

    /**
     * These static entry points skip the expiry check and the confirmation dialog; results go to
     * the handler of the instance that created sbp.
     */
    public static void buyHunterSignal(Activity act, String from) {
        fromWh = from;
        sbp.purchase(act, (TESTING ? "android.test.purchased" : NEAR_CHAT_ID));
    }

    public static void buyAnnoun(Activity act) {
        sbp.purchase(act, (TESTING ? "android.test.purchased" : ANNOUNCEMENTS_ID));
    }

    public static void buyVideo(Activity act) {
        sbp.purchase(act, (TESTING ? "android.test.purchased" : VOICE_METTINGS_ID));
    }

    public static void buyAll(Activity act) {
        sbp.purchase(act, (TESTING ? "android.test.purchased" : ALL_SERVICES_ID));
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("purchaseHistoryRestored", "start");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.w("onBillingError", String.format("errorCode %s, error %s%n", errorCode, error));
    }

    @Override
    public void onBillingInitialized() {
        Log.d("onBillingInitialized", "BuyShotsfragment");
        // If all services are owned, the method returns early and leaves every clickable state as
        // it was.
        if (bp.isPurchased((TESTING ? "android.test.purchased" : ALL_SERVICES_ID))) {
            return;
        }
        if (!bp.isPurchased((TESTING ? "android.test.purchased" : NEAR_CHAT_ID))) {
            buyHunterSignal.setClickable(true);
        }
        if (!bp.isPurchased((TESTING ? "android.test.purchased" : ANNOUNCEMENTS_ID))) {
            buyAnnouncements.setClickable(true);
        }
        if (!bp.isPurchased((TESTING ? "android.test.purchased" : VOICE_METTINGS_ID))) {
            buyVoiceMeetings.setClickable(true);
        }
        // The all-services button is re-enabled whenever that product is not owned, whatever the
        // state of the other three.
        buyAll.setClickable(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belonged to the billing flow; only
        // other results are passed on to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.w("onActivityResult", "finishBilling");
        }
    }
}
