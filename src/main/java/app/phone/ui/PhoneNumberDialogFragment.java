/*
 * Dialog fragment that collects a phone number with Mexico as the default country and validates it
 * with libphonenumber when the submit button is clicked. An invalid or unparsable entry shows an
 * error on the input and keeps the dialog open. A valid entry is stored in the SDK's phone number
 * manager when a listener is set, and that listener's manual phone dialog is dismissed and
 * cleared. The fragment's own dialog is then closed.
 */
package app.phone.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.SdkCore;

import androidx.fragment.app.DialogFragment;

import ch.dorlevan.meltemex.lib.MelteMex;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lamudi.phonefield.PhoneInputLayout;

import pe.com.claro.qoe.selfcare.R;

public class PhoneNumberDialogFragment extends DialogFragment {

    public interface PhoneSubmitListener {
    }

    public boolean submitted;
    public Button submitButton;
    public PhoneInputLayout phoneInputLayout;
    public String phoneNumber;
    public PhoneSubmitListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The view returned by the superclass is replaced here, so only this inflated layout is
        // shown.
        rootView = inflater.inflate(R.layout.phone_number, container, false);
        getDialog().setTitle(R.string.phone_dialog_title);


        phoneInputLayout = (PhoneInputLayout) rootView.findViewById(R.id.phone_input_layout);
        submitButton = (Button) rootView.findViewById(R.id.submit_button);

        phoneInputLayout.setHint(R.string.phone_hint);
        phoneInputLayout.setDefaultCountry("MX");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag starts true and is reset only on failed validation, so the block below
                // runs only for numbers libphonenumber accepts.
                submitted = true;
                boolean valid = false;
                try {
                    // The raw text is parsed against the layout's country (MX unless the user
                    // picks another); a NumberParseException leaves valid false.
                    valid = PhoneNumberUtil.getInstance().isValidNumber(phoneInputLayout.parsePhoneNumber(phoneInputLayout.getRawInput()));
                } catch (NumberParseException e) {
                    // an unparsable number counts as invalid
                }
                if(!valid) {
                    phoneInputLayout.setError(getString(R.string.invalid_phone_number));
                    submitted = false;
                } else {
                    // Clears an error left by an earlier failed attempt.
                    phoneInputLayout.setError(null);
                }
                if (submitted) {
                    phoneNumber = phoneInputLayout.getPhoneNumber();
                    if(listener != null) {
                        // Assumes any listener set here is an MelteMex.PhoneSubmitHandler; another
                        // type throws ClassCastException.
                        MelteMex.PhoneSubmitHandler handler = (MelteMex.PhoneSubmitHandler) listener;
                        // The number is stored globally before the listener's dialog is dismissed,
                        // and the reference is nulled so that dialog is not dismissed twice.
                        SdkCore.instance.phoneNumberManager.setPhoneNumber(phoneNumber);
                        handler.melteMex.manualPhoneDialog.dismiss();
                        handler.melteMex.manualPhoneDialog = null;
                    }
                    PhoneNumberDialogFragment.this.getDialog().dismiss();
                }
            }
        });

        return rootView;
    }
}
