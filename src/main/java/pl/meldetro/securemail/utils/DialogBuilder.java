/*
 * Builds AlertDialogs whose whole body is one inflated custom layout instead of the platform's own
 * title, message and button areas. The overridden AlertDialog.Builder setters and the alias
 * methods write straight into views bound from that layout. create() attaches the layout, restarts
 * the spinner and wires the three buttons to their listeners. The builder keeps its views after
 * create(), so DialogManipulator and the progress and button handles can keep changing a dialog
 * that is already shown.
 */
package pl.meldetro.securemail.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import pl.meldetro.securemail.ids.Animations;
import pl.meldetro.securemail.ids.Ids;
import pl.meldetro.securemail.ids.LayoutIds;
import pl.meldetro.securemail.ids.StringIds;

public class DialogBuilder extends AlertDialog.Builder {

    /**
     * Flipper positions: setContentView shows content child 1, setContentAdapterView shows child
     * 2, and DialogManipulator returns to child 0 before changing the message or progress. The
     * title switcher likewise uses 1 for a custom view and 0 for text.
     */
    private final int FIRST_CHILD_INDEX = 0;
    private final int SECOND_CHILD_INDEX = 1;
    private final int THIRD_CHILD_INDEX = 2;

    /**
     * Upper clamp for setProgress, so values passed on always stay within 0..100.
     */
    private final int MAX_PROGRESS = 100;

    private Context themedContext;
    private int themeResId;

    private Context context;
    private View dialogView;

    /**
     * Private, so instances come from newBuilder or from. A themeResId of 0 means no theme
     * wrapper; otherwise the base builder and the inflated layout each get their own
     * ContextThemeWrapper for the same theme.
     */
    private DialogBuilder(Context context, int themeResId) {
        super(themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId));

        this.context = context;
        this.themeResId = themeResId;
        themedContext = (themeResId == 0 ? context : new ContextThemeWrapper(this.context, this.themeResId));

        // The layout is inflated with no parent and bound at once, so every setter below can be
        // used right after construction.
        dialogView = View.inflate(themedContext, LayoutIds.dialog, null);

