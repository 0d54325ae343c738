/*
 * Runs the OAuth step of account setup in a retained fragment. onAttach takes the host activity as
 * SetupListener and decodes the account's store URI into IMAP settings. onViewCreated finds the
 * views and calls setUpWebView, which clears cookies, attaches the consent web view client and
 * loads a consent URL built from a preference plus fixed query parameters. The client passes the
 * code found in the redirect to handleAuthCode, which stores it on the account, saves preferences
 * and asks the listener for the CHECKING transaction. Cancel, a load error, or the activity
 * finishing delete the account through discardAccount when it is set up.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.ImapStore;
import com.melletix.k9.mail.store.ImapStore$ImapStoreSettings;

import java.util.regex.Pattern;

import pl.meldetro.securemail.R;

public class OAuthSetupFragment extends SetupFragment implements View.OnClickListener{

    /**
     * The listener is the host activity and supplies the account being set up.
     */
    private SetupListener listener;

    /**
     * Null when the store URI cannot be decoded, and then the client skips autofill and just shows
     * the page.
     */
    ImapStore$ImapStoreSettings imapSettings;

    WebView consentWebView;

    View progressView;

    private TextView messageView;

    private OAuthSetupFragment$OuathConsentWebViewClient webViewClient;

    /** Set when the page failed to load while the screen was paused. */
    boolean loadFailed;

    private Button cancelButton;

    // Extracts the authorization code from the redirect URL
    static final Pattern authCodePattern = Pattern.compile("(?<=code=).*?(?=&|$)");

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SetupListener, or this cast throws ClassCastException.
        listener = (SetupListener) getActivity();
        try {
            // On IllegalArgumentException imapSettings keeps its earlier value, which is null on
            // the first attach.
            this.imapSettings = ImapStore.decodeUri(listener.getAccount().getStoreUri());
        } catch (IllegalArgumentException e) {
            // pass
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps imapSettings and loadFailed across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_setup_oauth, null);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_oauth_settings_title);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.account_oauth_setup_progress);
        messageView = (TextView) view.findViewById(R.id.account_oauth_setup_message);
        consentWebView = (WebView) view.findViewById(R.id.account_oauth_setup_consent);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        messageView.setText(R.string.account_setup_oauth_settings_title);
        setUpWebView();
    }

    private void setUpWebView() {
        // Force a full reset of the web view's cookies
        CookieManager cm = CookieManager.getInstance();
        // Before Lollipop only the synchronous removeAllCookie and removeSessionCookie exist; the
        // callback forms need API 21, and null means no completion callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookie();
            cm.removeSessionCookie();
        } else {
            cm.removeAllCookies(null);
            cm.removeSessionCookies(null);
        }

        webViewClient = new OAuthSetupFragment$OuathConsentWebViewClient(this);
        consentWebView.setWebViewClient(webViewClient);
        WebSettings settings = consentWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        // the sign-in address is the setting "oauthConsentUrl" (tests point it at this machine)
        String url = Preferences.getPreferences(K9.app).getSharedPreferences()
                .getString("oauthConsentUrl", "https://accounts.google.com/o/oauth2/auth");
        url += "?scope=" + "https%3A%2F%2Fmail.google.com%2F";
        url += "&access_type=" + "offline";
        url += "&redirect_uri=" + "http%3A%2F%2Flocalhost";
        // response_type=code makes the server redirect with a code parameter, which the client's
        // pattern extracts.
        url += "&response_type=" + "code";
        url += "&client_id=" + "YOUR_CLIENT_ID.apps.googleusercontent.com";

        consentWebView.loadUrl(url);
    }

    void handleAuthCode(String authCode) {
        // The authorization code itself is stored as the account's OAuth token, and it is
        // persisted before the checking step starts.
        listener.getAccount().setOAuthToken(authCode);
        listener.getAccount().savePreferences(Preferences.getPreferences(K9.app));
        startTransaction(SetupListener.TransactionType.CHECKING);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so the deferred error is handled only once.
        if (loadFailed) {
            loadFailed = false;
            webViewClient.leaveOnError();
        }
    }

    @Override
    public void onSetupResult(int requestCode, Bundle transaction) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        consentWebView.destroy();
        // discardAccount deletes the account only when isSetup() is true.
        if (getActivity() != null && getActivity().isFinishing()) {
            discardAccount();
        }
    }

    private void startTransaction(SetupListener.TransactionType type) {
        final Bundle bundle = new Bundle();
        // The bundle carries enum ordinals, so reordering TransactionType changes what the
        // listener reads; the source type here is always INCOMING.
        bundle.putInt("extra_transaction_type", type.ordinal());
        bundle.putInt("extra_from_type", SetupListener.TransactionType.INCOMING.ordinal());
        listener.restoreState(bundle);
    }

    final void discardAccount() {
        final Account account = listener.getAccount();
        // Null accounts and accounts not yet marked as set up are left untouched.
        if (account != null && account.isSetup()) {
            final Preferences prefs = Preferences.getPreferences(K9.app);
            prefs.deleteAccount(account);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // The isAdded check keeps getActivity from returning null when a click arrives
                // after detach.
                if (isAdded()) {
                    discardAccount();
                    getActivity().onBackPressed();
                }
                break;
        }
    }

}
