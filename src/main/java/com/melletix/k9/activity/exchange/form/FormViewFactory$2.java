package com.melletix.k9.activity.exchange.form;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import pl.meldetro.securemail.R;

final class FormViewFactory$2 implements View.OnClickListener
{
    final FormField val$field;
    final Fragment val$fragment;
    
    FormViewFactory$2(final Fragment val$fragment, final FormField val$field) {
        this.val$fragment = val$fragment;
        this.val$field = val$field;
    }
    
    @Override
    public void onClick(final View view) {
        // Opens the multi-choice dialog for this field.
        final Intent intent = new Intent(this.val$fragment.getActivity(), MultichoiceDialogActivity.class);
        intent.putExtra("formfield", this.val$field);
        // The title is passed as a string resource id, not as text.
        intent.putExtra("title", R.string.exchange_choose_categories_dialog_title);
        // Request code 1001 routes the result to this fragment's onActivityResult.
        this.val$fragment.startActivityForResult(intent, 1001);
    }
}
