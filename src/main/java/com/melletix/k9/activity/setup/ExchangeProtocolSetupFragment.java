/*
 * Setup step in which the user picks one of the account's supported protocol versions from radio
 * buttons. onViewCreated takes the account from the host SetupListener, builds one button for each
 * recognised version in its comma-separated list and checks the current version. On next,
 * saveProtocol compares the checked version with the current one. Only when they differ does it
 * show the confirmation dialog fragment, which performs the wipe and starts the checking step; an
 * unchanged choice does nothing here.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melletix.k9.Account;

import pl.meldetro.securemail.R;

public class ExchangeProtocolSetupFragment extends SetupFragment implements View.OnClickListener {

    private SetupListener setupListener;
    private Account account;

    private RadioGroup protocolGroup;
    private Button nextButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.setupListener = (SetupListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_setup_exchange_protocol, null);

        getSherlockActivity().getSupportActionBar().setTitle(R.string.account_setup_exchange_protocol_title);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.account = setupListener.getAccount();

        protocolGroup = (RadioGroup) view.findViewById(R.id.account_setup_exchange_protocol_supported);
        nextButton = (Button) view.findViewById(R.id.account_setup_next);

        // one radio button per supported protocol version reported for the account
        for (String protocolVersion : account.getSupportedExchangeProtocolVersions().split(",")) {
            // Double.valueOf trims and parses each entry; a blank or non-numeric entry throws
            // NumberFormatException, and values outside the five recognised versions are skipped.
            if (isSupportedVersion(Double.valueOf(protocolVersion))) {
                RadioButton protocolVersionRadioButton = new RadioButton(getActivity());

                protocolVersionRadioButton.setText(versionLabel(Double.valueOf(protocolVersion)));
                // The tag keeps the raw text, which is later matched against Double.toString of
                // the current version, so the list must hold entries such as "12.0" and not "12".
                protocolVersionRadioButton.setTag(protocolVersion);

                protocolGroup.addView(protocolVersionRadioButton);
            }
        }

        // The current version must be among the added buttons; with no match, findViewWithTag
        // returns null and getId throws NullPointerException.
        protocolGroup.check(protocolGroup.findViewWithTag(Double.toString(account.getExchangeProtocolVersion()))
                .getId());

        nextButton.setOnClickListener(this);
    }

    /**
     * For 12.1 this builds "12.1 - " followed by the exchange string and " 2007 SP1"; a version
     * outside the five-way chain yields an empty label.
     */
    private CharSequence versionLabel(double protocolVersion) {
        StringBuilder versionLabel = new StringBuilder(String.valueOf(protocolVersion));
        versionLabel.append(" - ").append(getString(R.string.exchange)).append(" ");
        return (protocolVersion == 2.5) ? versionLabel.append("2003").toString() : (protocolVersion == 12) ? versionLabel
                .append("2007").toString() : (protocolVersion == 12.1) ? versionLabel.append("2007 SP1").toString()
                : (protocolVersion == 14) ? versionLabel.append("2010").toString() : (protocolVersion == 14.1) ? versionLabel
                        .append("2010 SP1").toString() : "";
    }

    /**
     * Exact double comparisons hold because parsed entries and these literals come from the same
     * decimal text: for example, "12.1" parses to the same double as 12.1.
     */
    private boolean isSupportedVersion(double protocolVersion) {
        return (protocolVersion == 2.5) || (protocolVersion == 12) || (protocolVersion == 12.1) || (protocolVersion == 14)
                || (protocolVersion == 14.1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_setup_next:
                saveProtocol();
                break;
            default:
                break;
        }
    }

    private void saveProtocol() {
        // Reads the checked button's tag; with nothing checked, the id is -1, findViewById returns
        // null and this line throws.
        double protocolVersion = Double.valueOf((String) protocolGroup.findViewById(protocolGroup.getCheckedRadioButtonId()).getTag());

        // The new version reaches the dialog fragment only through its arguments bundle.
        if (protocolVersion != account.getExchangeProtocolVersion()) {
            ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment dialogFragment = new ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment();

            Bundle arguments = new Bundle();
            arguments.putDouble("extra_dialog_protocol_version", protocolVersion);

            dialogFragment.setArguments(arguments);
            dialogFragment.show(getFragmentManager(), "dialog_exchange_protocol");
        }
    }

    /**
     * Results are not handled by this step.
     */
    @Override
    public void onSetupResult(int resultCode, Bundle data) {
    }

}
