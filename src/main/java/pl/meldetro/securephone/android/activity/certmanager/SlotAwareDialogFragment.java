package pl.meldetro.securephone.android.activity.certmanager;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreEntry;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;

/**
 * A dialog about one slot. Only the slot's name goes into the arguments; the slot is found again
 * among the key store manager's slots, so a recreated dialog still has it.
 */
public class SlotAwareDialogFragment extends SherlockDialogFragment {

    /** The common name of the slot's certificate, or the slot's name while it holds none. */
    protected String certificateName;

    static SherlockDialogFragment createSlotDialog(KeyStoreEntry keyStore, Class<? extends SlotAwareDialogFragment> type) {
        return createSlotDialog(keyStore, false, type);
    }

    static SherlockDialogFragment createSlotDialog(KeyStoreEntry keyStore, boolean preExport,
                                                   Class<? extends SlotAwareDialogFragment> type) {
        SlotAwareDialogFragment fragment;
        try {
            fragment = type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
        Bundle args = new Bundle();
        args.putString("slotName", keyStore.getSlot().getName());
        args.putBoolean("preExport", preExport);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        certificateName = getArguments().getString("slotName");
        try {
            certificateName = CertificateUtils.getCommonName(getKeyStore().getCertificate());
        } catch (Exception e) {
            // a slot without a certificate keeps its own name
        }
    }

    SlotKeystore getKeyStore() {
        String slotName = getArguments().getString("slotName");
        for (SlotKeystore keystore : SmimeLibrary.getKeyStoreManager().getKeystores()) {
            if (keystore.getSlot().getName().equals(slotName)) {
                return keystore;
            }
        }
        return null;
    }
}
