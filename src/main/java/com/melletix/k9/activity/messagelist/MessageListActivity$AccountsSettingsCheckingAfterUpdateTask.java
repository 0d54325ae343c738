/*
 * Checks every configured account after an app update on a background thread, behind a
 * non-cancelable progress dialog that the activity holds in accountsCheckDialog. onPreExecute
 * replaces any earlier dialog. doInBackground walks the accounts, asks the remote store to
 * re-check its settings wherever the trash, sent or drafts folder is missing, and then restarts
 * the mail service. onPostExecute removes the dialog. cancel() only sets a flag that the loop
 * reads between accounts, so an account whose check has already begun runs to the end.
 */
package com.melletix.k9.activity.messagelist;

import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.service.MailService;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DialogBuilder.ProgressType;

class MessageListActivity$AccountsSettingsCheckingAfterUpdateTask extends AsyncTask<Void, String, Boolean> {
    final MessageListActivity activity;
    /**
     * Set by cancel() on the UI thread and read on the worker thread, hence atomic; its final
     * value also becomes the task's result.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    MessageListActivity$AccountsSettingsCheckingAfterUpdateTask(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.activity.accountsCheckDialog != null) {
            this.activity.accountsCheckDialog.dismiss();
        }
        this.activity.accountsCheckDialog = DialogBuilder.newBuilder(this.activity).setProgressType(ProgressType.INDETERMINATE).setTitleTextResource(R.string.update_check_accounts_settings_title).setMessageTextResource(R.string.update_check_accounts_settings_message).create();
        this.activity.accountsCheckDialog.setCancelable(false);
        this.activity.accountsCheckDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        for (Account account : Preferences.getPreferences(K9.app).getAccounts()) {
            if (this.cancelled.get()) {
                break;
            }
            try {
                publishProgress(new String[]{account.getIdentityName().toString()});
                MessageStore remoteInstance = MessageStore.getRemoteInstance(account);
                // settings are checked again when trash, sent or drafts folder is missing on the server
                if (remoteInstance.getFolder(account.getTrashFolderName()) == null || remoteInstance.getFolder(account.getTrashFolderName()).getRemoteName() == null || !remoteInstance.getFolder(account.getTrashFolderName()).exists() || remoteInstance.getFolder(account.getSentFolderName()) == null || remoteInstance.getFolder(account.getSentFolderName()).getRemoteName() == null || !remoteInstance.getFolder(account.getSentFolderName()).exists() || remoteInstance.getFolder(account.getDraftsFolderName()) == null || remoteInstance.getFolder(account.getDraftsFolderName()).getRemoteName() == null || !remoteInstance.getFolder(account.getDraftsFolderName()).exists()) {
                    remoteInstance.checkSettings();
                }
            } catch (MessagingException e) {
                // A MessagingException for one account is printed, and the loop moves on to the
                // next account.
                e.printStackTrace();
            }
        }
        // The mail service is restarted after the loop even when cancel() cut the loop short.
        MailService.restart(K9.app, null);
        return Boolean.valueOf(this.cancelled.get());
    }

    @Override
    protected void onPostExecute(Boolean wasCancelled) {
        super.onPostExecute(wasCancelled);
        // A cancelled task leaves the dialog alone. startAccountsCheck cancels a task only when a
        // new one takes over, and the new task's onPreExecute has already put its own dialog in
        // accountsCheckDialog, so dismissing here would close that new dialog. onDestroy dismisses
        // it separately.
        if (!wasCancelled.booleanValue() && this.activity.accountsCheckDialog != null) {
            this.activity.accountsCheckDialog.dismiss();
        }
    }

    public void cancel() {
        this.cancelled.set(true);
    }
}
