package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

/**
 * The schedule tab's month pager (request 3): MonthView pages fed by MonthCalendar. A tapped day
 * goes back with RESULT_OK and calYearKey, calMonthKey (1-based) and calDayKey; Back gives
 * RESULT_CANCELED.
 */
public class CalendarActivity extends Activity {
	private MonthCalendar monthCalendar;
	private MonthPagerController pagerController;
	private TextView titleView;
	// The month on screen (0-based month), kept here since MonthCalendar's month is shared.
	private int shownYear, shownMonth;
	// Binding a page reports its selected day too; only a later report is a tap.
	private boolean binding = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_screen);
		// Set first, so every exit except a day tap reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		titleView = (TextView) findViewById(R.id.calendar_screen_title);
		monthCalendar = new MonthCalendar(this) {
			@Override
			public DayCell[] getMonthDays(int year, int month) {
				DayCell[] days = super.getMonthDays(year, month);
				// The month bound last is taken as the one on screen. returnDay reads it from
				// here.
				showMonth(year, month);
				binding = true;
				return days;
			}

			@Override
			public void onSelectionChanged(int cell, int day) {
				super.onSelectionChanged(cell, day);
				// Only the first report after a bind is swallowed. Every later report is a tap and
				// ends the screen.
				if (binding) {
					binding = false;
				} else {
					returnDay(day);
				}
			}
		};
		// The title shows the starting month before the pager binds any page.
		showMonth(monthCalendar.getYear(), monthCalendar.getMonth());

		ViewPager pager = (ViewPager) findViewById(R.id.calendar_screen_pager);
		pagerController = new MonthPagerController(this, pager, R.layout.calendar_month_page, R.id.calendar_month_grid, monthCalendar);

		findViewById(R.id.calendar_screen_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pagerController.previousMonth();
			}
		});
		findViewById(R.id.calendar_screen_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pagerController.nextMonth();
			}
		});
	}

	private void showMonth(int year, int month) {
		shownYear = year;
		shownMonth = month;
		// Shows the month 1-based, e.g. month 11 reads as year + ".12".
		titleView.setText(year + "." + (month + 1));
	}

	/**
	 * The day belongs to the month last bound, which is the page on screen.
	 */
	private void returnDay(int day) {
		Intent data = new Intent();
		data.putExtra(MemoKeys.calYearKey, shownYear);
		// Sent 1-based, e.g. shownMonth 0 goes out as 1.
		data.putExtra(MemoKeys.calMonthKey, shownMonth + 1);
		data.putExtra(MemoKeys.calDayKey, day);
		setResult(RESULT_OK, data);
		finish();
	}
}
