package com.calrofen.lovehunter.otherLibraries.intlphoneinput;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrofen.lovehunter.R;

/**
 * Phone field in international form. A number is "+" and 10 to 15 digits; spaces, dashes and
 * brackets may be typed between them.
 */
public abstract class IntlPhoneInput extends LinearLayout {

    private final EditText input;

    IntlPhoneInput(Context context, AttributeSet attrs, int textColor, int hintColor) {
        super(context, attrs);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setSingleLine(true);
        input.setHint(R.string.phone_input_hint);
        input.setTextColor(ContextCompat.getColor(context, textColor));
        input.setHintTextColor(ContextCompat.getColor(context, hintColor));
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The number as "+" and its digits, or null when the field is empty or holds other signs.
     */
    public String getNumber() {
        String text = input.getText().toString().trim();
        // Allows one leading "+" and the separators, and needs at least one digit. Letters, or a
        // "+" anywhere else, give null.
        if (!text.matches("\\+?[0-9 ()-]*[0-9][0-9 ()-]*")) {
            return null;
        }
        // Separators are dropped: "+1 (555) 010-2030" gives "+15550102030".
        return "+" + text.replaceAll("[^0-9]", "");
    }

    public boolean isValid() {
        String number = getNumber();
        // The length counts the "+", so 11 to 16 characters means 10 to 15 digits.
        return number != null && number.length() >= 11 && number.length() <= 16;
    }

    public void setText(String text) {
        input.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state on to the field, since disabling the layout alone does not disable its
        // children.
        input.setEnabled(enabled);
    }
}
