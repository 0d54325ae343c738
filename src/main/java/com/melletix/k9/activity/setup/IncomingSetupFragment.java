/*
 * Runs the incoming-server step of account setup. It shows the mail type, credentials, server,
 * security, port and the IMAP or Exchange options, fills them from the account's store URI, and
 * writes them back as new store and transport URIs. The listener is taken from the host activity
 * in onAttach; on each resume it supplies the account, the provider and the setup mode, and it
 * receives the result. populateFields runs from onResume and wires the spinner listeners, so the
 * view lookups in onViewCreated must already be done. Next validates, saves and passes a
 * transaction type to the listener, while static helpers map account and security types to schemes
 * and default ports through parallel arrays.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.EmailAddressValidator;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.setup.SetupActivity.AccountType;
import com.melletix.k9.activity.setup.SetupActivity.Provider;
import com.melletix.k9.activity.setup.SetupActivity.SetupMode;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;
import com.melletix.k9.mail.store.KeyManagerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securemail.R;

import static com.melletix.k9.activity.setup.SetupFragment.FieldValidationType.INVALID;
import static com.melletix.k9.activity.setup.SetupFragment.FieldValidationType.REQUIRED;
import static com.melletix.k9.activity.setup.SetupFragment.FieldValidationType.VALID;

public class IncomingSetupFragment extends SetupFragment implements View.OnClickListener {
    /**
     * Default ports, indexed by SecurityType ordinal in the order NONE, SSL_IF_AVAILABLE, SSL,
     * TLS_IF_AVAILABLE, TLS. For example, IMAP with SSL (ordinal 2) gives 993.
     */
    private static final int[] imapPorts = { 143, 993, 993, 143, 143 };
    /**
     * IMAP URI schemes in the same ordinal order as the port arrays. getPortForScheme searches
     * this array to find the index of a provider's scheme.
     */
    private static final String[] imapSchemes = { "imap", "imap+ssl", "imap+ssl+", "imap+tls",
            "imap+tls+" };
    /**
     * POP3 ports in the same order; for example, POP3 with TLS (ordinal 4) gives 110.
     */
    private static final int[] pop3Ports = { 110, 995, 995, 110, 110 };
    private static final String[] pop3Schemes = { "pop3", "pop3+ssl", "pop3+ssl+", "pop3+tls",
            "pop3+tls+" };
    /**
     * Exchange ports: NONE maps to 80 and each of the four secure types maps to 443.
     */
    private static final int[] easPorts = { 80, 443, 443, 443, 443 };
    private static final String[] easSchemes = { "eas", "eas+ssl", "eas+ssl+",
            "eas+tls", "eas+tls+" };

    /**
     * The host activity, cast to SetupListener in onAttach. A host that does not implement the
     * interface fails there with a ClassCastException.
     */
    SetupListener listener;

    /**
     * Choices for the auth type spinner. The spinner shows toString, and the type string is
     * written as the first part of the URI user info.
     */
    enum AuthenticationType {
        PLAIN(R.string.account_setup_outgoing_auth_type_plain, "PLAIN"), CRAM_MD5(
                R.string.account_setup_outgoing_auth_type_cram, "CRAM_MD5");

        private String mDescription;
        private final String mType;

        /**
         * The label is resolved from K9.app when the enum class initialises, so the application
         * object must exist before the first use.
         */
        AuthenticationType(int id, String type) {
            mDescription = K9.app.getString(id);
            mType = type;
        }

        @Override
        public String toString() {
            return mDescription;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * The order of the constants is the index into every port and scheme array and into the fixed
     * spinner positions used when parsing a stored scheme. Reordering or adding constants
     * therefore changes ports, schemes and parsing together.
     */
    public enum SecurityType {
        NONE(R.string.account_setup_incoming_security_none_label, ""), SSL_IF_AVAILABLE(
                R.string.account_setup_incoming_security_ssl_optional_label, "ssl"), SSL(
                R.string.account_setup_incoming_security_ssl_label, "ssl+"), TLS_IF_AVAILABLE(
                R.string.account_setup_incoming_security_tls_optional_label, "tls"), TLS(
                R.string.account_setup_incoming_security_tls_label, "tls+"), ;

        private String mDescription;
        private String mShortcut;

        SecurityType(int id, String shortcut) {
            mDescription = K9.app.getString(id);
            // The shortcut is the fragment looked for in a stored scheme when restoring the
            // security selection.
            mShortcut = shortcut;
        }

        @Override
        public String toString() {
            return mDescription;
        }

        public String getShortcut() {
            return mShortcut;
        }
    }

    /**
     * Re-read from the listener in onResume, populateFields and saveAccountIfNeeded, so it follows
     * whatever account the listener holds at that moment.
     */
    Account account;

    IcsSpinner typeSpinner;
    private EditText emailView;
    private EditText usernameView;
    EditText passwordView;
    private CheckBox showPasswordCheckBox;
    View domainLabel;
    EditText domainView;
    View certificateLabel;
    EditText certificateView;
    ImageView certificateClearButton;
    TextView serverLabel;
    EditText serverView;
    IcsSpinner securityTypeSpinner;
    View advancedSection;
    private CheckBox advancedCheckBox;
    EditText portView;
    /**
     * The last security position acted on. The security listener ignores a repeat of this
     * position, and -1 means the next selection always applies its default port.
     */
    private int securityTypePosition = -1;
    private IcsSpinner authTypeSpinner;
    View imapSection;
    EditText imapPrefix;
    View subscribedFoldersOnlySection;
    private CheckBox subscribedFoldersOnly;
    View compressionLabel;
    View compressionSection;
    private CheckBox compressionMobile;
    private CheckBox compressionWifi;
    private CheckBox compressionOther;
    private Button nextButton;
    private Button cancelButton;

    /**
     * The selected account type, set by populateFields and by the type spinner listener. The type
     * spinner listener compares its previous value to decide whether a change of type resets the
     * server and port.
     */
    SetupActivity.AccountType accountType;
    /**
     * Results of the last validateFields run, read afterwards by showValidationErrors.
     */
    private FieldValidationType usernameValidation;
    private FieldValidationType passwordValidation;
    private FieldValidationType serverValidation;
    private FieldValidationType emailValidation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (SetupListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes. Views are still
        // rebuilt, so onViewCreated looks them up again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_setup_incoming, null);

        // The Exchange title is used when the existing account supports EAS or the setup mode is
        // EXCHANGE. Because && binds tighter than ||, a null account still reaches the mode check.
        if (account != null && account.supportsEas() || SetupMode.EXCHANGE.equals(listener.getSetupMode())) {
            getSherlockActivity().getSupportActionBar()
                    .setTitle(R.string.account_setup_incoming_exchange_title);
        }
        else {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_incoming_title);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        typeSpinner = (IcsSpinner) view.findViewById(R.id.account_setup_type_spinner);
        emailView = (EditText) view.findViewById(R.id.account_setup_email);
        usernameView = (EditText) view.findViewById(R.id.account_setup_username);
        passwordView = (EditText) view.findViewById(R.id.account_setup_password);
        showPasswordCheckBox = (CheckBox) view.findViewById(R.id.account_setup_show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The caret position is saved and restored around the change. A null
                // transformation shows the password as plain text.
                int pos = passwordView.getSelectionStart();
                PasswordTransformationMethod method = (isChecked ? null
                        : new PasswordTransformationMethod());
                passwordView.setTransformationMethod(method);
                passwordView.setSelection(pos);
            }
        });
        domainLabel = view.findViewById(R.id.account_setup_domain_label);
        domainView = (EditText) view.findViewById(R.id.account_setup_domain);
        certificateLabel = view.findViewById(R.id.account_setup_certificate_label);
        certificateView = (EditText) view.findViewById(R.id.account_setup_certificate);
        certificateClearButton = (ImageView) view.findViewById(R.id.account_setup_certificate_clear);
        serverLabel = (TextView) view.findViewById(R.id.account_setup_server_label);
        serverView = (EditText) view.findViewById(R.id.account_setup_server);
        securityTypeSpinner = (IcsSpinner) view.findViewById(R.id.account_setup_security_type);
        advancedSection = view.findViewById(R.id.account_setup_advanced_section);
        advancedCheckBox = (CheckBox) view.findViewById(R.id.account_setup_advanced);
        portView = (EditText) view.findViewById(R.id.account_setup_port);
        authTypeSpinner = (IcsSpinner) view.findViewById(R.id.account_setup_auth_type);
        imapSection = view.findViewById(R.id.account_setup_imap_section);
        imapPrefix = (EditText) view.findViewById(R.id.account_setup_imap_prefix);
        subscribedFoldersOnlySection = view
                .findViewById(R.id.account_setup_subscribed_folders_only_section);
        subscribedFoldersOnly = (CheckBox) view.findViewById(R.id.account_setup_subscribed_folders_only);
        compressionSection = view.findViewById(R.id.account_setup_compression_section);
        compressionLabel = view.findViewById(R.id.account_setup_compression_label);
        compressionMobile = (CheckBox) view.findViewById(R.id.account_setup_compression_mobile);
        compressionWifi = (CheckBox) view.findViewById(R.id.account_setup_compression_wifi);
        compressionOther = (CheckBox) view.findViewById(R.id.account_setup_compression_other);
        nextButton = (Button) view.findViewById(R.id.account_setup_next);
        cancelButton = (Button) view.findViewById(R.id.account_setup_cancel);

        // Both buttons route to onClick, which dispatches on the view id.
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The account is fetched on every resume, so changes made while the fragment was paused,
        // such as a new certificate alias, show up.
        account = listener.getAccount();

        String certAlias = account.getExchangeCertificateAlias();
        // Only a non-empty alias replaces the certificate field; otherwise the field keeps its
        // current text.
        if (certAlias != null && certAlias.length() > 0) {
            certificateView.setText(account.getExchangeCertificateAlias());
        }

        populateFields();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves on view teardown; saveAccountIfNeeded decides whether anything is written.
        saveAccountIfNeeded();
    }

    private void populateFields() {

        account = listener.getAccount();

        // Matches the section to the current checkbox state, which a validation error may already
        // have checked.
        advancedSection.setVisibility(advancedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        advancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                advancedSection.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        AccountType[] accountTypes = getAccountTypes();
        ArrayAdapter<AccountType> accountTypesAdapter = new ArrayAdapter<AccountType>(getActivity(),
                R.layout.account_setup_type_item, accountTypes);
        typeSpinner.setAdapter(accountTypesAdapter);
        // The spinner is disabled when only one type applies, for example in Exchange mode where
        // the list holds only EAS.
        typeSpinner.setEnabled(typeSpinner.getAdapter().getCount() > 1);

        typeSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {

                // The previous type is kept to detect a real change, because the spinner also
                // reports the initial selection.
                AccountType prevType = accountType;
                accountType = (AccountType) typeSpinner.getAdapter().getItem(position);

                Provider provider = listener.getProvider();

                // A known provider that is not guessed sets the host and port. The port comes from
                // the provider's scheme; an unknown scheme falls back to the type's first port,
                // for example 143 for IMAP.
                if (provider != null && !provider.isGuessed) {
                    serverView.setText(provider.incomingUriTemplate.getHost());
                    portView.setText(String.valueOf(getPortForScheme(accountType, provider.incomingUriTemplate.getScheme())));
                }
                else if (prevType != accountType) {
                    serverView.setText("");
                    int port = getDefaultPort(accountType, (SecurityType) securityTypeSpinner.getAdapter().getItem(securityTypeSpinner.getSelectedItemPosition()));
                    if (port > 0) {
                        portView.setText(String.valueOf(port));
                    }
                }

                // EAS shows the domain and certificate fields and POP3 hides them. Both hide the
                // prefix, subscribed-only and compression options, which only IMAP shows.
                if (!accountType.equals(AccountType.IMAP)) {
                    if (accountType.equals(AccountType.EAS)) {
                        serverLabel.setText(R.string.account_setup_incoming_eas_server_label);
                        domainLabel.setVisibility(View.VISIBLE);
                        domainView.setVisibility(View.VISIBLE);
                        certificateLabel.setVisibility(View.VISIBLE);
                        certificateView.setVisibility(View.VISIBLE);
                        certificateClearButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        serverLabel.setText(R.string.account_setup_incoming_pop_server_label);
                        domainLabel.setVisibility(View.GONE);
                        domainView.setVisibility(View.GONE);
                        certificateLabel.setVisibility(View.GONE);
                        certificateView.setVisibility(View.GONE);
                        certificateClearButton.setVisibility(View.GONE);
                    }
                    imapSection.setVisibility(View.GONE);
                    imapPrefix.setVisibility(View.GONE);
                    subscribedFoldersOnlySection.setVisibility(View.GONE);
                    compressionLabel.setVisibility(View.GONE);
                    compressionSection.setVisibility(View.GONE);

                }
                else {
                    serverLabel.setText(R.string.account_setup_incoming_imap_server_label);
                    imapSection.setVisibility(View.VISIBLE);
                    imapPrefix.setVisibility(View.VISIBLE);
                    subscribedFoldersOnlySection.setVisibility(View.VISIBLE);
                    compressionLabel.setVisibility(View.VISIBLE);
                    compressionSection.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {
            }
        });

        Provider provider = listener.getProvider();

        // POP3 is chosen when the provider says so or the stored account supports POP3; position 1
        // is POP3 in the INTERNET list of IMAP then POP3. Otherwise the first entry is taken.
        if (provider != null && AccountType.POP3.equals(provider.getType())
                || account != null && account.supportsPop3()) {

            typeSpinner.setSelection(1);
        }
        else {

            typeSpinner.setSelection(0);
        }

        // Read at once rather than waiting for the listener callback, so the code below already
        // sees the chosen type.
        accountType = (AccountType) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition());

        // Once the listener reports valid, the account type can no longer be changed.
        if (listener.isValid()) {
            typeSpinner.setEnabled(false);
        }

        ArrayAdapter<SecurityType> securityTypesAdapter = new ArrayAdapter<SecurityType>(
                getActivity(), R.layout.account_setup_type_item, SecurityType.values());
        securityTypeSpinner.setAdapter(securityTypesAdapter);
        // SSL is the starting choice, which the stored scheme may replace below. Resetting the
        // position to -1 lets the first callback fill in the default port.
        securityTypeSpinner.setSelection(SecurityType.SSL.ordinal());
        securityTypePosition = -1;

        securityTypeSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {

                // A repeat of the last handled position returns early, so a re-delivered selection
                // does not overwrite a port taken from the URI or typed by the user.
                if (position == securityTypePosition) {
                    return;
                }
                securityTypePosition = position;

                // Default port for the current type and the new security; for example, IMAP with
                // TLS_IF_AVAILABLE (ordinal 3) gives 143.
                int port = getDefaultPort(accountType, (SecurityType) securityTypeSpinner
                        .getAdapter().getItem(position));

                if (port > 0) {
                    portView.setText(String.valueOf(port));
                }
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {}
        });

        ArrayAdapter<AuthenticationType> authTypesAdapter = new ArrayAdapter<AuthenticationType>(
                getActivity(), R.layout.account_setup_type_item, AuthenticationType.values());
        authTypeSpinner.setAdapter(authTypesAdapter);
        authTypeSpinner.setSelection(AuthenticationType.PLAIN.ordinal());

        // Sets the starting visibility for the chosen type; the type listener sets it again when
        // its callback arrives.
        if (!accountType.equals(AccountType.EAS)) {
            domainLabel.setVisibility(View.GONE);
            domainView.setVisibility(View.GONE);
            certificateLabel.setVisibility(View.GONE);
            certificateView.setVisibility(View.GONE);
            certificateClearButton.setVisibility(View.GONE);
        }

        if (!accountType.equals(AccountType.IMAP)) {
            imapSection.setVisibility(View.GONE);
            imapPrefix.setVisibility(View.GONE);
            subscribedFoldersOnlySection.setVisibility(View.GONE);
            compressionLabel.setVisibility(View.GONE);
            compressionSection.setVisibility(View.GONE);
        }

        //listeners
        certificateClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the account has an alias. It clears the field, the account value
                // and the stored alias for this account's uuid, and a CertificateException is
                // ignored.
                if (account.getExchangeCertificateAlias() != null && !account.getExchangeCertificateAlias().isEmpty()) {
                    certificateView.setText("");
                    account.setExchangeCertificateAlias("");
                    try {
                        KeyManagerFactory.clearCertificateAlias(account.getUuid());
                    } catch (CertificateException e) { }
                }
            }
        });

        certificateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the certificate field opens the chooser for this account's uuid instead
                // of editing the text.
                ExchangeClientCertificateChooserActivity.start(getActivity(), account.getUuid());
            }
        });

        try {
            // The store URI user info holds up to three colon-separated, URL-encoded parts: auth
            // type, user name and password. For example, "CRAM_MD5:bob:secret" fills all three,
            // while "bob:secret" leaves the type empty.
            URI uri = new URI(account.getStoreUri());
            String username = null;
            String password = null;
            String type = "";
            String domain = null;

            String userinfo = uri.getUserInfo();

            // A leading backslash is dropped before splitting.
            if (userinfo.startsWith("\\")) {
                userinfo = userinfo.substring(1);
            }

            String[] userInfoParts = userinfo.split(":");

            if (userInfoParts.length == 3) {
                type = URLDecoder.decode(userInfoParts[0], "UTF-8");
                username = URLDecoder.decode(userInfoParts[1], "UTF-8");
                password = URLDecoder.decode(userInfoParts[2], "UTF-8");
            }
            else if (userInfoParts.length == 2) {
                username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                password = URLDecoder.decode(userInfoParts[1], "UTF-8");
            }
            else if (userInfoParts.length == 1) {
                username = URLDecoder.decode(userInfoParts[0], "UTF-8");
            }
            else {
                username = "";
                type = "";
            }

            // A backslash marks a domain. For example, "CORP\bob" gives the domain "CORP" and the
            // user name "bob".
            if (username.contains("\\")) {
                String[] usernames = username.split("\\\\");
                domain = usernames[0];
                username = username.replace(domain + "\\", "");
            }

            if (username != null && username.length() > 0) {
                usernameView.setText(username);
            }
            else {
                usernameView.setText("");
            }

            if (password != null && password.length() > 0) {
                passwordView.setText(password);
            }
            else {
                passwordView.setText("");
            }

            if (domain != null)
                domainView.setText(domain + "\\" + username);
            else
                domainView.setText("");

            // Selects the auth type whose type string matches, ignoring case. If nothing matches,
            // including an empty type, PLAIN stays selected.
            for (int i = 0; i < AuthenticationType.values().length; i++) {
                if (AuthenticationType.values()[i].getType().equalsIgnoreCase(type)) {
                    authTypeSpinner.setSelection(i);
                    break;
                }
            }

            // A host equal to dummy.msm, in any case, is not copied into the server field.
            if (!"dummy.msm".equalsIgnoreCase(uri.getHost())) {
                serverView.setText(uri.getHost());
            }

            if (accountType.equals(AccountType.IMAP)) {
                serverLabel.setText(R.string.account_setup_incoming_imap_server_label);
            }
            else if (accountType.equals(AccountType.EAS)) {
                serverLabel.setText(R.string.account_setup_incoming_eas_server_label);
            }
            else {
                serverLabel.setText(R.string.account_setup_incoming_pop_server_label);
            }

            // With no port in the URI (-1), the default for the type and current security is used;
            // for example, IMAP with the starting SSL gives 993. The field is cleared only when no
            // positive port results.
            int port = uri.getPort();

            if (port <= 0) {
                port = getDefaultPort(accountType, (SecurityType) securityTypeSpinner.getAdapter().getItem(securityTypeSpinner.getSelectedItemPosition()));
                if (port > 0) {
                    portView.setText(String.valueOf(port));
                }
            }

            if (port > 0) {
                portView.setText(String.valueOf(port));
            }
            else {
                portView.setText("");
            }

            emailView.setText(account.getEmail());

            String scheme = uri.getScheme();

            // Longer shortcuts are tested first because contains would also match their shorter
            // forms. For example, "imap+tls+" holds "tls" too, but it must select TLS at position
            // 4, while "pop3+ssl" falls through to position 1. The positions equal the
            // SecurityType ordinals.
            if (scheme.contains(SecurityType.TLS.getShortcut())) {
                securityTypeSpinner.setSelection(4);
            }
            else if (scheme.contains(SecurityType.TLS_IF_AVAILABLE.getShortcut())) {
                securityTypeSpinner.setSelection(3);
            }
            else if (scheme.contains(SecurityType.SSL.getShortcut())) {
                securityTypeSpinner.setSelection(2);
            }
            else if (scheme.contains(SecurityType.SSL_IF_AVAILABLE.getShortcut())) {
                securityTypeSpinner.setSelection(1);
            }
            else {
                securityTypeSpinner.setSelection(0);
            }

            // With an explicit port, the restored security position is recorded. When its
            // selection callback arrives, it returns early and the stored port is not replaced by
            // a default.
            if (uri.getPort() > 0) {
                securityTypePosition = securityTypeSpinner.getSelectedItemPosition();
            }

            // The URI path starts with a slash, which is dropped to form the prefix; for example,
            // "/INBOX." gives "INBOX.".
            String path = uri.getPath();
            if (path != null && path.length() > 0) {
                imapPrefix.setText(path.substring(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Compression and subscribed-only values are loaded for every type, although only IMAP
        // shows them.
        compressionMobile.setChecked(account.isCompressionEnabled("MOBILE"));
        compressionWifi.setChecked(account.isCompressionEnabled("WIFI"));
        compressionOther.setChecked(account.isCompressionEnabled("OTHER"));
        subscribedFoldersOnly.setChecked(account.isSubscribedFoldersOnly());

        usernameView.requestFocus();
    }

    private void saveAccountIfNeeded() {
        account = listener.getAccount();

        // Writes only when the listener is not valid and the account is set up. commit follows
        // saveAccount to persist the change.
        if (!listener.isValid() && account != null && account.isSetup()) {
            Preferences.getPreferences(K9.app).saveAccount(account);
            Preferences.getPreferences(K9.app).commit();
        }
    }

    /**
     * Without a setup mode, the account decides: EAS support gives EXCHANGE and anything else
     * INTERNET, so account must already be set. INTERNET lists IMAP then POP3 and EXCHANGE lists
     * only EAS. That order fixes the spinner positions used in populateFields.
     */
    public AccountType[] getAccountTypes() {
        List<AccountType> accountTypes = new ArrayList<AccountType>();

        SetupMode setupMode = listener.getSetupMode();

        if (setupMode == null) {
            if (account.supportsEas()) {
                setupMode = SetupMode.EXCHANGE;
            }
            else {
                setupMode = SetupMode.INTERNET;
            }
        }

        switch (setupMode) {

            case INTERNET: {

                accountTypes.add(AccountType.IMAP);
                accountTypes.add(AccountType.POP3);
                break;
            }
            case EXCHANGE: {

                accountTypes.add(AccountType.EAS);
                break;
            }
        }

        return accountTypes.toArray(new AccountType[accountTypes.size()]);
    }

    @Override
    public void onSetupResult(int resultCode, Bundle result) {}

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.account_setup_next: {
                onNext();
                break;
            }
            case R.id.account_setup_cancel: {
                onCancel();
                break;
            }
        }
    }

    /**
     * A non-numeric port is flagged on the port field. Any other exception from saveSettings, such
     * as a malformed URI, is only printed. In both cases no transaction starts.
     */
    private void onNext() {
        if (validateFields()) {
            try {

                saveSettings();

                // With a valid listener, email addresses ending in google.com or gmail.com,
                // compared in lower case, go to OAUTH.
                if (listener.isValid()
                        && (account.getEmail().toLowerCase().endsWith("google.com") || account
                        .getEmail().toLowerCase().endsWith("gmail.com"))) {

                    startTransaction(TransactionType.OAUTH);
                }
                else {
                    // Otherwise, a non-EAS account moves on to OUTGOING while the listener is not
                    // valid. EAS accounts, and any account once the listener is valid, go to
                    // CHECKING.
                    startTransaction(!account.supportsEas() && !listener.isValid() ? TransactionType.OUTGOING
                            : TransactionType.CHECKING);
                }
            } catch (NumberFormatException e) {
                advancedCheckBox.setChecked(true);
                portView.setError(getString(R.string.error_invalid));
                portView.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showValidationErrors();
        }
    }

    private boolean validateFields() {
        // All spaces are removed from the email, user name and server before checking, and the
        // cleaned text is written back. The password is left untouched.
        emailView.setText(emailView.getText().toString().replaceAll(" ", ""));
        usernameView.setText(usernameView.getText().toString().replaceAll(" ", ""));
        serverView.setText(serverView.getText().toString().replaceAll(" ", ""));

        usernameValidation = VALID;
        passwordValidation = VALID;
        serverValidation = VALID;
        emailValidation = VALID;

        String text = usernameView.getText().toString();
        // An empty field is REQUIRED, and one that still holds an inner space is INVALID.
        if(text == null || text.isEmpty()) {
            usernameValidation = REQUIRED;
        } else if(text.trim().contains(" ")) {
            usernameValidation = INVALID;
        }

        text = passwordView.getText().toString();
        if(text == null || text.isEmpty()) {
            passwordValidation = REQUIRED;
        }

        text = serverView.getText().toString();
        if(text == null || text.isEmpty()) {
            serverValidation = REQUIRED;
        } else if(text.trim().contains(" ")) {
            serverValidation = INVALID;
        }

        text = emailView.getText().toString();
        if(text == null || text.isEmpty()) {
            emailValidation = REQUIRED;
        } else if(!new EmailAddressValidator().isValid(text.trim()) || text.trim().contains(" ")) {
            emailValidation = INVALID;
        }

        // True only when all four fields are VALID.
        return usernameValidation.equals(VALID) && passwordValidation.equals(VALID) && serverValidation.equals(VALID)
                && emailValidation.equals(VALID);
    }

    private void showValidationErrors() {
        // Each failing field gets an error and requests focus. Later requests win, so focus ends
        // on the last failing field in the order username, password, server, email.
        if(!usernameValidation.equals(VALID)) {
            usernameView.setError(usernameValidation.equals(REQUIRED) ?
                    getString(R.string.error_no_password) :
                    getString(R.string.error_invalid));
            usernameView.requestFocus();
        }
        if(!passwordValidation.equals(VALID)) {
            passwordView.setError(getString(R.string.error_no_password));
            passwordView.requestFocus();
        }
        if(!serverValidation.equals(VALID)) {
            serverView.setError(serverValidation.equals(REQUIRED) ?
                    getString(R.string.error_no_password) :
                    getString(R.string.error_invalid));
            serverView.requestFocus();
        }
        if(!emailValidation.equals(VALID)) {
            // Expands the advanced section before flagging the email field.
            advancedCheckBox.setChecked(true);
            emailView.setError(emailValidation.equals(REQUIRED) ?
                    getString(R.string.error_no_password) :
                    getString(R.string.error_invalid));
            emailView.requestFocus();
        }
    }

    private void saveSettings() throws UnsupportedEncodingException, URISyntaxException {

        String username = usernameView.getText().toString().trim();

        // EXCHANGE SPECIFIC
        String domain = domainView.getText().toString().trim();
        if (domain != null && domain.length() > 0) {
            username = domain;
        }

        String password = passwordView.getText().toString();
        // Both parts are URL-encoded so that colons or backslashes in them cannot split the user
        // info; for example, "CORP\bob" becomes "CORP%5Cbob".
        username = URLEncoder.encode(username, "UTF-8");
        password = URLEncoder.encode(password, "UTF-8");

        String host = serverView.getText().toString().trim();

        SecurityType securityType = (SecurityType) securityTypeSpinner.getAdapter().getItem(securityTypeSpinner.getSelectedItemPosition());

        String scheme = getSchemeName(accountType, securityType);
        // An empty port field gives -1, which leaves the port out of the URI. Non-numeric text
        // throws NumberFormatException, which onNext catches.
        int port = portView.getText().length() <= 0 ? -1 : Integer.valueOf(portView.getText().toString());
        AuthenticationType authType = (AuthenticationType) authTypeSpinner.getAdapter().getItem(authTypeSpinner.getSelectedItemPosition());

        String userInfo;
        // The type prefix is written for every type other than PLAIN, and always for IMAP. For
        // example, IMAP with PLAIN gives "PLAIN:user:pass", while POP3 with PLAIN gives
        // "user:pass".
        if (authType != null
                && (!authType.getType().equalsIgnoreCase("PLAIN") ||
                accountType.equals(AccountType.IMAP))) {
            userInfo = authType.getType() + ":" + username + ":" + password;
        }
        else
            userInfo = username + ":" + password;

        String path = null;

        // Only IMAP stores a path, taken from the prefix field.
        if (accountType.equals(AccountType.IMAP)) {
            path = imapPrefix.getText().toString();
        }
        else {
            path = null;
        }

        // The multi-argument URI constructor quotes illegal characters in the parts and throws
        // URISyntaxException if the result does not parse. That exception makes onNext skip the
        // transaction.
        account.setStoreUri(new URI(scheme, userInfo.trim(), host, port, path, null, null).toString());

        try {
            // When there is no transport URI yet, the new store URI is copied as a starting point.
            // The transport then keeps its own scheme, host, port and auth type and takes the new
            // user name and password.
            if (account.getTransportUri() == null) {
                account.setTransportUri(account.getStoreUri());
            }

            URI uri = new URI(account.getTransportUri());
            scheme = uri.getScheme().trim();

            String type = null;

            String ui = uri.getUserInfo();

            if (ui.startsWith("\\")) {
                ui = ui.substring(1);
            }

            String[] uiParts = ui.split(":");

            // Only a three-part user info carries a type. The PLAIN-unless-IMAP rule matches the
            // one used for the store URI.
            if (uiParts.length == 3) {
                type = URLDecoder.decode(uiParts[0], "UTF-8");
            }

            if (type != null && (!type.equalsIgnoreCase("PLAIN") || accountType.equals(AccountType.IMAP)))
                userInfo = type + ":" + username + ":" + password;
            else
                userInfo = username + ":" + password;

            host = uri.getHost();
            port = uri.getPort();
            account.setTransportUri(new URI(scheme, userInfo.trim(), host, port, null, null, null).toString());
        }
        catch (Exception e) {
        }

        account.setEmail(emailView.getText().toString().trim());

        // Compression and subscribed-only values are written only when the account supports IMAP.
        if (account.supportsImap()) {
            account.setCompression("MOBILE", compressionMobile.isChecked());
            account.setCompression("WIFI", compressionWifi.isChecked());
            account.setCompression("OTHER", compressionOther.isChecked());
            account.setSubscribedFoldersOnly(subscribedFoldersOnly.isChecked());
        }

        if (listener.isValid()) {
            // While the listener is valid, the sync key is cleared after the URIs change.
            account.setSyncKey(null);
        }

        // Passes the updated account back to the listener.
        listener.setAccount(account);
    }

    /**
     * Picks the scheme by security ordinal; for example, IMAP with TLS gives "imap+tls+". An
     * account type outside the three cases returns null.
     */
    public static String getSchemeName(SetupActivity.AccountType accountType, SecurityType securityType) {

        String scheme = null;
        int pos = securityType.ordinal();

        switch (accountType) {
            case IMAP: {
                scheme = imapSchemes[pos];
                break;
            }
            case POP3: {
                scheme = pop3Schemes[pos];
                break;
            }
            case EAS: {
                scheme = easSchemes[pos];
                break;
            }
        }

        return scheme;
    }

    /**
     * Same lookup over the port arrays; for example, EAS with NONE gives 80. Any other account
     * type returns -1.
     */
    public static int getDefaultPort(AccountType accountType, SecurityType securityType) {

        int port = -1;
        int pos = securityType.ordinal();

        switch (accountType) {
            case IMAP: {
                port = imapPorts[pos];
                break;
            }
            case POP3: {
                port = pop3Ports[pos];
                break;
            }
            case EAS: {
                port = easPorts[pos];
                break;
            }
        }

        return port;
    }

    private void onCancel() {
        if (!listener.isValid()) {
            // Before the host activity finishes, the account is saved unless the listener is
            // valid; saveAccountIfNeeded repeats that check itself.
            saveAccountIfNeeded();
        }
        getActivity().finish();
    }

    /**
     * The transaction type and the INCOMING source are stored as enum ordinals, so the receiver
     * must read them with the same TransactionType order.
     */
    private void startTransaction(TransactionType transactionType) {

        Bundle result = new Bundle();

        result.putInt("extra_transaction_type", transactionType.ordinal());
        result.putInt("extra_from_type", TransactionType.INCOMING.ordinal());

        listener.restoreState(result);
    }

    /**
     * Matches the scheme ignoring case and returns the port at the same index. For example,
     * "IMAP+SSL+" is index 2 and gives 993. An unmatched scheme keeps index 0, so IMAP gives 143,
     * and any other account type returns -1.
     */
    public static int getPortForScheme(AccountType accountType, String scheme) {

        int pos = 0;
        int port = -1;

        switch (accountType) {
            case IMAP: {

                for (int i = 0; i < imapSchemes.length; i++) {
                    if (imapSchemes[i].equalsIgnoreCase(scheme)) {
                        pos = i;
                        break;
                    }
                }

                port = imapPorts[pos];
                break;
            }
            case POP3: {

                for (int i = 0; i < pop3Schemes.length; i++) {
                    if (pop3Schemes[i].equalsIgnoreCase(scheme)) {
                        pos = i;
                        break;
                    }
                }

                port = pop3Ports[pos];
                break;
            }
            case EAS: {

                for (int i = 0; i < easSchemes.length; i++) {
                    if (easSchemes[i].equalsIgnoreCase(scheme)) {
                        pos = i;
                        break;
                    }
                }

                port = easPorts[pos];
                break;
            }
        }

        return port;
    }
}
