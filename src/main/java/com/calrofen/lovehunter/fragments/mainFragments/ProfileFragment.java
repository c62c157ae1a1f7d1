/*
 * Shows the current user's profile in a screen of static views and lets the user change each field
 * through a dialog. Values are read from HLApplication.currentProfile, and the resource label
 * arrays turn its integer codes into text. An edit goes through editProfile: it writes the profile
 * inside a Realm transaction, sends a ProfileRequest through RetrofitApiManager, and then
 * refreshes the header and the MainActivity drawer. The static views and arrays are filled in
 * onCreateView. setValues and the dialogs only work after that, because until then those fields
 * are null.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.Foreground;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HLRealm;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every view and label array is a static field, so the static methods and executorForStart can
 * reach them without an instance. Each new view replaces the one before it.
 */
public class ProfileFragment extends BaseFragment {
    @SuppressLint("StaticFieldLeak")
    private static RelativeLayout coordinatorLayout;
    @SuppressLint("StaticFieldLeak")
    private static TextView shotsT;
    @SuppressLint("StaticFieldLeak")
    private static TextView mainProfileTargets;
    @SuppressLint("StaticFieldLeak")
    private static TextView nameT;
    @SuppressLint("StaticFieldLeak")
    private static TextView nameTop;
    @SuppressLint("StaticFieldLeak")
    private static TextView ageTop;
    @SuppressLint("StaticFieldLeak")
    private static TextView dateT;
    @SuppressLint("StaticFieldLeak")
    private static TextView sexPicker;
    @SuppressLint("StaticFieldLeak")
    private static TextView sacrificePicker;
    @SuppressLint("StaticFieldLeak")
    private static TextView languagePicker;
    @SuppressLint("StaticFieldLeak")
    private static TextView ageRangeT;
    @SuppressLint("StaticFieldLeak")
    private static TextView timeHuntingT;
    @SuppressLint("StaticFieldLeak")
    public static CircleImageView photoTop;

    /**
     * These label arrays are loaded from resources in initArrays. The profile's integer codes
     * index straight into them, and targetList is read in the order love, friendship, flirtation.
     */
    private static CharSequence[] photoList;
    private static CharSequence[] sexList;
    private static CharSequence[] targetList;
    private static CharSequence[] sacrificeList;
    private static CharSequence[] languageList;

    /**
     * Admits only one date pick for each date dialog (see onDateSet).
     */
    private static boolean isFirstDob = true;


    /**
     * Realm post-write callback. setValues must run first because it computes MainActivity.age,
     * which setDrawerValues then displays.
     */
    public static HLRealm.PostWriteExecutor executorForStart = (realm) -> {
        setValues();
        setDrawerValues();
    };

    /**
     * Copies the photo, name and precomputed age into the MainActivity drawer views. Picasso shows
     * the placeholder until the photo has loaded.
     */
    private static void setDrawerValues() {
        Picasso.with(HLApplication.appContext).load(HLApplication.currentProfile.getPhoto()).fit().centerCrop().placeholder(R.drawable.placeholder).into(MainActivity.drawerImage);
        MainActivity.drawerName.setText(HLApplication.currentProfile.getName());
        MainActivity.drawerAge.setText(MainActivity.age);
    }

    /**
     * Converts a date from the server format to the display format. If parsing fails, the current
     * date is used instead, so an unreadable birth date shows as today's date rather than
     * throwing.
     */
    private static String getFormatDate(String date) {
        Date formatted;
        try {
            formatted = HLConst.formatForServer.parse(date);
        } catch (ParseException e) {
            formatted = new Date();
            e.printStackTrace();
        }
        return HLConst.formatForDob.format(formatted);
    }

