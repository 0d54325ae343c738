/*
 * Hosts the screens for changing an existing account's settings, swapping fragments into one
 * container according to a transaction type read from a Bundle. The account is looked up by UUID
 * from the launching intent or the saved state, and the first screen is chosen by
 * SwapFragmentsHandler.swapFragment, which also records the type the flow came from. Swaps
 * requested through the handler while the activity is paused are parked and replayed from
 * onPostResume. The nested checking fragment runs a chain of service checks and reacts to integer
 * result codes by starting the next check, saving the account or showing a dialog that ends by
 * going back.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
* Activity that hosts the fragments used to change the settings of an existing account.
*/
public class SettingsActivity extends AbstractSetupActivity {

	/**
	 * Account being edited, resolved from Preferences by UUID in onCreate; its UUID is written
	 * back out in onSaveInstanceState.
	 */
	private Account account;

	FragmentManager fragmentManager;

	/**
	 * Read by SwapFragmentsHandler to decide whether a swap runs now or waits; set true in
	 * onCreate and onPostResume, false in onPause.
	 */
	AtomicBoolean resumed;

	/**
	 * Origin type, set by swapFragment from "extra_from_type" or restored from saved state; null
	 * until one of those runs.
	 */
	SetupListener.TransactionType fromType;

	private SwapFragmentsHandler swapFragmentsHandler;

