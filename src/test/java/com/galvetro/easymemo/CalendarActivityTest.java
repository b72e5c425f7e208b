/*
 * Drives the main screen's Schedule tab under Robolectric after storing two memos, one today and
 * one three days ahead. The test opens CalendarActivity for a result, answers it either with Back
 * or with a tap on a day cell, then hands the result back to the main screen. openSchedule and
 * close are used in pairs, because they move the shared main controller through stop and restart
 * around each calendar visit. The checks read the Schedule tab's label and the memo list.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/**
	 * Shared by the helpers, so the main screen can be stopped while the calendar is in front and
	 * restarted when its result comes back.
	 */
	private ActivityController<GalvetroMemoActivity> main;
	private TabHost tabs;

	/**
	 * Builds the date key the way memos are stored; the Schedule tab is also expected to show
	 * exactly this string once a day is picked. Calendar.MONTH is zero-based and is passed on as
	 * it is.
	 */
	private static String key(Calendar c) {
		return ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
	}

	private static void idle() {
		// Runs main-looper work posted up to one second ahead, not only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String tabLabel(int index) {
		// The tab spec is found by its tag, which is the tab index as a string, and its
		// indicator's tabsText2 view holds the label.
		View indicator = shadowOf(shadowOf(tabs).getSpecByTag(Integer.toString(index))).getIndicatorAsView();
		return ((TextView) indicator.findViewById(R.id.tabsText2)).getText().toString();
	}

	/** Taps the Schedule tab and starts the CalendarActivity it asks for. */
	private ActivityController<CalendarActivity> openSchedule() {
		shadowOf(shadowOf(tabs).getSpecByTag("3")).getIndicatorAsView().performClick();
		// The Schedule tab must start CalendarActivity for a result with request code 3; that
		// intent is then used to build the calendar screen.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		main.pause().stop();
		ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class, started.intent).setup();
		idle();
		return calendar;
	}

	/** The calendar's result goes back to the main screen as Android hands it over. */
	private void close(ActivityController<CalendarActivity> calendar) {
		Activity cal = calendar.get();
		// Only a finishing calendar has a result to deliver, so Back or a day tap must have ended
		// it.
		assertTrue(cal.isFinishing());
		main.restart();
		// The result is delivered between restart and resume, the order a device uses when
		// returning to the main screen.
		shadowOf(main.get()).receiveResult(calendar.getIntent(), shadowOf(cal).getResultCode(), shadowOf(cal).getResultIntent());
		main.resume();
		idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and the meta state is 0; the event is
		// recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void scheduleTabPicksADayAndBackReturnsToToday() {
		Calendar today = Calendar.getInstance();
		Calendar day = (Calendar) today.clone();
		day.add(Calendar.DATE, 3);
		MemoDatabase db = new MemoDatabase(RuntimeEnvironment.getApplication()).open();
		db.insertMemo(101, 1, 0, 0, key(today), 2, 2, "Today's memo");
		db.insertMemo(102, 1, 0, 0, key(day), 2, 2, "Dentist");
		db.close();
		main = Robolectric.buildActivity(GalvetroMemoActivity.class).setup();
		tabs = main.get().findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		ListView list = main.get().findViewById(R.id.list);

		// Back in the calendar: the main screen goes back to Today
		ActivityController<CalendarActivity> calendar = openSchedule();
		// Back is sent as a down and then an up event, like a real key press.
		calendar.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		calendar.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		close(calendar);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calendar.get()).getResultCode());
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("Schedule", tabLabel(3));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Today's memo", ((TextView) list.getChildAt(0).findViewById(R.id.row_memo)).getText().toString());

		// a day three days ahead, on the next month's page when it falls there
		calendar = openSchedule();
		ViewPager pager = calendar.get().findViewById(R.id.calendar_screen_pager);
		// A page turn is needed only when the day three days ahead falls in the next month,
		// because the pager opens on the current month.
		if (day.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
			calendar.get().findViewById(R.id.calendar_screen_next).performClick();
			idle();
			// Robolectric draws no frames: step the pager's scroll as two frames would, to its end
			pager.computeScroll();
			pager.computeScroll();
		}
		// Pages are tagged with their position, so the current item finds the MonthView on the
		// page that is showing.
		View month = pager.findViewWithTag(pager.getCurrentItem()).findViewById(MonthView.VIEW_ID);
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DATE, 1);
		// Sunday is column 0: DAY_OF_WEEK - 1 gives the column of the first, plus DATE - 1 for the
		// day. For a month starting on a Wednesday (4), day 10 gives 4 - 2 + 10 = 12, which is row
		// 1, column 5, a Friday.
		int cell = first.get(Calendar.DAY_OF_WEEK) - 2 + day.get(Calendar.DATE);
		// MonthView draws six rows for a month that starts on a Friday or a Saturday, else five
		int rows = first.get(Calendar.DAY_OF_WEEK) < 6 ? 5 : 6;
		// Aims at the centre of that cell: seven columns across and the row count down. For cell
		// 12 in a five-row month, x is 5.5/7 of the width and y is 1.5/5 of the height.
		float x = (cell % 7 + 0.5f) * month.getWidth() / 7, y = (cell / 7 + 0.5f) * month.getHeight() / rows;
		touch(month, MotionEvent.ACTION_DOWN, x, y);
		touch(month, MotionEvent.ACTION_UP, x, y);
		idle();
		close(calendar);
		// The picked day, in key form, replaces "Schedule" as the tab's label, and the list
		// switches to that day's memo.
		assertEquals(key(day), tabLabel(3));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Dentist", ((TextView) list.getChildAt(0).findViewById(R.id.row_memo)).getText().toString());
	}
}