    /**
     * Fills every profile view from HLApplication.currentProfile. It may also write to Realm: a
     * stored time range whose end is past 23 is reset.
     */
    private static void setValues() {
        // Skips the whole refresh while the app is in the background. It also skips if the
        // Foreground lookup throws, so that views are not touched in either case.
        try {
            if (Foreground.get().isBackground())
                return;
        } catch (Exception e) {
            return;
        }

        // The age text is kept in MainActivity.age so that the drawer and the header show the same
        // string.
        MainActivity.age = String.valueOf(HLHelper.calculateAge(HLApplication.currentProfile.getDob())) + " " +
                MainActivity.MainActivityContext.getString(R.string.ages);

        nameTop.setText(HLApplication.currentProfile.getName());
        ageTop.setText(MainActivity.age);


        nameT.setText(HLApplication.currentProfile.getName());
        dateT.setText(getFormatDate(HLApplication.currentProfile.getDob()));
        // The sex and sacrifice codes are array indices. A code outside the label array throws
        // ArrayIndexOutOfBoundsException.
        sexPicker.setText(sexList[HLApplication.currentProfile.getSex()]);
        sacrificePicker.setText(sacrificeList[HLApplication.currentProfile.getSacrifice()]);
        if (HLApplication.currentProfile.isUnlimitedShots()) {
            shotsT.setText(MainActivity.MainActivityContext.getString(R.string.unlimited_shot));
        } else {
            // The shot count is cast to int before it is shown, so it displays without decimals.
            shotsT.setText(String.valueOf((int) HLApplication.currentProfile.getShots()));
        }

        boolean[] values = {
                HLApplication.currentProfile.isTargetLove(),
                HLApplication.currentProfile.isTargetFriendship(),
                HLApplication.currentProfile.isTargetFlirtation()
        };
        Map<String, Boolean> hashMap = new HashMap<>();
        hashMap.put("love", values[0]);
        hashMap.put("friendship", values[1]);
        hashMap.put("flirtation", values[2]);

        // Builds one label per line in the fixed order love, friendship, flirtation. Only the
        // first two labels add a newline, so with love alone the result is "label0\n" and the
        // newline is trimmed below. With all three selected, the result is
        // "label0\nlabel1\nlabel2".
        StringBuilder target = new StringBuilder();
        if (hashMap.get("love")) {
            target.append(targetList[0]).append("\n");
        }
        if (hashMap.get("friendship")) {
            target.append(targetList[1]).append("\n");
        }
        if (hashMap.get("flirtation")) {
            target.append(targetList[2]);
        }
        String targetStr = target.toString();
        // The background is reset first so that the underline from an earlier empty state does not
        // remain once a target is chosen.
        mainProfileTargets.setBackgroundResource(android.R.color.transparent);
        // When no target is set, the view shows the "choose" prompt with an underline so it reads
        // as an unfilled field.
        if (targetStr.isEmpty()) {
            targetStr = MainActivity.MainActivityContext.getString(R.string.choose);
            mainProfileTargets.setBackgroundResource(R.drawable.background_purple_bottom_line);
        } else if (targetStr.endsWith("\n")) {
            targetStr = targetStr.substring(0, targetStr.length() - 1);
        }
        mainProfileTargets.setText(targetStr);
        // Produces text such as "<since> 18 <to> 30" from the stored age range.
        String since = MainActivity.MainActivityContext.getString(R.string.since) + " " + String.valueOf(HLApplication.currentProfile.getAgeRangeStart()),
                to = MainActivity.MainActivityContext.getString(R.string.to) + " " + String.valueOf(HLApplication.currentProfile.getAgeRangeEnd()),
                ageRange = since + " " + to;
        ageRangeT.setText(ageRange);

        // A time range ending after hour 23 is replaced by 1 to 23 in its own transaction before
        // it is shown. For example, a stored range of 5 to 24 becomes 1 to 23.
        if (HLApplication.currentProfile.getTimeRangeEnd() > 23) {
            HLApplication.realm.beginTransaction();
            HLApplication.currentProfile.setTimeRangeStart(1);
            HLApplication.currentProfile.setTimeRangeEnd(23);
            HLApplication.realm.commitTransaction();
        }

        // Reuses the since and to variables for the time range and adds the hour word after each
        // number.
        since = MainActivity.MainActivityContext.getString(R.string.since) + " " + String.valueOf(HLApplication.currentProfile.getTimeRangeStart()) + " " + MainActivity.MainActivityContext.getString(R.string.hour_word);
        to = MainActivity.MainActivityContext.getString(R.string.to) + " " + String.valueOf(HLApplication.currentProfile.getTimeRangeEnd()) + " " + MainActivity.MainActivityContext.getString(R.string.hour_word);
        String timeRange = since + " " + to;
        timeHuntingT.setText(timeRange);

        languagePicker.setText(languageList[HLApplication.currentProfile.getLanguage()]);
        Picasso.with(MainActivity.MainActivityContext).load(HLApplication.currentProfile.getPhoto()).fit().centerCrop().placeholder(R.drawable.placeholder).into(photoTop);
    }

