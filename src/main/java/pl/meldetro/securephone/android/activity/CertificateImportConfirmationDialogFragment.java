/*
 * Asks the user to confirm importing one certificate into one of the library's stores, then runs
 * the import. The target store is known only by its class name. That name is compared with the
 * classes of SmimeLibrary's key store, certificate checker and certificate store to pick the
 * label, message and import routine. showImportDialog shows the fragment and waits on the static
 * lock until pendingListener notifies, then returns the static importResultIntent. Root imports
 * run on a separate thread that holds the same lock while it fills that intent.
 */
package pl.meldetro.securephone.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.contrib.bc.selector.CertificateSelector;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.android.R;
import pl.meldetro.securephone.android.Utils;
import pl.meldetro.securephone.android.crypto.CertificateImportHelper;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertificateSource;
import pl.meldetro.smimelib.crypto.TrustedCertStore;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;

public class CertificateImportConfirmationDialogFragment extends SherlockDialogFragment {
	public interface CertificateImportResultListener {
		void onImportResult(boolean successful, String[] imported, String error);
	}

	public static DialogFragment newInstance(X509CertificateHolder cert, CertificateSource store,
			CertificateImportResultListener listener) throws IOException {
		CertificateImportConfirmationDialogFragment f = new CertificateImportConfirmationDialogFragment();

		f.importListener = listener;

		Bundle args = new Bundle();
		args.putByteArray("cert", cert.getEncoded());
		// The store travels as its class name only; every later branch compares this string with
		// the class names of SmimeLibrary's objects.
		args.putString("store_name", store.getClass().getName());
		f.setArguments(args);

		return f;
	}

	/**
	 * Static and shared between showImportDialog, pendingListener and the root import thread, so
	 * it holds the result of the latest import only.
	 */
	static Intent importResultIntent;
	static Object lock = new Object();

	public static Intent showImportDialog(SherlockFragmentActivity activity, X509CertificateHolder cert, CertificateSource store,
			CertificateImportResultListener listener) {
		try {
			synchronized (lock) {
				// Showing and waiting inside one synchronized block means the notify cannot land
				// before the wait: the notifier needs the lock, which wait releases.
				newInstance(cert, store, listener).show(activity.getSupportFragmentManager(), "");
				lock.wait();
			}
		} catch (Exception e) {
			// Any exception, interruption included, is only printed; the method still returns
			// whatever the intent holds.
			e.printStackTrace();
		}
		return importResultIntent;
	}

	CertificateImportResultListener importListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;

		// Forwards the result to importListener at most once, then drops it, clears the shared
		// intent and wakes the thread waiting in showImportDialog.
		pendingListener = new CertificateImportResultListener() {
			@Override
			public void onImportResult(boolean successful, String[] imported, String error) {
				if (importListener != null) {
					importListener.onImportResult(successful, imported, error);
					importListener = null;
				}
				importResultIntent = null;
				synchronized (lock) {
					lock.notify();
				}
			}
		};

