/*
 * Form with two PIN fields for a new numeric lock. The checks run when either field loses focus,
 * and again when OK is pressed through PinOkClickListener, which saves pin1 through
 * NewLockscreenActivity once both checks pass.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.meldetro.securemail.R;

public class NewPinLockscreenFragment extends Fragment {

    /**
     * Package-private so PinOkClickListener can read the PIN to save.
     */
    EditText pin1;
    private EditText pin2;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.lockscreen_pin_settings, container, false);
        
        pin1 = (EditText)layout.findViewById(R.id.lockscreenPin1);
        pin2 = (EditText)layout.findViewById(R.id.lockscreenPin2);
        pin1.setOnFocusChangeListener(new Pin1FocusChangeListener(this));
        pin2.setOnFocusChangeListener(new Pin2FocusChangeListener(this));
        
        layout.findViewById(R.id.ok_button).setOnClickListener(new PinOkClickListener(this));
        layout.findViewById(R.id.cancel).setOnClickListener(new PinCancelClickListener(this));

        return layout;
    }
    
    /**
     * Puts an error on pin1 and returns false when it is shorter than four characters: "123" fails
     * and "1234" passes.
     */
    final boolean validatePin1() {
        if (pin1.getText().toString().length() < 4) {
            pin1.setError(getString(R.string.lock_screen_pin_too_short));
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Exact string comparison; a mismatch such as "1234" against "1243" puts the error on the
     * second field.
     */
    final boolean pinsMatch() {
        if (!pin1.getText().toString().equals(pin2.getText().toString())) {
            pin2.setError(getString(R.string.lock_screen_pins_dont_match));
            return false;
        } else {
            return true;
        }
    }

}