    /**
     * Updates only the views that repeat a field outside its own row, namely the header and the
     * drawer. Any field other than "name" or "dob" falls through and changes nothing here, because
     * the caller has already set that field's row text.
     */
    private static void editValues(Context context, String fieldName) {
        switch (fieldName) {
            case "name":
                String name = HLApplication.currentProfile.getName();
                nameTop.setText(name);
                MainActivity.drawerName.setText(name);
                break;
            case "dob":
                MainActivity.age = String.valueOf(HLHelper.calculateAge(HLApplication.currentProfile.getDob())) + " " +
                        context.getString(R.string.ages);
                ageTop.setText(MainActivity.age);
                MainActivity.drawerAge.setText(MainActivity.age);
                break;
        }
    }

    /**
     * Saves one changed field, selected by the field string, and sends it to the server. value
     * carries a list index for gender, targetGender and language. hourStart and hourEnd carry both
     * ranges, and hashMap carries the target flags. Only the part of the request for the chosen
     * field is filled in.
     */
    public static void editProfile(Context context, String field, int value, int hourStart, int hourEnd, HashMap<String, Boolean> hashMap) {
        final ProfileRequest request = new ProfileRequest();
        try {
            // All local profile setters run inside this one transaction, which is committed before
            // the network call.
            HLApplication.realm.beginTransaction();
            switch (field) {
                case "name":
                    // The name is taken from nameT, so the caller must put the new text there
                    // before calling.
                    HLApplication.currentProfile.setName(nameT.getText().toString());
                    request.setName(nameT.getText().toString());
                    break;
                case "dob":
                    // For "dob" the profile was already updated by the caller, so only the request
                    // is filled in.
                    request.setDob(HLApplication.currentProfile.getDob());
                    break;
                case "gender":
                    HLApplication.currentProfile.setSex(value);
                    request.setGender(value);
                    break;
                case "targetGender":
                    HLApplication.currentProfile.setSacrifice(value);
                    request.setTargetGender(value);
                    break;
                // The age range travels through the hourStart and hourEnd parameters.
                case "ageRange":
                    HLApplication.currentProfile.setAgeRangeStart(hourStart);
                    HLApplication.currentProfile.setAgeRangeEnd(hourEnd);

                    request.setAgeRangeStart(hourStart);
                    request.setAgeRangeEnd(hourEnd);
                    break;
                // The hours are sent four ways: as the time start and end, as the range start and
                // end, and as offsets from HLHelper.calculateTimeOffset.
                case "timeRange":
                    HLApplication.currentProfile.setTimeRangeStart(hourStart);
                    HLApplication.currentProfile.setTimeRangeEnd(hourEnd);

                    request.setTimeStart(hourStart);
                    request.setTimeEnd(hourEnd);
                    request.setTimeRangeStart(hourStart);
                    request.setTimeRangeEnd(hourEnd);
                    request.setTimeStartOffset(HLHelper.calculateTimeOffset(hourStart));
                    request.setTimeEndOffset(HLHelper.calculateTimeOffset(hourEnd));

                    // The hunt timer is reset while the Realm transaction is still open, after the
                    // new hours are set on the profile.
                    BeginGameFragment.setTimerForHunt(context);
                    break;
                // hashMap must hold all three keys. A missing key makes unboxing throw, and the
                // catch below then shows the error dialog.
                case "target":
                    HLApplication.currentProfile.setTargetLove(hashMap.get("love"));
                    HLApplication.currentProfile.setTargetFriendship(hashMap.get("friendship"));
                    HLApplication.currentProfile.setTargetFlirtation(hashMap.get("flirtation"));
                    ProfileRequest.Target target = new ProfileRequest.Target();
                    target.setLove(hashMap.get("love"));
                    target.setFriendship(hashMap.get("friendship"));
                    target.setFlirtation(hashMap.get("flirtation"));
                    request.setTarget(target);
                    break;
                case "language":
                    HLApplication.currentProfile.setLanguage(value);
                    request.setLanguage(value);
                    break;
            }
            // The commit happens before the request, so the local profile keeps the change even if
            // the server call fails.
            HLApplication.realm.commitTransaction();

            // On failure, doOnError shows the retry dialog and the subscribe error handler only
            // logs the message. On success, the response is passed to FirebaseUtil and the user
            // info is fetched again.
            RetrofitApiManager.editProfile(request)
                    .doOnError(throwable -> HLHelper.showDialog(context, context.getString(R.string.error_try_again)))
                    .subscribe(response -> {
                        FirebaseUtil.updateProfile(response, context);
                        MainActivity.getUserInfo();
                    }, throwable -> {
                        if (throwable != null && throwable.getMessage() != null)
                            Log.e("editProfile", throwable.getMessage());
                    });
            ((MainActivity) context).hideSoftKeyboard();
            // The header and drawer are updated right after the request is issued, without waiting
            // for the server response. context must be a MainActivity for the keyboard call, and
            // any exception lands in the catch.
            editValues(context, field);
        } catch (Exception e) {
            // Any exception in this method, including a failed cast of context, is logged and
            // reported with the same retry dialog used for network errors.
            e.printStackTrace();
            HLHelper.showDialog(context, context.getString(R.string.error_try_again));
        }
    }

