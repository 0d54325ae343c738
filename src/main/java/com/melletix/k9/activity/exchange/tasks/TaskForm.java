/*
 * Writes the form's fields back into its task by mapping number: 1 subject, 3 importance, 4
 * sensitivity, 6 body, 7 recurrence, 8 categories. Fields with any other mapping are not read
 * here. After each field, an incomplete task loses its completion date and a task without a
 * reminder loses its reminder time. The task is changed in place, and EditTaskFragment points it
 * at the activity's task after a restore.
 */
package com.melletix.k9.activity.exchange.tasks;

import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment.TimeRangeType;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormFieldRecurrence;
import com.melletix.k9.activity.exchange.form.FormFieldTextCombobox;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TaskForm extends Form {

	protected Task mTask;

	public TaskForm(Task task) {
		mTask = task;
	}

	@Override
	public void save() {
		for (FormField formField : mFields) {
			switch (formField.getMapping()) {
			case 1: {
				mTask.setSubject(formField.getStringValue());
				break;
			}
			case 3: {
				FormFieldTextCombobox formFieldCombobox = (FormFieldTextCombobox) formField;
				// The combobox index is stored directly as the importance value, and the same
				// holds for sensitivity below.
				mTask.setImportance(formFieldCombobox.getSelectedIndex());
				break;
			}
			case 4: {
				FormFieldTextCombobox formFieldCombobox = (FormFieldTextCombobox) formField;
				mTask.setSensitivity(formFieldCombobox.getSelectedIndex());
				break;
			}
			case 6: {
				mTask.setBody(formField.getStringValue());
				break;
			}
			// recurrence
			case 7: {
				// A recurrence is kept only when the task has a due date; otherwise it is removed.
				if (mTask.getDueDate() != null) {
					FormFieldRecurrence formFieldRecurrence = (FormFieldRecurrence) formField;
					// A fresh Recurrence receives only the fields that belong to the edited type,
					// so values left over from another type are not saved. It starts on the due
					// date, from which a completed series counts its next date.
					Recurrence recurrence = new Recurrence();
					recurrence.setStart(mTask.getDueDate());
					Recurrence editedRecurrence = formFieldRecurrence.getRecurrence();
					// A type not listed here, such as 4 or -1, copies no pattern fields onto the
					// new recurrence.
					switch (editedRecurrence.getType()) {
					case 1: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setInterval(editedRecurrence.getInterval());
						recurrence.setDayOfWeek(editedRecurrence.getDayOfWeek());
						break;
					}
					case 2: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setInterval(editedRecurrence.getInterval());
						recurrence.setDayOfMonth(editedRecurrence.getDayOfMonth());
						break;
					}
					case 3: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setInterval(editedRecurrence.getInterval());
						recurrence.setWeekOfMonth(editedRecurrence.getWeekOfMonth());
						recurrence.setDayOfWeek(editedRecurrence.getDayOfWeek());
						break;
					}
					case 5: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setDayOfMonth(editedRecurrence.getDayOfMonth());
						recurrence.setMonthOfYear(editedRecurrence.getMonthOfYear());
						break;
					}
					case 6: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setWeekOfMonth(editedRecurrence.getWeekOfMonth());
						recurrence.setDayOfWeek(editedRecurrence.getDayOfWeek());
						recurrence.setMonthOfYear(editedRecurrence.getMonthOfYear());
						break;
					}
					case 0: {
						recurrence.setType(editedRecurrence.getType());
						recurrence.setInterval(editedRecurrence.getInterval());
						break;
					}
					}
					TimeRangeType timeRangeType = formFieldRecurrence.getTimeRangeType();
					switch (timeRangeType) {
					// Only the chosen end mode keeps a value: OCURRENCES with 10 gives occurrences
					// 10 and no until date, and UNTIL sets occurrences to -1.
					case NO_END: {
						recurrence.setOccurrences(-1);
						recurrence.setUntil(null);
						break;
					}
					case OCURRENCES: {
						recurrence.setOccurrences(editedRecurrence.getOccurrences());
						recurrence.setUntil(null);
						break;
					}
					case UNTIL: {
						recurrence.setOccurrences(-1);
						recurrence.setUntil(editedRecurrence.getUntil());
						break;
					}
					}

					// A new recurrence whose type reads -1 is not stored; the task's recurrence is
					// cleared instead.
					if (recurrence.getType().intValue() != -1) {
						mTask.setRecurrence(recurrence);
					}
					else {
						mTask.setRecurrence(null);
					}
					break;
				}
				else {
					mTask.setRecurrence(null);
					break;
				}
			}

			case 8: {
				FormFieldMultichoice formFieldMultichoice = (FormFieldMultichoice) formField;
				HashSet<Integer> selectedAnswers = formFieldMultichoice.getSelectedAnswers();
				List<Category> categories = new ArrayList<Category>();
				// Each selected index picks the category at that position in the answers, and the
				// task's list is then replaced with them.
				for (Integer i : selectedAnswers) {
					categories.add((Category) formFieldMultichoice.getAnswers().get(i.intValue()));
				}
				mTask.getTaskCategories().clear();
				mTask.getTaskCategories().addAll(categories);
				break;
			}
			}
			// This sits inside the loop, so it runs after every field: an incomplete task never
			// keeps a completion date, and a task without a reminder never keeps a reminder time.
			if (!mTask.getComplete()) {
				mTask.setDateCompleted(null);
			}
			if (!mTask.getReminderSet()) {
				mTask.setReminderTime(null);
			}
		}
	}
}
