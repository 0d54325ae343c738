package com.melletix.k9.activity.exchange.calendar;

import android.content.res.Resources;
import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.data.Recurrence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pl.meldetro.securemail.R;

/**
 * Recurrence tab. Its form holds one recurrence field with mapping 9, which CalendarForm.save
 * reads back.
 */
public class EditCalendarRecurrenceFragment extends EditCalendarFragment
{
  /** How a recurrence ends: never, after a number of occurrences, or on a date. */
  public enum TimeRangeType
  {
    NO_END, OCURRENCES, UNTIL
  }

  @Override
  protected void buildForm(ScrollView scrollView)
  {
    if (this.formView == null)
    {
      Resources r = getResources();
      String[] weekDays = r.getStringArray(R.array.exchange_calendar_week_days);
      ArrayList<IMultichoiceable> weekDayValues = new ArrayList<IMultichoiceable>();
      // Day ids are the bits of the recurrence's day mask, in the order of the week day array.
      for (int i = 0; i < 7; i++)
        weekDayValues.add(new WeekDay(1 << i, weekDays[i]));

      Recurrence recurrence = this.calendarItem.getRecurrence();
      HashSet<Integer> selectedDays = new HashSet<Integer>();
      int type = 0;
      TimeRangeType timeRangeType = TimeRangeType.NO_END;
      if (recurrence != null)
      {
        int[] bits = EasUtils.toWeekdayBits(recurrence.getDayOfWeek());
        for (int i = 0; i < bits.length; i++)
          if (bits[i] > 0)
            selectedDays.add(i);
        // Position 0 of the type list is "none", so types up to 4 move one place.
        type = recurrence.getType() > 4 ? recurrence.getType() : recurrence.getType() + 1;
        if (recurrence.getOccurrences() > 0)
          timeRangeType = TimeRangeType.OCURRENCES;
        else if (recurrence.getUntil() != null)
          timeRangeType = TimeRangeType.UNTIL;
      }
      ArrayList<String> types = new ArrayList<String>(Arrays.asList(r.getStringArray(R.array.exchange_calendar_recurrence_type)));

      FormBuilder builder = new FormBuilder();
      builder.addRecurrence(9, recurrence, types, type, this.formData, weekDayValues, selectedDays, timeRangeType);
      this.formView = builder.buildCalendarForm(this.calendarItem, this.activity.getAccount().getUuid(), this.activity.isUpdateAll());
    }
    attachForm(scrollView);
  }
}
