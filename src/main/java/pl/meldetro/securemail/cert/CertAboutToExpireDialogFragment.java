/*
 * Shows a warning dialog for certificates nearing expiry, built from the RenewHolder array stored
 * under the "certs" argument. The array length picks the wording: exactly one entry keeps the
 * layout's message and a renew label, while any other count gets the go label, and counts above
 * one also get the plural message. The positive button hands the same array to
 * CertRenewClickListener.
 */
package pl.meldetro.securemail.cert;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.Serializable;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DismissingClickListener;

@Deprecated
public class CertAboutToExpireDialogFragment extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment needs a "certs" argument holding a RenewHolder array; without one, holders
        // is null and the length check below throws. An empty array keeps the default message and
        // gets the go label.
        final RenewHolder[] holders = (RenewHolder[]) getArguments().getSerializable("certs");
        View view = View.inflate(getActivity(), R.layout.cert_expiring_dialog, null);
        if (holders.length > 1) {
            ((TextView) view.findViewById(R.id.cert_expiring_message)).setText(R.string.cert_about_to_expire_message_many);
        }
        return DialogBuilder.newBuilder(getActivity()).setTitleTextResource(R.string.cert_about_to_expire_title).setContentView(view)
                .setPositiveButton(holders.length == 1 ? R.string.cert_about_to_expire_renew : R.string.cert_about_to_expire_go,
                        new CertRenewClickListener(this, holders))
                        .setNegativeButton(R.string.cert_about_to_expire_later, new DismissingClickListener(this)).create();
    }

    /**
     * Serializable so the array can travel in the argument Bundle; its fields are package-private
     * so the click listener can read them.
     */
    static class RenewHolder implements Serializable {
        String email;
        String slotUniqueName;
        String slotFriendlyName;
        long daysLeft;

        private RenewHolder() {
        }
    }
}
