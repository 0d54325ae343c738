/*
 * Looks up the migration status off the UI thread, then, back on the UI thread, shows a matching
 * prompt stored in activity.migrationDialog, which onStop dismisses and clears. NOT_PERFORMED gets
 * a non-cancelable dialog whose yes button launches another installed package. SP_NOT_INSTALLED
 * gets the install prompt from NoPackageDialogs, and any other status shows nothing. The activity
 * starts a new task in every onStart, so the prompt can come back after each stop.
 */
package com.melletix.k9.activity.messagelist;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.melletix.k9.MLog;

import pl.meldetro.securemail.NoPackageDialogs;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.migration.MigrationUtils;
import pl.meldetro.securephone.migration.MigrationUtils$MigrationStatus;

class MessageListActivity$GetMigrationStatusAsyncTask extends AsyncTask<Void, Void, MigrationUtils$MigrationStatus> {
    final MessageListActivity activity;

    MessageListActivity$GetMigrationStatusAsyncTask(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    protected MigrationUtils$MigrationStatus doInBackground(Void... voids) {
        long start = System.currentTimeMillis();
        MigrationUtils$MigrationStatus migrationStatus = MigrationUtils.getMigrationStatus(this.activity);
        // Elapsed milliseconds are logged under the "BENCH" tag, for timing only.
        MLog.debug("BENCH", "GetMigrationStatusAsyncTask doInBackgroud " + (System.currentTimeMillis() - start));
        return migrationStatus;
    }

    @Override
    protected void onPostExecute(MigrationUtils$MigrationStatus migrationStatus) {
        try {
            switch (migrationStatus) {
                case NOT_PERFORMED:
                    this.activity.migrationDialog = DialogBuilder.newBuilder(this.activity).setTitleTextResource(R.string.secure_phone_force_migration_dialog_title).setMessageTextResource(R.string.secure_phone_force_migration_dialog_message).setYesButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts the launch intent for that package and closes the dialog;
                            // because setCancelable(false) is set, back does not close this
                            // dialog.
                            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("pl.meldetro.securephone"));
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create();
                    this.activity.migrationDialog.show();
                    return;
                case SP_NOT_INSTALLED:
                    this.activity.migrationDialog = NoPackageDialogs.showNoPackageDialog(this.activity, R.string.secure_phone_install_context_perform_migration, true);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // Any exception while building or showing a dialog is logged here instead of thrown,
            // including the one from a null status reaching the switch.
            MLog.warn(MLog.getTag(getClass()), "faile to postExecute", e);
        }
    }
}
