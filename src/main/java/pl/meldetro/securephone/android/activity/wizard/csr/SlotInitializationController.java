/*
 * Per-kind behaviour for the slot initialization form. Each constant knows which inputs to
 * inflate, how to read them into protection parameters and how to clear their error marks. match
 * picks the constant for a keystore. checkInputCorrectAndEnforcementPolicyFullfilled validates the
 * entered values and marks the reported error on its field. Software slots ask for a password
 * twice, SD card slots ask for a PIN and a PUK twice each, and an already initialized keystore
 * needs no input.
 */
package pl.meldetro.securephone.android.activity.wizard.csr;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.ViewIds;
import pl.meldetro.securephone.android.crypto.keystore.MicroSdSlot;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.keystore.InitializedSlotProtectionParameters;
import pl.meldetro.smimelib.crypto.keystore.MicroSDSlotProtectionParameters;
import pl.meldetro.smimelib.crypto.keystore.Slot;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SlotProtectionParameters;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlotProtectionParameters;
import pl.meldetro.smimelib.crypto.keystore.ValidationError;
import pl.meldetro.smimelib.crypto.keystore.ValidationReport;

public enum SlotInitializationController {

    /**
     * Password form: two masked text fields, each capped at 16 characters.
     */
    SOFTWARE {
        @Override void appendInputLayout(LinearLayout slotInitializationLayout, SlotInitializationView slotInitializationView) {
            // The base call empties the container first, so repeated calls do not stack layouts.
            super.appendInputLayout(slotInitializationLayout, slotInitializationView);
            LayoutInflater.from(slotInitializationLayout.getContext()).
                    inflate(LayoutIds.certwizard_password_layout, slotInitializationLayout);

            EditText passwordField = (EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_password);
            EditText retypePasswordField = (EditText) slotInitializationLayout.findViewById(
                    ViewIds.certwizard_retype_password);
            // Both fields are set to masked password text here, whatever the layout declares for
            // them.
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setMaxCharacters(passwordField);
            retypePasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            retypePasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setMaxCharacters(retypePasswordField);
        }

        @Override SlotProtectionParameters getSlotProtectionParameters(LinearLayout slotInitializationLayout) {
            String password1 = ((EditText) slotInitializationLayout.findViewById(
                    ViewIds.certwizard_password)).getText().toString();
            String password2 = ((EditText) slotInitializationLayout.findViewById(
                    ViewIds.certwizard_retype_password)).getText().toString();
            // Passes both entries unchanged, and checking them is left to validate().
            return new SoftwareSlotProtectionParameters(password1, password2);
        }

        void clearFeedback(LinearLayout slotInitializationLayout) {
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_password)).setError(null);
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_password)).
                    setError(null);
        }

        @Override
        public void setMaxCharacters(EditText s) {
            // setFilters replaces any filters the field already had, leaving only the 16-character
            // cap.
            s.setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(16)});
        }
    },

    /**
     * PIN and PUK form: four fields, each limited to 8 characters.
     */
    SD_CARD {
        @Override void appendInputLayout(LinearLayout slotInitializationLayout, SlotInitializationView slotInitializationView) {
            super.appendInputLayout(slotInitializationLayout, slotInitializationView);
            LayoutInflater.from(slotInitializationLayout.getContext()).
                    inflate(LayoutIds.certwizard_pinpuk_layout, slotInitializationLayout);

            EditText pin1 = (EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_pin);
            EditText pin2 = (EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_pin);
            EditText puk1 = (EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_puk);
            EditText puk2 = (EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_puk);

            setMaxCharacters(pin1);
            setMaxCharacters(pin2);
            setMaxCharacters(puk1);
            setMaxCharacters(puk2);
        }

        @Override SlotProtectionParameters getSlotProtectionParameters(LinearLayout slotInitializationLayout) {
            String pin1 = ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_pin)).getText().
                    toString();
            String pin2 = ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_pin)).
                    getText().toString();
            String puk1 = ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_puk)).getText().
                    toString();
            String puk2 = ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_puk)).
                    getText().toString();
            // The argument order is pin, retyped pin, puk, retyped puk.
            return new MicroSDSlotProtectionParameters(pin1, pin2, puk1, puk2);
        }

        void clearFeedback(LinearLayout slotInitializationLayout) {
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_pin)).setError(null);
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_pin)).setError(null);
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_puk)).setError(null);
            ((EditText) slotInitializationLayout.findViewById(ViewIds.certwizard_retype_puk)).setError(null);
        }

        @Override
        public void setMaxCharacters(EditText s) {
            s.setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
    },
    /**
     * Nothing to enter here. appendInputLayout is not overridden, so the container is just
     * emptied, and the parameters carry no values.
     */
    INITIALIZED {
        @Override SlotProtectionParameters getSlotProtectionParameters(LinearLayout slotInitializationLayout) {
            return new InitializedSlotProtectionParameters();
        }

        @Override void clearFeedback(LinearLayout slotInitializationLayout) {
        }
    };

    /**
     * Builds parameters from the current input, validates them, refreshes the error marks and
     * returns the validity. The error shown and the result both come from the same report.
     */
    boolean checkInputCorrectAndEnforcementPolicyFullfilled(LinearLayout slotInitializationLayout) {
        ValidationReport report = getSlotProtectionParameters(slotInitializationLayout).
                validate();
        showFeedback(report.getError(), slotInitializationLayout);
        return report.isValid();
    }

    private void showFeedback(ValidationError errorDescription, LinearLayout slotInitializationLayout) {
        // Old errors on every field are cleared first, so a corrected field loses its mark even
        // when another field now fails.
        clearFeedback(slotInitializationLayout);
        if (errorDescription != null) {
            // The error names the view id to mark, which must be a TextView inside this container.
            // Focus moves to that view so the user sees the error.
            TextView viewWithError = (TextView) slotInitializationLayout.findViewById(
                    errorDescription.getFieldId());
            viewWithError.setError(
                    slotInitializationLayout.getContext().getString(errorDescription.getMessageId()));
            viewWithError.requestFocus();
        }
    }

    void appendInputLayout(LinearLayout view, SlotInitializationView slotInitializationView) {
        // Base step shared by all constants. Overrides call it before inflating their own layout.
        view.removeAllViews();
    }

    /**
     * The default does nothing, and only the two constants with inputs set a length cap.
     */
    public void setMaxCharacters(EditText s) {
    }

    /**
     * Values are read fresh from the fields on each call, so validation always sees the current
     * text.
     */
    abstract SlotProtectionParameters getSlotProtectionParameters(LinearLayout slotInitializationLayout);

    abstract void clearFeedback(LinearLayout slotInitializationLayout);

    /**
     * Maps by concrete slot type. A MicroSdSlot gives SD_CARD, a SoftwareSlot gives SOFTWARE, and
     * any other slot throws with its name.
     */
    static SlotInitializationController match(Slot slot) {
        SlotInitializationController controller;
        if (slot instanceof MicroSdSlot) {
            controller = SD_CARD;
        } else if (slot instanceof SoftwareSlot) {
            controller = SOFTWARE;
        } else {
            throw new RuntimeException("No controller defined for: " + slot.getName());
        }
        return controller;
    }

    static SlotInitializationController match(SlotKeystore keystore) {
        try {
            // A non-null initialization state means the keystore is already set up. A
            // CryptoEngineException while reading it is ignored and treated like null, so the
            // choice falls back to the slot type.
            if (keystore.getInitializationState() != null)
            { return INITIALIZED; }
        } catch (CryptoEngineException ignored) {
        }
        return match(keystore.getSlot());
    }
}
