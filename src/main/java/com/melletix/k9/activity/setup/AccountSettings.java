/*
 * Loads the account whose UUID start() puts in the "account" extra and fills the description, the
 * interval spinner and the two notification boxes from it. onPause writes every field back, saves
 * the account and restarts the mail service. Each spinner entry is a SpinnerOption pairing a
 * minute value with its label, so selecting and reading both go by value rather than by position.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.service.MailService;

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * The account's general settings: description, mail check interval and notifications. Changes are
 * stored when the screen is left.
 */
public class AccountSettings extends K9Activity {

    private Account account;
    private EditText descriptionField;
    private IcsSpinner frequencySpinner;
    private CheckBox notifyCheckBox;
    private CheckBox notifySyncCheckBox;

    public static void start(Context context, Account account) {
        Intent intent = new Intent(context, AccountSettings.class);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra("account"));
        setContentView(R.layout.account_settings);
        setTitle(R.string.account_settings_action);
        descriptionField = (EditText) findViewById(R.id.account_description);
        frequencySpinner = (IcsSpinner) findViewById(R.id.account_check_frequency);
        notifyCheckBox = (CheckBox) findViewById(R.id.account_notify);
        notifySyncCheckBox = (CheckBox) findViewById(R.id.account_notify_sync);

        // Same choices as the setup options screen: minutes, -2 for push, -1 for never.
        int[] minutes = {-2, 1, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440, -1};
        // labels[i] names minutes[i], so both arrays must keep the same length and order; for
        // example, index 2 pairs 5 with the 5-minute label.
        int[] labels = {R.string.account_setup_options_mail_check_frequency_instantly,
                R.string.account_setup_options_mail_check_frequency_1min,
                R.string.account_setup_options_mail_check_frequency_5min,
                R.string.account_setup_options_mail_check_frequency_10min,
                R.string.account_setup_options_mail_check_frequency_15min,
                R.string.account_setup_options_mail_check_frequency_30min,
                R.string.account_setup_options_mail_check_frequency_1hour,
                R.string.account_setup_options_mail_check_frequency_2hour,
                R.string.account_setup_options_mail_check_frequency_3hour,
                R.string.account_setup_options_mail_check_frequency_6hour,
                R.string.account_setup_options_mail_check_frequency_12hour,
                R.string.account_setup_options_mail_check_frequency_24hour,
                R.string.account_setup_options_mail_check_frequency_never};
        List<SpinnerOption> checkIntervals = new ArrayList<SpinnerOption>();
        for (int i = 0; i < minutes.length; i++) {
            // The int is boxed to Integer, which is what onPause casts the value back to and what
            // selectValue compares with equals.
            checkIntervals.add(new SpinnerOption(minutes[i], getString(labels[i])));
        }
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this,
                R.layout.sherlock_spinner_item_1, checkIntervals);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        frequencySpinner.setAdapter(adapter);

        descriptionField.setText(account.getDescription());
        // If the stored interval is not among the values, selectValue leaves the selection
        // unchanged.
        SpinnerOption.selectValue(frequencySpinner, account.getAutomaticCheckIntervalMinutes());
        notifyCheckBox.setChecked(account.isNotifyNewMail());
        notifySyncCheckBox.setChecked(account.isNotifySync());
    }

    @Override
    protected void onPause() {
        // Every field is written back on each pause, changed or not; there is no separate save
        // step.
        super.onPause();
        account.setDescription(descriptionField.getText().toString());
        // The chosen value is read, not the position, so the two arrays above can be reordered
        // together without breaking this.
        int syncInterval = (Integer) ((SpinnerOption) frequencySpinner.getSelectedItem()).value;
        account.setAutomaticCheckIntervalMinutes(syncInterval);
        // -2 sets push for first-class folders. Any other value, -1 included, turns push off.
        account.setFolderPushMode(syncInterval == -2 ? Account.FolderMode.FIRST_CLASS : Account.FolderMode.NONE);
        account.setNotifyNewMail(notifyCheckBox.isChecked());
        account.setNotifySync(notifySyncCheckBox.isChecked());
        account.save(Preferences.getPreferences(this));
        // Called after save(), so the restart comes once the new settings are stored.
        MailService.restart(this, null);
    }
}
