/*
 * Feeds recipient autocomplete by merging matches for the typed text into one cursor: device
 * contacts, a local contact cache and, for Exchange accounts, an Exchange cache plus a remote
 * store search. Each row shows a name, an address and a certificate-status icon. The filter calls
 * runQueryOnBackgroundThread off the UI thread. Row binding asks CertStatusManager for the icon,
 * which starts one background validation per address and later updates the icon on the UI thread.
 * close releases the cursor, the contact cache and the validation threads.
 */
package com.melletix.k9;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.melletix.k9.helper.ContactCacheHelper;
import com.melletix.k9.helper.Contacts;
import com.melletix.k9.helper.EasContactCacheHelper;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.EasStore;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.crypto.ocsp.ValidationStatus;
import pl.meldetro.securephone.android.util.BestCertificateComparator;
import pl.meldetro.securephone.remote.filter.EmailAddressFilterInfo;
import pl.meldetro.securephone.remote.smimelib.FilterInfoSelector;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateChecks;

/**
 * This adapter is not tied to TextView. Instead, it is connected to a TextView by calling
 * {@link AutoCompleteTextView#setAdapter(Filterable)} method.
 */
public class EmailAddressAdapter extends ResourceCursorAdapter {
    private Contacts mContacts;
    private Account mAccount;
    /**
     * Shared by all rows, so each address is validated once per adapter until close clears the
     * cached tasks.
     */
    private CertStatusManager certStatusManager;
    private Activity activity;
    /**
     * When false, rows hide the certificate icon and no validation is started for them.
     */
    private boolean showCertStatus = true;
    private ContactCacheHelper contactCacheHelper;
    /**
     * Stays null for non-Exchange accounts or when the local store cannot be opened; a null here
     * makes the query skip both Exchange sources.
     */
    private EasContactCacheHelper easContactCacheHelper;

