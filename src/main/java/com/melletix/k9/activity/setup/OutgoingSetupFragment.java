/*
 * Shows and edits the outgoing mail server settings of the account being set up, which are stored
 * in the account as a single transport URI. On resume, populateFields gets the account from the
 * hosting SetupListener and splits its URI into the auth checkbox, credentials, auth type, host,
 * port and security type. Next validates the form, builds a new URI in buildServerUri, hands the
 * account back to the listener and asks it for a CHECKING transaction. The SecurityType order is
 * shared by the spinner positions, the schemes and ports tables, and the literal positions used
 * while parsing. The pending account is saved to preferences when the view is destroyed or on
 * cancel, under the conditions checked in savePendingAccount.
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

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import pl.meldetro.securemail.R;

public class OutgoingSetupFragment extends SetupFragment implements View.OnClickListener {

    /*
     * Public types associated with this fragment
     */

    public enum SecurityType {
        /**
         * Declaration order matters: ordinal() indexes the schemes and ports tables, the spinner
         * positions, and the literal positions 0 to 4 in populateFields, so a new constant must be
         * added at the same place in all of them.
         */
        NONE(R.string.account_setup_incoming_security_none_label, ""),
        SSL_IF_AVAILABLE(R.string.account_setup_incoming_security_ssl_optional_label, "ssl"),
        SSL(R.string.account_setup_incoming_security_ssl_label, "ssl+"),
        TLS_IF_AVAILABLE(R.string.account_setup_incoming_security_tls_optional_label, "tls"),
        TLS(R.string.account_setup_incoming_security_tls_label, "tls+");

        /**
         * Resolved through K9.app when the enum class is first initialised, so K9.app must be set
         * before this type is used; toString returns it, which is the text the ArrayAdapter shows
         * in the spinner.
         */
        private String mDescription;
        /**
         * The part of the URI scheme after "smtp+" that marks this type; populateFields tests
         * stored schemes against it with contains().
         */
        private String mShortcut;

        SecurityType(int description, String shortcut) {
            mDescription = K9.app.getString(description);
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

    enum AuthenticationType {
        /**
         * getType is written as the first userinfo part of the transport URI for every constant
         * except PLAIN, and is matched back case-insensitively when the URI is read.
         */
        AUTOMATIC(R.string.account_setup_outgoing_auth_type_auto, "AUTOMATIC"),
        LOGIN(R.string.account_setup_outgoing_auth_type_login, "LOGIN"),
        PLAIN(R.string.account_setup_outgoing_auth_type_plain, "PLAIN"),
        CRAM_MD5(R.string.account_setup_outgoing_auth_type_cram, "CRAM_MD5");

        private String mDescription;
        private String mType;

        AuthenticationType(int description, String type) {
            mDescription = K9.app.getString(description);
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

    /*
     * Public static methods
     * This block should contain only constants and static public methods
     */
    
    private static final String[] schemes = {
        "smtp",
        "smtp+ssl",
        "smtp+ssl+",
        "smtp+tls",
        "smtp+tls+",
    };

    /**
     * Parallel to schemes and indexed by SecurityType ordinal. For example, SSL has ordinal 2,
     * giving scheme "smtp+ssl+" and port 465; TLS has ordinal 4, giving "smtp+tls+" and port 587.
     */
    private static final int[] ports = {
        587, 465, 465,
        587, 587,
    };
    
    /**
     * Case-insensitive lookup in the schemes table: "SMTP+TLS" returns 587, and any scheme not
     * listed returns -1 rather than throwing.
     */
    public static int getPortForProtocol(String protocol) {
        for (int i = 0; i < schemes.length; i++) {
            if (schemes[i].equalsIgnoreCase(protocol)) {
                return ports[i];
            }
        }
        return -1;
    }
    
    public static int getDefaultPort(SecurityType securityType) {
        return ports[securityType.ordinal()];
    }
    
    public static String getSchemeName(SecurityType securityType) {
        return schemes[securityType.ordinal()];
    }
    
    
    /*
     * Member variables
     */
    private SetupListener mListener;

    /**
     * Pending account held by the listener; it is re-read from the listener in populateFields and
     * savePendingAccount, and its transport URI is replaced by buildServerUri.
     */
    private Account mAccount;

    private CheckBox mAuthRequiredCheckBox;
    private EditText mUsernameField;
    EditText mPasswordField;
    private CheckBox mShowPasswordCheckBox;
    private EditText mServerField;
    IcsSpinner mSecurityTypeSpinner;
    private IcsSpinner mAuthTypeSpinner;
    EditText mPortField;
    CheckBox mAdvancedCheckBox;

    private Button mNextButton;
    private Button mCancelButton;

    View mCredentialsView;
    View mAdvancedSection;

    /**
     * Results of the last validateFields call, read by showValidationErrors; the first two stay
     * null until validateFields has run.
     */
    private FieldValidationType usernameValidation;
    private FieldValidationType passwordValidation;
    private FieldValidationType serverValidation = FieldValidationType.VALID;
    /**
     * Spinner position whose selection must not overwrite the port field; -1 lets any selection
     * write its type's default port.
     */
    private int mCurrentSecurityTypePosition = -1;
    

    /*
     * Fragment lifecycle methods
     */
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement SetupListener.
        mListener = (SetupListener) getActivity();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it mAccount and the validation results, survives
        // configuration changes; only the views are rebuilt through onCreateView and
        // onViewCreated.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_setup_outgoing, null);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_outgoing_title);
        return view;

    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAuthRequiredCheckBox = (CheckBox) view.findViewById(R.id.account_setup_authentication_required);
        // Unchecking Advanced also hides the advanced section, through the listener that
        // populateFields puts on that checkbox. mCredentialsView and mAdvancedCheckBox are
        // assigned further down, before this callback can run.
        mAuthRequiredCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // show or hide the credentials panel
                if (isChecked) {
                    mCredentialsView.setVisibility(View.VISIBLE);
                    // show the advanced checkbox
                    mAdvancedCheckBox.setChecked(false);
                    mAdvancedCheckBox.setVisibility(View.VISIBLE);
                } else {
                    mCredentialsView.setVisibility(View.GONE);
                    // hide the advanced checkbox
                    mAdvancedCheckBox.setChecked(false);
                    mAdvancedCheckBox.setVisibility(View.GONE);
                }
            }
        });
        mCredentialsView = view.findViewById(R.id.account_setup_credentials);
        mUsernameField = (EditText) view.findViewById(R.id.account_setup_username);
        mPasswordField = (EditText) view.findViewById(R.id.account_setup_password);
        mShowPasswordCheckBox = (CheckBox) view.findViewById(R.id.account_setup_show_password);
        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the transformation method moves the cursor, so its position is saved
                // and restored; a null method shows the password as plain text.
                int start = mPasswordField.getSelectionStart();
                PasswordTransformationMethod method = isChecked ? null : new PasswordTransformationMethod();
                mPasswordField.setTransformationMethod(method);
                mPasswordField.setSelection(start);
            }
        });
        mServerField = (EditText) view.findViewById(R.id.account_setup_server);
        mSecurityTypeSpinner = (IcsSpinner) view.findViewById(R.id.account_setup_security_type);
        mAdvancedCheckBox = (CheckBox) view.findViewById(R.id.account_setup_advanced);
        mAdvancedSection = view.findViewById(R.id.account_setup_advanced_section);
        mPortField = (EditText) view.findViewById(R.id.account_setup_port);
        mAuthTypeSpinner = (IcsSpinner) view.findViewById(R.id.account_setup_auth_type);

        mNextButton = (Button) view.findViewById(R.id.account_setup_next);
        mCancelButton = (Button) view.findViewById(R.id.account_setup_cancel);

        mNextButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // Every resume resets the credential, server, port and type widgets from the account's
        // stored transport URI, so they show the URI last written by buildServerUri.
        super.onResume();
        // Populate the widgets
        populateFields();
    }
    
    @Override
    public void onDestroyView() {
        // Saving here covers every way of leaving that destroys the view, not only Cancel.
        super.onDestroyView();
        // Update the pending account
        savePendingAccount();
    }
   
    private void populateFields() {
        mAccount = mListener.getAccount();
        // Matches the section to the checkbox's current state, because the listener set next only
        // reacts to later changes.
        mAdvancedSection.setVisibility(mAdvancedCheckBox.isChecked()
                ? View.VISIBLE : View.GONE);
        mAdvancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAdvancedSection.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        
        ArrayAdapter<SecurityType> securityTypesAdapter = new ArrayAdapter<SecurityType>(getActivity(),
                R.layout.account_setup_type_item, SecurityType.values());
        mSecurityTypeSpinner.setAdapter(securityTypesAdapter);
        // SSL is the starting selection. It is replaced further down by the type taken from the
        // stored scheme, and it also decides the fallback port when the URI has no port.
        mSecurityTypeSpinner.setSelection(SecurityType.SSL.ordinal());
        // A selection overwrites the port field with that type's default port, unless it is the
        // type already loaded together with a stored port.
        mCurrentSecurityTypePosition = -1;
        mSecurityTypeSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                // When the position equals the loaded type that came with a stored port, the
                // stored port is kept. The field is not updated on return, so choosing another
                // type and then coming back to this one writes the default.
                if (position == mCurrentSecurityTypePosition) {
                    return;
                }
                mCurrentSecurityTypePosition = position;
                SecurityType securityType = (SecurityType) mSecurityTypeSpinner.getAdapter().getItem(position);
                int defaultPort = getDefaultPort(securityType);
                if (defaultPort > 0) {
                    mPortField.setText(String.valueOf(defaultPort));
                }
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {
                // Do nothing
            }
        });
        
        ArrayAdapter<AuthenticationType> authTypesAdapter = new ArrayAdapter<AuthenticationType>(getActivity(),
                R.layout.account_setup_type_item, AuthenticationType.values());
        mAuthTypeSpinner.setAdapter(authTypesAdapter);
        // This is the default for a new URI and for a stored one without a type.
        mAuthTypeSpinner.setSelection(AuthenticationType.PLAIN.ordinal());
        
        URI u;
        try {
            // A null or unparsable transport URI throws here and is caught below, leaving the
            // widgets with the defaults set above.
            u = new URI(mAccount.getTransportUri());
            String username = "";
            String password = "";
            String authType = "";
            if (u.getUserInfo() != null) {
                mAuthRequiredCheckBox.setChecked(true);
                // URLEncoder in buildServerUri turns any ':' inside the username or password into
                // %3A, so only the separators split here. Three parts are type:user:password; two
                // are user:password with the type left empty; one is a username alone.
                String[] userInfoParts = u.getUserInfo().split(":");
                if (userInfoParts.length == 3) {
                    authType = userInfoParts[0];
                    username = URLDecoder.decode(userInfoParts[1], "UTF-8");
                    password = URLDecoder.decode(userInfoParts[2], "UTF-8");
                } else if (userInfoParts.length == 2) {
                    username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                    password = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else {
                    username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                }
            } else {
                mAuthRequiredCheckBox.setChecked(false);
            }
            mUsernameField.setText((username != null && username.length() > 0) ? username : "");
            mPasswordField.setText((password != null && password.length() > 0) ? password : "");

            // An empty or unknown type matches no constant, so the PLAIN selection made above
            // stays.
            for (int j = 0; j < AuthenticationType.values().length; j++){
                if (AuthenticationType.values()[j].getType().equalsIgnoreCase(authType)) {
                    mAuthTypeSpinner.setSelection(j);
                    break;
                }
            }
            String host = u.getHost();
            // A host of "dummy.msm" is not copied, which leaves the server field empty for the
            // user to fill in.
            if (!"dummy.msm".equalsIgnoreCase(host)) {
                mServerField.setText(host);
            }
            
            int port = u.getPort();
            // getPort is -1 when the URI has no port. The fallback uses the spinner's current
            // type, which is still SSL at this point, so the field gets 465; the listener then
            // writes the default of the type chosen from the scheme.
            if (port <= 0) {
                SecurityType securityType = (SecurityType) mSecurityTypeSpinner.getAdapter().getItem(mSecurityTypeSpinner.getSelectedItemPosition());
                port = getDefaultPort(securityType);
                if (port > 0) {
                    mPortField.setText(String.valueOf(port));
                }
            }
            mPortField.setText((port > 0) ? String.valueOf(port) : "");

            String scheme = u.getScheme();
            // Each strict shortcut is tested before its optional one, because "smtp+tls+" also
            // contains "tls". For example, "smtp+ssl" misses "tls+", "tls" and "ssl+" and selects
            // 1. The literal positions equal the SecurityType ordinals.
            if (scheme.contains(SecurityType.TLS.getShortcut())) {
                mSecurityTypeSpinner.setSelection(4);
            } else if (scheme.contains(SecurityType.TLS_IF_AVAILABLE.getShortcut())) {
                mSecurityTypeSpinner.setSelection(3);
            } else if (scheme.contains(SecurityType.SSL.getShortcut())) {
                mSecurityTypeSpinner.setSelection(2);
            } else if (scheme.contains(SecurityType.SSL_IF_AVAILABLE.getShortcut())) {
                mSecurityTypeSpinner.setSelection(1);
            } else {
                mSecurityTypeSpinner.setSelection(0);
            }
            // Only a port stored in the URI is protected from the listener's default; with no
            // stored port the position stays -1.
            if (u.getPort() > 0) {
                mCurrentSecurityTypePosition = mSecurityTypeSpinner.getSelectedItemPosition();
            }
        } catch (Exception e) {
            // Any parse or decode failure ends population early, and fields set before the failure
            // keep their values.
            e.printStackTrace();
        }

        mUsernameField.requestFocus();
    }
    
    /**
     * The account is written to preferences only when the listener is not valid and the account
     * reports isSetup().
     */
    private void savePendingAccount() {
        // Refresh the pending account
        mAccount = mListener.getAccount();
        
        // Save in the persistent storage (if the account is already completed)
        if (!mListener.isValid() && mAccount != null && mAccount.isSetup()) {
            Preferences.getPreferences(K9.app).saveAccount(mAccount);
            Preferences.getPreferences(K9.app).commit();
        }
    }

    /*
     * OnClickListener methods
     */
    
    @Override
    public void onClick(View view) {
        // Only Next and Cancel are registered with this listener, in onViewCreated.
        switch (view.getId()) {
        case R.id.account_setup_next:
            onNextClicked();
            break;
        case R.id.account_setup_cancel:
            onCancelClicked();
            break;
        }
    }
    
    private void onNextClicked() {
        if (validateFields()){
            try {
                buildServerUri();
                // Reached only when buildServerUri succeeded, so the listener already holds the
                // account with the new URI.
                startTransaction(SetupListener.TransactionType.CHECKING);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mAdvancedCheckBox.setChecked(true);
                mPortField.setError(getString(R.string.error_invalid));
                mPortField.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
                mServerField.setError(getString(R.string.error_invalid));
                mServerField.requestFocus();
            }
        }
        else {
            showValidationErrors();
        }
    }

    /*
     * SetupFragment methods
     */
    @Override
    public void onSetupResult(int nextStep, Bundle args) {
    }

    /*
     * private helper methods
     */
    
    private boolean validateFields() {
        // Strip user and server value from spaces
        mUsernameField.setText(mUsernameField.getText().toString().replaceAll(" ", ""));
        // Spaces are removed from the username and server before they are read, so "mail.
        // example.com" becomes "mail.example.com"; the password is kept as typed.
        mServerField.setText(mServerField.getText().toString().replaceAll(" ", ""));

        // All three are reset on every call, so a field fixed since the last attempt no longer
        // reports an error.
        usernameValidation = FieldValidationType.VALID;
        passwordValidation = FieldValidationType.VALID;
        serverValidation = FieldValidationType.VALID;

        String username = mUsernameField.getText().toString();
        // Without authentication the credentials are not checked and may be empty.
        if (!mAuthRequiredCheckBox.isChecked()){
            usernameValidation = FieldValidationType.VALID;
        } else if (username== null || username.isEmpty()){
            usernameValidation = FieldValidationType.REQUIRED;
        } else {
            // check for spaces in username
            String temp = username.trim();
            if (temp.contains(" ")){
                usernameValidation = FieldValidationType.INVALID;
            }
        }

        String password = mPasswordField.getText().toString();
        if (!mAuthRequiredCheckBox.isChecked()) {
            passwordValidation = FieldValidationType.VALID;
        } else if (password==null || password.isEmpty()){
            passwordValidation = FieldValidationType.REQUIRED;
        }
        
        // The server is required whether or not authentication is on.
        String serverValue = mServerField.getText().toString();
        if (serverValue==null || serverValue.isEmpty()){
            serverValidation = FieldValidationType.REQUIRED;
        } else {
            // check for spaces in server
            String temp = serverValue.trim();
            if (temp.contains(" ")){
                serverValidation = FieldValidationType.INVALID;
            }
        }

        // valid only if all fields are valid
        return (usernameValidation.equals(FieldValidationType.VALID) &&
                passwordValidation.equals(FieldValidationType.VALID) &&
                serverValidation.equals(FieldValidationType.VALID));
    }
    
    private void showValidationErrors() {
        // Each failing field gets an error and focus in turn, so focus ends on the last failing
        // one of username, password and server.
        if (!usernameValidation.equals(FieldValidationType.VALID))
        {
            int messId = usernameValidation.equals(FieldValidationType.REQUIRED)? R.string.error_no_password : R.string.error_invalid;
            mUsernameField.setError(getString(messId));
            mUsernameField.requestFocus();
        }

        if (!passwordValidation.equals(FieldValidationType.VALID))
        {
            mPasswordField.setError(getString(R.string.error_no_password));
            mPasswordField.requestFocus();
        }

        if (!serverValidation.equals(FieldValidationType.VALID))
        {
            int messId = serverValidation.equals(FieldValidationType.REQUIRED)? R.string.error_no_password : R.string.error_invalid;
            mServerField.setError(getString(messId));
            mServerField.requestFocus();
        }
    }
    
    private void buildServerUri() throws URISyntaxException, UnsupportedEncodingException {
        // URLEncoder keeps ':' and '@' from the credentials out of the userinfo syntax, and
        // populateFields reverses it with URLDecoder. The username is trimmed; the password is
        // not.
        String username = URLEncoder.encode(mUsernameField.getText().toString().trim(), "UTF-8");
        String password = URLEncoder.encode(mPasswordField.getText().toString(), "UTF-8");
        String host = mServerField.getText().toString();
        SecurityType securityType =  
                (SecurityType) mSecurityTypeSpinner.getAdapter().getItem(mSecurityTypeSpinner.getSelectedItemPosition());
        String scheme = getSchemeName(securityType);
        // An empty port field gives -1, which the URI constructor treats as no port; on the next
        // load the type's default port is used instead.
        int port = -1;
        if (mPortField.getText().length() > 0) {
            port = Integer.valueOf(mPortField.getText().toString());
        }
        String userInfo = "%s:%s";
        AuthenticationType authType = (AuthenticationType)mAuthTypeSpinner.getAdapter().getItem(mAuthTypeSpinner.getSelectedItemPosition());
        // PLAIN is stored as plain user:password, which populateFields reads back as PLAIN through
        // its default selection. For example, CRAM_MD5 with user bob and password pw gives the
        // userinfo "CRAM_MD5:bob:pw".
        if (!authType.getType().equalsIgnoreCase("PLAIN")) {
            userInfo = authType.getType() + ":" + userInfo;
        }
        
        if (mAuthRequiredCheckBox.isChecked()){
            mAccount.setTransportUri(new URI(scheme, String.format(userInfo, username, password).trim(), host, port, null, null, null).toString());
        } else {
            // Without authentication no userinfo is written, which makes populateFields uncheck
            // the box on reload.
            mAccount.setTransportUri(new URI(scheme, null, host, port, null, null, null).toString());
        }
        // Hands the updated account back, so later reads through getAccount see the new URI.
        mListener.setAccount(mAccount);
    }
    
    private void onCancelClicked() {
        // savePendingAccount repeats this isValid check itself, so the account is saved only while
        // the listener reports the setup as not valid.
        if (!mListener.isValid()) {
            savePendingAccount();
        }
        getActivity().finish();
    }
   
    /**
     * Hands the given transaction over to the setup listener.
     */
    private void startTransaction(SetupListener.TransactionType type) {
        Bundle args = new Bundle();
        // Types are passed as ordinals, so the receiver must read them with the same
        // TransactionType order; the from-type marks the request as coming from the outgoing step.
        args.putInt("extra_transaction_type", type.ordinal());
        args.putInt("extra_from_type", SetupListener.TransactionType.OUTGOING.ordinal());
        mListener.restoreState(args);
    }
}
