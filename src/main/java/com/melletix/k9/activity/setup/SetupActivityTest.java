/*
 * Instrumentation test for SetupActivity that launches the activity in non-touch mode and looks up
 * its email, password, show-password, auto and manual setup, and next views, plus the account-type
 * dialog fragment by tag. The package-private fields are the ones the helper Runnables in this
 * package read.
 */
package com.melletix.k9.activity.setup;

import android.app.Instrumentation;
import android.test.ActivityInstrumentationTestCase2;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import pl.meldetro.securemail.R;

public class SetupActivityTest extends ActivityInstrumentationTestCase2<SetupActivity> {

	private SetupActivity activity;
	private Instrumentation instrumentation;
	private EditText emailField;
	EditText passwordField;
	private Button nextButton;
	private RadioButton autoSetupButton;
	private RadioButton manualSetupButton;
	SetupActivity.AccountTypeSetupFragmentDialog accountTypeDialog;
	CheckBox showPasswordCheckBox;

	public SetupActivityTest() {
		super(SetupActivity.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Must be called before getActivity(), which launches the activity; after launch it has no
		// effect.
		setActivityInitialTouchMode(false);
		activity = getActivity();
		instrumentation = getInstrumentation();
		emailField = (EditText)activity.findViewById(R.id.account_setup_email);
		passwordField = (EditText)activity.findViewById(R.id.account_setup_password);
		showPasswordCheckBox = (CheckBox)activity.findViewById(R.id.account_setup_show_password);
		// Found by tag; null if the activity has not added the dialog by the time getActivity()
		// returns.
		accountTypeDialog = (SetupActivity.AccountTypeSetupFragmentDialog)activity.getSupportFragmentManager().findFragmentByTag("account_type_dialog");
		autoSetupButton = (RadioButton)activity.findViewById(R.id.account_setup_auto);
		manualSetupButton = (RadioButton)activity.findViewById(R.id.account_setup_manual);
		nextButton  = (Button)activity.findViewById(R.id.account_setup_next);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
