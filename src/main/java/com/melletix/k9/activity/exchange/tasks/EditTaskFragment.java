/*
 * Holds the task editor's shared state: a serializable form, the task, the account and its
 * database. That state is restored from saved state or, failing that, from the fragment arguments.
 * Each resume asks the subclass's populateForm to build the form if needed and show it. After a
 * restore, onCreate points the form and its date fields at the activity's task, so that save()
 * writes there. The class also copies multichoice selections from a picker activity's result into
 * the matching form field.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.calendar.WeekDay;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormFieldRecurrence;
import com.melletix.k9.activity.exchange.form.FormFieldTaskDate;
import com.melletix.k9.activity.exchange.form.FormViewFactory;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.io.Serializable;

import pl.meldetro.securemail.R;

public abstract class EditTaskFragment extends SherlockFragment
{
	/**
	 * Stays null until a subclass builds it in populateForm or restoreState finds one, and
	 * subclasses build a form only while it is null.
	 */
	protected Form form;
	protected Task task;
	protected Account account;
	protected LockableDatabase database;
	private ScrollView scrollView;

	/**
	 * Runs on every onResume, so it must build the form only when it is missing and then display
	 * it, for example with showForm.
	 */
	protected abstract void populateForm(ScrollView scrollView);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		restoreState(savedInstanceState, getArguments());
		// A restored form writes into the activity's task, not into its own copy from saved state.
		if (form != null) {
			((TaskForm) form).mTask = ((EditTaskActivity) getActivity()).task;
			// Date fields hold their own task reference, so each one is switched too; otherwise
			// date edits would go to the deserialized task.
			for (FormField field : form.getFields()) {
				if (field instanceof FormFieldTaskDate) {
					((FormFieldTaskDate) field).setTask(((TaskForm) form).mTask);
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exchange_task_edit_task, null);
		scrollView = (ScrollView) view.findViewById(R.id.exchange_edit_task_scroll_view);
		// Reads the same bundles as onCreate did and reassigns form, account, database and task
		// from whichever keys are present.
		restoreState(savedInstanceState, getArguments());
		return view;
	}

	@Override
	public void onResume() {
		// Rebuilding on each resume makes the view show changes that onActivityResult wrote into
		// the form.
		populateForm(this.scrollView);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones restoreState reads.
		outState.putSerializable("mForm", form);
		outState.putString("mAccount", account.getUuid());
		outState.putSerializable("mTask", task);
		super.onSaveInstanceState(outState);
	}

	public void save() {
		// Needs a form, so it works only after populateForm has run at least once.
		form.save();
	}

	protected void showForm(ScrollView scrollView) {
		View formView = FormViewFactory.buildFormView(form, this, false, getSherlockActivity().getSupportFragmentManager());
		// Old views are removed first so that the scroll view never holds more than the latest
		// form view.
		scrollView.removeAllViews();
		scrollView.addView(formView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1001 is the multichoice picker, which returns its edited field under the
		// "formfield" extra.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle bunde = data.getExtras();
				if (bunde != null) {
					FormFieldMultichoice fieldRes = (FormFieldMultichoice) bunde.getSerializable("formfield");
					// The flags are indexed by answer position: with 7 answers and selected {0,
					// 2}, the array becomes true, false, true, false, false, false, false.
					boolean[] arrayOfIndices = new boolean[fieldRes.getAnswers().size()];
					for (int i = 0; i < arrayOfIndices.length; i++) {
						arrayOfIndices[i] = false;
					}
					for (Integer field : fieldRes.getSelectedAnswers()) {
						arrayOfIndices[field] = true;
					}
					for (FormField field : form.getFields()) {
						// The field is matched by mapping number because it came back through the
						// intent's extras rather than as the form's own object.
						if (field.getMapping() == fieldRes.getMapping()) {
							((FormFieldMultichoice) field).setSelectedAnswers(arrayOfIndices);
							// mapping 7: recurrence picker, week days are summed up as a bit mask
							if (field.getMapping() == 7) {
								// Each week day's id is a power of two, so selected indices 0 and
								// 2, with ids 1 and 4, give a mask of 5.
								int actualRepeatDays = 0;
								for (int i = 0; i < arrayOfIndices.length; i++) {
									if (arrayOfIndices[i]) {
										WeekDay w = (WeekDay) ((FormFieldMultichoice) field).getAnswers().get(i);
										actualRepeatDays += w.getId();
									}
								}
								((FormFieldRecurrence) field).getRecurrence().setDayOfWeek(actualRepeatDays);
							}
						}
					}
					MLog.debug("", "");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses savedInstanceState when present, else the arguments; a key that is absent leaves its
	 * field unchanged. The database stays unset if the local store throws.
	 */
	private void restoreState(Bundle savedInstanceState, Bundle arguments) {
		Bundle groupBundle = savedInstanceState;
		if (savedInstanceState == null) {
			groupBundle = arguments;
		}
		Serializable form = groupBundle.getSerializable("mForm");
		if (form != null) {
			this.form = ((Form) form);
		}
		String accountUUID = groupBundle.getString("mAccount");
		if (accountUUID != null) {
			this.account = Preferences.getPreferences(K9.app).getAccount(accountUUID);
			if (this.account != null) {
				try {
					this.database = this.account.getLocalStore().getDatabase();
				}
				catch (MessagingException e) {}
			}
		}
		Serializable serializedTask = groupBundle.getSerializable("mTask");
		if (serializedTask != null) {
			this.task = ((Task) serializedTask);
		}
	}
}
