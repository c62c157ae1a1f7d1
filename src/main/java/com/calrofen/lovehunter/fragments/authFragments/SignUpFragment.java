/*
 * Registers a new user from a form with phone, name, gender and birth date, then logs them in and
 * reports back to the hosting activity. The sign-up click runs doCheck, then writeToDB copies the
 * form into the shared AuthActivity.profile, then registerNewUser is called. On success a user
 * record is written to Firebase, the profile is rebuilt from the reply, and authorization runs;
 * its success calls onRegistrationCompleted. The birth date travels through the static fields dob,
 * isFirstDob and currentDate, which the nested static DatePickerFragment writes.
 */
package com.calrofen.lovehunter.fragments.authFragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.UserModel;
import com.calrofen.lovehunter.activities.AuthActivity;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.fragments.listeners.OnAuthCompletedListener;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.otherLibraries.intlphoneinput.IntlPhonePurpleInput;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;

import rx.Subscription;

public class SignUpFragment extends BaseFragment {

    /**
     * Static so the static nested picker can show the chosen date; it points at the view from the
     * most recent onCreateView.
     */
    public static TextView dob;

    /**
     * Set true each time the picker opens and cleared by the first onDateSet, so only one date
     * callback per opening is handled.
     */
    private static boolean isFirstDob = true;

    private LinearLayout lion;
    private LinearLayout bunny;

    private CircleImageView lionImage;
    private CircleImageView bunnyImage;

    private TextView lionLabel;
    private TextView bunnyLabel;

    private EditText name;
    private FrameLayout signUp;

    /**
     * Birth date accepted by the picker, null until a date giving age 18 or more is chosen.
     * doCheck requires it, and it lives across fragment instances.
     */
    private static Date currentDate;

    IntlPhonePurpleInput telephone;


    /**
     * An empty number, or a null one (Bundle.getString with a default returns the default for a
     * null value), leaves the phone field editable.
     */
    public static SignUpFragment newInstance(String number) {
        final SignUpFragment signUpFragment = new SignUpFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", number);
        signUpFragment.setArguments(bundle);
        return signUpFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here at attach time keeps the later cast of getActivity() to
        // OnAuthCompletedListener in the login callback from failing.
        if (!(context instanceof OnAuthCompletedListener)) {
            throw new IllegalStateException("Activity must implement: " + OnAuthCompletedListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_auth_sign_up, container, false);

        initializeViews(inflate);
        // Must follow initializeViews, because the listeners attach to the views it looks up.
        setListeners();

        final String phoneNumber = getArguments().getString("phoneNumber", "");

        // A number passed in is shown and locked so the user cannot change it.
        if (!phoneNumber.isEmpty()) {
            telephone.setText(phoneNumber);
            telephone.setEnabled(false);
        }

        return inflate;
    }

    private void initializeViews(View view) {
        telephone = (IntlPhonePurpleInput) view.findViewById(R.id.sign_up_telephone);
        name = (EditText) view.findViewById(R.id.sign_up_name);
        lion = (LinearLayout) view.findViewById(R.id.sign_up_lion);
        bunny = (LinearLayout) view.findViewById(R.id.sign_up_bunny);
        dob = (TextView) view.findViewById(R.id.sign_up_date_of_birth);
        signUp = (FrameLayout) view.findViewById(R.id.sign_up_action_button);
        lionLabel = (TextView) view.findViewById(R.id.sign_up_lion_label);
        bunnyLabel = (TextView) view.findViewById(R.id.sign_up_bunny_label);
        lionImage = (CircleImageView) view.findViewById(R.id.sign_up_lion_image);
        bunnyImage = (CircleImageView) view.findViewById(R.id.sign_up_bunny_image);
    }

    private void setListeners() {
        final SignUpFragment fragment = this;

        lion.setOnClickListener((View view) -> {
            // Lion stores sex 0 and bunny 1. The activated label is what doCheck reads to know a
            // gender was picked.
            AuthActivity.profile.setSex(0);
            fragment.lionImage.setBorderColorResource(R.color.colorAccent);
            fragment.bunnyImage.setBorderColorResource(R.color.transparent);
            fragment.lionLabel.setActivated(true);
            fragment.bunnyLabel.setActivated(false);
        });

        bunny.setOnClickListener((View view) -> {
            AuthActivity.profile.setSex(1);
            fragment.lionImage.setBorderColorResource(R.color.transparent);
            fragment.bunnyImage.setBorderColorResource(R.color.colorAccent);
            fragment.lionLabel.setActivated(false);
            fragment.bunnyLabel.setActivated(true);
        });

        dob.setOnClickListener((View view) -> {
            isFirstDob = true;
            new DatePickerFragment().show(fragment.getActivity().getSupportFragmentManager(), "datePicker");
        });

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doCheck()) {
                    performUserRegistration();
                } else {
                    // A number given but not valid is reported as incorrect; otherwise some field
                    // is missing.
                    if (telephone.getNumber() != null && !telephone.isValid()) {
                        HLHelper.showDialog(getActivity(), getString(R.string.uncorect_phone_number));
                    } else {
                        HLHelper.showDialog(getActivity(), getString(R.string.write_all_field));
                    }
                }
            }

