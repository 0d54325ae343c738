package com.melletix.k9.activity.setup;

import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.activity.setup.SetupActivity.AccountType;
import com.melletix.k9.activity.setup.SetupActivity.Provider;
import com.melletix.k9.activity.setup.SetupActivity.SetupMode;

import java.util.Map;

/**
 * Implemented by the activity hosting the setup fragments; the fragments cast their activity to
 * it to share the account being set up and to move between steps.
 */
public interface SetupListener {

    /**
     * The setup steps. The type travels between fragments and activities as its ordinal, so the
     * order of the constants must not change; ordinal 0 (BASIC) is the default.
     */
    enum TransactionType {
        BASIC, INCOMING, OUTGOING, CHECKING, EXCHANGE_PROTOCOL, OAUTH
    }

    void goToStep(int step, Bundle extras);

    void setStep(int step);

    TransactionType getTransactionType();

    boolean isValid();

    boolean isComplete();

    void setNavigationEnabled(boolean enabled);

    SetupMode getSetupMode();

    Account getAccount();

    void setAccount(Account account);

    /** Shows the step named by the bundle's "extra_transaction_type" ordinal. */
    void restoreState(Bundle bundle);

    Map<AccountType, Provider> getProviders(SetupMode setupMode, String domain);

    void setProvider(Provider provider);

    Provider getProvider();
}
