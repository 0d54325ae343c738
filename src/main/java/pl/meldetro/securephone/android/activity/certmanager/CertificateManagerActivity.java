/*
 * Lists every slot of the library's key store manager with its certificate and a status icon, and
 * acts on a tapped row or a menu choice. Each resume calls refresh, which reads every slot,
 * refills the adapter and starts a background status check. That check reports into the shared
 * statuses map, which SlotAdapter reads whenever a row is drawn. The wipe path walks the slots on
 * a worker thread and then goes back to the main thread to show the confirmation dialog.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;
import pl.meldetro.securephone.android.activity.wizard.backup.SoftwareKeystoreBackupActivity;
import pl.meldetro.securephone.android.crypto.ocsp.CertificateStatusCheckingAsyncTask;
import pl.meldetro.securephone.android.crypto.ocsp.OnCertificateValidationStatusChangeListener;
import pl.meldetro.securephone.android.crypto.ocsp.ValidationStatus;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;
import pl.meldetro.securephone.android.activity.wizard.backup.SoftwareKeystoreRestoreActivity;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;

/**
 * The key store's slots, each with the certificate it holds and its status (dates, chain and, from
 * its issuer, revocation). A slot with a certificate is exported on a tap, an empty one is set up
 * on the new slot screen; the menu backs the software key store up, restores it, or wipes it.
 */
public class CertificateManagerActivity extends MESherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * These are the menu item ids that onOptionsItemSelected switches on, so they must stay
     * distinct; any other id goes to the superclass.
     */
    private static final int MENU_BACKUP = 1;
    private static final int MENU_RESTORE = 2;
    private static final int MENU_WIPE = 3;

    private ArrayAdapter<SlotModel> adapter;
    /**
     * Holds the statuses reported so far, keyed by certificate. The status task's callback writes
     * it and SlotAdapter.getView reads it. A certificate with no entry yet is drawn without an
     * icon.
     */
    private final Map<X509CertificateHolder, ValidationStatus> statuses = new HashMap<X509CertificateHolder, ValidationStatus>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_manager);
        adapter = new SlotAdapter(this);
        ListView list = (ListView) findViewById(R.id.certificate_manager_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume re-reads the slots after returning from any other screen,
        // such as backup, restore or slot setup.
        refresh();
    }

    /**
     * Reads the slots again: a slot that cannot be read is shown as holding no certificate.
     */
    void refresh() {
        List<SlotModel> models = new ArrayList<SlotModel>();
        List<X509CertificateHolder> certificates = new ArrayList<X509CertificateHolder>();
        // Each slot becomes one row, in the manager's order, with its issue status starting as
        // SlotModel$CertificateIssueStatus.STATUS_UNKNOWN. Only slots that returned a certificate
        // go on to the status check.
        for (SlotKeystore keystore : SmimeLibrary.getKeyStoreManager().getKeystores()) {
            X509CertificateHolder certificate = null;
            // If the read throws, certificate stays null, so the row shows as empty and a tap on
            // it opens new slot setup instead of export.
            try {
                certificate = keystore.getInitializationState();
            } catch (Exception e) {
                // unreadable: no certificate to show
            }
            models.add(new SlotModel(keystore, keystore.getSlot().getName(), certificate,
                    SlotModel$CertificateIssueStatus.STATUS_UNKNOWN));
            if (certificate != null) {
                certificates.add(certificate);
            }
        }
        // The adapter is emptied before the rows are added, so repeated refreshes never duplicate
        // rows.
        adapter.clear();
        for (SlotModel model : models) {
            adapter.add(model);
        }
        // Old statuses are dropped before the new check starts, so rows lose their icons until
        // fresh results arrive.
        statuses.clear();
        new CertificateStatusCheckingAsyncTask(new OnCertificateValidationStatusChangeListener() {
            @Override
            public void onValidationStatusChanged(X509CertificateHolder certificate, ValidationStatus status) {
                // Each result is stored and the list is redrawn, so icons appear one by one as the
                // checks report.
                statuses.put(certificate, status);
                adapter.notifyDataSetChanged();
            }
        }, true).execute(certificates.toArray(new X509CertificateHolder[certificates.size()]));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SlotModel model = adapter.getItem(position);
        // This follows what refresh recorded. A row with a certificate opens the export dialog for
        // its key store. A row without one, including an unreadable slot, opens new slot setup.
        if (model.getCertificateHolder() != null) {
            ExportCertificateDialogFragment.newInstance(model.getKeyStore(), false).show(getSupportFragmentManager(), "export");
        } else {
            startActivity(SecurePhoneHelper.createAddNewSlotIntent(null));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_BACKUP, Menu.NONE, R.string.certificate_manager_backup);
        menu.add(Menu.NONE, MENU_RESTORE, Menu.NONE, R.string.certificate_manager_restore);
        menu.add(Menu.NONE, MENU_WIPE, Menu.NONE, R.string.certificate_manager_wipe);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // FLAG_ACTIVITY_CLEAR_TOP makes this intent bring back the existing instance of this
        // screen and close the screens above it, instead of stacking a second copy. The intent is
        // handed to the backup and restore screens.
        Intent back = new Intent(this, CertificateManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (item.getItemId()) {
            case MENU_BACKUP:
                SoftwareKeystoreBackupActivity.start(this, back);
                return true;
            case MENU_RESTORE:
                SoftwareKeystoreRestoreActivity.start(this, back);
                return true;
            case MENU_WIPE:
                wipe();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers to export each certificate before the wipe takes it, one after another off the main
     * thread, then asks to confirm the wipe.
     */
    private void wipe() {
        // The rows are copied on the main thread first, so the worker thread works from a fixed
        // list and never reads the adapter, which a refresh may change meanwhile.
        final List<SlotModel> models = new ArrayList<SlotModel>();
        for (int i = 0; i < adapter.getCount(); i++) {
            models.add(adapter.getItem(i));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (SlotModel model : models) {
                    if (model.getCertificateHolder() != null) {
                        PreExportCertificateDialogFragment.showAndWait(model.getKeyStore(), CertificateManagerActivity.this);
                    }
                }
                // Fragments are shown from the main thread, so the confirmation dialog is posted
                // there after the loop over the slots has ended.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KeyStoreWipeConfirmationDialogFragment.newInstance().show(getSupportFragmentManager(), "wipe");
                    }
                });
            }
        }).start();
    }

    private class SlotAdapter extends ArrayAdapter<SlotModel> {

        SlotAdapter(Context context) {
            // Rows use the platform's two-line layout. The base class fills text1 from the model's
            // toString, and getView then overwrites it with the slot name.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SlotModel model = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(model.getSlotName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(model.getCertificateHolder() == null
                    ? getContext().getString(R.string.certificate_manager_empty_slot)
                    : CertificateUtils.getCommonName(model.getCertificateHolder()));
            // An empty slot never gets an icon, and passing 0 as a drawable id leaves that side
            // without a drawable.
            ValidationStatus status = model.getCertificateHolder() == null ? null : statuses.get(model.getCertificateHolder());
            ((TextView) view.findViewById(android.R.id.text2)).setCompoundDrawablesWithIntrinsicBounds(
                    status == null ? 0 : status.getIcon(), 0, 0, 0);
            return view;
        }
    }
}
