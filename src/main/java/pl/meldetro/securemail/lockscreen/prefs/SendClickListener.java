/*
 * Handles the reset screen's button in two modes, reading the activity's sendMode flag at each
 * click. In send mode it mails a fresh reset key from the checked account, then switches the
 * screen to code entry. Otherwise it checks the typed text with LockscreenManager's reseter.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.internet.IMimeMessage;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.lockscreen.LockscreenManager;

/**
 * In send mode mails a new reset code to the chosen account; in reset mode checks the typed code,
 * which turns the lock off when it is right.
 */
class SendClickListener implements View.OnClickListener {

    final ResetLockscreenActivity activity;
    private final RadioGroup list;
    private final EditText resetEditText;

    SendClickListener(ResetLockscreenActivity activity, RadioGroup list, EditText resetEditText) {
        this.activity = activity;
        this.list = list;
        this.resetEditText = resetEditText;
    }

    @Override
    public void onClick(View v) {
        LockscreenManager.Reseter reseter = LockscreenManager.getInstance().getReseter();
        if (activity.sendMode) {
            // With nothing checked, the group returns id -1, findViewById finds no view, and the
            // click does nothing.
            View checked = list.findViewById(list.getCheckedRadioButtonId());
            if (checked == null) {
                return;
            }
            Account account = (Account) checked.getTag();
            try {
                IMimeMessage message = ResetLockscreenActivity.buildResetMessage(activity, account, reseter.createResetKey());
                // The send completes later; sendFinished or folderError then reports its outcome
                // as a message.
                K9.app.getMessagingController(account).sendMessage(message, new MessagingListener() {
                    @Override
                    public void sendFinished(Account account) {
                        activity.showMessage(R.string.lock_screen_reset_message_sent);
                    }

                    @Override
                    public void folderError(Account account, String folderName, Exception e) {
                        activity.showMessage(R.string.send_failure_subject);
                    }
                });
                // The screen moves to code entry once the send is queued, before its result is
                // known; an exception while building or queuing keeps send mode.
                activity.setSendMode(false);
            } catch (Exception e) {
                activity.showMessage(R.string.send_failure_subject);
            }
        } else if (reseter.verifyResetKey(resetEditText.getText().toString())) {
            // A right code shows the lock-off message and closes the screen; a wrong one leaves it
            // open with an error on the field.
            activity.showMessage(R.string.lock_screen_off);
            activity.finish();
        } else {
            resetEditText.setError(activity.getString(R.string.lock_screen_reset_wrong_code));
        }
    }
}
