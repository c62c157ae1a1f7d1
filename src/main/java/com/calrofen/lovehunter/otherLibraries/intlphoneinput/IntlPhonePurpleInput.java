/*
 * Passes the purple text and hint colour resources to IntlPhoneInput, which builds its single-line
 * phone EditText with them.
 */
package com.calrofen.lovehunter.otherLibraries.intlphoneinput;

import android.content.Context;
import android.util.AttributeSet;

import com.calrofen.lovehunter.R;

/**
 * The phone field in purple, for light backgrounds.
 */
public class IntlPhonePurpleInput extends IntlPhoneInput {

    public IntlPhonePurpleInput(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.phone_input_purple_text, R.color.phone_input_purple_hint);
    }
}