    /**
     * Order matters: the views must be bound before the listeners and the permission check use
     * them. The listener lambdas read the static label arrays only when clicked, so loading them
     * last still works.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_profile, container, false);
        initViews(view);
        setListeners(view);
        checkRuntimePermissions(view);
        initArrays();
        return view;
    }

    /**
     * Loads the localized label arrays. Their order has to match the integer codes stored in the
     * profile.
     */
    private void initArrays() {
        targetList = getResources().getTextArray(R.array.target_array);
        sexList = getResources().getTextArray(R.array.sex_array);
        sacrificeList = getResources().getTextArray(R.array.sacrifice_array);
        languageList = getResources().getTextArray(R.array.language_array);
        photoList = getResources().getTextArray(R.array.photo_array);
    }

    /**
     * Binds each profile view to its static field, so a newly created view replaces the views from
     * an earlier instance.
     */
    private void initViews(View view) {
        timeHuntingT = view.findViewById(R.id.main_profile_time);
        shotsT = view.findViewById(R.id.main_profile_shots);
        ageRangeT = view.findViewById(R.id.main_profile_age_range);
        dateT = view.findViewById(R.id.main_profile_dob);
        nameT = view.findViewById(R.id.main_profile_name);
        nameTop = view.findViewById(R.id.main_profile_name_top);
        ageTop = view.findViewById(R.id.main_profile_age_top);
        photoTop = view.findViewById(R.id.main_profile_photo_top);
        sacrificePicker = view.findViewById(R.id.main_profile_sacrifice);
        sexPicker = view.findViewById(R.id.main_profile_sex);
        languagePicker = view.findViewById(R.id.main_profile_language);
        coordinatorLayout = view.findViewById(R.id.coordinator_layout_profile);
        mainProfileTargets = view.findViewById(R.id.main_profile_target);
    }

    /**
     * Attaches a click listener to each row's ripple view so that tapping the row opens that
     * field's editor.
     */
    private void setListeners(View view) {
        View.OnClickListener datePicker = v -> {
        };
        view.findViewById(R.id.main_profile_dob_ripple).setOnClickListener(datePicker);
        view.findViewById(R.id.main_profile_sex_ripple).setOnClickListener(v -> {
        });
        // The sacrifice row is saved under the field name "targetGender".
        view.findViewById(R.id.main_profile_sacrifice_ripple).setOnClickListener(v -> showDialogWithList(sacrificeList, sacrificePicker, "targetGender"));
        // true opens the pickers for the age range, and false opens them for the time range.
        view.findViewById(R.id.main_profile_age_range_ripple).setOnClickListener(v -> showDialogWithPickers(true));
        view.findViewById(R.id.main_profile_target_ripple).setOnClickListener(v -> showDialogWithCheckList(targetList, "target"));
        view.findViewById(R.id.main_profile_language_ripple).setOnClickListener(v -> showDialogWithList(languageList, languagePicker, "language"));
        view.findViewById(R.id.main_profile_time_ripple).setOnClickListener(v -> showDialogWithPickers(false));
        // Taking a photo is handled by MainActivity, which checks permissions first.
        view.findViewById(R.id.main_profile_take_photo).setOnClickListener(v -> ((MainActivity) getActivity()).checkPerAndTakePict());
    }

