package com.melletix.k9.activity.setup;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A step of the setup wizard, hosted by an activity that implements {@link SetupListener}.
 */
public abstract class SetupFragment extends SherlockFragment {

    /** Outcome of checking one input field. */
    public enum FieldValidationType {
        VALID, REQUIRED, INVALID, ALREADY_CREATED
    }

    /** Receives a result or a request from the host activity or from the settings check. */
    public abstract void onSetupResult(int resultCode, Bundle data);
}
