/*
 * Builds the recurrence tab. When no form exists yet, it derives the picker's starting state from
 * the task's recurrence: the selected week days, the type's spinner position, the end mode, and an
 * event placed on the due date. From these it builds a task form whose single recurrence field has
 * mapping 7. The form is then shown, and the recurrence type spinner is disabled and reset while
 * the task has no due date.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.content.res.Resources;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment.TimeRangeType;
import com.melletix.k9.activity.exchange.calendar.WeekDay;
import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.FormViewFactory;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.calendar.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import pl.meldetro.securemail.R;

public class EditTaskRecurrenceFragment extends EditTaskFragment {
	@Override
	protected void populateForm(ScrollView scrollView) {

		if (form == null) {

			FormBuilder formBuilder = new FormBuilder();

			Resources r = getResources();

			String[] weekDays = r.getStringArray(R.array.exchange_calendar_week_days);
			ArrayList<IMultichoiceable> weekDayValues = new ArrayList<IMultichoiceable>();
			// Index i in this list carries bit i as its id, which lets onActivityResult sum the
			// selected days into a mask.
			weekDayValues.add(new WeekDay(1, weekDays[0]));
			weekDayValues.add(new WeekDay(2, weekDays[1]));
			weekDayValues.add(new WeekDay(4, weekDays[2]));
			weekDayValues.add(new WeekDay(8, weekDays[3]));
			weekDayValues.add(new WeekDay(16, weekDays[4]));
			weekDayValues.add(new WeekDay(32, weekDays[5]));
			weekDayValues.add(new WeekDay(64, weekDays[6]));

			HashSet<Integer> recurrenceSelectedDays = new HashSet<Integer>();
			if (task.getRecurrence() != null) {
				// A mask below 1 has no day set, so the due date's week day is used; Calendar
				// counts Sunday as 1, so day - 1 is zero-based from Sunday.
				if (task.getRecurrence().getDayOfWeek() < 1) {
					Calendar c = Calendar.getInstance();
					c.setTime(new Date(task.getDueDate().getTime()));
					int day = c.get(Calendar.DAY_OF_WEEK);
					task.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(day - 1));
				}
				int[] indexes = EasUtils.toWeekdayBits(task.getRecurrence().getDayOfWeek());
				for (int i = 0; i < indexes.length; i++) {
					// Each position with a positive entry marks that list index as selected.
					if (indexes[i] > 0) {
						recurrenceSelectedDays.add(i);
					}
				}
			}

			String[] types = r.getStringArray(R.array.exchange_calendar_recurrence_type);
			ArrayList<String> recurrenceDayOfWeekValues = new ArrayList<String>(Arrays.asList(types));

			int value = 0;
			if (task.getRecurrence() != null) {
				// Types 0 to 3 become positions 1 to 4, and types 5 and 6 stay as they are. With
				// no type 4, the six types fill positions 1 to 6, and position 0 is left for a
				// task with no recurrence.
				if (task.getRecurrence().getType() > 4) {
					value = task.getRecurrence().getType();
				}
				else {
					value = task.getRecurrence().getType() + 1;
				}
			}

			TimeRangeType timeRangeType = TimeRangeType.NO_END;
			if (task.getRecurrence() != null) {
				// A positive occurrence count takes precedence over an until date; with neither,
				// the series has no end.
				if (task.getRecurrence().getOccurrences() > 0) {
					timeRangeType = TimeRangeType.OCURRENCES;
				}
				else if (task.getRecurrence().getUntil() != null) {
					timeRangeType = TimeRangeType.UNTIL;
				}
			}

			Event event = new Event();
			// Start and end are both the due date, or the current time when there is none.
			event.startMillis = (task.getDueDate() != null) ? task.getDueDate().getTime() : System.currentTimeMillis();
			event.endMillis = (task.getDueDate() != null) ? task.getDueDate().getTime() : System.currentTimeMillis();

			formBuilder.addRecurrence(7, task.getRecurrence(), recurrenceDayOfWeekValues,
					value, event, weekDayValues, recurrenceSelectedDays, timeRangeType);

			form = formBuilder.buildTaskForm(task);
		}
		showForm(scrollView);

		Spinner recSpinner = (Spinner) scrollView.findViewById(R.id.exchange_calendar_form_recurrence_type_value);
		// Without a due date a recurrence cannot be kept, since TaskForm.save drops it, so the
		// spinner is locked on its first entry.
		if (task.getDueDate() == null && recSpinner.isEnabled()) {
			recSpinner.setEnabled(false);
			recSpinner.setSelection(0);
		}
		else if (!recSpinner.isEnabled()) {
			recSpinner.setEnabled(true);
		}
	}
}
