package com.melletix.k9.activity.exchange.form;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import pl.meldetro.securemail.R;

final class FormViewFactory$2 implements View.OnClickListener
{
    final FormField field;
    final Fragment fragment;
    
    FormViewFactory$2(final Fragment fragment, final FormField field) {
        this.fragment = fragment;
        this.field = field;
    }
    
    @Override
    public void onClick(final View view) {
        // Opens the multi-choice dialog for this field.
        final Intent intent = new Intent(this.fragment.getActivity(), MultichoiceDialogActivity.class);
        intent.putExtra("formfield", this.field);
        // The title is passed as a string resource id, not as text.
        intent.putExtra("title", R.string.exchange_choose_categories_dialog_title);
        // Request code 1001 routes the result to this fragment's onActivityResult.
        this.fragment.startActivityForResult(intent, 1001);
    }
}