		try {
			byte[] certBytes = (byte[]) getArguments().get("cert");
			certificate = new X509CertificateHolder(certBytes);

			StringBuilder certName = new StringBuilder();
			// With common name "test" and email "mail", the label is "test (mail)". An empty
			// email, or one equal to the name ignoring case, gives just "test".
			String CN = CertificateUtils.getCommonName(certificate);
			certName.append(CN);
			String O = CertificateUtils.getEmail(certificate);
			if (!TextUtils.isEmpty(O) && !O.equalsIgnoreCase(CN)) {
				certName.append(" (").append(O).append(")");
			}

			String storeLabel = "";
			storeName = getArguments().getString("store_name");
			// Picks a store label by matching the class name; a name that matches none of the
			// three leaves the label empty.
			if (storeName.equals(SmimeLibrary.getKeyStore().getClass().getName())) {
				storeLabel = getString(R.string.import_dialog_fragment_store_label_fmt,
						getString(R.string.import_dialog_fragment_own));
			} else {
				if (storeName.equals(SmimeLibrary.getCertificateChecker().getClass().getName())) {
					storeLabel = getString(R.string.import_dialog_fragment_store_label_fmt,
							getString(R.string.import_dialog_fragment_others));
				} else {
					if (storeName.equals(SmimeLibrary.getCertificateStore().getClass().getName())) {
						storeLabel = getString(R.string.import_dialog_fragment_store_label_fmt,
								getString(R.string.import_dialog_fragment_root));
					}
				}
			}
			storeLabel.concat(" " + getSherlockActivity().getString(R.string.import_dialog_fragment_store_label_fmt));

			StringBuilder message = new StringBuilder();
			int titleResourceId = R.string.import_dialog_fragment_title;
			boolean isCertificateKnown = false;
			// Root store only: a self-signed CA gets the root message, and the title changes to
			// the root title.
			if (storeName.equals(SmimeLibrary.getCertificateStore().getClass().getName())) {
				if (CertificateUtils.isCA(certificate) && CertificateUtils.isSelfSigned(certificate)) {
					message.append(getString(R.string.import_dialog_fragment_message_root_fmt, certName.toString(),
							storeLabel));
				} else {
					message.append(getString(R.string.import_dialog_fragment_message_fmt, certName.toString(),
							storeLabel));
				}
				titleResourceId = R.string.import_dialog_fragment_root_title;

				// Only when the system trust store is off, the app trust store is searched for
				// this certificate. A match puts the warning text in front of the message.
				if (!Utils.isSystemTrustStoreEnabled()) {
					TrustedCertStore appTrustStore = (TrustedCertStore) SmimeLibrary.getCertificateStore();
					CertificateSelector holder = new CertificateSelector(certificate);
					isCertificateKnown = appTrustStore.findCertificates(holder).size() > 0;
				}

			} else {
				message.append(getString(R.string.import_dialog_fragment_message_fmt, certName.toString(), storeLabel));
			}

			if (isCertificateKnown) {
				message.insert(0, getString(R.string.warning_this_ca_certificate_is_already_present_in_system_store));
			}

			dialog = DialogBuilder.newBuilder(getActivity()).setTitleTextResource(titleResourceId).setMessageText(message)
					.setContentPadding(Color.RED).setButtonPadding(14)
					.setPositiveButton(getString(R.string.import_dialog_fragment_positive), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picks the import routine by store name; a name that matches none of
							// them imports nothing and only dismisses.
							if (storeName.equals(SmimeLibrary.getCertificateChecker().getClass().getName())) {
								CertificateImportHelper.importOthersCertificate(certificate, pendingListener);
							} else if (storeName.equals(SmimeLibrary.getKeyStore().getClass().getName())) {
								CertificateImportHelper.importOwnCertificate(certificate, pendingListener);
							} else if (storeName.equals(SmimeLibrary.getCertificateStore().getClass().getName())) {
								// Read here, before the thread starts and before dismiss, while
								// the fragment is still attached and can resolve resources.
								final String rootImportFailedMsg = getString(R.string.failed_to_import_root_certificate);
								Thread t = (new Thread(new Runnable() {
									@Override
									public void run() {
										// Holds the lock through the import. If the helper reports
										// through pendingListener, which clears the intent, the
										// waiter still cannot resume until this block ends, so it
										// sees the intent set below.
										synchronized (lock) {
										try {
											boolean importSuccess = CertificateImportHelper.importRootCertificate(certificate,
													pendingListener);

											// A false return leaves the intent as it is; a true
											// one records success and the certificate's common
											// name.
											if (importSuccess) {
												importResultIntent = new Intent();
												importResultIntent.putExtra(
														CertificateImportExtras.EXTRA_ROOT_CERTIFICATE_IMPORTED, true);
												importResultIntent.putExtra(
														CertificateImportExtras.EXTRA_IMPORTED_ROOT_CERTIFICATE_NAME,
														CertificateUtils.getCommonName(certificate));
											}
										} catch (Exception ioe1) {
											// Any exception is reported as a failed root import
											// with the message read earlier.
											importResultIntent = new Intent();
											importResultIntent.putExtra(
													CertificateImportExtras.EXTRA_ROOT_CERTIFICATE_IMPORTED, false);
											importResultIntent
													.putExtra(
															CertificateImportExtras.EXTRA_ERROR_MSG,
															rootImportFailedMsg);
											if (MLog.ERROR)
												MLog.error(MLog.tag(this), "Trust store error", ioe1);
										}
										}
									}
								}));
								t.start();
							}
							// Dismisses at once, without waiting for the import threads.
							dismiss();
						}
					}).setNegativeButton(android.R.string.cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
							// Cancel reports failure with the certificate's common name and no
							// error text.
							pendingListener.onImportResult(false, new String[] { CertificateUtils.getCommonName(certificate) }, null);
						}
					}).create();

		} catch (Exception e) {
			// Any failure while building the normal dialog shows an import-failed dialog instead,
			// whose cancel button reports failure the same way.
			MLog.error(MLog.tag(this), "Failed to create cert import dialog", e);
			dialog = DialogBuilder.newBuilder(getActivity()).setTitleTextResource(R.string.cert_3rd_import_failed)
					.setMessageTextResource(R.string.cert_3rd_import_failed_message)
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							CertificateImportConfirmationDialogFragment.this.dismiss();
							pendingListener.onImportResult(false, new String[] { CertificateUtils.getCommonName(certificate) }, null);
						}
					}).create();
		}

		return dialog;
	}

	/**
	 * Parsed from the argument bytes in onCreateDialog and used by the button handlers.
	 */
	X509CertificateHolder certificate;
	String storeName;
	/**
	 * Created in onCreateDialog; both buttons and the import helpers report through it.
	 */
	CertificateImportResultListener pendingListener;

}
