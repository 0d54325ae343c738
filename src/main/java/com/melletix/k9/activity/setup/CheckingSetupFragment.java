/*
 * Runs a chain of server checks for the account the host activity is setting up, while showing an
 * indeterminate progress screen. After saving the account, it starts CheckingSetupIntentService
 * with an action code and a result receiver, and onSetupResult picks the next step from each
 * result code it gets back. Result 4 moves to action 1, result 6 to action 2, result 8 to action
 * 3, and result 12 opens SetupFinishActivity. Errors show a dialog and then either go back or pass
 * a transaction type to the listener through restoreState. The shared checking flag gates every
 * service start, so cancelling or a real view teardown stops further steps.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.TrustManagerFactory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

/**
 * Checking fragment shows progress bar while settings are being checked with server(s).
 */
public class CheckingSetupFragment extends SetupFragment implements View.OnClickListener, CheckingSetupReceiver {

    /**
     * Set in onAttach by casting the host activity, so a host that does not implement
     * SetupListener fails there with a ClassCastException.
     */
    SetupListener listener;

    /**
     * Created again on each startChecking and sent with every service intent; results the service
     * reports through it arrive at onSetupResult.
     */
    private CheckingSetupResultReceiver resultReceiver;

    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton;

    /**
     * True from startChecking until a cancel or a teardown that is not a configuration change.
     * While it is false, the four start methods send nothing.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (SetupListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps checking and resultReceiver across rotation, so
        // onViewCreated sees the flag still set and does not start the sequence again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_setup_checking, null);

        getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_check_settings_title);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = (TextView) view.findViewById(R.id.account_setup_message);
        progressBar = (ProgressBar) view.findViewById(R.id.account_setup_progress);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        progressBar.setIndeterminate(true);
        cancelButton.setOnClickListener(this);
        messageView.setText(R.string.account_setup_check_settings_title);

        // A view rebuilt while checks are still running keeps the sequence already in progress.
        if (!checking.get()) {
            startChecking();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On a configuration change the retained fragment keeps the account and the running
        // checks. Only a real teardown clears the flag and deletes the account.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        checking.set(false);
        removeNewAccount();
    }

    /**
     * Called when the view is first created and again for result 10 after a certificate is
     * accepted, which runs the whole chain from the account check.
     */
    private void startChecking() {
        checking.set(true);

        // make sure, that we have a new account created (account instance stored)
        Preferences.getPreferences(K9.app).saveAccount(listener.getAccount());

        // new Handler() binds to the calling thread's looper. Since this runs from view creation
        // or a result callback, it is the UI thread.
        resultReceiver = new CheckingSetupResultReceiver(new Handler());
        resultReceiver.setReceiver(this);
        startAccountCheck();
    }

    /**
     * Action codes 0 to 3 select the step the service runs: 0 is the account check, then
     * auto-discovery, settings check and capability check.
     */
    private void startAccountCheck() {
        if (checking.get()) {
            Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
            intent.putExtra("extra_action", 0);
            intent.putExtra("extra_receiver", resultReceiver);
            getActivity().startService(intent);
        }
    }

    private void startAutoDiscovery() {
        if (checking.get()) {
            Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
            intent.putExtra("extra_action", 1);
            intent.putExtra("extra_receiver", resultReceiver);
            getActivity().startService(intent);
        }
    }

    private void startSettingsCheck() {
        if (checking.get()) {
            Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
            intent.putExtra("extra_action", 2);
            intent.putExtra("extra_receiver", resultReceiver);
            getActivity().startService(intent);
        }
    }

