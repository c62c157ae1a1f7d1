/*
 * Collects what the user hunts for (love, friendship or flirtation) and the target's age range,
 * saves them locally and to the server, then moves on to MainActivity. Target states live in
 * TourActivity's static fields and the age range in TourActivity.profile, so the tour pages share
 * the same data; setValues mirrors it into the views. The action button sends a ProfileRequest
 * through RetrofitApiManager.editProfile. On success it updates Firebase and the user, then starts
 * MainActivity if fine location is granted, or asks TourActivity to request it. Taps pass through
 * TourActivity.doCheck first.
 */
package com.calrofen.lovehunter.fragments.tourFragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.activities.TourActivity;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class TourTargetFragment extends Fragment {

    /**
     * Target toggles whose activated state is the on/off value shown, kept in step with
     * TourActivity's target flags.
     */
    private FrameLayout foreverLove;
    private FrameLayout friendShip;
    private FrameLayout flirtation;

    private FrameLayout action;
    private RelativeLayout ageRange;
    private TextView ageStart;
    private TextView ageEnd;
    private TextView buttonText;

    /**
     * Age range label texts, built from the since and to strings in setValues.
     */
    String start, end;
    /**
     * Set when a target is tapped and never cleared.
     */
    boolean love = false;
    /**
     * Tap flags for friendship and flirtation, set like love; the action button needs at least one
     * of the three.
     */
    boolean friend = false;
    boolean flirt = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour_target, container, false);
        // Views must be bound before listeners attach to them and before setValues writes into
        // them.
        initializeViews(v);
        setListeners(v);
        setValues();
        return v;
    }


    private void initializeViews(View v) {
        foreverLove = (FrameLayout) v.findViewById(R.id.target_tour_forever_love);
        friendShip = (FrameLayout) v.findViewById(R.id.target_tour_friendship);
        flirtation = (FrameLayout) v.findViewById(R.id.target_tour_flirtation);
        action = (FrameLayout) v.findViewById(R.id.target_tour_action_button);
        ageRange = (RelativeLayout) v.findViewById(R.id.target_tour_age_range);
        ageStart = (TextView) v.findViewById(R.id.target_tour_start_age);
        ageEnd = (TextView) v.findViewById(R.id.target_tour_end_age);
        buttonText = (TextView) v.findViewById(R.id.target_tour_action_button_text);
    }

    private void setValues() {
        foreverLove.setActivated(TourActivity.targetLove);
        friendShip.setActivated(TourActivity.targetFriendship);
        flirtation.setActivated(TourActivity.targetFlirtation);
        // Once a game is active the action button is disabled and relabelled, so this page cannot
        // send the request again.
        if (TourActivity.isActiveGame) {
            action.setActivated(false);
            action.setEnabled(false);
            buttonText.setText(getString(R.string.game_was_begining));
        }
        // An end age of 0 counts as no range set. The 18 to 30 default is then both shown and
        // written to the profile, so a later request carries it even if the picker is never
        // opened.
        if (TourActivity.profile.getAgeRangeEnd() != 0) {
            start = getString(R.string.since) + " " + String.valueOf(TourActivity.profile.getAgeRangeStart());
            end = getString(R.string.to) + " " + String.valueOf(TourActivity.profile.getAgeRangeEnd());
        } else {
            start = getString(R.string.since) + " " + String.valueOf(18);
            end = getString(R.string.to) + " " + String.valueOf(30);
            TourActivity.profile.setAgeRangeStart(18);
            TourActivity.profile.setAgeRangeEnd(30);
        }
        ageStart.setText(start);
        ageEnd.setText(end);
    }

    private void setListeners(View v) {
        foreverLove.setOnClickListener(view -> {
            if (TourActivity.doCheck(getActivity())) {

                // The new state is the inverse of what the view shows: an activated love frame
                // turns off and TourActivity.targetLove becomes false.
                TourActivity.targetLove = !(foreverLove.isActivated());
                foreverLove.setActivated(TourActivity.targetLove);
                love = true;
            }
        });
        friendShip.setOnClickListener(view -> {
            if (TourActivity.doCheck(getActivity())) {

                TourActivity.targetFriendship = !(friendShip.isActivated());
                friendShip.setActivated(TourActivity.targetFriendship);
                friend = true;
            }
        });
        flirtation.setOnClickListener(view -> {
            if (TourActivity.doCheck(getActivity())) {

                TourActivity.targetFlirtation = !(flirtation.isActivated());
                flirtation.setActivated(TourActivity.targetFlirtation);
                flirt = true;
            }
        });
        action.setOnClickListener(view -> {
            if (TourActivity.doCheck(getActivity())) {
                // This reads the tap flags rather than TourActivity's target values, so at least
                // one target must have been tapped in this view. Otherwise a toast asks for one
                // and nothing is saved or sent.
                if (!love && !friend && !flirt) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.check_some_target_to_hunt), Toast.LENGTH_SHORT).show();
                } else {
                    // The profile goes to Hawk before the request, so the local copy keeps the age
                    // range and sacrifice even if the server call fails.
                    HawkStorage.writeToHawk(TourActivity.profile);
                    ProfileRequest req = new ProfileRequest();
                    req.setAgeRangeStart(TourActivity.profile.getAgeRangeStart());
                    req.setAgeRangeEnd(TourActivity.profile.getAgeRangeEnd());
                    ProfileRequest.Target tar = new ProfileRequest.Target();
                    tar.setLove(TourActivity.targetLove);
                    tar.setFriendship(TourActivity.targetFriendship);
                    tar.setFlirtation(TourActivity.targetFlirtation);
                    req.setTarget(tar);
                    // Active hours are fixed at 8 to 20 local time. The offset fields subtract the
                    // value from HLHelper.getTimeZone, so a value of 3 gives 5 and 17. The result
                    // is not wrapped, so a value of 10 gives -2 for the start.
                    int startLocal = 8;
                    int endLocal = 20;
                    req.setTimeEnd(endLocal);
                    req.setTimeStart(startLocal);
                    int timezoneOffset = HLHelper.getTimeZone();
                    req.setTimeStartOffset(startLocal - timezoneOffset);
                    req.setTimeEndOffset(endLocal - timezoneOffset);
                    req.setTimeRangeEnd(endLocal);
                    req.setTimeRangeStart(startLocal);
                    // The sacrifice choice from TourSacrificeFragment, 0 or 1, becomes the target
                    // gender.
                    req.setTargetGender(TourActivity.profile.getSacrifice());
                    // The success handler receives the server's result; any exception inside it is
                    // caught and printed, and the user stays on this page.
                    RetrofitApiManager.editProfile(req).subscribe((result) -> {
                        try {
                            FirebaseUtil.updateProfile(result, getActivity());
                            TourActivity.updateUser(getActivity());
                            // With fine location already granted, the game is marked active and
                            // MainActivity replaces the tour. Otherwise TourActivity's
                            // checkPerLocation requests it.
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                TourActivity.isActiveGame = true;
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.putExtra("isActiveGame", TourActivity.isActiveGame);
                                startActivity(intent);
                                getActivity().finish();

                            } else {
                                // The rationale, when due, comes before the permission request.
                                if (shouldShowRequestPermissionRationale(
                                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
                                    alertDialog.setMessage(getActivity().getResources().getString(R.string.lok_perm_text));
                                    alertDialog.setTitle(getActivity().getResources().getString(R.string.perm_access));
                                    // The dialog's only button hands over to the activity's
                                    // location request; closing the dialog any other way requests
                                    // nothing.
                                    alertDialog.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) ->
                                            ((TourActivity) getActivity()).checkPerLocation());
                                    alertDialog.show();


                                } else {
                                    ((TourActivity) getActivity()).checkPerLocation();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, (error) -> {
                        // Any failure of the edit request shows a generic error toast, while the
                        // Hawk copy written earlier stays.
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
        ageRange.setOnClickListener(view -> {
            // The pickers open only when doCheck allows; their values are stored only on OK.
            if (TourActivity.doCheck(getActivity())) showPickers();
        });
    }

    private RequestParams getParams() {
        // Builds form parameters for the target gender, the age range and the three target flags,
        // all as strings, with booleans written as "true" or "false".
        RequestParams params = new RequestParams();
        params.put("targetGender", String.valueOf(TourActivity.profile.getSacrifice()));
        params.put("ageRangeStart", String.valueOf(TourActivity.profile.getAgeRangeStart()));
        params.put("ageRangeEnd", String.valueOf(TourActivity.profile.getAgeRangeEnd()));
        params.put("love", String.valueOf(TourActivity.targetLove));
        params.put("friendship", String.valueOf(TourActivity.targetFriendship));
        params.put("flirtation", String.valueOf(TourActivity.targetFlirtation));
        return params;
    }

    private JSONObject getJsonTarget() {
        JSONObject main = new JSONObject();
        // Booleans are stored as the strings "true" and "false", not as JSON booleans. On a
        // JSONException the object is returned with the keys put before the failure.
        try {
            main.put("love", String.valueOf(TourActivity.targetLove));
            main.put("friendship", String.valueOf(TourActivity.targetFriendship));
            main.put("flirtation", String.valueOf(TourActivity.targetFlirtation));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main;
    }


    public void showPickers() {
        // Shows two linked NumberPickers for the age range, each bounding the other so that start
        // never exceeds end.
        final Dialog d = new Dialog(getActivity(), R.style.dialog_theme);
        d.setContentView(R.layout.dialog_num_pickers);
        FrameLayout okBut = (FrameLayout) d.findViewById(R.id.dialog_pickers_ok);
        FrameLayout cancelBut = (FrameLayout) d.findViewById(R.id.dialog_pickers_cancel);
        final NumberPicker rangeStart = (NumberPicker) d.findViewById(R.id.dialog_pickers_start_range);
        final NumberPicker rangeEnd = (NumberPicker) d.findViewById(R.id.dialog_pickers_end_range);
        setDividerColor(rangeStart, Color.parseColor("#773a90"));
        setDividerColor(rangeEnd, Color.parseColor("#773a90"));
        // Sets end to 23 with a maximum of 100, start to 18 within 18 to 23, and end's minimum to
        // 18. The order matters because each bound reads the other picker's current value, and the
        // dialog always opens at 18 to 23 rather than at the stored range.
        rangeEnd.setMaxValue(100);
        rangeEnd.setValue(23);
        rangeStart.setMaxValue(rangeEnd.getValue());
        rangeStart.setMinValue(18);
        rangeStart.setValue(18);
        rangeEnd.setMinValue(rangeStart.getValue());
        rangeStart.setWrapSelectorWheel(true);
        rangeEnd.setWrapSelectorWheel(false);
        // Moving start to 20 raises end's minimum to 20, and moving end to 21 lowers start's
        // maximum to 21, so the pair stays ordered.
        rangeStart.setOnValueChangedListener((picker, oldVal, newVal) -> rangeEnd.setMinValue(newVal));
        rangeEnd.setOnValueChangedListener((picker, oldVal, newVal) -> rangeStart.setMaxValue(newVal));
        // Dismisses first, then writes both labels and the profile range from the pickers; cancel
        // leaves the labels and the profile unchanged.
        okBut.setOnClickListener(v -> {
            d.dismiss();
            String startText = getString(R.string.since) + " " + String.valueOf(rangeStart.getValue());
            String endText = getString(R.string.to) + " " + String.valueOf(rangeEnd.getValue());
            ageStart.setText(startText);
            ageEnd.setText(endText);
            TourActivity.profile.setAgeRangeStart(rangeStart.getValue());
            TourActivity.profile.setAgeRangeEnd(rangeEnd.getValue());

        });
        cancelBut.setOnClickListener(v -> d.dismiss());
        d.show();

    }

    // Recolours the picker's selection divider through its private field.
    private void setDividerColor(NumberPicker picker, int color) {
        // Matches the field by name among NumberPicker's declared fields and stops after the first
        // match. With no match the picker keeps its divider, and errors while setting the field
        // are printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


}
