/*
 * Shows a password dialog for exporting a keystore entry's certificate, and lets a caller block
 * until the dialog closes. showAndWait creates the fragment through the slot-aware factory, shows
 * it and waits on the static waitLock. onDismiss notifies that lock and so releases the waiting
 * thread. Typed passwords are copied into fields in onDestroyView and put back in onCreateDialog,
 * so they survive view recreation. validateAndExport checks the passwords and runs the export on
 * its own thread, and setBusy posts busy-state changes back to the UI thread.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.securephone.android.ViewIds;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreEntry;

public class ExportCertificateDialogFragment extends SlotAwareDialogFragment {

    /**
     * One monitor shared by showAndWait and onDismiss. Because it is static, every instance of
     * this dialog uses the same wait/notify channel.
     */
    static Object waitLock = new Object();

    private String savedPassword;
    private String savedConfirmation;
    private EditText passwordField;
    private EditText confirmField;
    Button positiveButton;

    /**
     * onCreateDialog reads the flag back from the "preExport" argument to choose the title and
     * message.
     */
    public static SherlockDialogFragment newInstance(KeyStoreEntry keyStore, boolean preexport) {
        return SlotAwareDialogFragment.createSlotDialog(keyStore, preexport, ExportCertificateDialogFragment.class);
    }

    /**
     * Blocks the calling thread until onDismiss calls notifyAll on waitLock. Any exception,
     * including interruption, is only printed, and the method then returns as if the dialog had
     * closed.
     */
    public static void showAndWait(KeyStoreEntry keyStore, SherlockFragmentActivity fragmentActivity,
                                   boolean preexport) {
        try {
            synchronized (waitLock) {
                SherlockDialogFragment fragment = newInstance(keyStore, preexport);
                fragment.show(fragmentActivity.getSupportFragmentManager(), "");
                // wait releases waitLock while blocked, which lets onDismiss enter its
                // synchronized block and notify.
                waitLock.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retain the fragment across configuration changes.
        setRetainInstance(true);

        boolean preexport = getArguments().getBoolean("preExport");

        View passwordDialog = View.inflate(getActivity(), LayoutIds.export_certificate_set_password, null);
        passwordField = (EditText) passwordDialog.findViewById(ViewIds.editText1);
        confirmField = (EditText) passwordDialog.findViewById(ViewIds.editText2);
        // Limits input to 16 characters, the same upper bound validateAndExport enforces.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        confirmField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        TextView dialogtext = (TextView) passwordDialog.findViewById(ViewIds.textView3);
        // The layout may lack this view, so the message is set only when it is found.
        if (dialogtext != null) {
            if (preexport)
                dialogtext.setText(getString(StringIds.certificate_preexport_dialog_export_message,
                        certificateName));
            else
                dialogtext.setText(getString(StringIds.certificate_export_dialog_export_message,
                        certificateName));
        }

        // These are non-null only after onDestroyView has run, that is, when the dialog is rebuilt
        // on the retained instance.
        if (savedPassword != null)
            passwordField.setText(savedPassword);
        if (savedConfirmation != null)
            confirmField.setText(savedConfirmation);

        DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getSherlockActivity())
                .withTitle(preexport ? StringIds.certificate_preexport_dialog_title : StringIds.certificate_export_dialog_title)
                .withView(passwordDialog)
                .withPositiveButton(android.R.string.ok, new OkClickListener(this))
                .withNegativeButton(android.R.string.cancel, new pl.meldetro.securemail.utils.DismissingClickListener(this));

        dialogBuilder.setCancelable(true);

        positiveButton = (Button) dialogBuilder.findView(ViewIds.button_positive);

        AlertDialog ad = dialogBuilder.create();
        ad.setOnDismissListener(new DismissListener(this));
        return ad;
    }

    /**
     * Wakes every thread waiting in showAndWait on each dismissal, whatever button or gesture
     * caused it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Captures the current text before the views go away, so a rebuilt dialog shows the same
        // input.
        savedPassword = passwordField.getText().toString();
        savedConfirmation = confirmField.getText().toString();

        // With a retained instance, clearing the dismiss message stops the dialog's teardown
        // during a configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    // While the file exists, adds or increments a "(n)" counter before the extension.
    static File findAvailableFile(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            // Group 1 is a lazy prefix, group 2 the optional digits in parentheses, group 3
            // everything after the next dot. If "cert.p12" exists, count defaults to 1 and the
            // next try is "cert(2).p12"; "cert(2).p12" leads to "cert(3).p12". Recursion stops at
            // the first name that does not exist. A name with no dot does not match and is
            // returned as is.
            Pattern p = Pattern.compile("^(.*?)(?:\\((\\d+)\\))?\\.(.+)$");
            Matcher m = p.matcher(filename);
            if (m.matches()) {
                String prefix = m.group(1);
                String count  = m.group(2);
                String sufix  = m.group(3);
                if (count == null)
                    count = "1";
                Integer c = Integer.parseInt(count) + 1;
                file = findAvailableFile(prefix + "(" + c + ")." + sufix);
            }
        }
        return file;
    }

    /**
     * May be called from the export thread: the UI update is posted to the UI thread, and it is
     * skipped while the fragment is detached (getActivity() is null).
     */
    final void setBusy(boolean busy){
        if (getActivity() != null)
            getActivity().runOnUiThread(new ExportUiRunnable(this, busy));
    }

    /**
     * Length is checked before equality, so a short first password is reported on that field even
     * if the confirmation differs. Only two equal strings of 8 to 16 characters reach the export,
     * which starts on a new thread and returns at once.
     */
    protected void validateAndExport() throws Exception {
        String pass1 = passwordField.getText().toString();
        String pass2 = confirmField.getText().toString();

        if (pass1.length() < 8 || pass1.length() > 16) {
            if (pass1.length() < 8)
                passwordField.setError(getSherlockActivity().
                        getString(StringIds.certificate_export_password_too_short));
            else if (pass1.length() > 16)
                passwordField.setError(getSherlockActivity().
                        getString(StringIds.certificate_export_password_too_long));
            passwordField.requestFocus();
            return;
        }
        if (!pass1.equals(pass2)) {
            confirmField.setError(getSherlockActivity().
                    getString(StringIds.certificate_export_password_differ));
            confirmField.requestFocus();
            return;
        }

        Thread thr = new Thread(new ExportThread(this, pass2));
        thr.start();
    }

    static String sanitizeFileName(String in) {
        return in.replaceAll("@", "(at)").replaceAll("[\\W&&[^\\(\\)\\-]]", "_");
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


}
