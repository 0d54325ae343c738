/*
 * Shows a PIN entry screen with OK and Cancel buttons and checks the typed text through the
 * LockscreenManager singleton. With quick unlock enabled, every edit is also checked, so a correct
 * PIN unlocks without pressing OK; only OK presses spend attempts. Once attempts are exhausted,
 * and on each countdown tick, the field and OK button are disabled. The countdown-finished
 * callback enables them again and asks for the keyboard.
 */
package pl.meldetro.securephone.lockscreen;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import pl.meldetro.securephone.android.R;

public class PinLockscreenFragment extends AbstractLockscreenFragment implements OnClickListener {

	/** Button for submitting the pin */
	private Button okButton;

	/** EditText for providing the pin */
	private EditText pinEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pin_access_numbers, null);

		okButton = (Button) view.findViewById(R.id.pinOk);
		pinEditText = (EditText) view.findViewById(R.id.pinEditText);

		okButton.setOnClickListener(this);
		view.findViewById(R.id.pinCancel).setOnClickListener(this);

		// Quick-unlock checks never decrement attempts, because only the OK branch below calls
		// decrementAttempts.
		boolean quickUnlock = LockscreenManager.getInstance().getQuickUnlock();
		if (quickUnlock) {
		    pinEditText.addTextChangedListener(new TextWatcher() {
		        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		        @Override public void afterTextChanged(Editable s) {
		        	// unlock as soon as the correct PIN has been typed
		        	if (LockscreenManager.getInstance().checkPassword(s.toString())) {
		        		onPasswordAccepted();
		        	}
		        }
		    });
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		if (R.id.pinCancel == v.getId()) {
			onCancel();
		} else if (R.id.pinOk == v.getId()) {

			String typedPass = pinEditText.getText().toString();
			boolean notLockedYet = LockscreenManager.getInstance().checkPassword(typedPass);
			if (notLockedYet) {

				onPasswordAccepted();

			} else {

				// Unlike the pattern screen, every wrong OK press counts, whatever the PIN length.
				// Starting from 5, the sixth wrong press returns -1 and triggers
				// onAttemptsExceeded.
				int atempts = LockscreenManager.getInstance().decrementAttempts();

				onWrongPassword();
				errorText.setText(R.string.pin_access_wrong_pin);
				errorText.setVisibility(View.VISIBLE);

				// If the quick-unlock watcher is registered, clearing the field here also fires it
				// with an empty string.
				pinEditText.setText("");

				if (atempts < 0) {
					onAttemptsExceeded();
				}				
			}
		}
	}

	@Override
	public void onTick(long unlockAllowance) {
		super.onTick(unlockAllowance);
		pinEditText.setEnabled(false);
		okButton.setEnabled(false);
	}

	@Override
	protected void onAttemptsExceeded() {
		super.onAttemptsExceeded();

		pinEditText.setEnabled(false);
		okButton.setEnabled(false);
	}

	@Override
	public void onCountdownFinished() {
		super.onCountdownFinished();

		pinEditText.setEnabled(true);
		okButton.setEnabled(true);

		// Asks for the soft keyboard on the PIN field so typing can resume as soon as the wait
		// ends.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);

		pinEditText.requestFocus();
	}

}
