/*
 * Static helpers around Android's device admin API for the app's admin receiver. isAdminActive
 * asks the device policy service whether the receiver is an active admin. requestAdminActivation
 * opens the system screen to grant admin rights. wipeAccount uses that state to choose between
 * wiping the whole device and removing only one account.
 */
package com.melletix.k9.mail.exchange.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melletix.k9.Account;
import com.melletix.k9.BaseAccount;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.setup.SetupActivity;

import pl.meldetro.securemail.R;

public class ExchangeDeviceAdminManager {
    public static boolean isAdminActive(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager != null) {
            ComponentName receiver = new ComponentName(context, ExchangeDeviceAdminReceiver.class);
            return devicePolicyManager.isAdminActive(receiver);
        }

        // Without a policy service admin cannot be active, so the answer is false.
        return false;
    }

    public static void onAdminDisabled(Context context) {
    }

    public static void requestAdminActivation(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName mdmAdmin = new ComponentName(activity, ExchangeDeviceAdminReceiver.class);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mdmAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getResources().getString(R.string.exchange_mdm_admin_rights_activation_message));
        // The result comes back to the activity's onActivityResult under request code 10001.
        activity.startActivityForResult(intent, 10001);
    }

    public static void wipeAccount(Context context, Account account) {
        if (ExchangeDeviceAdminManager.isAdminActive(context)) {
            DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // With admin rights the whole device is factory reset with flags 0, not just this
            // account.
            dpm.wipeData(0);
        } else {
            Preferences preferences = Preferences.getPreferences(context);
            // Without admin rights only this account is deleted from the app's preferences.
            preferences.deleteAccount(account);

            // notify
            K9.app.sendBroadcast(new Intent("com.melletix.k9.activity.Accounts.ACTION_ACCOUNT_DELETED"));

            // After deletion the user lands on the first remaining account's message list. When no
            // account is left, setup opens instead, in a new task.
            if (preferences.getAccounts().length > 0) {
                MessageListActivity.startForAccount(context, (BaseAccount) preferences.getAccounts()[0]);
            } else {
                Intent i = new Intent(context, SetupActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
