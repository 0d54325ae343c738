/*
 * Lets the user browse storage for a certificate file, then asks for its password and imports it
 * for an account. onCreate reads the account extra, binds the views and calls setupFileBrowser,
 * which starts in external storage, or in /mnt when that is not mounted, and lists PFX files.
 * Picking a file sets certificateFile, and the import button opens the password dialog, whose
 * handlers either import the file or dismiss the dialog. The path display follows currentPath and
 * is refreshed through the handler.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.misc.FileExplorer;
import com.melletix.k9.activity.misc.FilesCustomArrayAdapter;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

public class ExchangeClientCertificateChooserActivity extends K9Activity implements View.OnClickListener,
        FilesCustomArrayAdapter.OnFileChosenListener {

    /**
     * Serves both as the base of chosen file paths and as the root passed to
     * FileExplorer.getInstance.
     */
    private static final File rootDirectory = new File("/");
    private static final File mountDirectory = new File("/mnt");
    /**
     * These package-visible fields are read and written by the dialog and callback classes;
     * certificateFile stays null until a file is chosen.
     */
    String currentPath;
    String accountName;
    File certificateFile;

    private ListView fileListView;
    private EditText currentDirectoryText;

    private Button nextButton;

    Handler handler;
    private List<FileExplorer.AvailableFile> availableFiles;
    private FileExplorer fileExplorer;

    private FilesCustomArrayAdapter fileAdapter;

    /**
     * Launches the chooser for a result with request code 20202; it returns RESULT_OK with a
     * "certificate" extra holding the stored key id, or RESULT_CANCELED.
     */
    public static void start(Activity activity, String account) {
        Intent i = new Intent(activity, ExchangeClientCertificateChooserActivity.class);
        i.putExtra("account", account);
        activity.startActivityForResult(i, 20202);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        accountName = i.getStringExtra("account");
        setContentView(R.layout.account_setup_exchange_certificate_credentials);

        fileListView = (ListView) findViewById(R.id.sp_credentials_pick_file_list_view);
        currentDirectoryText = (EditText) findViewById(R.id.select_file_current_directory);
        nextButton = (Button) findViewById(R.id.account_setup_next);

        nextButton.setText(R.string.import_action);
        nextButton.setOnClickListener(this);

        // Must come after the findViewById calls, because setupFileBrowser sets the adapter on
        // fileListView and writes into currentDirectoryText.
        setupFileBrowser();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("account", accountName);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void setupFileBrowser() {
        // The handler is created on the thread running onCreate, so path updates posted to it run
        // on that thread.
        handler = new Handler();

        availableFiles = new LinkedList<FileExplorer.AvailableFile>();

        File currentDirectory = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();

        // Falls back to /mnt unless the storage state is mounted or mounted read-only.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            currentDirectory = mountDirectory;
        }

        fileExplorer = FileExplorer.getInstance(rootDirectory);
        availableFiles = fileExplorer.changeDirectory(currentDirectory, FileExplorer.SUPPORTED_FILE_TYPES.PFX);

        currentPath = currentDirectory.getPath();
        updatePathText();

        fileAdapter = new FilesCustomArrayAdapter(this, availableFiles,
                new ExchangeClientCertificateChooserActivity$PathCallback(this), FileExplorer.SUPPORTED_FILE_TYPES.PFX);

        fileAdapter.setOnFileChosenListener(this);
        fileListView.setAdapter(fileAdapter);
        fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Without a chosen file, pressing import ends the activity as cancelled instead of asking for
     * a password.
     */
    protected void showPasswordDialog() {
        if (this.certificateFile != null) {
            // The inflated view becomes the dialog content; its password field goes to the OK
            // handler, which reads it only at click time.
            View passwordView = LayoutInflater
                    .from(this).inflate(R.layout.account_setup_exchange_certificate_credentials_password, null);
            final EditText passwordText = (EditText) passwordView
                    .findViewById(R.id.importing_credentials_pick_certificate_password);
            
            DialogBuilder.newBuilder(this).setTitleTextResource(R.string.account_setup_exchange_certificate_title)
                    .setMessageTextResource(R.string.account_setup_exchange_certificate_message)
                    .setContentView(passwordView)
                    .setPositiveButton(R.string.ok_action,
                            new ExchangeClientCertificateChooserActivity$2(this, passwordText))
                    .setNegativeButton(R.string.cancel_action,
                            new ExchangeClientCertificateChooserActivity$1(this))
                    .create().show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.account_setup_next:
                    showPasswordDialog();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    public void updatePathText() {
        currentDirectoryText.setText(currentPath);
    }

    @Override
    public void onFileChosen(String fileName) {
        // The absolute root "/" plus a separator gives a leading "//", which File collapses; for
        // example, "mnt/sdcard/a.pfx" becomes /mnt/sdcard/a.pfx.
        this.certificateFile = new File(rootDirectory.getAbsolutePath() + File.separator + fileName);

    }

    /**
     * Handles both dialog and import failures: the exception message is formatted into the
     * wrong-password-or-corrupt-file string, passed to MLog.error and shown as a long toast on the
     * application context.
     */
    void showError(Exception e) {
        MLog.error(MLog.getTag(this), getString(R.string.wrong_pass_or_file_corrupted, e.getMessage()));
        String error = getString(R.string.wrong_pass_or_file_corrupted, e.getMessage());
        Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show();
    }
}
