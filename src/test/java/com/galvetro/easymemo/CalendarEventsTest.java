/*
 * Checks how the app reads and writes device calendar events through Android's calendar content
 * provider. That provider is registered under com.android.calendar and holds two calendars, Work
 * and Home. Which calendars are enabled is chosen on GCalendarMgmtActivity and stored per calendar
 * id in MemoDatabase. The main list, the add and edit screen, the memo menu's move and delete,
 * ShowAllActivity and MonthCalendar are then expected to show or change only events of enabled
 * calendars. Helpers drive each screen as a user would and compare the provider's rows, or the
 * listed rows, as joined strings.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Calendar events through the device's calendar provider (jobs 2, 4, 5, 6, 7, 15, 16, 19). */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {
	/**
	 * The provider's calendars and events tables; test events are inserted and read here directly,
	 * not through the app.
	 */
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	/**
	 * Fixed ids, inserted explicitly, so the app's stored setting can be looked up by the same
	 * number. Work is listed as row 0 on the management screen and Home as row 1.
	 */
	private static final long WORK = 3, HOME = 7;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// The provider must be registered under the authority the app queries before any calendar
		// is inserted.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		addCalendar(WORK, "Work");
		addCalendar(HOME, "Home");
	}

	private void addCalendar(long id, String name) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("calendar_displayName", name);
		v.put("ownerAccount", "user@example.com");
		// A visible value of 1 means the device shows the calendar;
		// aCalendarTheDeviceHidesIsLockedOff sets it to 0 for Home.
		v.put("visible", 1);
		resolver.insert(CALENDARS, v);
	}

	/** An event as the device holds it: 09:00 on the given day from today. */
	private long addEvent(long cal, int dayOffset, String title, String loc, String desc) {
		// Only the hour is set to 9; minutes and seconds keep the current time, which the
		// day-and-hour format of events ignores.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, 9);
		ContentValues v = new ContentValues();
		v.put("calendar_id", cal);
		v.put("dtstart", c.getTimeInMillis());
		// Start and end are the same instant.
		v.put("dtend", c.getTimeInMillis());
		v.put("title", title);
		v.put("eventLocation", loc);
		v.put("description", desc);
		// The new row's id is parsed from the URI the insert returns.
		return ContentUris.parseId(resolver.insert(EVENTS, v));
	}

	/** The provider's events as "calendar|day hour|title|location|description", in id order. */
	private String events() {
		StringBuilder s = new StringBuilder();
		Cursor c = resolver.query(EVENTS, new String[] { "calendar_id", "dtstart", "title", "eventLocation",
				"description" }, null, null, "_id");
		// Day and hour only, in the default time zone, so strings built by at9 match whatever
		// minute the event was created at.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH");
		while (c.moveToNext()) {
			// Text columns that hold no value come back as null and are appended as the word null.
			s.append(c.getLong(0)).append('|').append(f.format(new Date(c.getLong(1)))).append('|')
					.append(c.getString(2)).append('|').append(c.getString(3)).append('|').append(c.getString(4))
					.append(';');
		}
		c.close();
		return s.toString();
	}

	private static String at9(int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, dayOffset);
		// Uses the same format as events, with the hour fixed at 09; the edit test expects a moved
		// event to keep this hour.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 09";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int storedEnabled(long cid) {
		MemoDatabase db = new MemoDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.queryCalendarById((int) cid);
		// Returns -1 for a calendar the app has not stored at all, which is distinct from 0 for a
		// calendar that is off.
		int enabled = c.moveToFirst() ? c.getInt(c.getColumnIndex("enabled")) : -1;
		c.close();
		db.close();
		return enabled;
	}

	/** Options → Google calendars: taps the given rows, then OK, and the screen closes. */
	private ListView calendarsScreen(Intent intent, int... taps) {
		ActivityController<GCalendarMgmtActivity> ctl = Robolectric.buildActivity(GCalendarMgmtActivity.class, intent)
				.setup();
		GCalendarMgmtActivity screen = ctl.get();
		ListView list = screen.findViewById(R.id.gcmgmt_list);
		for (int i : taps) {
			// Idling before each tap lets the list load and redraw after the previous tap, so
			// getChildAt finds the row views.
			idle();
			list.performItemClick(list.getChildAt(i), i, i);
		}
		idle();
		screen.findViewById(R.id.gcmgmt_ok_btn).performClick();
		// OK must finish the screen; the choices are then checked through the app's database.
		assertTrue(screen.isFinishing());
		// The screen is taken through to destroy, yet the returned list keeps its last row views
		// for ticked to read.
		ctl.pause().stop().destroy();
		idle();
		return list;
	}

	private static boolean ticked(ListView list, int i) {
		// Only rows that are on screen have child views, so i must be a visible position.
		return ((CheckBox) list.getChildAt(i).findViewById(R.id.gcmgmt_row_checked)).isChecked();
	}

	private ActivityController<GalvetroMemoActivity> mainCtl;

	private GalvetroMemoActivity startMain() {
		// Tab 1 shows today's entries; the controller is kept so a test can stop and restart the
		// main screen around another screen.
		mainCtl = Robolectric.buildActivity(GalvetroMemoActivity.class).setup();
		((TabHost) mainCtl.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		return mainCtl.get();
	}

	private static String rows(GalvetroMemoActivity main) {
		ListView list = main.findViewById(R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds every row from the adapter with no recycled view, so rows that are off screen
			// are read too. Each row's text is followed by a semicolon, and an empty list gives an
			// empty string.
			View row = list.getAdapter().getView(i, null, list);
			s.append(((TextView) row.findViewById(R.id.row_memo)).getText()).append(';');
		}
		return s.toString();
	}

	/** Add → TransAddActivity → spinner position, fields typed → OK → result to the main screen. */
	private void add(GalvetroMemoActivity main, int spinnerPos, String... fields) {
		main.findViewById(R.id.addItemBtn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		TransAddActivity add = Robolectric.buildActivity(TransAddActivity.class, started.intent).setup().get();
		((Spinner) add.findViewById(R.id.trans_add_cal_spinner)).setSelection(spinnerPos);
		idle();
		// Position 0 is a plain memo with one text field; any other position is a calendar, filled
		// as title, location and description in that order. Fields not passed are left as they
		// are.
		int[] ids = spinnerPos == 0 ? new int[] { R.id.trans_add_memo }
				: new int[] { R.id.trans_add_title, R.id.trans_add_loc, R.id.trans_add_desc };
		for (int i = 0; i < fields.length; i++) ((EditText) add.findViewById(ids[i])).setText(fields[i]);
		add.findViewById(R.id.trans_add_save_btn).performClick();
		// The add screen's result is passed to the main screen by hand, because no activity stack
		// exists to return it.
		shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	/** Long press on a row's text column: the memo menu; then its button. */
	private static void menu(GalvetroMemoActivity main, int pos, int button) {
		idle();
		ListView list = main.findViewById(R.id.list);
		View row = list.getChildAt(pos);
		// The point is ten pixels inside the memo text column and five below the row's top edge.
		float x = row.findViewById(R.id.row_memo).getLeft() + 10;
		// A down and then a cancel at that point leave the list with a press position and no
		// finished tap before the long click.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, row.getTop() + 5, 0));
		row.performLongClick();
		// The long press must open the memo menu as the newest dialog; the button id picks modify,
		// move or delete.
		MemoMenuDialog dialog = (MemoMenuDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
	}

	@Test
	public void googleCalendarsStoreTheChoiceAndTodayListsOnlyEnabledEvents() {
		// Only Standup should end up listed: Gym is on Home, which gets turned off, and Review is
		// tomorrow.
		addEvent(WORK, 0, "Standup", null, null);
		addEvent(HOME, 0, "Gym", null, null);
		addEvent(WORK, 1, "Review", null, null);
		GalvetroMemoActivity main = startMain();
		add(main, 0, "Buy milk");
		// Before the management screen has stored any calendar, today's list holds only the memo.
		assertEquals("Buy milk;", rows(main));
		// Options → Google calendars: both listed, ticked as the device shows them; Work off, Home
		// off, Work on again; OK, and back on the main screen.
		shadowOf(main).clickMenuItem(13);
		// A plain start, not for a result, so the main screen is stopped and resumed by hand
		// around it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GCalendarMgmtActivity.class.getName(), started.getComponent().getClassName());
		mainCtl.pause().stop();
		ListView list = calendarsScreen(started, 0, 1, 0);
		mainCtl.restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Work", ((TextView) list.getChildAt(0).findViewById(R.id.gcmgmt_row_name)).getText().toString());
		assertEquals("Home", ((TextView) list.getChildAt(1).findViewById(R.id.gcmgmt_row_name)).getText().toString());
		assertTrue(ticked(list, 0));
		assertFalse(ticked(list, 1));
		assertEquals(1, storedEnabled(WORK));
		assertEquals(0, storedEnabled(HOME));
		// The memo is listed before the event.
		assertEquals("Buy milk;Standup;", rows(main));
	}

	@Test
	public void aCalendarTheDeviceHidesIsLockedOff() {
		// A visit with no taps stores both calendars as enabled.
		calendarsScreen(null);
		assertEquals(1, storedEnabled(HOME));
		ContentValues hidden = new ContentValues();
		hidden.put("visible", 0);
		// Hides Home on the device side only; the app's stored flag stays 1 until the screen is
		// opened again.
		resolver.update(ContentUris.withAppendedId(CALENDARS, HOME), hidden, null, null);
		// Tapping the hidden row must neither tick it nor enable its box, and the visit stores
		// Home as off.
		ListView list = calendarsScreen(null, 1);
		assertFalse(ticked(list, 1));
		assertFalse(list.getChildAt(1).findViewById(R.id.gcmgmt_row_checked).isEnabled());
		assertEquals(0, storedEnabled(HOME));
		assertEquals(1, storedEnabled(WORK));
	}

	@Test
	public void aCalendarTurnedOffCanBeTurnedOnAgainAfterLeavingTheScreen() {
		ActivityController<GCalendarMgmtActivity> ctl = Robolectric.buildActivity(GCalendarMgmtActivity.class).setup();
		ListView list = ctl.get().findViewById(R.id.gcmgmt_list);
		idle();
		// The tap is stored at once, before OK or leaving the screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(0, storedEnabled(HOME));
		// Stopping and restarting reloads the list: Home stays unticked, but its box stays
		// enabled, unlike a hidden calendar's.
		ctl.pause().stop().restart().start().resume();
		idle();
		assertFalse(ticked(list, 1));
		assertTrue(list.getChildAt(1).findViewById(R.id.gcmgmt_row_checked).isEnabled());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(ticked(list, 1));
		assertEquals(1, storedEnabled(HOME));
	}

	@Test
	public void theSyncIconAsksTheCalendarProviderToSync() {
		Account google = new Account("user@example.com", "com.google");
		// A Google account must exist, because the sync request is counted per account and
		// authority.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
		GCalendarMgmtActivity screen = Robolectric.buildActivity(GCalendarMgmtActivity.class).setup().get();
		screen.findViewById(R.id.gcmgmt_gsync).performClick();
		assertEquals(1, ShadowContentResolver.getStatus(google, "com.android.calendar", true).syncRequests);
	}

	@Test
	public void addingAnEventWritesItToTheChosenCalendarAndListsIt() {
		// Tapping row 0 turns Work off, which leaves Home as spinner position 1.
		calendarsScreen(null, 0);
		GalvetroMemoActivity main = startMain();
		// The spinner offers the memo entry and the enabled calendars only: Home is position 1.
		add(main, 1, "Lunch", "Cafe", "with Ann");
		// The event lands on Home at 09 today with all three fields, and the list row joins them
		// with line breaks.
		assertEquals(HOME + "|" + at9(0) + "|Lunch|Cafe|with Ann;", events());
		assertEquals("Lunch\nCafe\nwith Ann;", rows(main));
	}

	@Test
	public void anEventIsEditedMovedToTomorrowAndDeleted() {
		// Stores both calendars as enabled, so the Work event is listed.
		calendarsScreen(null);
		addEvent(WORK, 0, "Lunch", "Cafe", "with Ann");
		GalvetroMemoActivity main = startMain();
		assertEquals("Lunch\nCafe\nwith Ann;", rows(main));

		menu(main, 0, R.id.mmdlg_modify_btn);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		TransAddActivity edit = Robolectric.buildActivity(TransAddActivity.class, started.intent).setup().get();
		// The edit screen opens with the event's fields already filled in.
		assertEquals("Cafe", ((EditText) edit.findViewById(R.id.trans_add_loc)).getText().toString());
		((EditText) edit.findViewById(R.id.trans_add_title)).setText("Team lunch");
		edit.findViewById(R.id.trans_add_save_btn).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Only the title changes; the calendar, day and hour are kept.
		assertEquals(WORK + "|" + at9(0) + "|Team lunch|Cafe|with Ann;", events());

		menu(main, 0, R.id.mmdlg_move_btn);
		MoveMemoDialog move = (MoveMemoDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		((DatePicker) move.findViewById(R.id.mmdialog_date_picker)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// Moving changes only the day; calendar and hour stay, and today's list is then empty.
		move.findViewById(R.id.mmdialog_ok_btn).performClick();
		assertEquals(WORK + "|" + at9(1) + "|Team lunch|Cafe|with Ann;", events());
		assertEquals("", rows(main));

		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Tab 2 shows tomorrow, where the moved event now appears.
		assertEquals("Team lunch\nCafe\nwith Ann;", rows(main));
		// Delete removes the event from the provider, not only from the list.
		menu(main, 0, R.id.mmdlg_delete_btn);
		assertEquals("", events());
		assertEquals("", rows(main));
	}

	@Test
	public void showAllAfterListsAnEventNextWeek() {
		calendarsScreen(null);
		// Six days ahead, beyond the today and tomorrow tabs; ticking the after box must bring it
		// into the list.
		addEvent(WORK, 6, "Trip", null, null);
		ShowAllActivity all = Robolectric.buildActivity(ShowAllActivity.class).setup().get();
		all.findViewById(R.id.showall_check_after).performClick();
		ListView list = all.findViewById(R.id.all_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.showall_row_memo)).getText().toString());
	}

	@Test
	public void anEventAtMidnightIsListedOnItsOwnDayOnly() {
		calendarsScreen(null);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		// Exactly midnight at the start of tomorrow, with milliseconds cleared as well, and with
		// end equal to start.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		ContentValues v = new ContentValues();
		v.put("calendar_id", WORK);
		v.put("dtstart", c.getTimeInMillis());
		v.put("dtend", c.getTimeInMillis());
		v.put("title", "Midnight");
		resolver.insert(EVENTS, v);
		GalvetroMemoActivity main = startMain();
		// An event on the day boundary must not appear on today's list, only on tomorrow's tab.
		assertEquals("", rows(main));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		assertEquals("Midnight;", rows(main));
	}

	@Test
	public void theMonthCalendarMarksDaysOfEnabledCalendarsEvents() {
		// Turns Home off, so Party must not mark day 20.
		calendarsScreen(null, 1);
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_MONTH);
		// An offset of 10 - today lands on day 10 of the current month; with today the 25th, the
		// offset is -15.
		addEvent(WORK, 10 - today, "Dentist", null, null);
		addEvent(HOME, 20 - today, "Party", null, null);
		MonthCalendar.DayCell[] days = new MonthCalendar(RuntimeEnvironment.getApplication())
				.getMonthDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		for (MonthCalendar.DayCell day : days) {
			// Cells holding days of the neighbouring months are skipped.
			if (!day.isCurrentMonth()) continue;
			// Only day 10 is marked and carries Dentist's title; every other day of the month has
			// an empty title list.
			assertEquals("day " + day.getDayNumber(), day.getDayNumber() == 10, day.hasMemos());
			assertEquals(day.getDayNumber() == 10 ? "[Dentist]" : "[]", day.memoTitles.toString());
		}
	}
}