    private void startCapabilityCheck() {
        if (checking.get()) {
            Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
            intent.putExtra("extra_action", 3);
            intent.putExtra("extra_receiver", resultReceiver);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onSetupResult(int resultCode, Bundle data) {
        // Results that arrive while the fragment is detached are dropped, so no dialog or
        // navigation is tried without an activity.
        if (isAdded() && getActivity() != null) { // make sure, that activity is attached
            switch (resultCode) {
                // Code 0 puts the service's message in the action bar title and code 1 puts it in
                // the message view; a missing message becomes an empty string.
                case 0:
                    // set current checking message
                    String message = data.getString("extra_message");
                    getSherlockActivity().getSupportActionBar().setTitle(message == null ? "" : message);
                    break;
                case 1:
                    // show current progress message
                    String progressMessage = data.getString("extra_message");
                    messageView.setText(progressMessage == null ? "" : progressMessage);
                    break;
                // A lack of network connectivity ends checking: an error dialog is shown, then the
                // activity goes back.
                case 2:
                    showErrorResource(R.string.check_settings_network_connectivity_unavailable);
                    getActivity().onBackPressed();
                    break;
                // For authentication, host, connection-count and device-count errors, the dialog
                // is paired with a transaction type handed to the listener.
                case 3:
                    showErrorResource(R.string.account_setup_check_settings_error_authentication);
                    notifyTransaction(SetupListener.TransactionType.INCOMING);
                    break;
                // Results 4, 6 and 8 advance the chain; each next start is skipped if checking has
                // been cleared in the meantime.
                case 4:
                    startAutoDiscovery();
                    break;
                case 5:
                    showErrorResource(R.string.account_setup_check_settings_error_host_unavailable);
                    notifyTransaction(SetupListener.TransactionType.INCOMING);
                    break;
                case 6:
                    startSettingsCheck();
                    break;
                // An unavailable host here blames the incoming side when the account supports EAS
                // and the outgoing side otherwise.
                case 7:
                    showErrorResource(R.string.account_setup_check_settings_error_host_unavailable);
                    notifyTransaction(
                            listener.getAccount().supportsEas() ?
                                    SetupListener.TransactionType.INCOMING :
                                    SetupListener.TransactionType.OUTGOING);
                    break;
                case 8:
                    startCapabilityCheck();
                    break;
                case 9:
                    showCertificateDialog();
                    break;
                case 10:
                    startChecking();
                    break;
                case 11:
                    showErrorResource(R.string.account_setup_check_settings_error_internal);
                    getActivity().onBackPressed();
                    break;
                // Success opens SetupFinishActivity for this account's UUID; clearing the top and
                // finishing this activity removes the setup screens from the back stack.
                case 12:
                    String accountUuid = listener.getAccount().getUuid();
                    // Go to SetupFinishActivity
                    Intent i = new Intent(getActivity(), SetupFinishActivity.class);
                    i.putExtra("extra_account_uuid", accountUuid);
                    i.putExtra("extra_account_default", listener.isComplete());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                    break;
                case 13:
                    showErrorResource(R.string.account_setup_check_settings_error_too_many_connections);
                    notifyTransaction(SetupListener.TransactionType.INCOMING);
                    break;
                case 14:
                    notifyTransaction(SetupListener.TransactionType.OAUTH);
                    break;
                case 15:
                    showErrorResource(R.string.account_setup_check_settings_error_too_many_devices);
                    notifyTransaction(SetupListener.TransactionType.INCOMING);
                    break;
                case 16:
                    // Minutes and seconds remaining until the lockout ends. Example: an end 150000
                    // ms after now gives rest 150, shown as "2" and "30". Integer division drops
                    // leftover milliseconds.
                    long endOfLockout = listener.getAccount().getServiceUnavailableTimestamp() +
                            listener.getAccount().getServiceUnavailableInterval();
                    long rest = (endOfLockout - System.currentTimeMillis()) / 1000;
                    String minutes = String.valueOf(rest / 60);
                    String seconds = String.valueOf(rest % 60);
                    showErrorDialog(String.format(
                            getString(R.string.account_setup_check_settings_error_eas_unavailable),
                            minutes,
                            seconds));
                    getActivity().onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel deletes the new account before stopping the services and leaving, so no
        // half-set-up account stays stored.
        switch (v.getId()) {
            case R.id.cancel:
                if (isAdded()) {
                    removeNewAccount();
                    stopCheckingServices();
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the account only when it is non-null and isSetup() returns true.
     */
    private void removeNewAccount() {
        Account newAccount = listener.getAccount();
        // Only an account for which isSetup() is true is deleted. A null account is ignored.
        if (newAccount != null && newAccount.isSetup()) {
            Preferences.getPreferences(K9.app).deleteAccount(newAccount);
        }
    }

    private void stopCheckingServices() {
        // Clearing the flag first means that any result still in flight cannot start a further
        // step.
        checking.set(false);

        // One intent is reused with the action extra changed before each stopService call.
        Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
        intent.putExtra("extra_action", 0);
        intent.putExtra("extra_receiver", resultReceiver);
        getActivity().stopService(intent);

        intent.putExtra("extra_action", 1);
        intent.putExtra("extra_receiver", resultReceiver);
        getActivity().stopService(intent);

        intent.putExtra("extra_action", 2);
        intent.putExtra("extra_receiver", resultReceiver);
        getActivity().stopService(intent);

        intent.putExtra("extra_action", 3);
        intent.putExtra("extra_receiver", resultReceiver);
        getActivity().stopService(intent);
    }

    private void notifyTransaction(SetupListener.TransactionType type) {
        Bundle bundle = new Bundle();
        // The enum's ordinal is sent rather than its name, so reordering TransactionType changes
        // the number the listener receives.
        bundle.putInt("extra_transaction_type", type.ordinal());
        listener.restoreState(bundle);
    }

    private void showCertificateDialog() {
        // Posting defers building the dialog until the current result callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Uses the chain that TrustManagerFactory recorded last, which is the chain from
                // the failed connection.
                final X509Certificate[] certificates = TrustManagerFactory.getLastCertificateChain();

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View addView = inflater.inflate(R.layout.account_setup_certificate_dialog, null);
                TextView messageView = (TextView) addView.findViewById(R.id.account_setup_certificate_dialog_message);
                LinearLayout certificateList = (LinearLayout) addView.findViewById(R.id.account_setup_certificate_dialog_list);
                messageView.setText(getString(R.string.account_setup_failed_dlg_invalid_certificate_title));

                // Adds one row per certificate in the chain, showing its subject and issuer
                // distinguished names.
                for (X509Certificate certificate : certificates) {
                    View certificateView = inflater.inflate(R.layout.account_setup_certificate_dialog_item, null);
                    TextView subjectTextView = (TextView) certificateView.findViewById(R.id.account_setup_certificate_subject);
                    TextView issuerTextView = (TextView) certificateView.findViewById(R.id.account_setup_certificate_issuer);
                    subjectTextView.setText(certificate.getSubjectDN().getName());
                    issuerTextView.setText(certificate.getIssuerDN().getName());
                    certificateList.addView(certificateView);
                }

                DialogBuilder.newBuilder(getActivity())
                        .setTitleText(getString(R.string.account_setup_failed_dlg_invalid_certificate_title))
                        .setContentView(addView)
                        .setPositiveButton(R.string.account_setup_failed_dlg_invalid_certificate_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Accepting stores the chain under the account UUID and under
                                    // its ".incoming" and ".outgoing" keys. It then goes through
                                    // onSetupResult: 10 restarts checking, and 11 on a
                                    // CertificateException shows the internal error and goes back.
                                    String accountUuid = listener.getAccount().getUuid();
                                    TrustManagerFactory.addCertificateChain(accountUuid, certificates);
                                    TrustManagerFactory.addCertificateChain(accountUuid + ".incoming", certificates);
                                    TrustManagerFactory.addCertificateChain(accountUuid + ".outgoing", certificates);
                                    onSetupResult(10, null);
                                } catch (CertificateException e) {
                                    onSetupResult(11, null);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.account_setup_failed_dlg_invalid_certificate_reject), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rejecting the certificate leaves the screen; no further check is
                                // started.
                                getActivity().onBackPressed();
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Resolves a string resource and shows it in the same error dialog used for formatted
     * messages.
     */
    private void showErrorResource(int resId) {
        showErrorDialog(getString(resId));
    }

    private void showErrorDialog(String message) {
        // The OK button only closes the dialog. Any navigation happens at the call site, often
        // right after this call returns rather than after OK is pressed.
        DialogBuilder.newBuilder(getActivity())
                .setTitleTextResource(R.string.account_setup_check_settings_error)
                .setMessageText(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

}
