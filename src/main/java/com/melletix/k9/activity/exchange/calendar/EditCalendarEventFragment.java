/*
 * Fragment that builds the main event form of a calendar item once and then attaches it. Fields
 * are added to a FormBuilder in a fixed order. A meeting response comes first for read-only
 * invitations, then organizer info for items with a calendar id. Subject, location, time, busy
 * status, sensitivity, reminder, categories and description follow. Categories are read from the
 * lockable database and preselected by matching their ids with the item's own categories.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.ScrollView;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.database.CategoryDbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pl.meldetro.securemail.R;

public class EditCalendarEventFragment extends EditCalendarFragment
{
  @Override
  protected void buildForm(ScrollView scrollView)
  {
    // Built only on the first call; later calls reattach the cached form.
    if (this.formView == null)
    {
      FormBuilder builder = new FormBuilder();
      // The response row appears only when the item is an invitation shown read-only.
      if ((this.isInvitation) && (this.readOnly))
        builder.addMeetingResponse(11, this.formData);
      // A calendar id of -1 skips the organizer block.
      if (this.calendarItem.getCalendarId() != -1L)
      {
        this.formData.organizer = this.calendarItem.getOrganizerName();
        this.formData.email = this.calendarItem.getOrganizerEmail();
        builder.addCalendarInfo(1, this.formData);
      }
      // A read-only item with a null or empty subject shows the no-title label; an editable item
      // keeps its subject, even when that is null or empty.
      builder.addText(2, R.string.exchange_calendar_event_tab_subject,
          this.calendarItem.getSubject() != null && !this.calendarItem.getSubject().isEmpty() || !this.readOnly ? this.calendarItem.getSubject()
          : getResources().getString(R.string.no_title_label));
      // A null or empty location becomes an empty string.
      builder.addText(3, R.string.exchange_calendar_event_tab_location,
          this.calendarItem.getLocation() != null && !this.calendarItem.getLocation().isEmpty() ? this.calendarItem.getLocation() : "");
      builder.addSeparator(R.string.exchange_calendar_event_tab_section_time);
      builder.addCalendarTime(4, this.formData);
      builder.addSeparator(R.string.exchange_calendar_event_tab_section_other);
      String[] busyStatuses = getResources().getStringArray(R.array.exchange_calendar_busy_status);
      // A busy status outside 0 to 3 falls back to index 2; for example, 5 selects index 2.
      builder.addCombobox(5, R.string.exchange_calendar_event_tab_busy_status,
          new ArrayList<String>(Arrays.asList(busyStatuses)),
          this.calendarItem.getBusyStatus().intValue() > -1 && this.calendarItem.getBusyStatus().intValue() < 4 ? this.calendarItem.getBusyStatus().intValue()
          : 2);
      String[] sensitivities = getResources().getStringArray(R.array.exchange_calendar_sensitivity);
      // A sensitivity outside 0 to 3 falls back to index 0.
      builder.addCombobox(6, R.string.exchange_calendar_event_tab_sensitivity,
          new ArrayList<String>(Arrays.asList(sensitivities)),
          this.calendarItem.getSensitivity().intValue() > -1 && this.calendarItem.getSensitivity().intValue() < 4
          ? this.calendarItem.getSensitivity().intValue() : 0);
      int[] reminderValues = getResources().getIntArray(R.array.exchange_calendar_reminder_values);
      ArrayList reminders = new ArrayList<>();
      for (int value : reminderValues)
        reminders.add(Integer.valueOf(value));
      // The reminder is looked up by value in the value array, and an unmatched value selects the
      // first label. For example, values {0, 5, 15} with a reminder of 15 select index 2.
      int reminderIndex = reminders.indexOf(this.calendarItem.getReminder());
      String[] reminderLabels = getResources().getStringArray(R.array.exchange_calendar_reminder);
      builder.addCombobox(10, R.string.exchange_calendar_event_tab_reminder,
          new ArrayList<String>(Arrays.asList(reminderLabels)), reminderIndex <= -1 ? 0 : reminderIndex);
      final ArrayList<IMultichoiceable> categories = new ArrayList<>();
      try
      {
        // The callback fills the final list, since the result of execute is not used here.
        this.lockableDatabase.execute(true, new LockableDatabase.DbCallback()
        {
          @Override
          public Object doDbWork(SQLiteDatabase database)
            throws LockableDatabase.WrappedException, UnavailableStorageException
          {
            return loadCategories(database);
          }

          public Void loadCategories(SQLiteDatabase database)
            throws LockableDatabase.WrappedException, UnavailableStorageException
          {
            try
            {
              ArrayList<Category> loaded = CategoryDbManager.getAllCategories(database);
              categories.addAll(loaded);
            }
            catch (SQLiteException e)
            {
              // addAll has not run when this is reached, so any SQLite error leaves the list empty
              // and the form goes on without categories.
              MLog.error(MLog.getTag(EditCalendarEventFragment.class), "No such table", e);
            }
            return null;
          }
        });
      }
      catch (UnavailableStorageException e)
      {
        // Without storage the form is shown without categories
      }
      // The selection holds positions in the loaded list, not category ids, and the inner loop
      // stops at the first matching id.
      HashSet<Integer> selected = new HashSet<>();
      int count = categories.size();
      for (Category category : this.calendarItem.getCalendarCategories())
      {
        for (int i = 0; i < count; i++)
        {
          if (categories.get(i).getId() == category.getId())
          {
            selected.add(i);
            break;
          }
        }
      }
      builder.addMultichoice(12, R.string.exchange_task_details_tab_categories, "", categories, selected);
      // A null body becomes an empty string.
      builder.addMultiline(7, R.string.exchange_calendar_event_tab_description, this.calendarItem.getBody() != null ? this.calendarItem.getBody() : "");
      // The form is built with the account uuid and the update-all setting of the hosting
      // activity.
      this.formView = builder.buildCalendarForm(this.calendarItem, this.activity.getAccount().getUuid(), this.activity.isUpdateAll());
    }
    attachForm(scrollView);
  }
}
