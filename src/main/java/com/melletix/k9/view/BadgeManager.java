/*
 * Keeps a message's email badges as a stack and pushes state updates to them when a badge's email,
 * the S/MIME mode or the license changes. Certificates reach badges by two paths: an asynchronous
 * status check, and a background download from the enrollment service. A shared fair semaphore
 * limits those downloads to three at once. Background results are posted to the activity's UI
 * thread before they touch badges or show toasts. The manager also collects badges without
 * certificates, pairs emails with certificates, and adds addresses to the contact cache or opens
 * the system contact editor.
 */
package com.melletix.k9.view;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.ContactCacheHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.android.crypto.ocsp.CertificateStatusCheckingAsyncTask;
import pl.meldetro.securephone.android.crypto.ocsp.OnCertificateValidationStatusChangeListener;
import pl.meldetro.securephone.android.crypto.ocsp.ValidationStatus;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.smime.SecurityModeListener;

public class BadgeManager extends Stack<Badge> implements
        Badge.OnBadgeChangedListener, SecurityModeListener {

	
	private static final long serialVersionUID = 6598248559929724662L;
	/**
	 * The account's own email, passed as the second argument of fetchCertificate next to the
	 * badge's email.
	 */
	String email;
	/**
	 * Only onLicenseChanged writes this field; onSMIMEMessageModeChange passes its own local flag
	 * to the badges.
	 */
	private boolean smimeEnabled;
    CertificateChecker ocs = SmimeLibrary.getCertificateChecker();
    Activity activity;
    ContactCacheHelper helper;
    
    /**
     * Three permits, granted in request order, so at most three enrollment downloads run at once.
     */
    final Semaphore available = new Semaphore(3, true);
    
	public ContactCacheHelper getHelper() {
		return helper;
	}

	public boolean isSmimeEnabled() {
		return smimeEnabled;
	}

	public BadgeManager(Activity activity, String email,
             boolean smimeEnabled, ContactCacheHelper helper) {
		this.email = email;
		this.smimeEnabled = smimeEnabled;
		this.activity = activity;
		this.helper = helper;
	}

	/**
	 * Registers this manager as the badge's listener before stacking it. Badges added through
	 * other Vector methods such as add are not registered.
	 */
	public Badge push(Badge b) {
		b.setOnBadgeChangedListener(this);
		return super.push(b);
	}

    /**
     * Linear scan. Badges with a null email never match, and a null argument matches nothing.
     */
    public boolean containsEmail(String emailToPush) {
        for (Badge badge : this) {
            if (badge.getEmail() != null
                    && badge.getEmail().equals(emailToPush))
                return true;
        }
        return false;
    }

    /**
     * Runs the status check off the caller's thread for one certificate, and the listener writes
     * each reported status straight onto the badge.
     */
    public void checkCertificateStatus(final Badge badge,
            final X509CertificateHolder certificate) {
        CertificateStatusCheckingAsyncTask certChecking = new CertificateStatusCheckingAsyncTask(
                new OnCertificateValidationStatusChangeListener() {
                    @Override
                    public void onValidationStatusChanged(
                            X509CertificateHolder certificate,
                            ValidationStatus status) {
                        badge.setValidationStatus(status);
                    }
                }, false);
        certChecking.execute(new X509CertificateHolder[]{certificate});
    }

	void downloadCertFromEnrollment(final Badge badge) {
		// Progress is shown before the worker starts. Each outcome below either sets the
		// certificate or hides the progress.
		badge.showDownloadProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
                    // Blocks while three downloads are in flight. If the wait is interrupted, the
                    // trace is printed and the download goes ahead anyway.
                    available.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				try {
					X509CertificateHolder certificate = null;
					// The cast expects the remote provider type. Any other type throws
					// ClassCastException, which the catch below turns into the failure toast.
					RemoteAndroidConfigurationProvider remote = (RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance();
					// With enrollment disabled, certificate stays null and the not-present toast
					// is shown.
					if (remote.isEnrollmentEnabled()) {
						byte[] certBytes = remote.getEnrollmentClient().fetchCertificate(
								badge.getEmail(), email);
						// Null bytes lead to the not-present path. Non-null bytes are parsed as an
						// encoded certificate, and a parse error goes to the catch.
						if (certBytes != null)
							certificate = new X509CertificateHolder(
									certBytes);
					}
					// Final copy so the UI-thread runnable can capture it.
					final X509CertificateHolder cert = certificate;
					if (certificate != null) {
						activity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										badge.setCertificate(cert);
										Toast.makeText(
												activity,
												R.string.certificate_download_successful,
												100).show();
									}
								});
						
					} else
						activity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										badge.hideDownloadProgress();
										Toast.makeText(
												activity,
												R.string.certificate_download_notpresent,
												100).show();
									}
								});
				} catch (Exception e) {
					// Failures from the provider cast, the fetch or the parsing all end here. The
					// UI is updated first and the error is logged after.
					activity
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									badge.hideDownloadProgress();
									Toast.makeText(
											activity,
											R.string.certificate_download_failed,
											100).show();
								}
							});
					MLog.error(MLog
							.getTag(BadgeManager.class),
							"Error on fetching certificate from repository",
							e);
				}
				// Reached after success and after any caught Exception, so the permit is returned
				// in both cases.
				available.release();
			}
		}).start();
	}

	/**
	 * Called by a badge whose email changed. It refreshes that badge with its own S/MIME flag and
	 * newlyEnabled set to true, then adds the new address to the contact cache.
	 */
	public void onBadgeEmailChanged(Badge badge) {
		badge.updateState(badge.isSmimeEnabled(), true);
		addNewContactsToCache(badge.getEmail());
	}

	@Override
	public void onSMIMEMessageModeChange(int oldMode, int newMode) {
		// Modes 2 and above count as S/MIME on. newlyEnabled is true only when the mode crosses up
		// from below 2: 1→2 gives true, 2→3 gives false, and 3→1 gives smimeEnabled false. The
		// local smimeEnabled shadows the field and leaves it unchanged.
		boolean newlyEnabled = oldMode < 2
				&& newMode >= 2;
		boolean smimeEnabled = newMode >= 2;
		updateAllBadges(smimeEnabled, newlyEnabled);
	}

	private void updateAllBadges(boolean smimeEnabled,
	                             boolean newlyEnabled) {
		for (Badge b : this)
			b.updateState(smimeEnabled,
			        newlyEnabled);
	}

	/**
	 * Synchronized on the manager, the same lock the Vector methods use, so the join is not
	 * interleaved with other synchronized stack operations. Badges are joined with ", ".
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		Iterator<Badge> iterator = iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next().toString());
			if (iterator.hasNext())
				sb.append(", ");
		}
		return sb.toString();
	}

    /**
     * Returns a new list in stack order, from the bottom up.
     */
    public List<Badge> getBadgesWithNoCerts() {
        List<Badge> result = new ArrayList<Badge>();
        for (Badge badge : this) {
            if (!badge.hasCertificate()) result.add(badge);
        }
        return result;
    }

    /**
     * Puts the badge just before the last occurrence of toRemove into edit mode. It returns false
     * when toRemove is absent (index -1) or at the bottom (index 0). For example, with toRemove at
     * index 2, the badge at index 1 is edited. The second test only assigns previousIndex, since
     * removeIndex > 0 already makes it non-negative.
     */
    public boolean editPrevious(final Badge toRemove) {
        int removeIndex;
        int previousIndex;
        if ((removeIndex = this.lastIndexOf(toRemove)) > 0
                && (previousIndex = removeIndex - 1) >= 0) {
            Badge previous = this.get(previousIndex);
            previous.edit();
            return true;
        }
        return false;
    }

    public List<BadgeManager$EmailAndCert> getCerts() {
        ArrayList<BadgeManager$EmailAndCert> list = new ArrayList<BadgeManager$EmailAndCert>();
        for (Badge badge : this) {
            // A holder is made for every badge but added only when the badge has a certificate, so
            // the list can be shorter than the stack.
            BadgeManager$EmailAndCert emailAndCert = new BadgeManager$EmailAndCert(this);
            if (badge.getCertificate() != null) {
                emailAndCert.certificate = badge.getCertificate();
                emailAndCert.email = badge.getEmail();
                list.add(emailAndCert);
            }
        }
        return list;
    }

    /**
     * Refreshes contact info of current badges on the UI thread.<br/>
     * <b>Warning: method is NOT synchronized and not thread
     * safe</b>
     */
    public void onContactBadges() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Badge b : BadgeManager.this) {
                    b.updateContact(null, helper);
                }
            }
        });
    }

    public void addContactFromBadge(final Badge badge) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Opens the system editor for a new contact, with the badge's address prefilled as its
        // email.
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                badge.getAddress()
                        .toString());
        // Request code 7 is the value the activity's onActivityResult receives for this request.
        activity.startActivityForResult(intent, 7);
    }

    public void addNewContactsToCache(String email) {
        helper.addContact(email);
    }

    /**
     * Stores the license validity, then refreshes every badge as if S/MIME had just been turned
     * on, whatever the validity.
     */
    public void onLicenseChanged(LicenseInfo licenseInfo) {
        smimeEnabled = licenseInfo.isValid();
        updateAllBadges(true, true);
    }

}