        bindViews();
    }

    /* BEGIN DIALOGBUILDER METHODS */
    public static DialogBuilder newBuilder(Context context) {
        return newBuilder(context, 0);
    }

    public static DialogBuilder newBuilder(Context context, int themeResId) {
        return new DialogBuilder(context, themeResId);
    }

    /* END DIALOGBUILDER METHODS */

    /* BEGIN UTILITY METHODS */
    public View findViewById(int id) {
        // Searches only the dialog's own layout, and works before create() as well as after it.
        return dialogView.findViewById(id);
    }

    /**
     * Has no effect.
     *
     * @param padding Padding
     */
    public DialogBuilder setContentPadding(int padding) {
        return this;
    }

    /**
     * Has no effect.
     *
     * @param padding Padding
     */
    public DialogBuilder setButtonPadding(int padding) {
        return this;
    }

    /**
     * switcherPosition is the child shown in content_progress_switcher; the negative value of
     * NO_PROGRESS hides the switcher instead.
     */
    public enum ProgressType {
        NO_PROGRESS(-1),
        DETERMINATE(1),
        INDETERMINATE(2);

        int switcherPosition;

        ProgressType(int switcherPosition) {
            this.switcherPosition = switcherPosition;
        }
    }

    private Animation progressAnimation = null;

    /* END UTILITY METHODS */

    /* BEGIN OVERRIDDEN BUILDER METHODS */
    private ProgressType progressType = ProgressType.NO_PROGRESS;

    /**
     * Created along with the builder so it can be handed out early; it gains a dialog only when
     * create() runs.
     */
    private DialogManipulator manipulator = new DialogManipulator(this);

    /**
     * The title, icon, message and view overrides write to the inflated layout and never call the
     * base AlertDialog.Builder.
     */
    public AlertDialog.Builder setTitle(CharSequence text) {
        return setTitleText(text);
    }

    public AlertDialog.Builder setTitle(int textResId) {
        return setTitleTextResource(textResId);
    }

    public AlertDialog.Builder setIcon(Drawable icon) {
        return setTitleIcon(icon);
    }

    public AlertDialog.Builder setIcon(int iconResId) {
        return setTitleIconResource(iconResId);
    }

    public AlertDialog.Builder setCustomTitle(View view) {
        return setTitleCustomView(view);
    }

    public AlertDialog.Builder setMessage(CharSequence text) {
        return setMessageText(text);
    }

    public AlertDialog.Builder setMessage(int textResId) {
        return setMessageTextResource(textResId);
    }

    public AlertDialog.Builder setView(View view) {
        return setContentView(view);
    }

    /**
     * Clearing the wrapper first keeps at most one custom view, and moving the flipper to child 1
     * takes the message and progress in child 0 off screen.
     */
    public DialogBuilder setContentView(View view) {
        contentSwitcher.setDisplayedChild(SECOND_CHILD_INDEX);
        contentCustomWrapper.removeAllViews();
        contentCustomWrapper.addView(view);
        return this;
    }

    /**
     * Same pattern as setContentView, but for list-like content in flipper child 2.
     */
    public DialogBuilder setContentAdapterView(View view) {
        contentSwitcher.setDisplayedChild(THIRD_CHILD_INDEX);
        contentAdapterWrapper.removeAllViews();
        contentAdapterWrapper.addView(view);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveButton.setText(text);
        // Storing the listener is what makes the button appear: create() shows only buttons whose
        // listener is non-null, so setting text alone is not enough.
        positiveListener = listener;
        return this;
    }

    public DialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        positiveButton.setText(textResId);
        positiveListener = listener;
        return this;
    }

    public DialogBuilder setYesButton(DialogInterface.OnClickListener listener) {
        return setPositiveButton(themedContext.getString(YES_BUTTON_TEXT), listener);
    }

    public static final int YES_BUTTON_TEXT = StringIds.yes;


    public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        neutralButton.setText(text);
        neutralListener = listener;
        return this;
    }

    public DialogBuilder setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
        neutralButton.setText(textResId);
        neutralListener = listener;
        return this;
    }

    /**
     * Fills the neutral slot, not the positive one, so it can sit beside Yes and No buttons.
     */
    public DialogBuilder setOkButton(DialogInterface.OnClickListener listener) {
        return setNeutralButton(themedContext.getString(android.R.string.ok), listener);
    }

    public DialogBuilder setPositiveDismissButton() {
        // Both dismiss helpers pass a fresh CloseClickListener, which is non-null, so create()
        // shows the button.
        return setPositiveButton(themedContext.getString(android.R.string.ok), new CloseClickListener());
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeButton.setText(text);
        negativeListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        negativeButton.setText(textResId);
        negativeListener = listener;
        return this;
    }

    public DialogBuilder setNoButton(DialogInterface.OnClickListener listener) {
        return setNegativeButton(themedContext.getString(NO_BUTTON_TEXT), listener);
    }

    public static final int NO_BUTTON_TEXT = StringIds.no;

    public DialogBuilder setNegativeDismissButton() {
        return setNoButton(new CloseClickListener());
    }

    /**
     * Returns progressAnimation when it is set; otherwise it loads the progress wheel animation
     * and gives it a SpinnerInterpolator, building a new instance on each call.
     */
    private Animation createProgressAnimation() {
        Animation anim;
        if (progressAnimation != null) {
            anim = progressAnimation;
        } else {
            anim = AnimationUtils.loadAnimation(themedContext, Animations.msm_progress_wheel);
            anim.setInterpolator(new SpinnerInterpolator());
        }
        return anim;
    }

    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // The layout becomes the dialog's whole content with zero spacing on all four sides, in
        // place of the platform's padding around a custom view.
        dialog.setView(dialogView, 0, 0, 0, 0);

        // needs to be restarted because it animation was started before dialog was created
        if (progressType == ProgressType.INDETERMINATE)
            indeterminate_progress.startAnimation(createProgressAnimation());

        // Button wiring is skipped when the custom button wrapper has any child. Otherwise the
        // three checks are independent, so any subset of buttons can show, and each listener gets
        // the dialog and its matching code, for example BUTTON_NEGATIVE (-2) for the negative
        // button.
        if (buttonCustomWrapper.getChildCount() == 0) {
            if (positiveListener != null) {
                buttonWrapper.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.VISIBLE);

                positiveButton.setOnClickListener(new DialogButtonListener(this, positiveListener, dialog, DialogInterface.BUTTON_POSITIVE));
            }
            if (neutralListener != null) {
                buttonWrapper.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.VISIBLE);

                neutralButton.setOnClickListener(new DialogButtonListener(this, neutralListener, dialog, DialogInterface.BUTTON_NEUTRAL));
            }
            if (negativeListener != null) {
                buttonWrapper.setVisibility(View.VISIBLE);
                negativeButton.setVisibility(View.VISIBLE);

                negativeButton.setOnClickListener(new DialogButtonListener(this, negativeListener, dialog, DialogInterface.BUTTON_NEGATIVE));
            }
        }

        // From here on the manipulator's getDialog works; before this call it throws.
        manipulator.setDialog(dialog);
        return dialog;
    }

    /* END OVERRIDDEN BUILDER METHODS */

    /* BEGIN COMPATIBILITY SHIM METHODS */
    public DialogBuilder setTitleIcon(Drawable d) {
        title_icon.setImageDrawable(d);
        return this;
    }

    public DialogBuilder setTitleIconResource(int resId) {
        title_icon.setImageResource(resId);
        return this;
    }

    public DialogBuilder setTitleText(CharSequence text) {
        title_text.setText(text);
        return this;
    }

    public DialogBuilder setTitleTextResource(int resId) {
        title_text.setText(resId);
        return this;
    }

    /**
     * Each call appends to title_custom_wrapper without clearing it, so earlier custom title views
     * stay in place.
     */
    public DialogBuilder setTitleCustomView(View view) {
        title_switcher.setDisplayedChild(SECOND_CHILD_INDEX);
        title_custom_wrapper.addView(view);
        return this;
    }


    public DialogBuilder setMessageText(CharSequence text) {
        // Null or empty text hides the message view, so a dialog with only custom content shows no
        // blank message line.
        if (text == null || text.length() == 0) {
            content_message.setVisibility(View.GONE);
        } else {
            content_message.setVisibility(View.VISIBLE);
            content_message.setText(text);
        }
        return this;
    }

    public DialogBuilder setMessageTextResource(int resId) {
        content_message.setVisibility(View.VISIBLE);
        content_message.setText(resId);
        // Unlike setMessageText, this always shows the message view, even for an empty string
        // resource.
        return this;
    }

    /////////////////////
    /// Progress bar  ///
    /////////////////////
    public DialogBuilder setProgressType(ProgressType progressType) {
        this.progressType = progressType;

        // Hiding the switcher also clears the progress message, so NO_PROGRESS leaves no leftover
        // progress text.
        if (this.progressType.switcherPosition >= 0) {
            content_progress_switcher.setDisplayedChild(this.progressType.switcherPosition);
            content_progress_switcher.setVisibility(View.VISIBLE);
            if (this.progressType == ProgressType.INDETERMINATE) {
                indeterminate_progress.startAnimation(createProgressAnimation());
            }
        } else {
            content_progress_switcher.setVisibility(View.GONE);
            setProgressMessage((String) null);
        }

        return this;
    }

    /**
     * Each call returns a new controller, but every one of them forwards to this builder's views.
     */
    public DialogProgressController getProgressController() {
        return new DialogProgressController(this);
    }

    public DialogBuilder setProgress(int progress) {
        // Clamped to 0..MAX_PROGRESS: -5 becomes 0, 150 becomes 100, and 42 stays 42.
        determinate_progress.setProgress(progress < 0 ? 0 : progress > MAX_PROGRESS ? MAX_PROGRESS : progress);
        return this;
    }

    public DialogBuilder setProgressMessage(String message) {
        // Null or empty hides the progress message view rather than showing an empty line.
        if (message == null || message.length() == 0) {
            content_progress_message.setVisibility(View.GONE);
        } else {
            content_progress_message.setVisibility(View.VISIBLE);
            content_progress_message.setText(message);
        }
        return this;
    }

    /////////////////////
    /// Manipulation  ///
    /////////////////////

    public DialogManipulator getManipulator() {
        if (manipulator == null) {
            throw new NullPointerException("Tried to get Manipulator before creating a dialog!");
        }
        return manipulator;
    }

    public DialogProgressHandle getProgressHandle() {
        return getProgressController();
    }

    /**
     * The cancel and confirm handles wrap the negative and positive buttons themselves, not their
     * listeners.
     */
    public DialogCancelHandle getCancelHandle() {
        return new DialogCancelHandle(negativeButton);
    }

    public CancelButtonHandle getCancelButtonHandle() {
        return new CancelButtonHandle(negativeButton);
    }

    public ConfirmButtonHandle getConfirmButtonHandle() {
        return new ConfirmButtonHandle(positiveButton);
    }

    /* Other names the callers use for the methods above. */
    public View findView(int id) {
        return findViewById(id);
    }

    public static DialogBuilder from(Context context) {
        return newBuilder(context);
    }

    public DialogBuilder withTitle(int resId) {
        return setTitleTextResource(resId);
    }

    public DialogBuilder withTitleText(CharSequence text) {
        return setTitleText(text);
    }

    public DialogBuilder withMessage(int resId) {
        return setMessageTextResource(resId);
    }

    public DialogBuilder withMessageText(CharSequence text) {
        return setMessageText(text);
    }

    public DialogBuilder withView(View view) {
        return setContentView(view);
    }

    public DialogBuilder withProgress(ProgressType progressType) {
        return setProgressType(progressType);
    }

    public DialogBuilder withPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(textResId, listener);
    }

    public DialogBuilder withNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(textResId, listener);
    }

    public DialogBuilder withNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    public DialogBuilder withOkButton(DialogInterface.OnClickListener listener) {
        return setOkButton(listener);
    }

    public DialogBuilder withCancelButton(DialogInterface.OnClickListener listener) {
        // Uses the negative slot, so it replaces any text and listener set earlier by setNoButton
        // or setNegativeButton.
        return setNegativeButton(android.R.string.cancel, listener);
    }

    /// END COMPATIBILITY SHIM METHODS */

    /// BEGIN REPLICATED METHODS ///

    public DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        // Passed to the base builder, unlike the setters above; the override only narrows the
        // return type so chaining keeps the DialogBuilder methods.
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    /* ## BEGIN INNER VIEW DECLARATIONS ## */
    ViewSwitcher title_switcher;
    private ImageView title_icon;
    private TextView title_text;
    private LinearLayout title_custom_wrapper;

    /**
     * Package-private, like the button fields below, because DialogManipulator drives these views
     * directly.
     */
    ViewFlipper contentSwitcher;

    private ImageView content_image;

    private TextView content_message;

    private ViewFlipper content_progress_switcher;

    private ProgressBar determinate_progress;
    private ProgressBar indeterminate_progress;
    private TextView content_progress_message;

    private LinearLayout contentCustomWrapper;
    private LinearLayout contentAdapterWrapper;
    /* ## END INNER VIEW DECLARATIONS ## */

    /* ## BEGIN BUTTON DECLARATIONS ## */
    LinearLayout buttonWrapper;

    Button positiveButton;
    Button neutralButton;
    Button negativeButton;

    ViewSwitcher buttonsSwitcher;

    private LinearLayout buttonCustomWrapper;

    /* ## END BUTTON DECLARATIONS ## */

    private void bindViews() {
        // The lookups go through this class's findViewById, so they search the inflated dialog
        // layout and not an activity.
        title_switcher = (ViewSwitcher) findViewById(Ids.title_switcher);
        title_icon = (ImageView) findViewById(Ids.title_icon);
        title_text = (TextView) findViewById(Ids.title_text);
        title_custom_wrapper = (LinearLayout) findViewById(Ids.title_custom_wrapper);

        contentSwitcher = (ViewFlipper) findViewById(Ids.content_switcher);

        content_image = (ImageView) findViewById(Ids.content_image);
        content_message = (TextView) findViewById(Ids.content_message);
        // LinkMovementMethod lets the user tap links in the message text.
        content_message.setMovementMethod(LinkMovementMethod.getInstance());
        content_progress_switcher = (ViewFlipper) findViewById(Ids.content_progress_switcher);
        determinate_progress = (ProgressBar) findViewById(Ids.content_progress_determinate);
        indeterminate_progress = (ProgressBar) findViewById(Ids.content_progress_indeterminate);
        content_progress_message = (TextView) findViewById(Ids.content_progress_message);

        contentCustomWrapper = (LinearLayout) findViewById(Ids.content_custom_wrapper);
        contentAdapterWrapper = (LinearLayout) findViewById(Ids.content_adapter_wrapper);

        buttonsSwitcher = (ViewSwitcher) findViewById(Ids.buttons_switcher);
        buttonWrapper = (LinearLayout) findViewById(Ids.button_wrapper);

        positiveButton = (Button) findViewById(Ids.button_positive);
        neutralButton = (Button) findViewById(Ids.button_neutral);
        negativeButton = (Button) findViewById(Ids.button_negative);

        buttonCustomWrapper = (LinearLayout) findViewById(Ids.button_custom_wrapper);
    }

    /// END REPLICATED METHODS ///

    private DialogInterface.OnClickListener positiveListener;
    /**
     * The three listeners are set by the button setters and read in create(); a null one leaves
     * its button without a click handler.
     */
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener negativeListener;
}
