/*
 * Watches the OAuth consent web view. Each URL the page tries to open is checked against the
 * fragment's authCodePattern, and a match passes the code to the fragment and stops that
 * navigation. On the first finished page, when IMAP settings are known, it injects a script that
 * fills the Email field with the account's username and clicks signIn; otherwise, and on every
 * later page, it hides the progress view and shows the web view. A load error deletes the setup
 * account, leaves the screen and shows an error dialog, and this waits until resume if the
 * fragment is paused.
 */
package com.melletix.k9.activity.setup;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import pl.meldetro.securemail.R;

class OAuthSetupFragment$OuathConsentWebViewClient extends WebViewClient {

    final OAuthSetupFragment fragment;
    /**
     * Stays true until the first onPageFinished, so the autofill script runs at most once.
     */
    private boolean firstLoad = true;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Matcher matcher = OAuthSetupFragment.authCodePattern.matcher(url);
            if (matcher.find()) {
                String authCode = matcher.group();
                fragment.handleAuthCode(authCode);
                // Returning true keeps the web view from loading the redirect address.
                return true;
            }
        }
        catch (PatternSyntaxException e) {
            // pass
        }
        // Returning false lets the web view load the URL itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (firstLoad && fragment.consentWebView != null) {
            if (fragment.imapSettings != null) {
                // Escape the user name so it stays inside the JavaScript string literal
                String email = String.valueOf(fragment.imapSettings.username)
                        .replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // After injection the progress view stays visible, and only a later onPageFinished
                // reaches the else branch and reveals the web view.
                fragment.consentWebView.loadUrl((new StringBuilder()).append("javascript:(function () {\nvar email = document.getElementById(\"Email\");\nvar passwd = document.getElementById(\"Passwd\");\nvar signIn = document.getElementById(\"signIn\");\n\nemail.value = \"").append(email).append("\";\n").append("signIn.click();\n").append("})()").toString());
            } else {
                fragment.progressView.setVisibility(View.GONE);
                fragment.consentWebView.setVisibility(View.VISIBLE);
            }
            firstLoad = false;
        } else {
            fragment.progressView.setVisibility(View.GONE);
            fragment.consentWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Errors that arrive after the fragment has left its activity are ignored.
        if (fragment.isAdded()) {
            // While the screen is paused, leaving it waits until it resumes.
            if (fragment.isResumed()) {
                leaveOnError();
            } else {
                fragment.loadFailed = true;
            }
        }
    }

    /**
     * Deletes the account and leaves this screen before the error dialog is shown.
     */
    void leaveOnError() {
        fragment.discardAccount();
        // The manager is taken before onBackPressed, because getFragmentManager returns null once
        // the fragment is detached.
        FragmentManager fragmentManager = fragment.getFragmentManager();
        fragment.getActivity().onBackPressed();
        showErrorDialog(fragmentManager, R.string.oauth_setup_problem_title, R.string.oauth_setup_problem_message);
    }

    public void showErrorDialog(FragmentManager fragmentManager, int titleResId, int messageResId) {
        final OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment dialogFragment =
                new OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment(this);
        final Bundle args = new Bundle();
        args.putInt("extra_dialog_title", titleResId);
        args.putInt("extra_dialog_message", messageResId);
        dialogFragment.setArguments(args);
        // The dialog is attached to the manager captured earlier, so it still shows after this
        // screen is popped.
        dialogFragment.show(fragmentManager, "oauth");
    }

    OAuthSetupFragment$OuathConsentWebViewClient(OAuthSetupFragment fragment) {
        super();
        this.fragment = fragment;
        firstLoad = true;
    }
}
