/*
 * Separator row whose label is derived from a date, naming today and tomorrow in words and
 * formatting other days.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.view.LayoutInflater;

import com.melletix.k9.mail.exchange.EasUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SeparatorDateElement extends SeparatorElement {
	
	private Date date;
	

	public SeparatorDateElement(LayoutInflater inflater, Date date) {
		super(inflater);
		this.date = date;
	}
	
	@Override
	protected String getText() {
		return describeDate(date);
	}
	
	private static String describeDate(Date date) {
		Date dateD = EasUtils.startOfDay(date);
		
		// Today's midnight is built by clearing hour through millisecond of the current time, and
		// one added day gives tomorrow's midnight; both are matched by equality against the start
		// of the given date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date today = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		Date tomorrow = calendar.getTime();
		
		if (today.equals(dateD)) {
			return "Today";
		} else if (tomorrow.equals(dateD)) {
			return "Tomorrow";
		}
		
		// The original date is formatted, not its start of day; in an English locale a Friday 5
		// March gives "Friday, 05.03".
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd.MM");
		return sdf.format(date);		
	}
	

}
