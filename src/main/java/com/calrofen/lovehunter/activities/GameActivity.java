package com.calrofen.lovehunter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.gameFragments.FoundPreyFragment;
import com.calrofen.lovehunter.fragments.gameFragments.MapFragment;
import com.calrofen.lovehunter.fragments.gameFragments.ProfilePreyFragment;

import org.json.JSONObject;

/**
 * Hunt screen. The "extra" bundle gives the prey and the status: spotted and canceled show the
 * found prey, hunting the map, murdered the caught prey. The socket and the game fragments reach
 * the live screen through the statics.
 */
public class GameActivity extends AppCompatActivity {

    private static final String _TAG = "GameActivity";
    public static final String REJECT_HUNT = "reject_hunt";

    /**
     * These statics are read by the game fragments and the socket handlers, and each new game
     * screen's onCreate overwrites them.
     */
    public static boolean isActive = false;
    public static String name, age, id, chatId, photo;
    /**
     * Never null, since a switch on a null String throws.
     */
    public static String status = "";
    public static LatLng location;
    public static Context gameContext;

    private static GameActivity instance;
    private AlertDialog canceledDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        instance = this;
        gameContext = this;
        isActive = true;

        Bundle extra = getIntent().getBundleExtra("extra");
        // A missing bundle counts as empty: status "" and the found prey screen.
        if (extra == null) {
            extra = new Bundle();
        }
        status = extra.getString("status", "");
        name = extra.getString("name");
        age = extra.getString("age");
        id = extra.getString("_id");
        chatId = extra.getString("chatId");
        photo = extra.getString("photo");
        // May be null until startMap gives a position.
        location = extra.getParcelable("location");

        if (savedInstanceState == null) {
            switch (status) {
                case "hunting":
                    showFragment(new MapFragment());
                    break;
                case "murdered":
                    showFragment(new ProfilePreyFragment());
                    break;
                // Covers spotted, canceled and any other status.
                default:
                    showFragment(new FoundPreyFragment());
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this screen, so a newer game screen stays reachable.
        if (instance == this) {
            instance = null;
            isActive = false;
        }
        super.onDestroy();
    }

    /**
     * Not on the back stack, so Back leaves the game. State loss is allowed because socket events
     * can arrive after the state is saved.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.game_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Runs the action on the live screen's UI thread; does nothing when no game screen is open.
     */
    private static void onScreen(final ScreenAction action) {
        final GameActivity activity = instance;
        // Checked again when the action runs, since the activity may finish in between.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                action.run(activity);
            }
        });
    }

    public static void finishActivity() {
        GameActivity activity = instance;
        if (activity != null) {
            // Cleared at once, so a new game screen started right after this is not finished too.
            instance = null;
            isActive = false;
            // finish is posted to the UI thread; callers may be on other threads.
            activity.runOnUiThread(activity::finish);
        }
    }

    /**
     * Socket hunt:startedMap: the prey agreed to be hunted, so the map replaces the found prey.
     */
    public static void startMap(LatLng preyLocation) {
        // A null position keeps the previous one.
        if (preyLocation != null) {
            location = preyLocation;
        }
        onScreen(activity -> {
            // Set only when a screen is open; otherwise status keeps its value.
            status = "hunting";
            activity.showFragment(new MapFragment());
        });
    }

    /**
     * Socket hunt:playMap: the prey's position, {"location": [a, b]}.
     */
    public static void setPreyLocation(JSONObject preyData) {
        // Ignored with no game screen.
        if (instance != null) {
            MapFragment.setPreyPosition(preyData);
        }
    }

    /**
     * Socket hunt:murdered: the prey is caught, and the payload's chatId is the new chat with it.
     */
    public static void murdered(JSONObject data) {
        // The previous chatId stays when the key is missing or null.
        if (data != null && !data.isNull("chatId")) {
            chatId = data.optString("chatId");
        }
        onScreen(activity -> {
            status = "murdered";
            activity.showFragment(new ProfilePreyFragment());
        });
    }

    /**
     * Tells the server this prey is let go (AppService sends hunt:reject) and closes the game.
     */
    public static void rejectHunt(Context context) {
        Intent intent = new Intent(REJECT_HUNT);
        // Restricts the broadcast to this app's receivers.
        intent.setPackage(context.getPackageName());
        // The current game's prey id; null if the bundle lacked _id.
        intent.putExtra("target_id", id);
        context.sendBroadcast(intent);
        finishActivity();
    }

    /**
     * The hunt was called off: tells the player, and closes the game once the dialog is left.
     */
    public static void showCanceledDialog() {
        onScreen(activity -> {
            // One dialog at a time; repeated cancel events do not stack.
            if (activity.canceledDialog != null && activity.canceledDialog.isShowing()) {
                return;
            }
            // Showing a dialog on a window that is gone throws; the error is only logged.
            try {
                activity.canceledDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.hunt_canceled_title)
                        .setMessage(R.string.hunt_canceled_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            activity.finish();
                        })
                        .show();
            } catch (Exception e) {
                Log.e(_TAG, "showCanceledDialog: " + e.getMessage());
            }
        });
    }

    private interface ScreenAction {
        void run(GameActivity activity);
    }
}
