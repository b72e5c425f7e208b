package com.galvetro.easymemo;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

/**
 * The Korean lunar date of one solar day (month 1-12), worked out by ICU's DangiCalendar.
 */
public class DayInfo {
	private GregorianCalendar solar;
	private Calendar lunar;
	private int lunarMonth;
	private int lunarDay;
	private boolean leapMonth;

	public DayInfo(int year, int month, int day) {
		// Both calendars share one zone, so noon of the solar day falls on the same local day in
		// the lunar calendar.
		TimeZone zone = TimeZone.getTimeZone("UTC");
		solar = new GregorianCalendar(zone);
		// The "dangi" calendar keyword gives ICU's DangiCalendar, the Korean lunar calendar.
		lunar = Calendar.getInstance(zone, new ULocale("ko_KR@calendar=dangi"));
		setDate(year, month, day);
	}

	public void setDate(int year, int month, int day) {
		// Clears every field from an earlier setDate, milliseconds included, before the new date
		// is set.
		solar.clear();
		// The month comes in 1-based, e.g. 3 is set as 2 in the Calendar.
		solar.set(year, month - 1, day, 12, 0, 0);
		lunar.setTimeInMillis(solar.getTimeInMillis());
		// DangiCalendar's MONTH is 0-based; a leap month repeats the number of the month before it.
		lunarMonth = lunar.get(Calendar.MONTH) + 1;
		lunarDay = lunar.get(Calendar.DAY_OF_MONTH);
		// IS_LEAP_MONTH is 1 inside a leap month and 0 otherwise.
		leapMonth = lunar.get(Calendar.IS_LEAP_MONTH) == 1;
	}

	public int getLunarMonth() {
		return lunarMonth;
	}

	public int getLunarDay() {
		return lunarDay;
	}

	public boolean isLeapMonth() {
		return leapMonth;
	}
}