            private void performUserRegistration() {
                // Must run first: it fills the profile fields read below. currentDate is non-null
                // here because doCheck passed.
                writeToDB();
                ProgressDialog progressDialog = new ProgressDialog(getActivity());

                String userName = AuthActivity.profile.getName();
                String phone = AuthActivity.profile.getPhone();
                String gender = String.valueOf(AuthActivity.profile.getSex());
                String birthDate = AuthActivity.profile.getDob();
                Subscription subscription = RetrofitApiManager.registerNewUser(userName, phone, gender, birthDate)
                        .doOnSubscribe(() -> {
                            progressDialog.setIndeterminate(true);
                            progressDialog.setInverseBackgroundForced(false);
                            progressDialog.setCanceledOnTouchOutside(true);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                        })
                        .doOnTerminate(() -> {
                            progressDialog.dismiss();
                        })
                        .subscribe((response) -> {

                            // Saves the phone captured from the profile before the request, not
                            // the one in the reply.
                            UsersLocalData.saveUserPhone(getActivity(), phone);


                            DatabaseReference rootRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-database.example/");
                            UserModel item = new UserModel();


                            // Null strings from the reply are stored as "" so the record has no
                            // missing text fields.
                            if (response.get_id() != null) {
                                item.setId(response.get_id());
                            } else {
                                item.setId("");
                            }
                            if (response.getPhone() != null) {
                                item.setPhone(response.getPhone());
                            } else {
                                item.setPhone("");
                            }
                            if (response.getName() != null) {
                                item.setName(response.getName());
                            } else {
                                item.setName("");
                            }
                            item.setGender(response.getGender());
                            item.setTargetGender(response.getTargetGender());
                            item.setStartAge(response.getAgeRangeStart());
                            item.setEndAge(response.getAgeRangeEnd());
                            if (response.getGcmId() != null) {
                                item.setGcmId(response.getGcmId());
                            } else {
                                item.setGcmId("");
                            }
                            // If present, the photo URL is prefixed with the server base, e.g.
                            // "/img/a.jpg" becomes APP_SERVER_URL + "/img/a.jpg". A null photo
                            // stores ""; a photo with no profile or no URL leaves the field unset.
                            if (response.getPhoto() != null) {
                                if (response.getPhoto().getProfile() != null) {
                                    if (response.getPhoto().getProfile().getUrl() != null) {
                                        item.setPhoto(BuildConfig.APP_SERVER_URL + response.getPhoto().getProfile().getUrl());
                                    }
                                }
                            } else {
                                item.setPhoto("");
                            }
                            // Age comes from the birth date written by writeToDB, not from the
                            // reply.
                            item.setAge(HLHelper.calculateAge(AuthActivity.profile.getDob()));
                            item.setToken("");


                            // The record is written under UsersTable/<id of the reply>.
                            rootRef.child("UsersTable").child(response.get_id()).setValue(item);
                            RetrofitApiManager.setUserId(response.get_id());

                            // Replaces the profile object with one mapped from the reply, so
                            // values set by writeToDB and the gender buttons now come from the
                            // mapper. The viewed-tour flag is set on this new object.
                            AuthActivity.profile = new ProfileResponseToHLUser().call(response);

                            AuthActivity.profile.setViewedTour(true);

                            ProgressDialog progressDialog1 = new ProgressDialog(getActivity());

                            // Logs in with the saved phone and the password from the mapped
                            // profile. The cast below holds because onAttach required the
                            // listener.
                            subscription().add(RetrofitApiManager.authorization(phone, AuthActivity.profile.getPassword())
                                    .doOnSubscribe(() -> {
                                        progressDialog1.setIndeterminate(true);
                                        progressDialog1.setInverseBackgroundForced(false);
                                        progressDialog1.setCanceledOnTouchOutside(true);
                                        progressDialog1.setMessage(getString(R.string.loading));
                                        progressDialog1.show();
                                    })
                                    .doOnTerminate(() -> {
                                        progressDialog1.dismiss();
                                    })
                                    .subscribe((res) -> {
                                        ((OnAuthCompletedListener) getActivity()).onRegistrationCompleted(AuthActivity.profile);
                                    }, (ex) -> {
                                        // A failed login closes its dialog and shows a generic
                                        // error; registration stays done, and the activity is not
                                        // notified.
                                        progressDialog1.dismiss();
                                        HLHelper.showDialog(getActivity(), getString(R.string.error));
                                    }));
                        }, (ex) -> {
                            // A failed registration shows register_error and no login is tried.
                            ex.printStackTrace();
                            HLHelper.showDialog(getActivity(), getString(R.string.register_error));
                        });

                // The nested login subscription is added to the same holder when it starts.
                subscription().add(subscription);
            }
        });
    }

    /**
     * Builds the same four fields that registerNewUser sends, with gender as its decimal string
     * ("0" or "1").
     */
    private RequestParams getParams() {
        final RequestParams params = new RequestParams();
        params.put("name", AuthActivity.profile.getName());
        params.put("phone", AuthActivity.profile.getPhone());
        params.put("gender", String.valueOf(AuthActivity.profile.getSex()));
        params.put("dob", AuthActivity.profile.getDob());
        return params;
    }

    /**
     * Copies the form into the shared profile and recomputes AuthActivity.age. The caller must
     * have passed doCheck, so currentDate is set before it is formatted.
     */
    final void writeToDB() {
        AuthActivity.profile.setPhone(telephone.getNumber());
        AuthActivity.profile.setName(name.getText().toString());
        AuthActivity.profile.setDob(HLConst.formatForServer.format(currentDate));
        AuthActivity.age = HLHelper.calculateAge(AuthActivity.profile.getDob());
    }

    /**
     * All four must hold: a valid phone, a non-empty name, one gender label active, and an
     * accepted birth date. Example: valid phone, name "Ann", no gender gives false, and the click
     * handler then shows write_all_field because the phone is valid.
     */
    final boolean doCheck() {
        boolean isValid = telephone.isValid();
        isValid = isValid && name.getText().toString().length() != 0;
        isValid = isValid && (lionLabel.isActivated() || bunnyLabel.isActivated());
        isValid = isValid && currentDate != null;

        return isValid;
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog opens on today's date.
            final Calendar c = Calendar.getInstance();
            final int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), R.style.dialog_theme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            if (isFirstDob) {
                isFirstDob = false;

                final Calendar c = Calendar.getInstance();
                // The month arrives zero-based from DatePicker, which matches Calendar.set. The
                // time of day stays at the current time.
                c.set(year, month, day);

                final Date date = new Date(c.getTimeInMillis());

                // Age is found by formatting the date in the server format and passing it to
                // calculateAge, the same path writeToDB uses.
                final int age = HLHelper.calculateAge(HLConst.formatForServer.format(date));

                // If calculateAge gives under 18, a dialog is shown, and currentDate and the dob
                // text keep their previous values.
                if (age >= 18) {
                    SignUpFragment.currentDate = date;
                    SignUpFragment.dob.setText(HLConst.formatForDob.format(date));
                } else {
                    HLHelper.showDialog(getActivity(), getString(R.string.under_eighteen));
                }
            }
        }
    }
}
