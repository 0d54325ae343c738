/*
 * Orders attendees by response status for ascending sorts. Status 3 ranks as 1, and statuses 0 and
 * -1 rank last as 6. Other values rank as themselves, and compare returns the difference of the
 * two ranks.
 */
package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.mail.store.exchange.data.Attendee;

import java.util.Comparator;

class FormViewFactory$AttendeeStatusComparator
  implements Comparator
{
  public int compare(Object firstObject, Object secondObject)
  {
    return compareStatus((Attendee)firstObject, (Attendee)secondObject);
  }
  
  public int compareStatus(Attendee firstAttendee, Attendee secondAttendee)
  {
    // Starting at 1 covers a second status of 3 without a separate branch.
    int secondRank = 1;
    int lastRank = 6;
    int firstRank = firstAttendee.getAttendeeStatus();
    int secondStatus = secondAttendee.getAttendeeStatus();
    // status 3 ranks like 1; statuses 0 and -1 rank last
    if (firstRank == 3) {
      firstRank = 1;
    }
    if (secondStatus != 3) {
      secondRank = secondStatus;
    }
    if (firstRank == 0) {
      firstRank = 6;
    }
    if (secondRank == 0) {
      secondRank = 6;
    }
    // Example: first status 2, second status 0 gives 2 - 6 = -4, so the first sorts earlier.
    // Statuses 3 and 1 give 0.
    return (firstRank == -1 ? 6 : firstRank) - (secondRank != -1 ? secondRank : lastRank);
  }
}
