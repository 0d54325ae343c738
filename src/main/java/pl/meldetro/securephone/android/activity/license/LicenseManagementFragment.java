/*
 * Builds the licence screen in code: a status line and three buttons in a vertical layout, all
 * handled by this fragment's onClick. Each resume asks the LicenseController for licence info and
 * shows either the expiry date or the no-licence text. Activate starts the activation screen with
 * an action string, deactivate shows the remote deactivation dialog, and buy starts
 * BuyLicenceActivity with every LicenseProduct name. open is the static entry point that starts a
 * given screen and records its parent.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.LicenseInfo;

/**
 * The licence held, with ways to get one: enter an activation code, deactivate remotely, or buy.
 */
public class LicenseManagementFragment extends SherlockFragment implements View.OnClickListener {

    /**
     * Extra holding the class name of the screen to go back to, as set by open.
     */
    static final String EXTRA_PARENT = "extra_parent";

    private TextView statusView;
    private Button activateButton, deactivateButton, buyButton;

    /** Opens the licence management screen, going back to parent; finishes the caller if asked. */
    public static void open(Activity activity, boolean finishCaller, Class<?> parent, Class<?> screen) {
        // The parent's full class name is what goes into the extra.
        activity.startActivity(new Intent(activity, screen).putExtra(EXTRA_PARENT, parent.getName()));
        if (finishCaller) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(getActivity());
        statusView.setId(R.id.license_management_status);
        layout.addView(statusView);
        activateButton = addButton(layout, R.id.license_management_activate, StringIds.license_activate);
        deactivateButton = addButton(layout, R.id.license_management_deactivate, StringIds.license_deactivate);
        buyButton = addButton(layout, R.id.license_management_buy, R.string.license_purchase_button_buy);
        return layout;
    }

    /**
     * Makes a button with the given id and text, routes its clicks to this fragment and appends it
     * below the views already added.
     */
    private Button addButton(LinearLayout layout, int id, int textResId) {
        Button button = new Button(getActivity());
        button.setId(id);
        button.setText(textResId);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a licence change made on the activation or buy screens shows
        // when the user returns.
        LicenseInfo info = LicenseController.getInstance(getActivity()).getLicenseInfo(new ClientInfo(0));
        // For a valid licence, getExpiresAt is taken as milliseconds for Date and formatted in the
        // default locale's date style.
        statusView.setText(info.isValid()
                ? getString(R.string.license_status_valid, DateFormat.getDateInstance().format(new Date(info.getExpiresAt())))
                : getString(R.string.license_status_none));
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields set in onCreateView.
        if (v == activateButton) {
            LicenseActivationActivity.start(getActivity(),
                    "pl.meldetro.securephone.android.activity.license.LicenseActivationActivity.ACTION_ACTIVATE");
        } else if (v == deactivateButton) {
            new RemoteDeactivationDialogFragment().show(getFragmentManager(), "remoteDeactivationDialogFragment");
        } else if (v == buyButton) {
            // Every product's enum name goes into a string list extra, in declaration order.
            ArrayList<String> products = new ArrayList<String>();
            for (LicenseProduct product : LicenseProduct.values()) {
                products.add(product.name());
            }
            startActivity(new Intent(getActivity(), BuyLicenceActivity.class)
                    .putStringArrayListExtra("extra_license_products", products));
        }
    }
}
