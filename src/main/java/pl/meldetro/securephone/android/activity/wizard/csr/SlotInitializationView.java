package pl.meldetro.securephone.android.activity.wizard.csr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SlotProtectionParameters;

/**
 * The fields a slot is set up with (a password, or PIN and PUK), as its controller lays them out.
 */
public class SlotInitializationView extends LinearLayout {

    private SlotInitializationController controller;

    public SlotInitializationView(Context context) {
        this(context, null);
    }

    public SlotInitializationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setKeystore(SlotKeystore keystore) {
        controller = SlotInitializationController.match(keystore);
        controller.appendInputLayout(this, this);
    }

    /**
     * @return what the user entered when it passes the checks, else null with the error shown on
     *         its field
     */
    public SlotProtectionParameters getValidParameters() {
        return controller.checkInputCorrectAndEnforcementPolicyFullfilled(this)
                ? controller.getSlotProtectionParameters(this) : null;
    }
}
