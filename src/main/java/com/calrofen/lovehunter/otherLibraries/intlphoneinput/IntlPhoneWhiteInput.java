/*
 * Passes the white text and hint colour resources to IntlPhoneInput, which builds its single-line
 * phone EditText with them.
 */
package com.calrofen.lovehunter.otherLibraries.intlphoneinput;

import android.content.Context;
import android.util.AttributeSet;

import com.calrofen.lovehunter.R;

/**
 * The phone field in white, for dark backgrounds.
 */
public class IntlPhoneWhiteInput extends IntlPhoneInput {

    public IntlPhoneWhiteInput(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.phone_input_white_text, R.color.phone_input_white_hint);
    }
}