    /**
     * Text dialog for the name. Non-empty input is copied to nameT and saved with editProfile,
     * while empty input is ignored. Pressing OK hides the soft keyboard in both cases.
     */
    private void showDialogWithInput() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_input, null);
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    EditText editText = view.findViewById(R.id.dialog_edit_text);
                    String s = editText.getText().toString();
                    if (s.length() > 0) {
                        nameT.setText(s);
                        editProfile(getActivity(), "name", 0, 0, 0, null);
                    }
                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                });

        builder.show();
    }

    /**
     * Single-choice list dialog. The tapped index is shown in textView and saved as the field's
     * integer code, so list position 2 is stored as 2.
     */
    private void showDialogWithList(CharSequence[] list, TextView textView, String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
        builder.setItems(list, (dialog, which) -> {
            textView.setText(list[which]);
            editProfile(getActivity(), field, which, 0, 0, null);
        });

        builder.create().show();
    }

    /**
     * Multi-choice dialog for the three targets. Checks change only a local copy of the flags. OK
     * saves the copy and rebuilds the label the same way setValues does, while Cancel discards it.
     */
    private void showDialogWithCheckList(CharSequence[] list, String field) {
        boolean[] values = {
                HLApplication.currentProfile.isTargetLove(),
                HLApplication.currentProfile.isTargetFriendship(),
                HLApplication.currentProfile.isTargetFlirtation()
        };
        HashMap<String, Boolean> hashMap = new HashMap<>();
        hashMap.put("love", values[0]);
        hashMap.put("friendship", values[1]);
        hashMap.put("flirtation", values[2]);

        new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(list, values, (dialog, which, isChecked) -> {
                    switch (which) {
                        case 0:
                            hashMap.put("love", isChecked);
                            break;
                        case 1:
                            hashMap.put("friendship", isChecked);
                            break;
                        case 2:
                            hashMap.put("flirtation", isChecked);
                            break;
                    }
                })
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    // The flags are saved first, and the label is then rebuilt from the same map.
                    editProfile(getActivity(), field, 0, 0, 0, hashMap);
                    StringBuilder target = new StringBuilder();
                    if (hashMap.get("love")) {
                        target.append(targetList[0]).append("\n");
                    }
                    if (hashMap.get("friendship")) {
                        target.append(targetList[1]).append("\n");
                    }
                    if (hashMap.get("flirtation")) {
                        target.append(targetList[2]);
                    }
                    String targetStr = target.toString();
                    mainProfileTargets.setBackgroundResource(android.R.color.transparent);
                    if (targetStr.isEmpty()) {
                        targetStr = getString(R.string.choose);
                        mainProfileTargets.setBackgroundResource(R.drawable.background_purple_bottom_line);
                    } else if (targetStr.endsWith("\n")) {
                        targetStr = targetStr.substring(0, targetStr.length() - 1);
                    }
                    mainProfileTargets.setText(targetStr);

                })
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
                    // User cancelled the dialog
                })
                .create()
                .show();
    }

    /**
     * Two-picker range dialog used for both the age range and the hunting time range. Only the
     * hour pickers are read when OK is pressed. The minute pickers are only filled with stored
     * values for the time range.
     */
    public void showDialogWithPickers(boolean forAge) {
        Dialog dialogPickers = new Dialog(getActivity(), R.style.dialog_theme);
        dialogPickers.setContentView(R.layout.dialog_num_pickers);
        FrameLayout btnOk = dialogPickers.findViewById(R.id.dialog_pickers_ok),
                btnCancel = dialogPickers.findViewById(R.id.dialog_pickers_cancel);
        NumberPicker startPickerH = dialogPickers.findViewById(R.id.dialog_pickers_start_range),
                endPickerH = dialogPickers.findViewById(R.id.dialog_pickers_end_range),
                startPickerM = dialogPickers.findViewById(R.id.dialog_pickers_start_range_m),
                endPickerM = dialogPickers.findViewById(R.id.dialog_pickers_end_range_m);
        // The divider color is applied through reflection because NumberPicker exposes no setter
        // for it.
        setDividerColor(startPickerH, Color.parseColor("#773a90"));
        setDividerColor(endPickerH, Color.parseColor("#773a90"));

        // Time range: end hours run up to 23 and start hours from 1. Each picker is bounded by the
        // other's value so that start never passes end. For example, start 8 and end 20 give a
        // start range of 1 to 20 and an end range of 8 to 23.
        if (!forAge) {
            endPickerH.setMaxValue(23);
            endPickerH.setValue(HLApplication.currentProfile.getTimeRangeEnd());
            startPickerH.setMaxValue(endPickerH.getValue());
            startPickerH.setMinValue(1);
            startPickerH.setValue(HLApplication.currentProfile.getTimeRangeStart());
            endPickerH.setMinValue(startPickerH.getValue());

            startPickerM.setMaxValue(59);
            endPickerM.setMaxValue(59);

            startPickerM.setValue(UsersLocalData.getStartTimeHuntM(getActivity()));
            endPickerM.setValue(UsersLocalData.getEndTimeHuntM(getActivity()));
        } else {
            // Age range: the same coupling as the time range, within 18 to 65.
            endPickerH.setMaxValue(65);
            endPickerH.setValue(HLApplication.currentProfile.getAgeRangeEnd());
            startPickerH.setMaxValue(endPickerH.getValue());
            startPickerH.setMinValue(18);
            startPickerH.setValue(HLApplication.currentProfile.getAgeRangeStart());
            endPickerH.setMinValue(startPickerH.getValue());
        }
        startPickerH.setWrapSelectorWheel(true);
        endPickerH.setWrapSelectorWheel(true);
        // Moving one picker shifts the other's bound. If start moves to 10, the lowest end becomes
        // 10, and if end moves to 40, the highest start becomes 40.
        startPickerH.setOnValueChangedListener((picker, oldVal, newVal) -> endPickerH.setMinValue(newVal));

        endPickerH.setOnValueChangedListener((picker, oldVal, newVal) -> startPickerH.setMaxValue(newVal));

        // The row label is updated at once, and the range is then saved through editProfile's
        // hourStart and hourEnd parameters for either mode.
        btnOk.setOnClickListener(v -> {
            if (forAge) {
                String since = getString(R.string.since) + " " + String.valueOf(startPickerH.getValue()),
                        to = getString(R.string.to) + " " + String.valueOf(endPickerH.getValue()),
                        ageRange = since + " " + to;
                ageRangeT.setText(ageRange);
                editProfile(getActivity(), "ageRange", 0, startPickerH.getValue(), endPickerH.getValue(), null);
            } else {

                String since = getString(R.string.since) + " " + String.valueOf(startPickerH.getValue()) + " " + getString(R.string.hour_word),
                        to = getString(R.string.to) + " " + String.valueOf(endPickerH.getValue()) + " " + getString(R.string.hour_word),
                        timeRange = since + " " + to;
                timeHuntingT.setText(timeRange);
                editProfile(getActivity(), "timeRange", 0, startPickerH.getValue(), endPickerH.getValue(), null);
            }
            dialogPickers.dismiss();
        });
        btnCancel.setOnClickListener(v -> dialogPickers.dismiss());
        dialogPickers.show();
    }

    /**
     * Searches NumberPicker's declared fields for the one named mSelectionDivider and replaces it
     * with a solid ColorDrawable. If no field has that name, the picker is left unchanged.
     * Reflection errors are only printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Asks for fine location permission with request code 1 when it is not yet granted. If it is
     * already granted, the user info is loaded immediately.
     */
    @TargetApi(23)
    private void checkRuntimePermissions(View v) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1
            );
        } else {
            MainActivity.getUserInfo();
        }
    }

    /**
     * For request code 1, a grant loads the user info. A denial or an empty result, such as a
     * cancelled request, shows a toast and ends the process.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainActivity.getUserInfo();
            } else {
                Toast.makeText(getActivity(), "Sorry, you cant use this application without this permission.", Toast.LENGTH_LONG).show();
                System.exit(0);
            }
        }
    }

    /**
     * Birth date picker. It stores the chosen date in the server format and only accepts dates
     * that give an age of at least 18.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Each new dialog admits one pick again.
            isFirstDob = true;
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date.
            final int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.dialog_theme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only the first date chosen while this flag is true goes any further. The flag is
            // cleared before the age check and set again when the next dialog is created.
            if (isFirstDob) {
                isFirstDob = false;
                // Calendar.set changes only the date, so the current time of day is kept. The
                // month is zero-based, as DatePicker delivers it.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                final Date formatted = new Date(calendar.getTimeInMillis());
                String date = HLConst.formatForServer.format(formatted);
                // The age is computed from the formatted string. Someone born 17 years ago gets
                // the under-eighteen dialog, and the profile is left unchanged.
                if (HLHelper.calculateAge(date) >= 18) {
                    // The date is written to the profile before editProfile, because the "dob"
                    // case in editProfile only copies it into the request.
                    HLApplication.realm.beginTransaction();
                    HLApplication.currentProfile.setDob(date);
                    HLApplication.realm.commitTransaction();
                    dateT.setText(HLConst.formatForDob.format(formatted));
                    editProfile(getActivity(), "dob", 0, 0, 0, null);
                } else {
                    HLHelper.showDialog(getActivity(), getString(R.string.under_eighteen));
                }
            }

        }
    }

}
