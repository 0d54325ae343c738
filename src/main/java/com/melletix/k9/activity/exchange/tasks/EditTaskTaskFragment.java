/*
 * Builds the main task tab once per form. An incomplete task that is overdue first gets a red
 * banner showing the number of days late. Below it come fields for subject, completion, dates,
 * importance, sensitivity and reminder, whose mapping numbers TaskForm.save reads back. The
 * finished form is then shown.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.widget.ScrollView;

import com.melletix.k9.K9;
import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import pl.meldetro.securemail.R;

public class EditTaskTaskFragment extends EditTaskFragment {

	@Override
	protected void populateForm(ScrollView scrollView) {

		if (form == null) {
			FormBuilder formBuilder = new FormBuilder();
			if (!task.getComplete() && task.getDueDate() != null) {
				// Only a positive day count shows the banner, and exactly one day uses the
				// singular string.
				int late = Utils.getOverdueDays(task.getDueDate());
				if (late > 0) {
					Event e = new Event();
					e.color = K9.app.getResources().getColor(R.color.abs__holo_red_light);
					e.organizer = K9.app.getString(R.string.exchange_task_task_tab_overdo);
					if (late > 1) {
						e.email = String.format(K9.app.getString(R.string.exchange_task_task_tab_overdo_days), late);
					}
					else {
						e.email = String.format(K9.app.getString(R.string.exchange_task_task_tab_overdo_day), 1);
					}
					formBuilder.addCalendarInfo(1, e);
				}
			}
			// A stored task, with an id above 0, whose subject is null or empty shows an empty
			// field; otherwise the subject is used as it is.
			String title = ((task.getSubject() == null || task.getSubject().isEmpty()) && task.getTaskId() > 0) ? ""
					: task.getSubject();

			formBuilder.addText(1,
					R.string.exchange_task_task_tab_subject, title);
			formBuilder.addTaskComplete(2, -1, task);
			formBuilder.addSeparator(R.string.exchange_task_task_tab_section_time);
			formBuilder.addTaskDate(2, -1, task);
			formBuilder.addSeparator(R.string.exchange_task_task_tab_section_advanced);
			String[] importance = getResources().getStringArray(R.array.exchange_task_importance);
			ArrayList<String> importanceList = new ArrayList<String>(Arrays.asList(importance));
			// Out-of-range values fall back to a default: importance outside 0 to 2 shows index 1,
			// for example 5 becomes 1, and sensitivity outside 0 to 3 shows index 0.
			formBuilder.addCombobox(3,
					R.string.exchange_task_task_tab_importance, importanceList, task.getImportance() > -1
							&& task.getImportance() < 3 ? task.getImportance() : 1);
			String[] sensitivities = getResources().getStringArray(R.array.exchange_calendar_sensitivity);
			ArrayList<String> sensitivityValues = new ArrayList<String>(Arrays.asList(sensitivities));
			formBuilder.addCombobox(4,
					R.string.exchange_task_task_tab_sensitivity, sensitivityValues, task.getSensitivity() > -1
							&& task.getSensitivity() < 4 ? task.getSensitivity() : 0);
			formBuilder.addTaskReminder(5, -1, task);

			form = formBuilder.buildTaskForm(task);
		}
		showForm(scrollView);
	}
}
