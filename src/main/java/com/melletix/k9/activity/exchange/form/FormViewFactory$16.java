package com.melletix.k9.activity.exchange.form;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import pl.meldetro.securemail.R;

final class FormViewFactory$16 implements View.OnClickListener
{
    final Fragment fragment;
    final FormFieldRecurrence recurrence;
    
    FormViewFactory$16(final Fragment fragment, final FormFieldRecurrence recurrence) {
        this.fragment = fragment;
        this.recurrence = recurrence;
    }
    
    @Override
    public void onClick(final View view) {
        final Intent intent = new Intent(this.fragment.getActivity(), MultichoiceDialogActivity.class);
        intent.putExtra("formfield", this.recurrence);
        intent.putExtra("title", R.string.exchange_choose_categories_dialog_title);
        // Request code 1001 is delivered back to this fragment's onActivityResult.
        this.fragment.startActivityForResult(intent, 1001);
    }
}
