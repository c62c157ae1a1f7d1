/*
 * Lets the user compose and publish a profile announcement, and shows the current announcement
 * feed. onCreateView caches the views. onViewCreated then fills the header lines from the shared
 * static profile, subscribes to the announcement thread for the user's sex and sacrifice pair, and
 * wires the selector fields to list or text-input dialogs. Tapping the send button fetches the
 * server profile and requires a photo and an unexpired announcement date. It then checks height,
 * weight and city and publishes one message carrying two texts, a Cyrillic one from mergeMessage
 * and an English one from mergeMessageEng. Tapping a phone number in the feed opens the dialer.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.adapters.AnnouncementAdapter;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.models.AnnouncementMessage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.utils.TextUtils;
import com.calrofen.lovehunter.otherLibraries.Utils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fragment is also the adapter's number-click callback: it passes itself to
 * AnnouncementAdapter, which reports taps back through onNumberClick.
 */
public class AnnouncementFragment extends BaseFragment implements AnnouncementAdapter.OnNumberClickListener {
    private static final String _TAG = "AnnouncementFragment";
    private RecyclerView recyclerView;
    private FrameLayout buttonAnnouncement;
    /**
     * These header lines are filled from the profile in onViewCreated. The untranslated branches
     * of both message builders read them back as finished text.
     */
    private TextView firstLine;
    private TextView secondLine;
    private TextView thirdLine;
    /**
     * The selector views hold the user's picks as plain text. Height, weight and city count as
     * unset while their text is the empty string.
     */
    private TextView selectorTarget;
    private TextView selectorCity;
    private TextView selectorMessenger;
    private TextView selectorHeight;
    private TextView selectorWeight;
    private TextView phoneLine;
    private AnnouncementAdapter adapter;
    private ProgressBar progressBar;
    private boolean isAllowedClicks;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public AnnouncementFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        buttonAnnouncement = (FrameLayout) view.findViewById(R.id.button_send_announcement);
        firstLine = (TextView) view.findViewById(R.id.first_line);
        secondLine = (TextView) view.findViewById(R.id.second_line);
        thirdLine = (TextView) view.findViewById(R.id.third_line);
        selectorTarget = (TextView) view.findViewById(R.id.selector_target);
        selectorCity = (TextView) view.findViewById(R.id.selector_city);
        selectorMessenger = (TextView) view.findViewById(R.id.selector_messenger);
        selectorHeight = (TextView) view.findViewById(R.id.selector_height);
        selectorWeight = (TextView) view.findViewById(R.id.selector_weight);
        phoneLine = (TextView) view.findViewById(R.id.phone_line);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);



        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This runs after onCreateView, so every cached view field is already set when the
        // listeners below capture them.
        super.onViewCreated(view, savedInstanceState);

        adapter = new AnnouncementAdapter(getActivity(), this);
        // The third argument turns on reverseLayout, so position 0 is drawn at the bottom edge.
        // Returning false from canScrollVertically stops the user from drag-scrolling the list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        // These lines read the static HLApplication.currentProfile directly, so it must be loaded
        // before this fragment's view is created.
        firstLine.setText(TextUtils.announcementFirstLine(getActivity(), HLApplication.currentProfile));
        secondLine.setText(TextUtils.announcementSecondLine(getActivity(), HLApplication.currentProfile));
        phoneLine.setText(TextUtils.announcementThirdLine(getActivity(), HLApplication.currentProfile.getPhone()));

        // The send flow passes three checks in order: a photo on the server profile, then the
        // announcement date, then the required fields. When a check fails, the flow stops and
        // shows a dialog or a toast.
        buttonAnnouncement.setOnClickListener(v -> {
            // The photo check uses fresh server data rather than the cached profile, so a photo
            // added elsewhere is seen here. Errors are swallowed and the tap does nothing. The
            // request ends with the fragment.
            subscription().add(RetrofitApiManager.getUserInfo().subscribe(
                    response -> {
                        // A missing photo stops the flow. setCancelable(false) means the user can
                        // close this notice only with its OK button, whose handler does nothing
                        // beyond closing it.
                        if (response.getPhoto() == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
                            builder.setCancelable(false);
                            builder.setMessage(getActivity().getString(R.string.photo_ann)).setPositiveButton(getActivity().getString(R.string.ok),
                                    (dialog, id) -> {
                                    }).show();
                        } else {

                            // The stored date and now are both epoch milliseconds, and a future
                            // stored date means an announcement period is active. For example, a
                            // date 1,000 ms ahead of now takes this branch. A stored 0 or any past
                            // value opens the purchase dialog. A value exactly equal to now
                            // matches neither branch, and the tap then shows nothing.
                            long announcementDate = Utils.getAnnouncementDate(getActivity());
                            long currentDate = System.currentTimeMillis();
                            if (announcementDate > currentDate) {
                                // Only height, weight and city are required. Target and messenger
                                // may stay empty; the message builders then use defaults or append
                                // empty text.
                                if (!selectorHeight.getText().toString().equals("")
                                        && !selectorWeight.getText().toString().equals("")
                                        && !selectorCity.getText().toString().equals("")) {
                                    isAllowedClicks = false;
                                    // The message holds both texts, the profile photo, the
                                    // sacrifice value and the age range. It is routed by the same
                                    // sex and sacrifice pair that getAnnouncementThread reads
                                    // below.
                                    FirebaseUtil.sendAnnouncement(
                                            new AnnouncementMessage(
                                                    mergeMessage(),
                                                    HLApplication.currentProfile.getPhoto(),
                                                    HLApplication.currentProfile.getSacrifice(),
                                                    HLApplication.currentProfile.getAgeRangeStart(),
                                                    HLApplication.currentProfile.getAgeRangeEnd(),
                                                    mergeMessageEng()
                                            ), HLApplication.currentProfile.getSex(), HLApplication.currentProfile.getSacrifice()
                                    );
                                    // The confirmation toast appears as soon as sendAnnouncement
                                    // returns. No result from the send is checked here.
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ad_published), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_empty_data), Toast.LENGTH_SHORT).show();
                                }

                            } else if (announcementDate == 0 || announcementDate < currentDate) {
                                // OK sends the user to the purchase screen through
                                // MainActivity.changeBuyShots and then closes the dialog. Cancel
                                // only closes it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
                                builder.setCancelable(false);
                                builder.setMessage(getActivity().getResources().getString(R.string.buy_in_store_announcement)).setPositiveButton(getActivity().getResources().getString(R.string.ok),
                                        (dialog, id) -> {
                                            MainActivity.changeBuyShots(getActivity());
                                            dialog.dismiss();
                                        }
                                ).setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                                        (dialog, id) -> dialog.dismiss()
                                ).show();
                            }
                        }



                    },
                    error -> {

                    }
            ));

        });

        // This subscription listens to the feed for the user's sex and sacrifice pair. The work
        // runs on the IO scheduler, and results arrive on the main thread because the handler
        // touches the adapter and views.
        subscription().add(FirebaseUtil.getAnnouncementThread(HLApplication.currentProfile.getSex(), HLApplication.currentProfile.getSacrifice())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        messages -> {
                            adapter.append(messages);
                            // With the reversed layout, scrolling to position 0 after each batch
                            // keeps the bottom end in view.
                            recyclerView.scrollToPosition(0);
                            isAllowedClicks = true;
                            // The spinner is hidden only on a successful emission. If the feed
                            // fails before any batch arrives, only the log lines below run and the
                            // spinner stays visible.
                            progressBar.setVisibility(View.GONE);
                            Log.d(_TAG, "onViewCreated: " + Arrays.toString(messages));
                        },
                        error -> {
                            Log.d(_TAG, "onViewCreated: getAnnouncementThread error");
                            error.printStackTrace();
                        }
                ));

        isAllowedClicks = false;

        // Target and messenger choose from fixed resource arrays. Each tap opens a fresh dialog
        // and overwrites the earlier choice.
        selectorTarget.setOnClickListener(v -> showDialogWithList(selectorTarget, getResources().getStringArray(R.array.announcement_target)));

        selectorMessenger.setOnClickListener(v -> showDialogWithList(selectorMessenger, getResources().getStringArray(R.array.announcement_messenger)));

        // City takes free text with word capitalisation. Its maxLength of -1 means no length limit
        // is installed.
        selectorCity.setOnClickListener(v -> showDialogWithInput(selectorCity, getString(R.string.city_hint), InputType.TYPE_TEXT_FLAG_CAP_WORDS, -1));

        // Height and weight accept digits only, at most three, for example 175 or 68. The length
        // filter rejects a fourth digit as it is typed.
        selectorHeight.setOnClickListener(v -> showDialogWithInput(selectorHeight, getString(R.string.height_hint), InputType.TYPE_CLASS_NUMBER, 3));

        selectorWeight.setOnClickListener(v -> showDialogWithInput(selectorWeight, getString(R.string.weight_hint), InputType.TYPE_CLASS_NUMBER, 3));

    }

    /**
     * Shows a one-field input dialog and copies a non-empty entry into target when OK is pressed.
     * Blank input leaves the earlier text in place, so a chosen value can be replaced but not
     * cleared here.
     */
    private void showDialogWithInput(TextView target, String hint, int inputType, int maxLength) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
        // The view is inflated with a null root because the dialog supplies its own parent when
        // setView is applied.
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_input, null);
        final EditText text = (EditText) viewInflated.findViewById(R.id.dialog_edit_text);
        text.setHint(hint);
        text.setInputType(inputType);
        // Passing -1 skips the LengthFilter entirely. Any other value caps the field at that many
        // characters.
        if (maxLength != -1) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        builder.setView(viewInflated);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (!android.text.TextUtils.isEmpty(text.getText().toString())) {
                target.setText(text.getText());
            }
            // Focus moves off the field, and the soft keyboard is hidden through the dialog view's
            // window token so it does not stay up after the dialog closes.
            viewInflated.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewInflated.getWindowToken(), 0);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Builds the Cyrillic announcement text. Outside ru and uk locales, the selector text is
     * matched against fixed English phrases and mapped to Cyrillic. In ru and uk, the on-screen
     * lines and selector text are joined as they are.
     */
    private String mergeMessage() {

        StringBuilder sb = new StringBuilder();

        // Any locale other than ru or uk takes this branch.
        if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("uk")) {
            String sex = "Зайка";
            String sacrifice = "Зайку";
            String target = "пофлиртовать";
            String messenger = "телефону";
            int age = 0;
            // Only the value 0 selects the alternate word, and any other value keeps the default.
            // For example, sex 0 with sacrifice 1 gives the alternate word for the user and the
            // default word for the sought partner.
            if (HLApplication.currentProfile.getSex() == 0) {
                sex = "Лев";
            }
            if (HLApplication.currentProfile.getSacrifice() == 0) {
                sacrifice = "Льва";
            }

            // If the date of birth fails to parse, the error is printed and age stays 0. The
            // sentence still builds, and shows the age as 0.
            try {
                age = TextUtils.getAge(HLApplication.currentProfile.getDob());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Each comparison is exact and case-sensitive. Empty or unmatched target text keeps
            // the default first phrase, so the sentence never has a gap there.
            if (selectorTarget.getText().toString().equals("flirt")) {
                target = "пофлиртовать";
            } else if (selectorTarget.getText().toString().equals("take a walk")) {
                target = "прогуляться";
            } else if (selectorTarget.getText().toString().equals("go to the cinema")) {
                target = "пойти в кино";
            } else if (selectorTarget.getText().toString().equals("go to a cafe")) {
                target = "пойти в кафе";
            } else if (selectorTarget.getText().toString().equals("invite as a guest")) {
                target = "пригласить в гости";
            } else if (selectorTarget.getText().toString().equals("go to visit")) {
                target = "сходить в гости";
            }

            // Messenger text is compared against fixed values. Empty or unmatched text keeps the
            // phone default assigned above.
            if (selectorMessenger.getText().toString().equals("телефону")) {
                messenger = "телефону";
            } else if (selectorMessenger.getText().toString().equals("Viber")) {
                messenger = "Viber";
            } else if (selectorMessenger.getText().toString().equals("WhatsApp")) {
                messenger = "WhatsApp";
            }

            // Name, age range and phone come from the profile, and height, weight and city from
            // the selectors exactly as typed. The result is one descriptive sentence followed by a
            // phone sentence and the contact channel.
            sb.append("Я ").append(sex).append(" ").append(HLApplication.currentProfile.getName()).
                    append(" ").append(age).append(" ").append("лет").append(", ").append("рост").
                    append(" ").append(selectorHeight.getText().toString()).append(" ").append("см").
                    append(", ").append("вес").append(" ").append(selectorWeight.getText().toString()).
                    append(" ").append("кг").append(", ").append("ищу").append(" ").append(sacrifice).append(" ")
                    .append("от").append(" ").append(HLApplication.currentProfile.getAgeRangeStart()).append(" - ")
                    .append(HLApplication.currentProfile.getAgeRangeEnd()).append(" ").append("лет").append(", ")
                    .append("что-бы").append(" ").append(target).append(" ").append("из города").append(" ")
                    .append(selectorCity.getText().toString()).append(".").append(" ")

                    .append("Мой").append(" ").append("телефон").append(" ")
                    .append(HLApplication.currentProfile.getPhone()).append(".").append(" ")

                    .append("Связываться со мной по").append("  ")
                    .append(messenger);

            return sb.toString();
        } else {

            // This branch assumes the header lines already hold localized text. It appends the
            // selector text unmapped, so an empty target or messenger leaves only the surrounding
            // spaces in its place.
            return sb.append(firstLine.getText().toString()).append(" ").append("рост")
                    .append(" ").append(selectorHeight.getText().toString()).append(" ")
                    .append("см").append(", ").append("вес").append(" ").append(selectorWeight.getText().toString()).append(" ")
                    .append("кг").append(", ").append(secondLine.getText().toString()).append(" ")
                    .append("чтобы").append(" ").append(selectorTarget.getText().toString()).append(" ")
                    .append("из города").append(" ").append(selectorCity.getText().toString()).append(".").append(" ")
                    .append(phoneLine.getText().toString()).append(" ").append(thirdLine.getText().toString())
                    .append(" ").append(selectorMessenger.getText().toString()).toString();

        }
    }

    /**
     * Mirror of mergeMessage. It builds the English text and translates Russian selector values
     * when the device locale is ru or uk.
     */
    private String mergeMessageEng() {

        StringBuilder sb = new StringBuilder();

        if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("uk")) {
            String sex = "Bunny";
            String sacrifice = "Bunny";
            String target = "flirt";
            String messenger = "phone";
            int age = 0;
            if (HLApplication.currentProfile.getSex() == 0) {
                sex = "Lion";
            }
            if (HLApplication.currentProfile.getSacrifice() == 0) {
                sacrifice = "Lion";
            }

            try {
                age = TextUtils.getAge(HLApplication.currentProfile.getDob());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // These Cyrillic phrases are the same ones mergeMessage maps to, paired in the same
            // order. A known choice therefore yields matching meanings in both published texts.
            if (selectorTarget.getText().toString().equals("пофлиртовать")) {
                target = "flirt";
            } else if (selectorTarget.getText().toString().equals("прогуляться")) {
                target = "take a walk";
            } else if (selectorTarget.getText().toString().equals("пойти в кино")) {
                target = "go to the cinema";
            } else if (selectorTarget.getText().toString().equals("пойти в кафе")) {
                target = "go to a cafe";
            } else if (selectorTarget.getText().toString().equals("пригласить в гости")) {
                target = "invite as a guest";
            } else if (selectorTarget.getText().toString().equals("сходить в гости")) {
                target = "go to visit";
            }

            // An unmatched messenger keeps the default value.
            if (selectorMessenger.getText().toString().equals("телефону")) {
                messenger = "phone";
            } else if (selectorMessenger.getText().toString().equals("Viber")) {
                messenger = "Viber";
            } else if (selectorMessenger.getText().toString().equals("WhatsApp")) {
                messenger = "WhatsApp";
            }

            // This has the same sentence layout as the Cyrillic template in mergeMessage. The
            // profile values and selector text fill the same slots, so the two texts stay
            // parallel.
            sb.append("I'm ").append(sex).append(" ").append(HLApplication.currentProfile.getName()).append(" ")
                    .append(age).append(" ").append("years").append(", ").append("height").append(" ")
                    .append(selectorHeight.getText().toString()).append(" ").append("sm").append(", ").append("weight").append(" ")
                    .append(selectorWeight.getText().toString()).append(" ").append("kg").append(",")
                    .append(" ").append("looking for").append(" ").append(sacrifice).append(" ").append("from").append(" ")
                    .append(HLApplication.currentProfile.getAgeRangeStart()).append(" - ").append(HLApplication.currentProfile.getAgeRangeEnd())
                    .append(" ").append("years").append(", ").append("for").append(" ").append(target).append(" ").append("from city").append(" ")
                    .append(selectorCity.getText().toString()).append(".").append(" ")

                    .append("My").append(" ").append("cellphone").append(" ")
                    .append(HLApplication.currentProfile.getPhone()).append(".").append(" ")

                    .append("Contact me via").append(" ")
                    .append(messenger);

            return sb.toString();
        } else {

            // Outside ru and uk, the header lines and selector text are taken as English already
            // and appended without mapping.
            return sb.append(firstLine.getText().toString()).append(" ").append("height")
                    .append(" ").append(selectorHeight.getText().toString()).append(" ")
                    .append("sm").append(", ").append("weight").append(" ").append(selectorWeight.getText().toString()).append(" ")
                    .append("kg").append(", ").append(secondLine.getText().toString()).append(" ")
                    .append("for").append(" ").append(selectorTarget.getText().toString()).append(" ")
                    .append("from city").append(" ").append(selectorCity.getText().toString()).append(".").append(" ")
                    .append(phoneLine.getText().toString()).append(" ").append(thirdLine.getText().toString())
                    .append(" ").append(selectorMessenger.getText().toString()).toString();

        }
    }

    /**
     * Choosing an item writes values[which] into target. An item tap also dismisses a setItems
     * dialog, so no buttons are added.
     */
    private void showDialogWithList(TextView target, String[] values) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
        builder.setItems(values, (dialog, which) -> target.setText(values[which]));
        builder.create().show();


    }

    private void checkButton(boolean val) {
        boolean isAvailable = Utils.getAnnouncement(getActivity());
        buttonAnnouncement.setClickable(isAvailable);
        buttonAnnouncement.setEnabled(isAvailable);
    }

    @Override
    public void onNumberClick(String number) {
        // ACTION_DIAL only opens the dialer with the tel: URI filled in and does not place the
        // call, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

}
