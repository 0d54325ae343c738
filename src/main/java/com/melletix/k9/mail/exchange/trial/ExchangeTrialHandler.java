package com.melletix.k9.mail.exchange.trial;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import java.util.Calendar;
import java.util.Date;

import pl.meldetro.authorization.common.provider.UnlockerProvider;
import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneException;

/**
 * Singleton class that responsible for checking trial period of Exchange client, licenses etc.
 */
public class ExchangeTrialHandler {

	/**
	 * Created lazily by getInstance, which is not synchronized. Call it from a single thread.
	 */
	private static ExchangeTrialHandler instance;
	
	/**
	 * Preference keys. Renaming them loses the stored trial start and the last unlock state.
	 */
	private static String trialBeginDateKey = "KEY_TRIAL_BEGIN_DATE";
	private static String exchangeUnlockedKey = "KEY_EXCHANGE_UNLOCKED";
	
	// application context
	private Application application = K9.app;
	
	/**
	 * Singleton method.
	 */
	public static ExchangeTrialHandler getInstance()
	{
		if(instance == null)
		{
			instance = new ExchangeTrialHandler();
		}
		
		return instance;
	}
	
	private ExchangeTrialHandler() {}
	
	/**
	 * Only the first call stores a start time and shows the toast. Later calls find a stored time
	 * and do nothing.
	 */
	public void startTrialWithToast() {
		long trialBeginTime = getTrialBeginTime();
		if (trialBeginTime == -1) {
			saveTrialBeginDate();
			Toast.makeText(K9.app, R.string.trial_toast_info, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same as startTrialWithToast, without the toast.
	 */
	public void startTrialIfNotStarted() {
		long trialBeginTime = getTrialBeginTime();
		if (trialBeginTime == -1) {
			saveTrialBeginDate();
		}
	}
	
	/**
	 * Saves current time to shared preferences as trial start time.
	 */
	private void saveTrialBeginDate() {
		long currentTimeLong = (new Date()).getTime();
        SharedPreferences.Editor prefs = Preferences.getPreferences(application).getSharedPreferences().edit();
        prefs.putLong(trialBeginDateKey, currentTimeLong);
        // commit() writes to disk before returning.
        prefs.commit();
	}
	
	/**
	 * Calculates trial end time. If trial period is not started, returns -1.
	 * @return time of saved time plus 30 days
	 */
	private long getTrialEndTime() {
		long trialBeginTime = getTrialBeginTime();
		if (trialBeginTime == -1) {
			return -1;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trialBeginTime);
		// Adds 30 calendar days, e.g. a start on day 1 at 10:00 ends on day 31 at 10:00.
		c.add(Calendar.DAY_OF_MONTH, 30);
		return c.getTimeInMillis();
	}

	/**
	 * Gets saved trial start time.
	 * @return trial start time as a long, or -1 if not started
	 */
	private long getTrialBeginTime() {
        SharedPreferences preferences = Preferences.getPreferences(application).getSharedPreferences();
        return preferences.getLong(trialBeginDateKey, -1);
	}

	/**
	 * Checks if trial period is active.
	 * @return true if trial period is now between trial begin and trial end, otherwise false
	 */
	public boolean isTrialActive() {
		long now = (new Date()).getTime();
		long trialBeginTime = getTrialBeginTime();
		long trialEndTime = getTrialEndTime();
		// Both ends are inclusive. A clock set earlier than the stored start makes the trial
		// inactive.
		return trialEndTime != -1 && now >= trialBeginTime && now <= trialEndTime;
	}
	
	/**
	 * Whole days left, truncated toward zero, e.g. 36 hours left gives 1. After expiry the result
	 * is zero or negative. With no stored start, the end is -1, so the result is a large negative
	 * number.
	 */
	public int getRemainingTrialDays() {
		final long oneDay = 1000 * 60 * 60 * 24;
		long now = (new Date()).getTime();	
		return (int)((getTrialEndTime() - now) / oneDay);
	}
	
	public boolean isUnlockedByProvider() {
		ContentResolver contentResolver = K9.app.getContentResolver();
		return UnlockerProvider.isUnlocked(contentResolver);
	}
	
	/**
	 * Checks if Exchange is unlocked by provider or by license.
	 * If SecurePhone is installed, license request is sent. If something goes wrong
	 * during request, last unlocked value is taken.
	 * @return true if Exchange is available to use, otherwise false
	 */
	public boolean isExchangeUnlocked() {
		ContentResolver contentResolver = K9.app.getContentResolver();
		// The provider unlock counts only when the email feature flag is also unlocked.
		boolean isUnlockedByProvider = UnlockerProvider.isUnlocked(contentResolver);
		boolean isUnlockedForNewEmail = UnlockerProvider.isFeatureUnlocked(contentResolver, "SecureMailExchangeEmailSupport");
		boolean isUnlocked;
		if (isSecurePhoneInstalled()) {
			try {

				// Requests a license with one client info, then with a second if the first is
				// missing or invalid. Either valid license unlocks.
				LicenseInfo lc = requestLicenseInfo(new ClientInfo(0x5));

				isUnlocked = lc != null && lc.isValid();				
				if (!isUnlocked) {
					LicenseInfo fallbackLicense = requestLicenseInfo(new ClientInfo(0xFD));
					isUnlocked = fallbackLicense != null && fallbackLicense.isValid();
				}
			}
			catch (Exception e) {
				isUnlocked = getSavedExchangeUnlocked();
			}
			saveExchangeUnlocked(isUnlocked);
		} else {
			// Without the package installed, only the provider unlock counts, and the saved state
			// is left unchanged.
			isUnlocked = false;
		}
		return (isUnlockedByProvider && isUnlockedForNewEmail) || isUnlocked;
	}
	
	/**
	 * Requests license info from SecurePhone.
	 * @param info client info sent with the request
	 * @return {@code LicenseInfo} returned by SecurePhone
	 * @throws SecurePhoneException
	 */
	private LicenseInfo requestLicenseInfo(ClientInfo info) throws SecurePhoneException {
		RemoteAndroidConfigurationProvider cp = (RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance();
		return cp.getClient().getLicenseInfo(info);
	}

	/**
	 * Checks if Secure Phone is installed on Android device.
	 * @return true if Secure Phone is installed, otherwise false
	 */
	private boolean isSecurePhoneInstalled() {
		PackageManager packageManager = K9.app.getPackageManager();
		ApplicationInfo info = null;
		try {
			// NameNotFoundException means the package is not installed, and info stays null.
			info = packageManager.getApplicationInfo("pl.meldetro.securephone", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info != null ? true : false;
	}
	
	/**
	 * Saves in shared preferences if EAS was unlocked the last time
	 * @param isUnlocked unlock state
	 */
	private void saveExchangeUnlocked(boolean isUnlocked) {
		SharedPreferences.Editor prefs = Preferences.getPreferences(application).getSharedPreferences().edit();
		prefs.putBoolean(exchangeUnlockedKey, isUnlocked);
		// apply() writes asynchronously, unlike the commit used for the trial start.
		prefs.apply();
	}
	
	/**
	 * Gets saved last unlock state 
	 * @return unlock state as boolean, false if not saved
	 */
	private boolean getSavedExchangeUnlocked() {
        SharedPreferences preferences = Preferences.getPreferences(application).getSharedPreferences();
        return preferences.getBoolean(exchangeUnlockedKey, false);
	}

	/**
	 * Shows DialogFragment which provides information about Exchange unlocking
	 * @param context activity that shows the dialog
	 * @param account account the dialog refers to
	 * @param showRemoveButton whether a button removing the account is shown
	 */
	public void showUnlockerDialog(SherlockFragmentActivity context, Account account, boolean showRemoveButton) {
		FragmentManager fm = context.getSupportFragmentManager();
		// Reuses a dialog already registered under the tag, so only one is shown. A new one is
		// created only when none is found.
		SherlockDialogFragment dialogFragment = (SherlockDialogFragment) fm.findFragmentByTag("exchangeUnlockerDialog");
		if(dialogFragment == null) {
			dialogFragment = BuyExchangeUnlockerDialogFragment.newInstance(account, showRemoveButton);
		}
		
		// An already added dialog is not shown again. Cancellation is turned off, so Back cannot
		// dismiss the dialog and only its buttons close it.
		if(dialogFragment != null && !dialogFragment.isAdded()) {
			dialogFragment.show(fm, "exchangeUnlockerDialog");
			dialogFragment.setCancelable(false);
		}
	}
	
	/**
	 * Shows DialogFragment which provides information about Exchange unlocking
	 * @param context activity that shows the dialog
	 * @param account account the dialog refers to
	 */
	public void showUnlockerDialog(SherlockFragmentActivity context, Account account) {
		showUnlockerDialog(context, account, false);
	}
	
	/**
	 * Dismisses Exchange unlock DialogFragment
	 * @param context caller activity context
	 */
	public void dismissUnlockerDialog(SherlockFragmentActivity context) {
		FragmentManager fm = context.getSupportFragmentManager();
		SherlockDialogFragment dialogFragment = (SherlockDialogFragment) fm.findFragmentByTag("exchangeUnlockerDialog");

		if(dialogFragment != null && dialogFragment.isAdded()) {
			// Dismissing with state loss allowed avoids an exception when this runs after the
			// activity saved its state.
			dialogFragment.dismissAllowingStateLoss();
		}
	}
}
