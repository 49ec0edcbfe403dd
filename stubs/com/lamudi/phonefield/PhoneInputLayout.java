/* Stands in for lamudi's android-phonefield (com.lamudi.phonefield), which no registry serves: a phone-number input that parses what was typed with libphonenumber. */
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/** One text field for a phone number; input without a country code is read in the default country. */
public class PhoneInputLayout extends LinearLayout {

    private final EditText mEditText;
    private String mDefaultCountry;

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(int resId) {
        mEditText.setHint(resId);
    }

    /** An ISO 3166 region code, e.g. "MX". */
    public void setDefaultCountry(String countryCode) {
        mDefaultCountry = countryCode;
    }

    public String getRawInput() {
        return mEditText.getText().toString();
    }

    public Phonenumber.PhoneNumber parsePhoneNumber(String number) throws NumberParseException {
        return PhoneNumberUtil.getInstance().parse(number, mDefaultCountry);
    }

    public void setError(String error) {
        mEditText.setError(error);
    }

    /** The typed number in E.164 form, or the raw input when it does not parse. */
    public String getPhoneNumber() {
        try {
            return PhoneNumberUtil.getInstance().format(parsePhoneNumber(getRawInput()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return getRawInput();
        }
    }
}
