/*
 * Base for the contact editor tabs hosted by EditContactActivity. onCreate takes the contact, the
 * read-only flag and the database from the activity, and restores a saved form if one exists.
 * onResume calls the subclass's populateForm, which builds the form only when none exists and then
 * calls showForm to render it into the scroll view found in onCreateView. The form goes into the
 * saved state under "mForm", and saveForm runs its save(). A result for request 1001 copies a
 * returned multichoice selection into the field with the same mapping.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormViewFactory;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.io.Serializable;

import pl.meldetro.securemail.R;

public abstract class EditContactFragment extends SherlockFragment {	
	protected Form form;
	protected Contact contact;
	private boolean readOnly;
	private ScrollView scrollView;
	protected LockableDatabase database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast requires the host to be an EditContactActivity; any other host throws
		// ClassCastException.
		EditContactActivity activity = ((EditContactActivity) getActivity());
		contact = activity.getContact();
		readOnly = activity.isReadOnly();

		// If getDatabase throws, database stays null for the subclasses that query it.
		try {
			database = activity.getDatabase();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

		if(savedInstanceState != null){
			// A null form was saved when the fragment was saved before any form was built, so
			// nothing is restored and populateForm builds a new one.
			Serializable formSerializable = savedInstanceState.getSerializable("mForm");
			if (formSerializable != null) {
				form = (Form)formSerializable;
				// The restored form writes into the activity's contact, not its own copy.
				((ContactForm) form).mContact = contact;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View layout = inflater.inflate(R.layout.exchange_edit_contact, null);
		scrollView = (ScrollView) layout.findViewById(R.id.exchange_edit_contact_scroll_view);
		return layout;
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the form view is rebuilt each time even when the form already
		// exists.
		populateForm(scrollView);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// May store null when no form was built, which onCreate then skips.
		outState.putSerializable("mForm", form);
		super.onSaveInstanceState(outState);
	}

	public void saveForm(){
		if (form != null) {
			form.save();
		}
	}

	protected void showForm(ScrollView scrollView) {
		View formView = FormViewFactory.buildFormView(form, this, readOnly, getSherlockActivity().getSupportFragmentManager());
		// Clearing first keeps exactly one form view in the scroll view across repeated resumes.
		scrollView.removeAllViews();
		scrollView.addView(formView);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 1001:
			if(resultCode == Activity.RESULT_OK && data != null){
				Bundle result = data.getExtras();
				if (result != null) {
					FormFieldMultichoice field = (FormFieldMultichoice)
							result.getSerializable("formfield");
					// Turns the returned set of positions into flags sized by the answer count.
					// For example, 4 answers with {0, 2} selected give [true, false, true, false].
					boolean[] answers = new boolean[field.getAnswers().size()];
					for(int i = 0; i < answers.length; i++){
						answers[i] = false;
					}
					for(int selected : field.getSelectedAnswers()){
						answers[selected] = true;
					}
					// Every field with the same mapping gets the selection, and the cast requires
					// each such field to be a FormFieldMultichoice.
					for(FormField formField : form.getFields()){
						if(formField.getMapping() == field.getMapping()){
							((FormFieldMultichoice)formField).setSelectedAnswers(answers);
						}
					}
					MLog.debug("", "");
				}
			}
			break;
		}
		// The superclass sees every request code, including 1001.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Implementations are expected to build form when it is null and then call showForm.
	 */
	protected abstract void populateForm(ScrollView scrollView);
}
