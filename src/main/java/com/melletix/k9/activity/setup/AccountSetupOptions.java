/*
 * Sets how often an account checks for mail and whether it notifies about new mail and sync.
 * onCreate loads the account by UUID and asks its remote store whether it can idle. When it can, a
 * push ("instantly") choice heads the frequency list and is preselected. save writes the choices,
 * derives the folder push mode from the chosen interval, persists the account, may make it the
 * default, restarts the mail service, then hands over to AccountSetupNames with the same wizard
 * flag.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.service.MailService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AppLog;

/**
 * Prompts the user to select general account options.
 */
public class AccountSetupOptions extends K9SetupActivity implements OnClickListener {

    private IcsSpinner frequencySpinner;
    private CheckBox notifyCheckBox;
    private CheckBox notifySyncCheckBox;

    /**
     * save reads the "makeDefault" extra; K9SetupActivity reads "isWizard".
     */
    public static void start(Context context, Account account, boolean makeDefault, boolean wizard) {
        Intent intent = new Intent(context, AccountSetupOptions.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("makeDefault", makeDefault);
        intent.putExtra("isWizard", wizard);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String accountUuid = getIntent().getStringExtra("account");
        account = Preferences.getPreferences(this).getAccount(accountUuid);
        setContentView(R.layout.account_setup_options);
        frequencySpinner = (IcsSpinner) findViewById(R.id.account_check_frequency);
        notifyCheckBox = (CheckBox) findViewById(R.id.account_notify);
        notifySyncCheckBox = (CheckBox) findViewById(R.id.account_notify_sync);
        findViewById(R.id.next).setOnClickListener(this);

        boolean deviceSupportsNetwork = false;

        // Any exception, whether from getting the store or from the idle check, leaves the flag
        // false, which hides the push choice. The failure is logged only when debug logging is on.
        try {
            deviceSupportsNetwork = account.getRemoteStore().isIdleCapable();

        } catch (Exception e) {

            if (AppLog.debugEnabled) {
                AppLog.log(AppLog.tag(this), "Could not get remote store.");
            }
        }

        // Values are in minutes, and the list order is the order shown in the spinner.
        List<SpinnerOption> checkIntervals = new ArrayList<SpinnerOption>();

        // -2 stands for push ("instantly"), -1 for never
        if (deviceSupportsNetwork) {
            checkIntervals.add(
                new SpinnerOption(-2,
                    getString(R.string.account_setup_options_mail_check_frequency_instantly)));
        }
            checkIntervals.addAll(Arrays.asList(
                new SpinnerOption(1, getString(R.string.account_setup_options_mail_check_frequency_1min)),
                new SpinnerOption(5, getString(R.string.account_setup_options_mail_check_frequency_5min)),
                new SpinnerOption(10, getString(R.string.account_setup_options_mail_check_frequency_10min)),
                new SpinnerOption(15, getString(R.string.account_setup_options_mail_check_frequency_15min)),
                new SpinnerOption(30, getString(R.string.account_setup_options_mail_check_frequency_30min)),
                new SpinnerOption(60, getString(R.string.account_setup_options_mail_check_frequency_1hour)),
                new SpinnerOption(120, getString(R.string.account_setup_options_mail_check_frequency_2hour)),
                new SpinnerOption(180, getString(R.string.account_setup_options_mail_check_frequency_3hour)),
                new SpinnerOption(360, getString(R.string.account_setup_options_mail_check_frequency_6hour)),
                new SpinnerOption(720, getString(R.string.account_setup_options_mail_check_frequency_12hour)),
                new SpinnerOption(1440, getString(R.string.account_setup_options_mail_check_frequency_24hour)),
                new SpinnerOption(-1, getString(R.string.account_setup_options_mail_check_frequency_never))
                ));

        // ArrayAdapter renders each option with its toString.
        ArrayAdapter<SpinnerOption> checkFrequencies = new ArrayAdapter<SpinnerOption>(this,
            R.layout.sherlock_spinner_item_1, checkIntervals);
        checkFrequencies.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        frequencySpinner.setAdapter(checkFrequencies);
        frequencySpinner.setBackgroundResource(R.drawable.abs__spinner_ab_holo_light);


        notifyCheckBox.setChecked(account.isNotifyNewMail());
        notifySyncCheckBox.setChecked(account.isNotifySync());

        // When push is available it is always preselected, so the stored interval is ignored.
        // Otherwise the account's stored interval is selected.
        int selectedSyncInterval = deviceSupportsNetwork ?
            -2 : account.getAutomaticCheckIntervalMinutes();

        SpinnerOption.selectValue(frequencySpinner, selectedSyncInterval);
    }

    private void save() {
        // The description is reset to the email on every save. AccountSetupNames later replaces it
        // only with a description that passes the required-field check.
        account.setDescription(account.getEmail());
        account.setNotifyNewMail(notifyCheckBox.isChecked());
        account.setNotifySync(notifySyncCheckBox.isChecked());

        // The cast works only because every option built in onCreate carries an int value.
        Integer syncInterval =
            (Integer) ((SpinnerOption) frequencySpinner.getSelectedItem()).value;
        account.setAutomaticCheckIntervalMinutes(syncInterval.intValue());

        // Only -2 turns on push for first-class folders. For example, choosing 15 stores 15
        // minutes and sets the push mode to NONE.
        if (syncInterval.intValue() == -2) {
            account.setFolderPushMode(Account.FolderMode.FIRST_CLASS);
        } else {
            account.setFolderPushMode(Account.FolderMode.NONE);
        }
        account.save(Preferences.getPreferences(this));
        // The account becomes the default when it already is the default or when the caller passed
        // makeDefault=true.
        if (account.equals(Preferences.getPreferences(this).getDefaultAccount()) || getIntent().getBooleanExtra("makeDefault", false)) {
            Preferences.getPreferences(this).setDefaultAccount(account);
        }

        // The restart happens only after the account has been persisted with the new interval and
        // push mode.
        MailService.restart(this, null);
        // Passing wizardMode keeps the back-button behaviour the same on the next screen.
        AccountSetupNames.start(this, account, wizardMode);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                save();
            break;
        }
    }

}
