/*
 * Gives empty bodies for the SetupListener callbacks it overrides, so a subclass activity only
 * overrides the ones it uses. Each void method does nothing, each object getter returns null, and
 * isValid and isComplete both return false.
 */
package com.melletix.k9.activity.setup;

import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.setup.SetupActivity.AccountType;
import com.melletix.k9.activity.setup.SetupActivity.Provider;
import com.melletix.k9.activity.setup.SetupActivity.SetupMode;

import java.util.Map;

public abstract class AbstractSetupActivity extends K9Activity implements SetupListener
{
	@Override
	public void goToStep(int step, Bundle extras) {

	}

	@Override
	public void setStep(int step) {

	}

	@Override
	public TransactionType getTransactionType() {
		return null;
	}

	@Override
	public boolean isValid() {
		// Until a subclass overrides it, the setup is reported as invalid. CheckingSetupFragment
		// reads isComplete, not this method.
		return false;
	}

	@Override
	public boolean isComplete() {
		// CheckingSetupFragment passes this value to SetupFinishActivity as extra_account_default,
		// so by default that flag is false.
		return false;
	}

	@Override
	public void setNavigationEnabled(boolean mNavigationEnabled) {

	}

	@Override
	public SetupMode getSetupMode() {
		return null;
	}

	@Override
	public Account getAccount() {
		return null;
	}

	@Override
	public void setAccount(Account account) {

	}

	@Override
	public void restoreState(Bundle bundle) {

	}

	@Override
	public Map<AccountType, Provider> getProviders(SetupMode setupMode, String emailAddress) {
		return null;
	}

	@Override
	public void setProvider(Provider provider) {

	}

	@Override
	public Provider getProvider() {
		return null;
	}
}
