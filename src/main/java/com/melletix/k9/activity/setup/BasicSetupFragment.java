/*
 * Collects an email address, password, optional Windows domain and an automatic or manual choice,
 * then turns them into an Account with incoming and outgoing server URIs built from a provider
 * template. The hosting activity, reached through SetupListener, supplies the current account,
 * setup mode and known providers, and is told which step comes next through a transaction type in
 * a Bundle. A click on Next runs validation first, then either picks a provider for the email
 * domain and checks the account, or builds from a guessed provider and goes to incoming settings.
 * Exchange (EAS) paths pass through a trial or unlock gate, and a guessed Exchange provider offers
 * an autodiscover dialog. That dialog runs a background lookup, rewrites the account's server URIs
 * on success, and otherwise falls back to manual incoming setup. The account field, the chosen
 * mode and the three validation states are shared between these steps, and validation states must
 * be computed before errors are shown.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.EmailAddressValidator;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.setup.SetupActivity.AccountType;
import com.melletix.k9.activity.setup.SetupActivity.Provider;
import com.melletix.k9.activity.setup.SetupActivity.SetupMode;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.autodiscover.AutoDiscoverEngine;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;
import com.melletix.k9.mail.store.TrustManagerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLException;

import pl.meldetro.contrib.k9.activity.LicenseActivity;
import pl.meldetro.contrib.k9.activity.SecureMailTutorialFactory;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DialogBuilder.ProgressType;
import pl.meldetro.securemail.utils.DialogManipulator;
import pl.meldetro.securephone.android.activity.help.HelpStarter;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

/**
 * Fragment for the basic setup of an account, presenting a simple form
 * with a choice between automatic and manual setup.
 */
public class BasicSetupFragment extends SetupFragment implements OnClickListener {

    /**
     * The hosting activity, cast in onAttach; it supplies the account, setup mode and providers
     * and receives every result, so the activity must implement SetupListener or the cast throws
     * ClassCastException.
     */
    private SetupListener listener;

    /**
     * Reloaded from the listener in refreshView and replaced by buildAccount; proceedWithSetup and
     * onDestroyView persist it through Preferences.
     */
    private Account account;
    private TextView welcomeView;
    private TextView licenseView;
    private EditText emailField;
    private EditText passwordField;
    private CheckBox showPasswordCheckBox;
    private EditText domainField;
    private CheckBox defaultCheckBox;
    /**
     * Each radio's listener unchecks the other when it becomes checked, so at most one stays
     * selected.
     */
    RadioButton autoRadio, manualRadio;
    private Button nextButton;

    enum BasicSetupMode {AUTO, MANUAL};
    /**
     * Starts as AUTO, is recomputed from autoRadio in refreshView and updated by the radio
     * listeners; onClick passes it to proceedWithSetup.
     */
    BasicSetupMode setupMode = BasicSetupMode.AUTO;