	@Override
	public TransactionType getTransactionType() {
		// Falls back to BASIC while no origin type is recorded, so fragments that attach early
		// still get a non-null type.
		return fromType != null ? fromType : TransactionType.BASIC;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public Account getAccount() {
		return account;
	}

	@Override
	public void setAccount(Account account) {
		this.account = account;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Delegates to the handler, so the Bundle should carry "extra_transaction_type" and
		// optionally "extra_from_type"; a missing key reads as ordinal 0.
		swapFragmentsHandler.swapFragment(savedInstanceState);
	}

	/**
	 * The type travels as its enum ordinal and is decoded with TransactionType.values(), so
	 * reordering the enum changes which screen opens. No "extra_from_type" is put, so swapFragment
	 * records ordinal 0 as the origin type.
	 */
	public static void startSettings(Context context, String accountUuid, SetupListener.TransactionType transactionType) {
		Intent i = new Intent(context, SettingsActivity.class);
		Bundle args = new Bundle();
		args.putInt("extra_transaction_type", transactionType.ordinal());
		args.putString("extra_account_uuid", accountUuid);
		i.putExtras(args);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		fragmentManager = getSupportFragmentManager();
		// Created before the handler exists, so handleMessage never reads a null flag.
		resumed = new AtomicBoolean(true);
		swapFragmentsHandler = new SwapFragmentsHandler(this);
		// On recreation only the account and origin type are reloaded from the saved Bundle; on a
		// fresh start the intent extras also pick the first screen through restoreState.
		if (savedInstanceState != null) {
			account = Preferences.getPreferences(K9.app).getAccount(savedInstanceState.getString("extra_account_uuid"));
			// The default 0 selects the first TransactionType constant when the key is absent.
			fromType = TransactionType.values()[savedInstanceState.getInt("extra_from_type", 0)];
		}
		else {
			account = Preferences.getPreferences(K9.app).getAccount(getIntent().getStringExtra("extra_account_uuid"));
			restoreState(getIntent().getExtras());
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = new AtomicBoolean(true);
		// Replays the single swap deferred while paused, now that fragment transactions can be
		// committed again.
		swapFragmentsHandler.processPendingMessage();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so swaps requested from here on are deferred until
		// onPostResume.
		resumed = new AtomicBoolean(false);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values feed the savedInstanceState branch of onCreate; fromType is stored as an
		// ordinal and read back through values().
		outState.putString("extra_account_uuid", account.getUuid());
		outState.putInt("extra_from_type", fromType.ordinal());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs the server checks for the account: each check starts CheckingSetupIntentService with an
	 * action number and this fragment's receiver, and onSetupResult maps each returned code to the
	 * next check, a save of the account, or a dialog.
	 */
	public static class SettingsCheckingSetupFragment extends SetupFragment implements View.OnClickListener, CheckingSetupReceiver {

		SetupListener listener;

		private Account account;

		private ProgressBar progressBar;

		private TextView messageView;

		private Button cancelButton;

		private TransactionType transactionType;

		private CheckingSetupResultReceiver resultReceiver;

		@Override
		public void onAttach(final Activity activity) {
			super.onAttach(activity);
			// The host activity must implement SetupListener or this cast throws
			// ClassCastException; the type and account are captured once at attach.
			listener = (SetupListener)getActivity();
			transactionType = listener.getTransactionType();
			account = listener.getAccount();
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.account_setup_checking, null);
			getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_check_settings_title);
			return view;
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			messageView = (TextView)view.findViewById(R.id.account_setup_message);
			progressBar = (ProgressBar)view.findViewById(R.id.account_setup_progress);
			cancelButton = (Button)view.findViewById(R.id.cancel);

			progressBar.setIndeterminate(true);
			cancelButton.setOnClickListener(this);
			messageView.setText(R.string.account_setup_check_settings_title);
			// Checking starts as soon as the view exists, so every new view of this screen runs
			// the chain again.
			startCheckingSettings();
		}

		private void startCheckingSettings() {
			final Account realAccount = listener.getAccount();
			// Registers the listener's current account with Preferences, then makes a fresh
			// receiver and starts the incoming check; result code 10 re-enters here to restart the
			// whole chain.
			Preferences.getPreferences(K9.app).setAccount(realAccount);
			resultReceiver = new CheckingSetupResultReceiver(new Handler());
			resultReceiver.setReceiver(this);
			startIncomingCheck();
		}

		/**
		 * The four start methods differ only in the action number: 0 incoming, 1 outgoing, 2
		 * authentication, 3 Exchange; every one hands over the same receiver.
		 */
		private void startIncomingCheck() {
			final Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
			intent.putExtra("extra_action", 0);
			intent.putExtra("extra_receiver", resultReceiver);
			getActivity().startService(intent);
		}

		private void startOutgoingCheck() {
			final Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
			intent.putExtra("extra_action", 1);
			intent.putExtra("extra_receiver", resultReceiver);
			getActivity().startService(intent);
		}

		private void startAuthenticationCheck() {
			final Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
			intent.putExtra("extra_action", 2);
			intent.putExtra("extra_receiver", resultReceiver);
			getActivity().startService(intent);
		}

		private void startExchangeCheck() {
			final Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
			intent.putExtra("extra_action", 3);
			intent.putExtra("extra_receiver", resultReceiver);
			getActivity().startService(intent);
		}

		@Override
		public void onSetupResult(int resultCode, Bundle extras) {
			// Results can arrive after the fragment is detached, when views and getActivity() are
			// unusable, so they are dropped.
			if (!isAdded() || getActivity() == null) {
				return;
			}
			String message;
			// result codes sent back by CheckingSetupIntentService
			switch (resultCode) {
				// Code 0 sets the action bar title and code 1 the progress message; a missing
				// message shows as empty text.
				case 0:
					message = extras.getString("extra_message");
					getSherlockActivity().getSupportActionBar().setTitle(message == null ? "" : message);
					break;

				case 1:
					message = extras.getString("extra_message");
					messageView.setText(message == null ? "" : message);
					break;

				case 2:
					showErrorDialog(R.string.check_settings_network_connectivity_unavailable);
					break;

				case 3:
					showErrorDialog(R.string.account_setup_check_settings_error_authentication);
					break;

				// Code 4 chains on to the outgoing check (action 1).
				case 4:
					startOutgoingCheck();
					break;

				case 5:
				case 7:
					showErrorDialog(R.string.account_setup_check_settings_error_host_unavailable);
					break;

				// Code 6 saves the account before starting the authentication check (action 2).
				case 6:
					account.savePreferences(Preferences.getPreferences(K9.app));
					startAuthenticationCheck();
					break;

				// Code 8 saves the account, then runs the Exchange check (action 3) when the type
				// captured at attach is EXCHANGE_PROTOCOL, and otherwise shows success.
				case 8:
					account.savePreferences(Preferences.getPreferences(K9.app));
					if (transactionType.equals(TransactionType.EXCHANGE_PROTOCOL)) {
						startExchangeCheck();
					}
					else {
						showSuccessDialog();
					}
					break;

				case 9:
					showCertificateDialog();
					break;

				// Code 10 restarts from the incoming check; the certificate dialog sends it after
				// storing an accepted chain.
				case 10:
					startCheckingSettings();
					break;

				case 11:
					showErrorDialog(R.string.account_setup_check_settings_error_internal);
					break;

				case 12:
					account.savePreferences(Preferences.getPreferences(K9.app));
					showSuccessDialog();
					break;

				case 15:
					showErrorDialog(R.string.account_setup_check_settings_error_too_many_devices);
					break;

				case 16:
					// Remaining lockout in whole seconds split for the format string; for example
					// 125 seconds left gives minutes "2" and seconds "5".
					final long lockoutTime = account.getServiceUnavailableTimestamp() + account.getServiceUnavailableInterval();
					final long remainingSeconds = (lockoutTime - System.currentTimeMillis()) / 1000;
					final String seconds = String.valueOf(remainingSeconds % 60);
					final String minutes = String.valueOf(remainingSeconds / 60);
					showErrorDialog(String.format(getString(R.string.account_setup_check_settings_error_eas_unavailable), minutes, seconds));
					break;
			}
		}

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.cancel:
					if (isAdded()) {
						stopCheckingService();
						getActivity().onBackPressed();
					}
					break;
			}
		}

