/*
 * Changes a dialog after DialogBuilder.create() by writing to the builder's package-private views.
 * create() hands the dialog in through setDialog. Until then getDialog throws a
 * NullPointerException, and so does every method that needs the dialog: showButton, the three
 * CharSequence button setters and the int button setters.
 */
package pl.meldetro.securemail.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class DialogManipulator {
    final DialogBuilder builder;
    private AlertDialog dialog;

    public DialogManipulator(DialogBuilder builder) {
        this.builder = builder;
        dialog = null;
    }

    void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public AlertDialog getDialog() {
        if (dialog == null)
            throw new NullPointerException("Tried to get Manipulator before creating a dialog!");
        return dialog;
    }

    public DialogManipulator setTitleResource(int resId) {
        // Switching to child 0 takes any custom title view off screen before the text is set.
        builder.title_switcher.setDisplayedChild(0);
        builder.setTitleTextResource(resId);
        return this;
    }

    public DialogManipulator setMessageResource(int resId) {
        // Message and progress both sit in content child 0, so these three methods also take any
        // custom or adapter content off screen.
        builder.contentSwitcher.setDisplayedChild(0);
        builder.setMessageTextResource(resId);
        return this;
    }

    public DialogManipulator setMessage(CharSequence message) {
        builder.contentSwitcher.setDisplayedChild(0);
        builder.setMessageText(message);
        return this;
    }

    public DialogManipulator setProgress(DialogBuilder.ProgressType type) {
        builder.contentSwitcher.setDisplayedChild(0);
        builder.setProgressType(type);
        return this;
    }

    /**
     * Unlike the message methods, this goes through setContentView, which clears the custom
     * wrapper and shows content child 1.
     */
    public DialogManipulator setCustomContent(View view) {
        builder.setContentView(view);
        return this;
    }

    /**
     * Hides the wrapper and all three buttons and drops their click handlers; a later showButton
     * makes the wrapper visible again.
     */
    public DialogManipulator clearButtons() {
        builder.buttonsSwitcher.setDisplayedChild(0);
        builder.buttonWrapper.setVisibility(View.GONE);

        builder.positiveButton.setVisibility(View.GONE);
        builder.neutralButton.setVisibility(View.GONE);
        builder.negativeButton.setVisibility(View.GONE);

        builder.positiveButton.setOnClickListener(null);
        builder.neutralButton.setOnClickListener(null);
        builder.negativeButton.setOnClickListener(null);
        return this;
    }

    public DialogManipulator setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        showButton(builder.positiveButton, DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public DialogManipulator setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        showButton(builder.neutralButton, DialogInterface.BUTTON_NEUTRAL, text, listener);
        return this;
    }

    /**
     * The resource is resolved through the dialog's context, so create() must already have run.
     */
    public DialogManipulator setPositiveButton(int text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(getDialog().getContext().getString(text), listener);
    }

    public DialogManipulator setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        showButton(builder.negativeButton, DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public DialogManipulator setNeutralButton(int text, DialogInterface.OnClickListener listener) {
        return setNeutralButton(getDialog().getContext().getString(text), listener);
    }

    /**
     * Each call wires a fresh DialogButtonListener with the current dialog and the matching button
     * code, replacing any handler create() set, and returns buttonsSwitcher to child 0.
     */
    private void showButton(Button button, int buttonCode, CharSequence text, DialogInterface.OnClickListener listener) {
        builder.buttonsSwitcher.setDisplayedChild(0);
        builder.buttonWrapper.setVisibility(View.VISIBLE);

        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new DialogButtonListener(builder, listener, getDialog(), buttonCode));
    }
}
