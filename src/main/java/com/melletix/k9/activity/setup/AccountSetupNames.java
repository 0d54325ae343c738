/*
 * Lets the user enter a description, a name and a surname for an account found by the UUID in the
 * launching intent. onCreate pre-fills name and surname from the stored account and starts the
 * Next button disabled and half-transparent when the name fails the required-field check. Next
 * runs save, which writes the fields back, clears the setup-pending flag, persists the account,
 * logs only the field lengths and opens the message list.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.helper.ViewUtils;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.analytics.EventLogger;
import pl.meldetro.securephone.analytics.EventTracker;
import pl.meldetro.smimelib.UserInfoProvider;

/**
 * Lets the user enter the account description and the owner's name and surname.
 */
public class AccountSetupNames extends K9SetupActivity implements OnClickListener {

    private EditText descriptionField;
    private EditText nameField;
    private EditText surnameField;
    private Button nextButton;

    /**
     * The UUID goes under "account", which onCreate reads. The flag goes under "isWizard", which
     * K9SetupActivity.onCreate reads into wizardMode.
     */
    public static void start(Context context, Account account, boolean wizard) {
        Intent intent = new Intent(context, AccountSetupNames.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("isWizard", wizard);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_names);
        descriptionField = (EditText) findViewById(R.id.account_description);
        nameField = (EditText) findViewById(R.id.account_name);
        surnameField = (EditText) findViewById(R.id.account_surname);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        NameFieldWatcher validationTextWatcher = new NameFieldWatcher(this);
        nameField.addTextChangedListener(validationTextWatcher);

        // Capitalises each word as it is typed, with autotext turned off.
        nameField.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));

        String accountUuid = getIntent().getStringExtra("account");
        // This assigns the inherited account field, so the back handling in K9SetupActivity works
        // on the same account.
        account = Preferences.getPreferences(this).getAccount(accountUuid);
        if (account.getNameAndSurname() != null) {
            nameField.setText(account.getNameAndSurname().name);
            surnameField.setText(account.getNameAndSurname().surname);
        }
        // Without this step the button would start enabled even when the pre-filled name fails the
        // check.
        if (!ViewUtils.requiredFieldValid(nameField)) {
            nextButton.setEnabled(false);
            ViewUtils.setViewAlpha(nextButton, 128);
        }
    }

    /**
     * This is the only method here that can re-enable the button after onCreate. An alpha of 255
     * marks enabled and 128 marks disabled.
     */
    final void updateNextButton() {
        nextButton.setEnabled(ViewUtils.requiredFieldValid(nameField));
        ViewUtils.setViewAlpha(nextButton, nextButton.isEnabled() ? 255 : 128);
    }


    protected void save() {
        // An empty or invalid description leaves the stored one in place, such as the email
        // address that AccountSetupOptions.save sets.
        if (ViewUtils.requiredFieldValid(descriptionField)) {
            account.setDescription(descriptionField.getText().toString());
        }

        UserInfoProvider.NameAndSurname nameAndSurname = new UserInfoProvider.NameAndSurname();
        nameAndSurname.name = nameField.getText().toString();
        nameAndSurname.surname = surnameField.getText().toString();
        account.setNameAndSurname(nameAndSurname);
        // The flag is cleared before account.save, so the persisted account is no longer marked as
        // pending.
        account.setSetupPending(false);
        account.save(Preferences.getPreferences(this));
        // finish does not end this method, so the logging and the message-list start below still
        // run.
        finish();
        // Only lengths are logged: a four-letter name and a five-letter surname give "name_len:4
        // surname_len:5".
        logSetupEvent(nameAndSurname.name.length(), nameAndSurname.surname.length());
        MessageListActivity.startFolder(getApplicationContext(), account, null);
    }

    private void logSetupEvent(int nameLength, int surnameLength) {
        EventTracker.trackEvent("account_setup_names", "name_len", "" + nameLength, "surname_len", "" + surnameLength);
        EventLogger.log(this, "account_setup", "names name_len:" + nameLength + " surname_len:" + surnameLength);
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is handled here; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.next:
                save();
            break;
        }
    }
}
