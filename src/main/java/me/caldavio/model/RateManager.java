/*
 * Decides on each app launch whether to start the rating overlay service, and records the user's
 * answer. appLaunched counts launches per app version and remembers the first launch and the last
 * reminder time. It then compares them with the partner's launch and day thresholds. The
 * preferences editor is kept in a static field, so rateClicked, rateLater and cancelRate only take
 * effect after appLaunched has got past its early return in the same process.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import me.caldavio.CaldavioOverlay;

/**
 * Tracks launches and dates in "<package>.caldavio" preferences to decide when to show the rating
 * overlay.
 */
public class RateManager {

    private static final String PREF_APP_VERSION_CODE = "versioncode";

    private static final String PREF_RATE_CLICKED = "rateclicked";

    private static final String PREF_DONT_SHOW = "dontshow";

    private static final String PREF_LAUNCH_COUNT = "launch_count";

    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";

    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";

    /**
     * Assigned only in appLaunched; while it stays null, the three answer methods do nothing.
     */
    private static SharedPreferences.Editor editor;

    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".caldavio", Context.MODE_PRIVATE);

        // A recorded rate click or don't-show choice stops all counting and prompting for good.
        if (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false)) {
            return;
        }

        editor = prefs.edit();

        // Get launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        long date_ReminderLaunch = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

        // Get versioncode
        int versionCode = 0;

        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

            final int lastVersionCode = prefs.getInt(PREF_APP_VERSION_CODE, 0);

            // A new version code resets the count, so the first launch after an update counts as
            // 1; the first-launch date is not reset.
            if (lastVersionCode != versionCode) {
                // Reset count
                launch_count = 0;
            }

            editor.putInt(PREF_APP_VERSION_CODE, versionCode);

        } catch (Exception e) {
        }

        // Increment and set launch times
        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Remember the date of the first launch
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }

        Partner partner = Partner.getInstance();

        // Check if lauch count reached
        if (launch_count >= partner.getLaunchUntilPromptCount()) {
            // Check if date reached
            long launchAfter = partner.getDaysUntilPromptCount() * 24 * 60 * 60 * 1000L;
            // Thresholds are in milliseconds, and the trailing 1000L makes the product a long: 3
            // days gives 259,200,000 ms.
            if (System.currentTimeMillis() >= date_firstLaunch + launchAfter) {
                // Check if reminder was done
                if (date_ReminderLaunch == 0) {
                    // With no reminder stored, the prompt starts on this launch and on every later
                    // one until an answer is recorded.
                    showRateDialog(mContext);
                } else {
                    // Check if date reached
                    long reminderAfter = partner.getDaysBeforeRemindCount() * 24 * 60 * 60 * 1000L;
                    // After rateLater, the wait is measured from the reminder press, using the
                    // remind-after days.
                    if (System.currentTimeMillis() >= date_ReminderLaunch + reminderAfter) {
                        showRateDialog(mContext);
                    }
                }
            }
        }

        // Apply remaining changes if any
        editor.apply();
    }

    /**
     * Passes the prompt chosen by Partner as the name of a boolean extra set to true.
     */
    private static void showRateDialog(Context mContext) {

        Intent bindIntent = new Intent(mContext, CaldavioOverlay.class);
        bindIntent.putExtra(Partner.getInstance().openRateStarsMessage(), true);

        mContext.startService(bindIntent);
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the store activity start from a non-activity context such as a
     * service.
     */
    public static void rateApp(Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Partner.getInstance().getMarketUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            System.out.println("CALDAVIO - THERE IS SOMETHING WRONG WITH GOING TO STORE\nandroid.content.ActivityNotFoundException: No Activity found to handle Intent { act=android.intent.action.VIEW dat= flg=0x10000000 }");
        }
    }

    /**
     * commit writes synchronously, unlike the apply at the end of appLaunched.
     */
    public static void rateClicked() {
        if (editor != null) {
            editor.putBoolean(PREF_RATE_CLICKED, true);
            editor.commit();
        }
    }

    /**
     * Stores the current time as the reminder date, so the next prompt waits the partner's
     * remind-after days.
     */
    public static void rateLater() {
        if (editor != null) {
            editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Sets the don't-show flag, which makes every later appLaunched return early.
     */
    public static void cancelRate() {
        if (editor != null) {
            editor.putBoolean(PREF_DONT_SHOW, true);
            editor.commit();
        }
    }
}
