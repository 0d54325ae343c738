/*
 * Integer ids that tie each contact form field to a contact property. A field's mapping is
 * compared by equality, as in onActivityResult.
 */
package com.melletix.k9.activity.exchange.form;

public class FormMapping {
	/**
	 * The values are distinct, so each mapping picks out one contact field.
	 */
	public static class ContactMapping{
		public static final int FIRST_NAME = 24;
		public static final int MIDDLE_NAME = 35;
		public static final int LAST_NAME = 34;
		public static final int FILE_AS = 23;
		public static final int JOB_TITLE = 33;
		public static final int OFFICE_LOCATION = 37;
		public static final int DEARTMENT = 19;
		public static final int COMPANY = 18;
		public static final int MANAGER = 60;
		public static final int ASSISTANT = 2;
		public static final int CATEGORIES = 14;
		public static final int NOTES = 65;
	}
	
	/**
	 * Holds no constants, like the calendar and common groups.
	 */
	public static class TaskMapping{
	}
	
	public static class CalendarMapping{
	}

	public static class CommonMapping{
	}
}
