/*
 * Lets the user draw a new unlock pattern twice. The first drawing needs at least four cells, and
 * PatternConfirmClickListener stores it as a string in firstPattern when the continue button is
 * pressed. The second drawing must match it before the OK button saves it through
 * NewLockscreenActivity. The fields are package-private because the two button listeners read and
 * change them, and resetPattern returns everything to the first step.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

import pl.meldetro.securemail.R;

public class NewPatternLockscreenFragment extends Fragment implements LockPatternView.OnPatternListener {

    /**
     * Host activity, cast in onCreateView; PatternConfirmClickListener calls saveLockscreen on it.
     */
    NewLockscreenActivity activity;
    
    LockPatternView patternView;
    /**
     * String form of the first pattern; it is null while still on the first step, which is how
     * this class and both listeners tell the two steps apart.
     */
    String firstPattern;
    private Button retryButton;
    Button okButton;
    private View tooShortWarning;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (NewLockscreenActivity)getActivity();
        // Inflating through a themed copy of the inflater gives the inflated views the
        // Alp_Theme_Light style.
        Context _context = new ContextThemeWrapper(activity, R.style.Alp_Theme_Light);

        LayoutInflater localInflater = inflater.cloneInContext(_context);

        View layout = localInflater.inflate(R.layout.lockscreen_pattern_settings, container, false);
        
        patternView = (LockPatternView)layout.findViewById(R.id.alp_view_lock_pattern);
        patternView.setOnPatternListener(this);
        
        tooShortWarning = layout.findViewById(R.id.tooShortWarning);
        
        retryButton = (Button)layout.findViewById(R.id.retry);
        retryButton.setOnClickListener(new PatternResetClickListener(this));
        
        okButton = (Button)layout.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PatternConfirmClickListener(this));
        
        // Sets the first-step state; the views above must be found before this call because
        // resetPattern uses them.
        resetPattern();
        
        return layout;
    }

    final void resetPattern() {
        // Dropping the stored pattern returns to the first step, so a new first drawing is needed.
        firstPattern = null;
        patternView.clearPattern();
        okButton.setEnabled(false);
        okButton.setText(R.string.continue_);
        // On the first step the left button is labelled cancel; PatternResetClickListener finishes
        // the activity when it is pressed with nothing drawn.
        retryButton.setText(android.R.string.cancel);
        tooShortWarning.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPatternStart() {
        // Both buttons stay disabled here until onPatternDetected enables them again.
        patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        okButton.setEnabled(false);
        retryButton.setEnabled(false);
        tooShortWarning.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // Any finished drawing re-enables the left button and labels it retry.
        retryButton.setEnabled(true);
        retryButton.setText(R.string.retry_action);
        // The string form lets a drawing from the second step be compared with the stored first
        // one.
        String currentPattern = group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils.patternToString(pattern);
        if (firstPattern == null) {
            // The four-cell minimum applies only on the first step: a three-cell drawing is shown
            // as wrong with the warning, and OK stays disabled from onPatternStart.
            if (pattern.size() < 4) {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                tooShortWarning.setVisibility(View.VISIBLE);
            } else {
                okButton.setEnabled(true);
            }
        } else {
            // No length check is needed here, since a match has the first pattern's length; a
            // mismatch leaves OK disabled.
            if (firstPattern.equals(currentPattern)) {
                okButton.setText(android.R.string.ok);
                okButton.setEnabled(true);
            } else {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            }
        }
    }

}
