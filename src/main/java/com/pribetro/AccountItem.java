/*
 * Base item with a no-op setProperty and helpers that turn SOAP text values into Java types. Its
 * compareTo reports every RemoteFile as equal.
 */
package com.pribetro;

import java.util.Calendar;

public class AccountItem implements Comparable<RemoteFile> {

	AccountItem() {
		// Do nothing.
	}

	public void setProperty(String propName, Object value) {
		// Do nothing.
	}

	protected boolean convertBoolean(Object val) {
		// Case-insensitive: "TRUE" or "true" gives true, while null or any other text gives false.
		return (val != null && (val.toString().toLowerCase().equals("true")));
	}

	protected String convertString(Object value) {
		// Non-String input and the literal "String{}" both become an empty string.
		if (!(value instanceof String)) {
			return "";
		}
		if (value.equals("String{}")) {
			return "";
		}
		return (String) value;
	}

	/**
	 * Reads fixed character positions, year at 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15
	 * and second 17-18, in the default time zone. Shorter or non-numeric text throws.
	 */
	protected Calendar convertDateFromString(Object value) {
		if (value == null) {
			return null;
		}
		String val = value.toString();
		int year = Integer.parseInt(val.substring(0, 4));
		// Calendar months count from 0, so a month of 03 is stored as 2.
		int month = Integer.parseInt(val.substring(5, 7)) - 1;
		int day = Integer.parseInt(val.substring(8, 10));
		int hour = Integer.parseInt(val.substring(11, 13));
		int min = Integer.parseInt(val.substring(14, 16));
		int sec = Integer.parseInt(val.substring(17, 19));

		final Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, min, sec);
		return calendar;
	}

	/**
	 * clear() unsets every field, so the result reads as 1970-01-01 00:00:00 in the default time
	 * zone.
	 */
	protected static Calendar getDefaultNodeDate() {
		final Calendar defaultDate = Calendar.getInstance();
		defaultDate.clear();
		return defaultDate;
	}

	@Override
	public int compareTo(RemoteFile remoteFile) {
		return 0;
	}
}
