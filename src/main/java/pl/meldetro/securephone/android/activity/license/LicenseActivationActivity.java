/*
 * Screen for entering a license activation or deactivation code; the intent action picks which.
 * onCreate hides the progress area and sets the title, prompt and button label for that action.
 * The positive button launches a LicenseActivationTask when the code is non-empty, and cancel
 * finishes the screen. start opens the screen in a new task with the given action.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.meldetro.securephone.activity.base.MESherlockActivity;
import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.securephone.android.ViewIds;

public class LicenseActivationActivity extends MESherlockActivity implements View.OnClickListener {

    static boolean active = false;

    private TextView notificationView;
    Button positiveButton;
    private Button cancelButton;
    EditText codeInput;
    boolean activating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenSecurity.setEnabled(true);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; this removes the title bar.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.license_activate);

        View progressContainer = findViewById(ViewIds.progress_dialog_layout_root);
        progressContainer.setVisibility(View.GONE);

        TextView alterTitle = (TextView) findViewById(ViewIds.alterTitle);
        // The action must be one of these two strings. Any other action throws RuntimeException,
        // and a missing action fails on null.
        if (getIntent().getAction().equals(
                "pl.meldetro.securephone.android.activity.license.LicenseActivationActivity.ACTION_ACTIVATE")) {
            activating = true;
            if (alterTitle != null)
                alterTitle.setText(getString(StringIds.activate_new_license_title));
        } else if (getIntent().getAction().equals(
                "pl.meldetro.securephone.android.activity.license.LicenseActivationActivity.ACTION_DEACTIVATE")) {
            activating = false;
            if (alterTitle != null)
               alterTitle.setText(getString(StringIds.deactivate_new_license_title));
        } else
            throw new RuntimeException("Unknown action for enterCodeActivity");

        notificationView = (TextView) findViewById(ViewIds.license_prolongation_notification_dialog);
        notificationView.setText(activating ? getString(StringIds.license_enter_activation_code) :
                getString(StringIds.license_enter_deactivation_code));

        positiveButton = (Button) findViewById(ViewIds.license_prolongation_positive);
        positiveButton.setText(activating ? StringIds.license_activate : StringIds.license_deactivate);
        cancelButton = (Button) findViewById(ViewIds.license_prolongation_cancel);

        codeInput = (EditText) findViewById(ViewIds.progress_dialog_request);
        // The editor action listener receives this activity, so keyboard actions are handled
        // outside this method.
        codeInput.setOnEditorActionListener(new ActionEditorListener(this));

        positiveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Asks for the soft keyboard to be shown when the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == ViewIds.license_prolongation_positive) {
            // An empty code is ignored: nothing is launched and no error is shown.
            if (codeInput.getText().toString().length() > 0) {
                new LicenseActivationTask(this, this).launch();
            }
        } else if (i == ViewIds.license_prolongation_cancel) {
            finish();
        }
    }

    /**
     * Uses FLAG_ACTIVITY_NEW_TASK so the screen can start in a new task. action must be one of the
     * two strings that onCreate accepts.
     */
    public static void start(Activity activity, String action) {
        Intent intent = new Intent().setClass(activity, LicenseActivationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(action);
        activity.startActivity(intent);
    }
}