		/**
		 * One Intent is reused, its action extra overwritten before each stopService call,
		 * covering actions 0 to 3.
		 */
		private void stopCheckingService() {
			final Intent intent = new Intent(getActivity(), CheckingSetupIntentService.class);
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

		private void showCertificateDialog() {
			// Posted to a Handler on the current thread's looper, so the dialog is built on a
			// later pass rather than inside onSetupResult.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// Lists the subject and issuer of each certificate in the chain
					// TrustManagerFactory last recorded.
					final X509Certificate[] certChain = TrustManagerFactory.getLastCertChain();
					final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
					final View certificateView = layoutInflater.inflate(R.layout.account_setup_certificate_dialog, null);
					final TextView messageView = (TextView)certificateView.findViewById(R.id.account_setup_certificate_dialog_message);
					final LinearLayout certificateList = (LinearLayout)certificateView.findViewById(R.id.account_setup_certificate_dialog_list);
					messageView.setText(getString(R.string.account_setup_failed_dlg_invalid_certificate_title));
					for (X509Certificate certificate : certChain) {
						final View certificateItemView = layoutInflater.inflate(R.layout.account_setup_certificate_dialog_item, null);
						final TextView subjectView = (TextView)certificateItemView.findViewById(R.id.account_setup_certificate_subject);
						final TextView issuerView = (TextView)certificateItemView.findViewById(R.id.account_setup_certificate_issuer);

						subjectView.setText(certificate.getSubjectDN().getName());
						issuerView.setText(certificate.getIssuerDN().getName());
						certificateList.addView(certificateItemView);
					}
					DialogBuilder.newBuilder(getActivity()).setTitleText(getString(R.string.account_setup_failed_dlg_invalid_certificate_title))
							.setContentView(certificateView).setPositiveButton(R.string.account_setup_failed_dlg_invalid_certificate_accept,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The chain is stored under three aliases built from
									// getUuid: the bare one, ".incoming" and ".outgoing".
									String alias = listener.getAccount().getUuid();
									// On success every check runs again through code 10; a
									// CertificateException shows the internal error through code
									// 11.
									try {
										TrustManagerFactory.addCertificateChain(alias, certChain);
										TrustManagerFactory.addCertificateChain(alias + ".incoming", certChain);
										TrustManagerFactory.addCertificateChain(alias + ".outgoing", certChain);
										onSetupResult(10, null);
									}
									catch (CertificateException e) {
										onSetupResult(11, null);
									}
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.account_setup_failed_dlg_invalid_certificate_reject),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Rejecting leaves the checking screen without storing the
									// chain.
									getActivity().onBackPressed();
									dialog.dismiss();
								}
							}).create().show();
				}
			});
		}

		private void showErrorDialog(int titleResource) {
			showErrorDialog(getString(titleResource));
		}

		private void showErrorDialog(String message) {
			DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity()).setTitleTextResource(R.string.account_setup_check_settings_error)
					.setMessageText(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							getActivity().onBackPressed();
						}
					});
			// Not cancelable, so OK is the only way out; it dismisses and navigates back.
			dialogBuilder.setCancelable(false);
			dialogBuilder.create().show();
		}

		private void showSuccessDialog() {
			DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity())
					.setTitleTextResource(R.string.account_setup_check_success)
					.setMessageTextResource(R.string.account_setup_check_settings_success)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							getActivity().onBackPressed();
						}
					});
			// Same exit as the error dialog: only OK closes it, then Back leaves the checking
			// screen.
			dialogBuilder.setCancelable(false);
			dialogBuilder.create().show();
		}
	}

	/**
	 * Defers fragment swaps while the activity is paused: a message handled then is copied and
	 * held until processPendingMessage, and a later one replaces an earlier one.
	 */
	static class SwapFragmentsHandler extends Handler {

		private Message pendingMessage;

		final SettingsActivity activity;

		SwapFragmentsHandler(SettingsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(final Message msg) {
			if (activity.resumed.get()) {
				swapFragment(msg.getData());
			}
			else {
				// Message.obtain(msg) copies the message because the looper recycles the original
				// once handleMessage returns.
				pendingMessage = Message.obtain(msg);
			}
		}

		public void processPendingMessage() {
			if (pendingMessage != null) {
				swapFragment(pendingMessage.getData());
				pendingMessage = null;
			}
		}

		final void swapFragment(Bundle args) {
			TransactionType type = TransactionType.values()[args.getInt("extra_transaction_type", 0)];
			// Overwrites the activity's origin type on every swap; a Bundle without the key resets
			// it to the first constant.
			activity.fromType = TransactionType.values()[args.getInt("extra_from_type", 0)];
			// CHECKING and OAUTH are added to the back stack with slide animations, so Back
			// returns to the previous screen; the other screens replace it with no back entry, and
			// any other type finishes the activity.
			switch (type) {
				case INCOMING:
					FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
					transaction.replace(R.id.setup_fragment_container, new IncomingSetupFragment(), type.name());
					transaction.commit();
					break;
				case OUTGOING:
					transaction = activity.fragmentManager.beginTransaction();
					transaction.replace(R.id.setup_fragment_container, new OutgoingSetupFragment(), type.name());
					transaction.commit();
					break;
				case CHECKING:
					transaction = activity.fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
							R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
					transaction.replace(R.id.setup_fragment_container, new SettingsCheckingSetupFragment(), type.name());
					transaction.addToBackStack(type.name());
					transaction.commit();
					break;
				case EXCHANGE_PROTOCOL:
					transaction = activity.fragmentManager.beginTransaction();
					transaction.replace(R.id.setup_fragment_container, new ExchangeProtocolSetupFragment(), type.name());
					transaction.commit();
					break;
				case OAUTH:
					transaction = activity.fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
							R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
					transaction.replace(R.id.setup_fragment_container, new OAuthSetupFragment(), type.name());
					transaction.addToBackStack(type.name());
					transaction.commit();
					break;
				default:
					activity.finish();
					break;
			}
		}
	}
}
