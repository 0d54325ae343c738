/*
 * Toggles how the backup password field on the restore screen renders its text.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

import pl.meldetro.securephone.android.ViewIds;

/**
 * Shows the backup password as typed while the option is checked.
 */
class RestoreOptionListener implements CompoundButton.OnCheckedChangeListener {

    private final SoftwareKeystoreRestoreActivity activity;

    RestoreOptionListener(SoftwareKeystoreRestoreActivity activity) {
        this.activity = activity;
    }

    /**
     * A null transformation shows the typed characters as they are; the shared
     * PasswordTransformationMethod masks them. The field is found by ViewIds.editText1 and must be
     * an EditText.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((EditText) activity.findViewById(ViewIds.editText1)).setTransformationMethod(
                isChecked ? null : PasswordTransformationMethod.getInstance());
    }
}
