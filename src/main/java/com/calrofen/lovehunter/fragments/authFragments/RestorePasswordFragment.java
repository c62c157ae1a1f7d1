/*
 * Restores access to an account by phone number: a button press checks the number typed into the
 * phone field, asks the server to send an SMS again, and opens the confirmation screen. A
 * successful reply fills the shared static AuthActivity.profile and AuthActivity.age before
 * navigation, so later screens read that state.
 */
package com.calrofen.lovehunter.fragments.authFragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.AuthActivity;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.intlphoneinput.IntlPhonePurpleInput;

import rx.Subscription;

public class RestorePasswordFragment extends BaseFragment {

    private IntlPhonePurpleInput phone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.fragment_auth_restore_password, container, false);
        initializeViews(inflate);
        return inflate;
    }

    private void initializeViews(View view) {
        phone = (IntlPhonePurpleInput) view.findViewById(R.id.restore_password_telephone);

        // The click lambda below reaches the fragment's views, resources and subscription holder
        // through this local.
        final RestorePasswordFragment fragment = this;

        view.findViewById(R.id.restore_password_action_button).setOnClickListener((View v) -> {

            if (fragment.phone.getNumber() == null) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.write_all_field), Toast.LENGTH_SHORT).show();
            } else if (fragment.phone.getNumber().length() >= 11) {
                // The phone is stored on the shared profile before the request, so it stays there
                // even if the request fails.
                AuthActivity.profile.setPhone(fragment.phone.getNumber());


                // The second argument is passed as null here. On failure the user stays on this
                // screen and is told so.
                Subscription subscription = RetrofitApiManager.repeatSms(fragment.phone.getNumber(), null)
                        .subscribe((res) -> {
                            AuthActivity.profile.setId(res.get_id(), true);
                            AuthActivity.profile.setName(res.getName());
                            AuthActivity.age = HLHelper.calculateAge(res.getDob());
                            AuthActivity.profile.setSex(res.getGender());

                            final FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();

                            // Adding to the back stack lets Back return here.
                            // commitAllowingStateLoss lets the commit go through even if the
                            // activity state was already saved.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.auth_container, ConfirmPhoneNumberFragment.newInstance(fragment.phone.getNumber())).addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }, (ex) -> {
                            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                        });

                // Registering with the fragment's holder ties this request to the fragment's
                // subscription set.
                fragment.subscription().add(subscription);

            } else {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.valid_number), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