    /**
     * This is the main interface to this adapter.
     * @param activity An activity that runs this adapter.
     * @param account An account to get Exchange search.
     */
    public EmailAddressAdapter(Activity activity, Account account) {
        // Starts with no cursor; the first filter run supplies one.
        super(activity,
                R.layout.recipient_dropdown_item,
                /* cursor= */ null);
        this.mContacts = Contacts.getInstance(activity);
        this.activity = activity;
        this.mAccount = account;

        contactCacheHelper = new ContactCacheHelper(activity);

        if (mAccount.isEasAccount()) { // if exchange
            try {
                // On failure the adapter keeps working, just without the Exchange sources.
                easContactCacheHelper = new EasContactCacheHelper(mAccount.getLocalStore().getDatabase());
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }

        certStatusManager = new CertStatusManager(activity);
    }

    /* Text that is put into the text field when an item is picked from the dropdown. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        return formatAddress(cursor);
    }

    /**
     * used to format name and address
     */
    public final String formatAddress(Cursor cursor) {
        // The email stands in for a missing name, so a contact with no name is formatted with its
        // address as both name and address; a row with no email yields an empty string.
        String name = mContacts.getName(cursor) == null ? mContacts.getEmail(cursor) : mContacts.getName(cursor);
        String address = mContacts.getEmail(cursor);
        if (address == null) {
            return ""; // No address, nothing to format
        }
        return new Address(address, name).toString();
    }

    /**
     * Fills the name and address views, using the email as the name when the contact has none,
     * then either requests the certificate icon for that email or hides it.
     */
    private void bindItem(View view, Cursor cursor, boolean newView) {
        TextView name = (TextView) view.findViewById(R.id.text1);
        TextView address = (TextView) view.findViewById(R.id.text2);
        ImageView certIcon = (ImageView) view.findViewById(R.id.imageView1);

        String nameText = mContacts.getName(cursor);
        String emailText = mContacts.getEmail(cursor);

        name.setText(nameText == null ? mContacts.getEmail(cursor) : nameText);
        address.setText(mContacts.getEmail(cursor));
        if (showCertStatus) certStatusManager.showStatus(emailText, certIcon);
        else certIcon.setVisibility(View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        // Binds right after inflation, so a freshly built row never shows empty fields.
        bindItem(view, cursor, true);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaces the base reuse rule: a recycled view is reused only when its tag holds this
        // row's contact name, so rows without a name always get a new view.
        Cursor item = getCursor();
        // Throws if the position is outside the current cursor.
        if (!item.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        //Sameview optimization
        String name = mContacts.getName(item);
        if (convertView == null || name==null || !name.equals(convertView.getTag()))
        {
            convertView = newView(activity, item, parent);
            convertView.setTag(mContacts.getName(item));
        }
        bindView(convertView, activity, item);
        return convertView;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        bindItem(view, cursor, false);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Merge order, and so dropdown order, is device contacts, local cache, Exchange cache,
        // then server results; when the server returns nothing, that last part is left out.
        Cursor phones = null;
        Cursor cacheResult = null;
        Cursor easCacheResult = null;
        // Reopen the contact cache if it is not open
        try {
			// Without a contact cache helper, or after any exception, the method returns null,
			// which the filter treats as no change.
			if (contactCacheHelper != null) {
                if (!contactCacheHelper.isOpen()) {
                    contactCacheHelper.open();
                }
                phones = mContacts.searchContacts(constraint);
                cacheResult = contactCacheHelper.search(constraint);

                if (easContactCacheHelper != null) {
                    easCacheResult = easContactCacheHelper.search(constraint);
                    // The remote search runs synchronously on the filter's worker thread, so its
                    // delay adds to the time before suggestions appear.
                    Cursor serverResponse = ((EasStore)mAccount.getRemoteStore()).search(constraint);
                    if (serverResponse != null) {
                        return new MergeCursor(new Cursor[]{phones, cacheResult, easCacheResult, serverResponse});
                    }
                    return new MergeCursor(new Cursor[]{phones, cacheResult, easCacheResult});
                }
                return new MergeCursor(new Cursor[]{phones, cacheResult});
	        }
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the partial cursors opened before the exception.
            for (Cursor c : new Cursor[]{phones, cacheResult, easCacheResult}) {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter bound to this adapter.
        return new CursorFilter(this);
    }

    /**
     * This must be run in a UI thread.
     */
    public void close() {
        Cursor cursor = getCursor();
        if(cursor != null) {
            cursor.close();
        }
        if(contactCacheHelper != null) {
            contactCacheHelper.close();
        }
        certStatusManager.shutdown();
    }

    public void setShowCertStatus(boolean showCertStatus) {
        this.showCertStatus = showCertStatus;
    }

    /**
     * Manages UI tasks related to fetching certificate status (by selecting icon)
     */
    public static class CertStatusManager {

        /**
         * Created lazily and recreated after shutdown, so the manager can serve rows again after
         * close.
         */
        private ExecutorService executor;
        /**
         * One task per email address; because a task keeps its result, repeated rows for the same
         * address reuse it instead of revalidating.
         */
        private ConcurrentHashMap<String, CertStatusTask> tasks = new ConcurrentHashMap<String, CertStatusTask>();
        Activity activity;

        public ExecutorService getExecutor() {
            if (executor == null || executor.isShutdown()) {
                // At most five validations run at once; further submissions wait in the pool's
                // queue.
                executor = Executors.newFixedThreadPool(5);
            }
            return executor;
        }

        public CertStatusManager(Activity activity) {
            this.activity = activity;
        }

        /**
         * Reuses the address's task or creates one; the task itself decides whether validation
         * must start.
         */
        public void showStatus(String address, ImageView certIcon) {
            CertStatusTask task = tasks.get(address);
            if (task == null) {
                task = new CertStatusTask(address);
                tasks.put(address, task);
            }
            task.display(certIcon);
        }

        /**
         * Clearing the tasks makes later rows revalidate, and shutdownNow interrupts validations
         * still running.
         */
        public void shutdown() {
            tasks.clear();
            if (executor != null) {
                executor.shutdownNow();
            }
        }

        /**
         * task that (possibly) retrieves a certificate for some address and validates it
         */
        public class CertStatusTask {
            private String address;
            /**
             * Both flags are volatile because validated is written on an executor thread while
             * display reads it on the UI thread.
             */
            private volatile boolean validated;
            private volatile boolean validating;

            // components
            private volatile ImageView imageView;
            private volatile ValidationStatus status;

            public CertStatusTask(String address) {
                this.validated = false;
                this.validating = false;
                this.address = address;
            }

            public void display(ImageView certIcon) {
                this.imageView = certIcon;
                // The tag marks which address the icon currently shows, so a late result is drawn
                // only while the view still belongs to this address.
                imageView.setTag(address);
                // Later calls redraw the stored status, either the final one or VALIDATING; only
                // the first call starts a validation.
                if(validated) {
                    applyStatusIcon(certIcon, status);
                } else if(validating) {
                    applyStatusIcon(certIcon, status);
                } else {
                    validating = true;
                    status = ValidationStatus.VALIDATING;
                    applyStatusIcon(certIcon, status);
                    startValidation();
                }
            }

            private void startValidation() {
                getExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        validate();
                    }
                });
            }

            /**
             * Runs on an executor thread; any exception, including from the certificate lookup,
             * ends as UNKNOWN.
             */
            final void validate() {
                try {
                    X509CertificateHolder certificate = findCertificate(address);
                    if(certificate != null) {
                        status = checkStatus(certificate);
                    } else {
                        status = ValidationStatus.NO_CERT;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    status = ValidationStatus.UNKNOWN;
                }
                // Set before the UI update, so a display call made in between shows the final
                // status.
                validated = true;
                updateView(imageView, status);
            }

            /**
             * ImageView may only be changed on the UI thread, so the update is posted there;
             * applyStatusIcon then drops it if the view was rebound to another address.
             */
            private void updateView(final ImageView view, final ValidationStatus status) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyStatusIcon(view, status);
                    }
                });
            }

            /**
             * Searches the certificate checker first and falls back to the key store only when
             * that finds nothing. Among the matches it returns the greatest under
             * BestCertificateComparator, or null when both searches are empty.
             */
            private X509CertificateHolder findCertificate(String address) {
                EmailAddressFilterInfo filterInfo = new EmailAddressFilterInfo(address);
                FilterInfoSelector selector = new FilterInfoSelector(filterInfo);
                Collection certs = SmimeLibrary.getCertificateChecker().findCertificates(selector);
                if(certs.isEmpty()) {
                    certs = SmimeLibrary.getKeyStore().findCertificates(selector);
                }
                if(certs.isEmpty()) {
                    return null;
                }
                Collection<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
                // Copies the untyped collection into a typed list so Collections.max can apply the
                // comparator.
                java.util.Iterator iter = certs.iterator();
                while(iter.hasNext()) {
                    certList.add((X509CertificateHolder)iter.next());
                }
                return Collections.max(certList, new BestCertificateComparator(SmimeLibrary.getCertificateBuilder()));
            }

            private ValidationStatus checkStatus(X509CertificateHolder certificate) {
                // When the feature is enabled but the license is not valid, no check is made and
                // the status is UNKNOWN.
                if(SmimeLibrary.isFeatureEnabled() && (!SmimeLibrary.getLicenseInfo().isValid())) {
                    return ValidationStatus.UNKNOWN;
                }

                // The full check runs only when now is within the validity dates; any other
                // time gives EXPIRED.
                Date validationTime = new Date();
                if(!validationTime.after(certificate.getNotAfter()) &&
                        !validationTime.before(certificate.getNotBefore())) {
                    return CertificateChecks.getValidationStatus(SmimeLibrary.getCertificateBuilder().createCertificate(
                            certificate, null, validationTime.getTime(),
                            true,
                            false
                    ));
                } else {
                    return ValidationStatus.EXPIRED;
                }
            }

            /**
             * Does nothing unless the icon's tag still equals this task's address, which keeps a
             * late result off a recycled row. A null status, NO_CERT and any status not listed all
             * show the no-certificate icon.
             */
            final void applyStatusIcon(ImageView certIcon, ValidationStatus status) {
                String tag = (String)certIcon.getTag();
                if(!address.equals(tag)) {
                    return;
                }
                int certIconId;
                if(status != null) {
                    switch(status) {
                        case OK:
                            certIconId = R.drawable.ic_message_view_cert_ok;
                            break;
                        case EXPIRED:
                            certIconId = R.drawable.ic_message_view_cert_expired;
                            break;
                        case REVOKED:
                            certIconId = R.drawable.ic_message_view_cert_revoked;
                            break;
                        case UNKNOWN:
                            certIconId = R.drawable.ic_message_view_cert_unknown;
                            break;
                        case VALIDATING:
                            certIconId = R.drawable.ic_message_view_cert_check;
                            break;
                        case WARNING:
                            certIconId = R.drawable.ic_message_view_cert_warning;
                            break;
                        case NO_CERT:
                            certIconId = R.drawable.ic_message_view_cert_nocert;
                            break;
                        default:
                            certIconId = R.drawable.ic_message_view_cert_nocert;
                            break;
                    }
                } else {
                    certIconId = R.drawable.ic_message_view_cert_nocert;
                }
                certIcon.setImageResource(certIconId);
            }

        }
    }
}