    /**
     * The three states are written by validateFields and read by showValidationErrors, so
     * validation must run before errors are shown or stale states are displayed.
     */
    private FieldValidationType emailValidation = FieldValidationType.VALID;
    private FieldValidationType passwordValidation = FieldValidationType.VALID;
    private FieldValidationType accountValidation = FieldValidationType.VALID;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() returns the activity just passed in, so the listener is available before
        // any view callback runs.
        listener = (SetupListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps account, setupMode and the validation states across
        // configuration changes; the views are still recreated, so onViewCreated re-binds every
        // field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters from XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.account_setup_basic, null);

        // The action bar title is set on each view creation, and setHasOptionsMenu makes the
        // fragment receive onCreateOptionsMenu and onOptionsItemSelected.
        getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_basics_title);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        welcomeView = (TextView) view.findViewById(R.id.account_setup_welcome);
        licenseView = (TextView) view.findViewById(R.id.account_setup_license_agreement);
        emailField = (EditText) view.findViewById(R.id.account_setup_email);
        passwordField = (EditText) view.findViewById(R.id.account_setup_password);
        showPasswordCheckBox = (CheckBox) view.findViewById(R.id.account_setup_show_password);
        // Toggling the checkbox switches the password between masked and plain text through
        // setPasswordVisible.
        showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(isChecked);
            }
        });
        domainField = (EditText) view.findViewById(R.id.account_setup_domain);
        defaultCheckBox = (CheckBox) view.findViewById(R.id.account_setup_default);
        autoRadio = (RadioButton) view.findViewById(R.id.account_setup_auto);
        manualRadio = (RadioButton) view.findViewById(R.id.account_setup_manual);
        nextButton = (Button) view.findViewById(R.id.account_setup_next);

        // The license string is rendered as HTML; a click anywhere on this view opens the full
        // license through showLicense.
        licenseView.setText(Html.fromHtml(getString(R.string.account_setup_basics_license_agreement)));

        welcomeView.setOnClickListener(this);
        licenseView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Only the checked event acts; unchecking the other radio fires its listener with false,
        // which is ignored, so the two listeners do not call each other in a loop.
        autoRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setupMode = BasicSetupMode.AUTO;
                    manualRadio.setChecked(false);
                }
            }
        });
        manualRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setupMode = BasicSetupMode.MANUAL;
                    autoRadio.setChecked(false);
                }
            }
        });

        // Focus starts on the email field, the first input the form needs.
        emailField.requestFocus();

        // Must run after all views are bound, because refreshView reads autoRadio and changes
        // welcomeView, defaultCheckBox and domainField.
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing again on resume picks up an account or setup mode the activity changed while
        // this fragment was paused.
        refreshView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only an account flagged by setSetup is saved when the view goes away.
        if (account != null) {
            // isSetup is set to true in buildAccount, so only an account built by this form is
            // stored here; others are left as they are.
            if (account.isSetup()) {
                Preferences.getPreferences(K9.app).saveAccount(account);
                Preferences.getPreferences(K9.app).save();
            }
        }
    }

    private void setPasswordVisible(boolean visible) {
        // The cursor position is read before and restored after swapping the transformation
        // method, so toggling visibility keeps the caret where the user left it.
        int selectionStart = passwordField.getSelectionStart();
        // A null transformation shows the password as plain text; a new
        // PasswordTransformationMethod masks it again.
        TransformationMethod method = visible ? null : new PasswordTransformationMethod();
        passwordField.setTransformationMethod(method);
        passwordField.setSelection(selectionStart);
    }

    private void refreshView() {
        // Reloads the account from the listener, since the activity may have replaced it while
        // another step was showing.
        account = listener.getAccount();
        // The mode follows autoRadio; when neither radio is checked this yields MANUAL.
        setupMode = autoRadio.isChecked() ? BasicSetupMode.AUTO : BasicSetupMode.MANUAL;

        // With zero saved accounts the welcome text shows and the default-account checkbox is
        // hidden; with one or more the welcome text is hidden and the checkbox appears.
        if (Preferences.getPreferences(K9.app).getAccounts().length > 0) {
            welcomeView.setVisibility(View.GONE);
            defaultCheckBox.setVisibility(View.VISIBLE);
        } else {
            welcomeView.setVisibility(View.VISIBLE);
            welcomeView.setText(Html.fromHtml(getString(R.string.account_setup_basics_hello_in_msm)));
            defaultCheckBox.setVisibility(View.GONE);
        }

        // The domain field is only offered in Exchange setup mode; buildAccount still reads it in
        // every mode, so hidden text left in it would still apply.
        if (SetupMode.EXCHANGE.equals(listener.getSetupMode())) {
            domainField.setVisibility(View.VISIBLE);
        } else {
            domainField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating before calling super adds this fragment's items to the menu the activity
        // builds.
        inflater.inflate(R.menu.account_setup_basic_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.account_setup_basic_intro:
                // The intro item forwards its own menu id as the step for the listener to show.
                listener.setStep(item.getItemId());
                break;
            case R.id.account_setup_basic_help:
                showHelp();
                break;
            default:
                break;
        }

        // Both handled items still return the super result, so the item is not reported as
        // consumed by this method.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the welcome text opens help, Next starts setup with the current
        // mode, and the license text opens the license.
        switch (v.getId()) {
            case R.id.account_setup_welcome:
                showHelp();
                break;
            case R.id.account_setup_next:
                proceedWithSetup(setupMode);
                break;
            case R.id.account_setup_license_agreement:
                showLicense();
                break;
            default:
                break;
        }
    }

    private void showHelp() {
        // Opens the intro tutorial through HelpStarter.
        HelpStarter.startHelp(getActivity(), SecureMailTutorialFactory.INTRO, true);
    }

    private void showLicense() {
        // The license title is formatted with the application name, and the text comes from a raw
        // resource.
        LicenseActivity.start(getActivity(),
                getString(
                        R.string.title_mysecuremail_license_fmt,
                        getString(R.string.app_name)),
                R.raw.mysecuremail_license);
    }

    private void proceedWithSetup(BasicSetupMode setupMode) {

        // Any account held from an earlier attempt is saved before validation, so it is stored
        // even when the new input fails validation.
        if (account != null) {
            Preferences.getPreferences(K9.app).saveAccount(account);
            Preferences.getPreferences(K9.app).save();
        }

        // Setup starts only when every required field passes; otherwise the errors gathered by
        // validateFields are shown on the fields.
        if (validateFields()) {
            startSetupForMode(setupMode);
        } else {
            showValidationErrors();
        }
    }

    private void startSetupForMode(BasicSetupMode setupMode) {
        // Both enum values are covered; onSetupResult also calls this to restart setup with a mode
        // it receives.
        switch (setupMode) {
            case AUTO:
                setupAutomatic();
                break;
            case MANUAL:
                setupManual();
                break;
        }
    }

    private void setupAutomatic() {
        // The domain is the part after the first "@"; with no "@" splitEmail yields "" as the
        // domain. selectProvider must run first because the next call reads the provider it stored
        // on the listener.
        selectProvider(splitEmail(emailField.getText().toString())[1]);
        saveAccountAndCheck(listener.getProvider());
    }

    private void setupManual() {
        // Manual setup never looks up providers; it always uses a guessed one, which routes to
        // incoming settings.
        listener.setProvider(createGuessedProvider(listener.getSetupMode()));
        saveAccountForIncoming(listener.getProvider());
    }

    private void selectProvider(String domain) {
        // Known providers for this setup mode and domain, keyed by account type.
        Map<AccountType, Provider> providers = listener.getProviders(listener.getSetupMode(), domain);
        Provider provider = null;

        // A single entry is used whatever its type; otherwise the IMAP entry is chosen. Example:
        // {POP3} gives POP3, {IMAP, POP3} gives IMAP, and {POP3, EAS} gives null.
        if (providers.size() == 1) {
            provider = (Provider) providers.values().toArray()[0];
        } else {
            provider = providers.get(AccountType.IMAP);
        }

        // A missing provider, or one lacking either URI template, is replaced by a guessed
        // provider so buildAccount always has both templates to work with.
        if (provider == null
                || provider.incomingUriTemplate == null
                || provider.outgoingUriTemplate == null) {
            provider = createGuessedProvider(listener.getSetupMode());
        }

        listener.setProvider(provider);
    }

    private Provider createGuessedProvider(SetupMode setupMode) {
        // Exchange setup mode guesses EAS; every other mode guesses IMAP.
        AccountType type = null;

        if (SetupMode.EXCHANGE.equals(setupMode))
            type = AccountType.EAS;
        else
            type = AccountType.IMAP;

        final Provider provider = new Provider();
        // isGuessed makes checkAccount send non-EAS accounts to incoming settings and EAS accounts
        // to the autodiscover dialog.
        provider.isGuessed = true;
        provider.incomingUriTemplate = type.createIncomingURI("dummy.msm");
        // The Java literal holds a backslash followed by "$email"; buildAccount replaces only
        // "$email", so the user info keeps a leading backslash, which startAutoDiscover later
        // strips.
        provider.incomingUsernameTemplate = "\\$email";
        provider.outgoingUriTemplate = type.createOutgoingURI("dummy.msm");
        provider.outgoingUsernameTemplate = "\\$email";
        return provider;
    }

    private void saveAccountAndCheck(Provider provider) {
        // Encoding or URI errors are only logged, so setup then stops on this screen with no step
        // change and no message to the user.
        try {
            buildAccount(provider);
            checkAccount(provider);
        } catch (UnsupportedEncodingException e) {
            MLog.error(MLog.getTag(BasicSetupFragment.class), e.getMessage(), e);
        } catch (URISyntaxException e) {
            MLog.error(MLog.getTag(BasicSetupFragment.class), e.getMessage(), e);
        }
    }

    private void saveAccountForIncoming(Provider provider) {
        // Same as saveAccountAndCheck, but after building the account it goes straight to incoming
        // settings.
        try {
            buildAccount(provider);
            startIncomingCheck(provider);
        } catch (UnsupportedEncodingException e) {
            MLog.error(MLog.getTag(BasicSetupFragment.class), e.getMessage(), e);
        } catch (URISyntaxException e) {
            MLog.error(MLog.getTag(BasicSetupFragment.class), e.getMessage(), e);
        }
    }

    private void buildAccount(Provider provider) throws UnsupportedEncodingException, URISyntaxException {

        final String email = emailField.getText().toString().trim();
        final String userName = URLEncoder.encode(email.split("@")[0], "UTF-8");
        final String password = URLEncoder.encode(passwordField.getText().toString(), "UTF-8");
        final String incomingUserNameTemplate = provider.incomingUsernameTemplate;
        final URI incomingUriTemplate = provider.incomingUriTemplate;

        // A template without a port (-1) gets the default port for its scheme from
        // IncomingSetupFragment.
        int port = incomingUriTemplate.getPort();
        if (port < 0) {
            String incomingUriTemplateScheme = incomingUriTemplate.getScheme();
            port = IncomingSetupFragment.getPortForScheme(provider.getType(), incomingUriTemplateScheme);
        }

        final URI outgoingUri;
        final String outgoingUserNameTemplate;
        final URI outgoingUriTemplate;
        final String outgoingUserName;

        String domain = domainField.getText().toString();
        String finalEmail = email;
        String finalUserName = userName;

        // A non-empty domain field prefixes both the "$email" and "$user" values with the domain
        // and a backslash, encoded.
        if (domain != null && domain.length() > 0) {
            finalEmail = URLEncoder.encode(domain + "\\" + email, "UTF-8");
            finalUserName = URLEncoder.encode(domain + "\\", "UTF-8") + userName;
        }

        final URI uri;
        final String userInfo;
        if (incomingUserNameTemplate != null) {
            userInfo = (incomingUserNameTemplate
                    .replaceAll("\\$email", finalEmail)
                    .replaceAll("\\$user", finalUserName))
                    + ":" + password;
            uri = new URI(incomingUriTemplate.getScheme(), userInfo, incomingUriTemplate.getHost(), port, null,
                    null, null);
        } else {
            userInfo = null;
            uri = new URI(incomingUriTemplate.getScheme(), userInfo, incomingUriTemplate.getHost(), port, null,
                    null, null);
        }

        // Only non-EAS accounts get an outgoing URI; EAS leaves it null and no transport URI is
        // set below. The port variable is reused here, after the incoming URI has already been
        // built.
        if (!provider.getType().equals(AccountType.EAS)) {
            outgoingUserNameTemplate = provider.outgoingUsernameTemplate;
            outgoingUriTemplate = provider.outgoingUriTemplate;

            port = outgoingUriTemplate.getPort();
            if (port < 0) {
                String outgoingUriTemplateScheme = outgoingUriTemplate.getScheme();
                // Default outgoing port for the scheme when the template gives none.
                port = OutgoingSetupFragment.getPortForProtocol(outgoingUriTemplateScheme);
            }

            if (outgoingUserNameTemplate != null) {

                outgoingUserName = (outgoingUserNameTemplate
                        .replaceAll("\\$email", finalEmail)
                        .replaceAll("\\$user", finalUserName))
                        + ":" + password;
                outgoingUri = new URI(outgoingUriTemplate.getScheme(), outgoingUserName, outgoingUriTemplate.getHost(), port, null,
                        null, null);
            } else {
                outgoingUserName = null;
                outgoingUri = new URI(outgoingUriTemplate.getScheme(), outgoingUserName, outgoingUriTemplate.getHost(), port, null,
                        null, null);
            }
        } else {
            outgoingUri = null;
        }

        // A new account is created for every attempt, so pressing Next again replaces the previous
        // one. Spaces were already removed from this text by validateFields.
        account = Preferences.getPreferences(K9.app).newAccount(emailField.getText().toString());
        // Flags the account so onDestroyView saves it when the view goes away.
        account.setSetup(true);

        Account defaultAccount = Preferences.getPreferences(K9.app).getDefaultAccount();

        // The identity name is copied from the default account when one exists with a name;
        // otherwise an empty NameAndSurname is used.
        if (defaultAccount != null && defaultAccount.getIdentityName() != null)
            account.setIdentityName(defaultAccount.getIdentityName());
        else
            account.setIdentityName(new NameAndSurname());

        account.setEmail(emailField.getText().toString());
        account.setStoreUri(uri.toString());

        if (!provider.getType().equals(AccountType.EAS)) {
            account.setTransportUri(outgoingUri.toString());
        }

        // The special folder names come from string resources, so they follow the device language
        // at setup time.
        account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
        account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
        account.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));
        account.setSpamFolderName(getString(R.string.special_mailbox_name_spam));
        account.setSentFolderName(getString(R.string.special_mailbox_name_sent));

        // IMAP and EAS get delete policy 2 and POP3 gets 0; any other type keeps the account's
        // default.
        if (provider.getType().equals(AccountType.IMAP)) {
            account.setDeletePolicy(2);
        } else if (provider.getType().equals(AccountType.EAS)) {
            account.setDeletePolicy(2);
        } else if (provider.getType().equals(AccountType.POP3)) {
            account.setDeletePolicy(0);
        }

        // Hands the built account to the activity; navigation is enabled exactly when the
        // default-account checkbox is checked.
        listener.setAccount(account);
        listener.setNavigationEnabled(defaultCheckBox.isChecked());
    }

    private void checkAccount(Provider provider) {
        if (!provider.getType().equals(AccountType.EAS)) {
            if (provider.isGuessed) {
                notifyTransaction(TransactionType.INCOMING);
            } else if (!account.getEmail().toLowerCase().endsWith("google.com")
                    && !account.getEmail().toLowerCase().endsWith("gmail.com")) {
                notifyTransaction(TransactionType.CHECKING);
            } else {
                notifyTransaction(TransactionType.OAUTH);
            }
        } else {
            // For EAS, only a guessed provider offers autodiscovery; a known provider goes
            // straight to checking.
            final boolean useAutoDiscover = provider.isGuessed;
            final ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
            // When Exchange is not unlocked a trial is started first; only an active trial
            // proceeds, and otherwise the unlocker dialog is shown for this account and no step
            // change is sent.
            if (!trialHandler.isExchangeUnlocked()) {
                trialHandler.startTrialWithToast();
                if (trialHandler.isTrialActive()) {
                    if (useAutoDiscover) {
                        showAutoDiscoverDialog(getFragmentManager());
                    } else {
                        notifyTransaction(TransactionType.CHECKING);
                    }
                } else {
                    trialHandler.showUnlockerDialog((SherlockFragmentActivity) getActivity(), account);
                }
            } else {
                if (useAutoDiscover) {
                    showAutoDiscoverDialog(getFragmentManager());
                } else {
                    notifyTransaction(TransactionType.CHECKING);
                }
            }
        }
    }

    private void startIncomingCheck(Provider provider) {
        // Every path here ends in incoming settings; EAS first passes the same trial or unlock
        // gate as checkAccount.
        if (!provider.getType().equals(AccountType.EAS)) {
            notifyTransaction(TransactionType.INCOMING);
        } else {
            final ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
            if (!trialHandler.isExchangeUnlocked()) {
                trialHandler.startTrialWithToast();
                if (trialHandler.isTrialActive()) {
                    notifyTransaction(TransactionType.INCOMING);
                } else {
                    trialHandler.showUnlockerDialog((SherlockFragmentActivity) getActivity(), account);
                }
            } else {
                notifyTransaction(TransactionType.INCOMING);
            }
        }
    }

    @Override
    public void onSetupResult(int step, Bundle result) {
        // Step 1001 reloads the form, and step 1002 restarts setup with the mode ordinal stored
        // under "extra_dialog_setup_mode". That key defaults to 0, which is AUTO, and an ordinal
        // outside 0..1 throws.
        switch (step) {
            case 1001:
                refreshView();
                break;
            case 1002:
                startSetupForMode(BasicSetupMode.values()[
                        result.getInt("extra_dialog_setup_mode", 0)]);
                break;
        }
    }

    public static void showAutoDiscoverDialog(FragmentManager fragmentManager) {
        // Shown under the tag "auto_discover"; the dialog takes the account from the listener on
        // attach, so buildAccount must have passed it to the listener first.
        AutoDiscoverDialogFragment autoDiscoverDialogFragment = new AutoDiscoverDialogFragment();
        autoDiscoverDialogFragment.show(fragmentManager, "auto_discover");
    }

    public static void showInfoErrorDialog(FragmentManager fragmentManager, int title, int message) {
        InfoErrorMessageDialogFragment infoErrorMessageDialogFragment = new InfoErrorMessageDialogFragment();
        // The title and message resource ids travel as arguments, read back in
        // InfoErrorMessageDialogFragment.onCreate under the same keys.
        Bundle args = new Bundle();
        args.putInt("extra_dialog_title", title);
        args.putInt("extra_dialog_message", message);
        infoErrorMessageDialogFragment.setArguments(args);
        infoErrorMessageDialogFragment.show(fragmentManager, "info_error_message");
    }

    //////////////////////////////////////////////////////////////////
    // Notify parent activity of result
    //////////////////////////////////////////////////////////////////

    private void notifyTransaction(TransactionType transactionType) {
        // Only the enum ordinal is sent, so the receiving activity maps it back; reordering
        // TransactionType changes what each sent value means.
        Bundle result = new Bundle();
        result.putInt("extra_transaction_type", transactionType.ordinal());
        listener.restoreState(result);
    }

    //////////////////////////////////////////////////////////////////
    // Validate user input
    //////////////////////////////////////////////////////////////////

    private boolean validateFields() {
        // Overall result; the per-field states are kept in fields for showValidationErrors.
        boolean isValid = true;

        // Prevents unnecessary whitespace
        emailField.setText(emailField.getText().toString().replaceAll(" ", ""));

        // Reset before every check so errors from an earlier attempt do not linger.
        emailValidation = FieldValidationType.VALID;
        passwordValidation = FieldValidationType.VALID;
        accountValidation = FieldValidationType.VALID;

        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();

        // Looks up an existing account with the same address to catch a duplicate Exchange
        // account.
        Account exchangeAccount = Preferences.getPreferences(K9.app).findAccountByEmail(email);

        // An empty address is REQUIRED; otherwise one that fails EmailAddressValidator is INVALID.
        if (email == null || email.isEmpty()) {
            emailValidation = FieldValidationType.REQUIRED;
        } else {
            EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
            if (!emailAddressValidator.matchesEmail(email.trim()) || email.trim().contains(" ")) {
                emailValidation = FieldValidationType.INVALID;
            }
        }

        // The password is not trimmed; only an empty one is rejected.
        if (password == null || password.isEmpty()) {
            passwordValidation = FieldValidationType.REQUIRED;
        }

        // ALREADY_CREATED is set only when a stored account with this address exists, is not
        // flagged as setup, and supports EAS.
        if (exchangeAccount != null
                && !exchangeAccount.isSetup()
                && exchangeAccount.supportsEas()) {
            accountValidation = FieldValidationType.ALREADY_CREATED;
        }

        // The duplicate check blocks setup only in Exchange mode. Example: a duplicate address in
        // IMAP mode still passes when email and password are valid.
        if (SetupMode.EXCHANGE.equals(listener.getSetupMode())) {
            isValid = emailValidation.equals(FieldValidationType.VALID)
                    && passwordValidation.equals(FieldValidationType.VALID)
                    && accountValidation.equals(FieldValidationType.VALID);
        } else {
            isValid = emailValidation.equals(FieldValidationType.VALID)
                    && passwordValidation.equals(FieldValidationType.VALID);
        }

        return isValid;
    }

    private void showValidationErrors() {
        // In Exchange mode a duplicate account is reported on the email field alone: any password
        // error is cleared and the method returns, so password problems are not shown in that
        // case.
        if (emailValidation.equals(FieldValidationType.VALID)) {
            if (SetupMode.EXCHANGE.equals(listener.getSetupMode())) {
                if (accountValidation.equals(FieldValidationType.ALREADY_CREATED)) {
                    emailField.setError(getString(R.string.error_exchange_account_already_exists));
                    passwordField.setError(null);
                    emailField.requestFocus();
                    return;
                }
            }
        } else {
            // REQUIRED and INVALID email states pick different error strings, and focus moves to
            // the email field.
            emailField.setError(emailValidation.equals(FieldValidationType.REQUIRED)
                    ? getString(R.string.error_no_password) : getString(R.string.error_invalid));
            emailField.requestFocus();
        }

        // Password focus is requested last, so when both fields are invalid the focus ends on the
        // password field.
        if (!passwordValidation.equals(FieldValidationType.VALID)) {
            passwordField.setError(passwordValidation.equals(FieldValidationType.REQUIRED)
                    ? getString(R.string.error_no_password) : getString(R.string.error_invalid));
            passwordField.requestFocus();
        }
    }

    private String[] splitEmail(String emailAddress) {
        // Always returns two elements. Examples: "ann" gives ["ann", ""], "@x" gives ["", "x"],
        // "a@b@c" gives ["a", "b"], and "" gives ["", ""].
        String[] tokens = new String[2];
        String[] result = emailAddress.split("@");
        tokens[0] = result.length > 0 ? result[0] : "";
        tokens[1] = result.length > 1 ? result[1] : "";
        return tokens;
    }

    //////////////////////////////////////////////////////////////////
    // Support Dialog Fragments
    //////////////////////////////////////////////////////////////////

    public static class InfoErrorMessageDialogFragment
            extends SherlockDialogFragment {

        /**
         * String resource ids for the dialog title and message.
         */
        private int title;
        private int message;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // The first creation reads the arguments; a recreation reads the values written by
            // onSaveInstanceState under the same keys.
            if (savedInstanceState == null) {
                Bundle args = getArguments();
                title = args.getInt("extra_dialog_title");
                message = args.getInt("extra_dialog_message");
            } else {
                title = savedInstanceState.getInt("extra_dialog_title");
                message = savedInstanceState.getInt("extra_dialog_message");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A single OK button that only dismisses; the dialog takes no other action.
            return DialogBuilder.newBuilder(getActivity())
                    .setTitleTextResource(title)
                    .setMessageTextResource(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the resource ids so a recreated instance can rebuild the same dialog.
            outState.putInt("extra_dialog_title", title);
            outState.putInt("extra_dialog_message", message);
            super.onSaveInstanceState(outState);
        }

    }

    public static class AutoDiscoverDialogFragment
            extends SherlockDialogFragment {

        /**
         * Cast from the hosting activity, which must implement SetupListener; results are sent to
         * it the same way as in the outer fragment.
         */
        private SetupListener listener;
        /**
         * Taken from the builder, so the task can later turn this same dialog into a progress
         * display.
         */
        private DialogManipulator progress;
        Account account;
        /**
         * Kept so the task can dismiss this dialog once the lookup ends.
         */
        AlertDialog dialog;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            listener = (SetupListener) getActivity();
            // Captures the account the outer fragment just built and handed to the listener; its
            // store URI holds the credentials used for discovery.
            this.account = listener.getAccount();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps account, progress and dialog across configuration
            // changes while the task may still be running.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Confirm starts discovery without dismissing here; the task dismisses the dialog
            // after the lookup. Cancel falls back to incoming settings and dismisses.
            DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity())
                    .setTitleText(getString(R.string.use_autodiscover_label))
                    .setMessageText(getString(R.string.use_autodiscover_message))
                    .setPositiveButton(R.string.confirm_action, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startAutoDiscover();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fallbackToManual();
                            dialog.dismiss();
                        }
                    });

            // The manipulator is fetched before create so it controls the dialog about to be
            // built.
            this.progress = dialogBuilder.getManipulator();

            dialog = dialogBuilder.create();

            return dialog;
        }

        //////////////////////////////////////////////////////////////////
        // Notify parent activity of result
        //////////////////////////////////////////////////////////////////

        private void notifyTransaction(TransactionType transactionType) {
            // Same encoding as the outer notifyTransaction: the TransactionType ordinal under
            // "extra_transaction_type".
            Bundle result = new Bundle();
            result.putInt("extra_transaction_type", transactionType.ordinal());
            listener.restoreState(result);
        }

        //////////////////////////////////////////////////////////////////
        // AutoDiscover support
        //////////////////////////////////////////////////////////////////

        final void startAutoDiscover() {
            // Recovers the credentials from the store URI, where getUserInfo undoes the URI's own
            // quoting and URLDecoder then reverses the encoding done in buildAccount.
            String emailText = account.getEmail();
            String username = null;
            String password = null;

            try {
                URI storeUri = new URI(account.getStoreUri());
                if (storeUri.getUserInfo() != null) {
                    // a leading backslash (no domain) is dropped, as the Exchange store drops it
                    String[] userInfo = storeUri.getUserInfo().replaceFirst("^\\\\", "").split(":");
                    if (userInfo.length == 3) {
                        username = URLDecoder.decode(userInfo[1], "UTF-8");
                        password = URLDecoder.decode(userInfo[2], "UTF-8");
                    } else if (userInfo.length == 2) {
                        username = URLDecoder.decode(userInfo[0], "UTF-8");
                        password = URLDecoder.decode(userInfo[1], "UTF-8");
                    } else if (userInfo.length == 1) {
                        username = URLDecoder.decode(userInfo[0], "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Parse and decode errors are only printed; discovery still runs with whatever
                // username and password were found, possibly null.
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Parameter order matters: email, username and password become params[0], [1] and [2]
            // for the engine.
            new AutoDiscoverAsyncTask(this).execute(emailText, username, password);
        }

        final void fallbackToManual() {
            // Sends the account to incoming settings, keeping the URIs built by buildAccount.
            notifyTransaction(TransactionType.INCOMING);
        }

        final void applyDiscoveredSettings(String httpUrl, String commonName, String emailAddress) {
            try {
                // An https URL selects the SSL scheme; any other URL, including plain http, gives
                // "eas".
                boolean sslConnection = httpUrl.startsWith("https");
                URI oldUri = new URI(account.getStoreUri());
                URI discovered = new URI(httpUrl);
                int port = discovered.getPort() != -1 ? discovered.getPort() : oldUri.getPort();

                URI newUri = null;
                if (sslConnection) {
                    // An https URL selects the SSL scheme. User info comes from the old store
                    // URI, and the port too unless the URL names one.
                    newUri = new URI(
                            "eas+ssl+",
                            oldUri.getUserInfo(),
                            discovered.getHost(),
                            port,
                            null,
                            null,
                            null);
                } else {
                    // The path of the discovered URL is dropped; only scheme, user info, host and
                    // port are stored.
                    newUri = new URI(
                            "eas",
                            oldUri.getUserInfo(),
                            discovered.getHost(),
                            port,
                            null,
                            null,
                            null);
                }

                // The discovered address and display name replace what the user typed, and store
                // and transport share the same URI.
                account.setEmail(emailAddress);
                account.setIdentityName(new NameAndSurname(commonName, null));
                account.setStoreUri(newUri.toString());
                account.setTransportUri(newUri.toString());

                notifyTransaction(TransactionType.CHECKING);
            } catch (Exception e) {
                e.printStackTrace();
                fallbackToManual();
                BasicSetupFragment.showInfoErrorDialog(
                        getFragmentManager(),
                        R.string.account_setup_failed_dlg_title,
                        R.string.dialog_warning_autodiscover_unsuccessful);
            }
        }

        /**
         * Result fields are written by doInBackground on a worker thread and read by onPostExecute
         * on the main thread after the task ends.
         */
        class AutoDiscoverAsyncTask extends AsyncTask<String, Void, Boolean> {

            final AutoDiscoverDialogFragment fragment;
            String url = null;
            String name = null;
            String commonName = null;
            String emailAddress = null;
            String error = null;
            boolean sslError = false;
            Exception exception = null;

            AutoDiscoverAsyncTask(AutoDiscoverDialogFragment fragment) {
                super();
                this.fragment = fragment;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                showProgress(values);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                return discoverSettings(params);
            }

            protected Boolean discoverSettings(String... params) {
                try {
                    // Progress is published before the network call, so the dialog turns into an
                    // indeterminate progress display before the lookup starts.
                    publishProgress();
                    Bundle bundle = new AutoDiscoverEngine().discoverSettings(params[0], params[1], params[2]);
                    // A null bundle, an AuthResult of false, or any "Error" value yields false;
                    // success needs AuthResult true and no error.
                    if (bundle != null) {
                        if (!bundle.getBoolean("AuthResult"))
                            return false;

                        url = bundle.getString("Url");
                        name = bundle.getString("Name");
                        commonName = bundle.getString("DisplayName");
                        emailAddress = bundle.getString("EMailAddress");
                        error = bundle.getString("Error");
                        return error != null ? false : true;
                    }
                } catch (SSLException e) {
                    sslError = true;
                    exception = e;
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                return false;
            }

            protected void handleResult(Boolean result) {
                // Checked in order: an SSL error with a recorded chain opens the certificate
                // dialog, success applies the discovered settings, and anything else falls back
                // with an error dialog. The autodiscover dialog is dismissed in every case.
                if (sslError && TrustManagerFactory.getLastCertificateChain() != null) {
                    showCertificateDialog();
                } else if (result) {
                    fragment.applyDiscoveredSettings(url, commonName, emailAddress);
                } else {
                    fragment.fallbackToManual();
                    showAutoDiscoverError();
                }
                fragment.dialog.dismiss();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            private void showCertificateDialog() {
                // Each certificate in the last recorded chain is listed with its subject and
                // issuer names.
                final X509Certificate[] chain = TrustManagerFactory.getLastCertificateChain();

                LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
                View certificateView = inflater.inflate(R.layout.account_setup_certificate_dialog, null);

                TextView message = (TextView) certificateView.findViewById(R.id.account_setup_certificate_dialog_message);
                LinearLayout certificateDisplay = (LinearLayout) certificateView.findViewById(R.id.account_setup_certificate_dialog_list);

                message.setText(fragment.getString(R.string.account_setup_failed_dlg_invalid_certificate_title));

                for (X509Certificate certificate : chain) {
                    View certSigView = inflater.inflate(R.layout.account_setup_certificate_dialog_item, null);
                    TextView subjectTextView = (TextView) certSigView.findViewById(R.id.account_setup_certificate_subject);
                    TextView issuerTextView = (TextView) certSigView.findViewById(R.id.account_setup_certificate_issuer);
                    subjectTextView.setText(certificate.getSubjectDN().getName());
                    issuerTextView.setText(certificate.getIssuerDN().getName());
                    certificateDisplay.addView(certSigView);
                }

                DialogBuilder.newBuilder(fragment.getActivity())
                        .setTitleText(fragment.getString(R.string.account_setup_failed_dlg_invalid_certificate_title))
                        .setContentView(certificateView)
                        .setPositiveButton(R.string.account_setup_failed_dlg_invalid_certificate_accept,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // Accepting stores the chain under the account's UUID
                                            // and keeps it as the last chain; if storing fails the
                                            // last chain is cleared.
                                            TrustManagerFactory.addCertificateChain(
                                                    fragment.account.getUuid(),
                                                    chain);
                                            TrustManagerFactory.setLastCertificateChain(chain);
                                        } catch (CertificateException e) {
                                            TrustManagerFactory.setLastCertificateChain(null);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(fragment.getString(R.string.account_setup_failed_dlg_invalid_certificate_reject),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Rejecting clears the recorded chain, which handleResult
                                        // checks before offering this dialog.
                                        TrustManagerFactory.setLastCertificateChain(null);
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(true)
                        .show();
            }

            private void showAutoDiscoverError() {
                BasicSetupFragment.showInfoErrorDialog(
                        fragment.getFragmentManager(),
                        R.string.account_setup_failed_dlg_title,
                        R.string.dialog_warning_autodiscover_unsuccessful);
            }

            protected void showProgress(Void... values) {
                // Removing the buttons keeps the user from confirming or cancelling again while
                // the lookup runs.
                fragment.progress.setMessageResource(R.string.use_autodiscover_performed_message);
                fragment.progress.setProgress(ProgressType.INDETERMINATE);
                fragment.progress.clearButtons();
            }
        }
    }
}
