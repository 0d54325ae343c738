/*
 * start() passes the account UUID and folder name as extras. onCreate shows a bare TextView, reads
 * the folder in an AsyncTask off the main thread and writes the result into the view afterwards.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;

import pl.meldetro.securemail.R;

/**
 * The settings of one folder of an account: its display, sync and push classes, whether it is in
 * the top group and integrated in the unified inbox. The folder model has no setters for them, so
 * they are shown as stored.
 */
public class FolderSettings extends Activity {
    private static final String EXTRA_ACCOUNT = "com.melletix.k9.folderSettings_account";
    private static final String EXTRA_FOLDER_NAME = "com.melletix.k9.folderSettings_folderName";

    public static void start(Context context, Account account, String folderName) {
        Intent i = new Intent(context, FolderSettings.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_FOLDER_NAME, folderName);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.folder_settings_action);
        final TextView view = new TextView(this);
        setContentView(view);
        final Account account = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        final String folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        // A missing extra, or a UUID with no account, ends the activity at once.
        if (account == null || folderName == null) {
            finish();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // refresh loads the folder's stored values before the getters read them.
                    AbstractLocalMessageFolder folder = account.getLocalStore().getFolder(folderName);
                    folder.refresh(Preferences.getPreferences(FolderSettings.this));
                    // One value per line, in this order: name, display class, sync class, push
                    // class, top group and integrate.
                    return folderName + "\n" + folder.getDisplayClass() + "\n" + folder.getSyncClass() + "\n"
                            + folder.getPushClass() + "\n" + folder.isInTopGroup() + "\n" + folder.isIntegrate();
                } catch (Exception e) {
                    // Any failure while reading shows only the folder name, so the screen still
                    // opens.
                    return folderName;
                }
            }

            @Override
            protected void onPostExecute(String text) {
                // onPostExecute runs on the main thread, where the view may be changed.
                view.setText(text);
            }
        }.execute();
    }
}
