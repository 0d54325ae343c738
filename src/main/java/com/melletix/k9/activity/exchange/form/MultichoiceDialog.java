/*
 * Fragment dialog that lets the user pick several answers of a multi-choice form field. The field
 * and a Runnable come from saved state or, failing that, from the fragment arguments. One flag
 * array, seeded from the field's selected answers, is shared by the toggle listener and the
 * confirm listener. Confirm writes the flags to the field; cancel discards them. Either way,
 * dismissal runs the Runnable.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.Serializable;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

public class MultichoiceDialog
  extends SherlockDialogFragment
{
  private DialogBuilder dialogBuilder;
  FormFieldMultichoice formField;
  private Runnable handler;
  
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Saved state takes priority, so a recreated dialog keeps the field it had before rotation
    // rather than the one from its arguments.
    if (savedInstanceState != null)
    {
      this.formField = ((FormFieldMultichoice)savedInstanceState.getSerializable("formfield"));
      this.handler = ((Runnable)savedInstanceState.getSerializable("handler"));
    }
    Bundle arguments = getArguments();
    if (arguments != null)
    {
      if (this.formField == null) {
        this.formField = ((FormFieldMultichoice)arguments.getSerializable("formfield"));
      }
      if (this.handler == null) {
        this.handler = ((Runnable)arguments.getSerializable("handler"));
      }
    }
    // One flag per answer, shared with the click listeners so confirm sees the toggles. The
    // field's selected answers start checked.
    final boolean[] checkedItems = new boolean[this.formField.getAnswers().size()];
    for (int i = 0; i < checkedItems.length; i++) {
      checkedItems[i] = false;
    }
    // Each selected index must lie between 0 and answers.size() - 1, or this throws
    // ArrayIndexOutOfBoundsException.
    for (int i : this.formField.getSelectedAnswers()) {
      checkedItems[i] = true;
    }
    // The items array keeps the order of getAnswers(), so item i lines up with checkedItems[i].
    this.dialogBuilder = DialogBuilder.newBuilder(getSherlockActivity()).setMultiChoiceItems((String[])this.formField.getAnswers().toArray(new String[0]), checkedItems, new MultichoiceDialog$3(this, checkedItems)).setPositiveButton(getString(R.string.confirm_action), new MultichoiceDialog$2(this, checkedItems)).setNegativeButton(android.R.string.cancel, new MultichoiceDialog$1(this));
    return this.dialogBuilder.create();
  }
  
  public void onDismiss(DialogInterface dialog)
  {
    // Runs on every dismissal, whether confirmed or cancelled. A handler must have come from state
    // or arguments, because it is called unconditionally.
    this.handler.run();
    super.onDismiss(dialog);
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putSerializable("formfield", this.formField);
    // The handler must be Serializable, or this cast throws ClassCastException.
    outState.putSerializable("handler", (Serializable)this.handler);
    super.onSaveInstanceState(outState);
  }
}
