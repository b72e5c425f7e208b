/*
 * Drives the pop-up that the home-screen widgets open, under Robolectric, with memos seeded
 * straight into the memo database. start() builds it from an intent carrying a widget id and a
 * date, where all zeros mean no day, and list(), row(), press() and menu() then read rows, touch
 * one column of a row and press a dialog button. The tests cover the Memo, Today and Tomorrow
 * lists, adding, deleting, striking, nesting by drag, carrying memos over, editing a calendar
 * event through the stub provider, the menus, and closing with a widget redraw.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransActivityTest {

	private static final String UNDATED = "9999-12-31";
	private Application app;
	private Calendar now;
	private String yesterday, today, tomorrow;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resetting the static flag here lets every test start from false, whatever an earlier
		// test left in it.
		GalvetroMemoActivity.isActive = false;
		now = Calendar.getInstance();
		// A single Calendar moved one day at a time gives three consecutive dates even across a
		// month end; on March 1, yesterday is the last day of February.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		yesterday = ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.DAY_OF_MONTH, 1);
		today = ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow = ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** A memo as the app stores it: pid doubles as rank, state 2 is open, mode 1 parent / 2 leaf. */
	private void memo(int pid, int ppid, int mode, String day, String text) {
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertMemo(pid, ppid, pid, 0, day, 2, mode, text);
		db.close();
	}

	private int stateOf(int pid) {
		MemoDatabase db = new MemoDatabase(app).open();
		Cursor c = db.queryMemoByPid(pid);
		c.moveToFirst();
		int state = c.getInt(c.getColumnIndex("state"));
		c.close();
		db.close();
		return state;
	}

	/** Starts the pop-up as the widgets do (month 0-based, all zero for no day). */
	private TransActivity start(int year, int month, int day) {
		// The unique extra is the widget id the pop-up sends back in its redraw broadcast, checked
		// as 7 in the last test.
		Intent i = new Intent(app, TransActivity.class).putExtra("unique", 7).putExtra("year", year)
				.putExtra("month", month).putExtra("day", day);
		TransActivity a = Robolectric.buildActivity(TransActivity.class, i).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.trans_main_list);
	}

	private static String row(ListView l, int i) {
		// With no recycled view passed, the adapter builds a fresh row, so this reads the
		// adapter's data rather than whatever is laid out on screen.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.trans_row_memo)).getText().toString();
	}

	private static void touch(ListView l, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		l.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger on the row's column (icon, memo or check view), then a tap or a long press. */
	private static View press(ListView l, int pos, int column, boolean longPress) {
		idle();
		// getChildAt counts only the children that are laid out, so the adapter position is
		// shifted by the first visible one.
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		View col = row.findViewById(column);
		// The column that was hit is taken from the preceding touch, so an up event at the
		// column's centre, halfway down the row, comes before the click. A tap on the check column
		// strikes a memo, while a tap on the icon opens that memo's level.
		touch(l, MotionEvent.ACTION_UP, col.getLeft() + col.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		if (longPress) {
			row.performLongClick();
		} else {
			l.performItemClick(row, pos, pos);
		}
		idle();
		return row;
	}

	private static void menu(int button) {
		// The long-press menu's buttons are found by id on the most recent dialog shown.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	@Test
	public void memoTodayTomorrowButtonsSwitchTheList() {
		memo(10, 1, 2, UNDATED, "Idea");
		memo(11, 1, 2, today, "Call mom");
		memo(12, 1, 2, tomorrow, "Pay rent");
		TransActivity a = start(0, 0, 0);
		ListView l = list(a);
		// With no date the pop-up opens on the undated list, so Idea is the one row before any
		// button is pressed.
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Idea", row(l, 0));
		a.findViewById(R.id.trans_main_today_btn).performClick();
		assertEquals("Call mom", row(l, 0));
		a.findViewById(R.id.trans_main_tomorrow_btn).performClick();
		assertEquals("Pay rent", row(l, 0));
		a.findViewById(R.id.trans_main_memo_btn).performClick();
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Idea", row(l, 0));
	}

	@Test
	@Config(qualifiers = "ko")
	public void widgetDayShowsSolarAndLeapLunarHeaderAndThatDaysMemos() {
		memo(10, 1, 2, "2023-03-22", "Dentist");
		TransActivity a = start(2023, 2, 22);
		// A widget day shows the first command row and hides the second, and the header gives that
		// date under the ko locale. The prefix check leaves the part inside the parentheses
		// unchecked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.trans_main_cmdbox_sub1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.trans_main_cmdbox_sub2).getVisibility());
		String solar = ((TextView) a.findViewById(R.id.trans_main_solarday_view)).getText().toString();
		assertTrue(solar, solar.startsWith("2023년 3월 22일("));
		assertEquals("음력 (윤)2월 1일", ((TextView) a.findViewById(R.id.trans_main_lunarday_view)).getText().toString());
		assertEquals("Dentist", row(list(a), 0));
	}

	@Test
	public void addPutsTheMemoIntoTheShownList() {
		TransActivity a = start(0, 0, 0);
		a.findViewById(R.id.trans_main_today_btn).performClick();
		a.findViewById(R.id.trans_main_add_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The Add button asks TransAddActivity for a result under request code 1 and tells it
		// which list is open; the test then plays back the editor's answer itself.
		assertEquals(1, started.requestCode);
		Intent add = started.intent;
		assertEquals(TransAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("Today", add.getStringExtra(MemoKeys.memoDateKey));
		Intent result = new Intent().putExtra(MemoKeys.memoTypeKey, 1).putExtra(MemoKeys.memoTextKey, "Buy milk")
				.putExtra(MemoKeys.memoColorKey, 3);
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, result);
		// The new memo lands in the Today list that was open, and the undated list stays empty.
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Buy milk", row(list(a), 0));
		a.findViewById(R.id.trans_main_memo_btn).performClick();
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void menuDeletesALeafAndRefusesAParent() {
		memo(10, 1, 1, UNDATED, "Trip");
		memo(11, 10, 2, UNDATED, "Tickets");
		memo(12, 1, 2, UNDATED, "Old note");
		TransActivity a = start(0, 0, 0);
		ListView l = list(a);
		// Tickets sits under Trip, so the top level lists Trip and Old note, and row 1 is Old
		// note.
		press(l, 1, R.id.trans_row_memo, true);
		menu(R.id.mmdlg_delete_btn);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Trip", row(l, 0));
		press(l, 0, R.id.trans_row_memo, true);
		menu(R.id.mmdlg_delete_btn);
		assertEquals(1, l.getAdapter().getCount());
		// Trip still has Tickets under it, so its delete is refused with a warning toast and the
		// row stays.
		assertEquals(app.getString(R.string.main_label_warning_text2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkColumnStrikesAndUnstrikesAMemo() {
		memo(10, 1, 2, UNDATED, "Milk");
		TransActivity a = start(0, 0, 0);
		press(list(a), 0, R.id.trans_row_check, false);
		// Only the low two bits of state are compared: a tap on the check column turns 2 into 1,
		// and a second tap brings it back to 2.
		assertEquals(1, stateOf(10) & 3);
		press(list(a), 0, R.id.trans_row_check, false);
		assertEquals(2, stateOf(10) & 3);
	}

	@Test
	public void modifyOnAnEventOpensTheEditorWithItsTitle() {
		// The stub provider is registered under the calendar authority. On an empty table the two
		// calendars get ids 1 and 2, so Work is calendar 2, which both the event and the app's own
		// calendar row name.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("calendar_displayName", "Home");
		cr.insert(Uri.parse("content://com.android.calendar/calendars"), v);
		v.put("calendar_displayName", "Work");
		cr.insert(Uri.parse("content://com.android.calendar/calendars"), v);
		Calendar at = (Calendar) now.clone();
		at.set(Calendar.HOUR_OF_DAY, 10);
		v = new ContentValues();
		v.put("_id", 7);
		v.put("calendar_id", 2);
		v.put("dtstart", at.getTimeInMillis());
		v.put("dtend", at.getTimeInMillis());
		v.put("title", "Dentist");
		Uri events = Uri.parse("content://com.android.calendar/events");
		cr.insert(events, v);
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertCalendar(2, "me@example.com", "Work", 0, 1, "");
		db.close();

		// Opening on today's date lists the provider's 10:00 event as a row.
		TransActivity a = start(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		assertEquals("Dentist", row(list(a), 0));
		press(list(a), 0, R.id.trans_row_memo, true);
		menu(R.id.mmdlg_modify_btn);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("modify refused", started);
		Intent edit = started.intent;
		assertEquals(TransAddActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		assertEquals("Dentist", edit.getStringExtra(MemoKeys.memoTitleKey));
		assertEquals(2, edit.getIntExtra(MemoKeys.memoCidKey, 0));
		Intent result = new Intent().putExtra(MemoKeys.memoTypeKey, 2).putExtra(MemoKeys.memoTitleKey, "Dentist 11h")
				.putExtra(MemoKeys.memoLocKey, "Clinic").putExtra(MemoKeys.memoDescKey, "");
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, result);
		// The edited result is written back to the provider; querying /events/7, which the stub
		// narrows to _id 7, returns the new title.
		Cursor c = cr.query(Uri.withAppendedPath(events, "7"), new String[] { "title" }, null, null, null);
		c.moveToFirst();
		assertEquals("Dentist 11h", c.getString(0));
		c.close();
	}

	@Test
	public void dragLeftOfTextNestsRowZeroUnderRowOne() {
		memo(10, 1, 2, UNDATED, "Passport");
		memo(11, 1, 2, UNDATED, "Travel");
		memo(12, 1, 2, UNDATED, "Plants");
		TransActivity a = start(0, 0, 0);
		ListView l = list(a);
		View r0 = press(l, 0, R.id.trans_row_icon, true);
		// A long press on the icon column starts a drag, which the list reports as drag type 1.
		assertEquals(1, ((DNDListView) l).getDragType());
		View r1 = l.getChildAt(1);
		// The drag runs 5 pixels right of the icon's left edge, left of the memo text, from the
		// middle of row 0 to the middle of row 1. Dropping there nests Passport under Travel and
		// leaves two top-level rows.
		float x = r0.findViewById(R.id.trans_row_icon).getLeft() + 5;
		touch(l, MotionEvent.ACTION_DOWN, x, r0.getTop() + r0.getHeight() / 2f);
		touch(l, MotionEvent.ACTION_MOVE, x, r1.getTop() + r1.getHeight() / 2f);
		touch(l, MotionEvent.ACTION_UP, x, r1.getTop() + r1.getHeight() / 2f);
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("Travel", row(l, 0));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// After a back key-up sent straight to the activity, a tap on Travel's icon opens its
		// level, and the level title and single child Passport confirm the nesting.
		press(l, 0, R.id.trans_row_icon, false);
		assertEquals("Travel", ((TextView) a.findViewById(R.id.trans_main_level_view)).getText().toString());
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Passport", row(l, 0));
	}

	@Test
	public void startCarriesUnfinishedMemosToTodayWhenTransferIsOn() {
		MemoDatabase db = new MemoDatabase(app).open();
		db.getTran();
		db.setTran(1);
		db.setLastDay(yesterday);
		// Both memos are dated yesterday, with the last day set to yesterday and carry-over on.
		// After start, Today lists the memo with state 2 and not the one with state 1.
		db.insertMemo(10, 1, 0, 0, yesterday, 2, 2, "Unfinished");
		db.insertMemo(11, 1, 1, 0, yesterday, 1, 2, "Finished");
		db.close();
		TransActivity a = start(0, 0, 0);
		a.findViewById(R.id.trans_main_today_btn).performClick();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Unfinished", row(list(a), 0));
	}

	@Test
	public void mainAppButtonOpensTheApp() {
		TransActivity a = start(0, 0, 0);
		a.findViewById(R.id.trans_main_exec_btn).performClick();
		assertEquals(GalvetroMemoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsAndCustomizingOpenTheirScreens() {
		TransActivity a = start(0, 0, 0);
		shadowOf(a).clickMenuItem(11);
		assertEquals(MgmtActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(13);
		assertEquals(GCalendarMgmtActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.trans_main_custom_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent custom = shadowOf(a).getNextStartedActivity();
		assertEquals(CustomActivity.class.getName(), custom.getComponent().getClassName());
		assertEquals(4, custom.getIntExtra("CUSTOM", 0));
	}

	@Test
	public void tapOutsideClosesWithResultAndRedrawsWidgets() {
		TransActivity a = start(0, 0, 0);
		a.findViewById(R.id.trans_main_ground).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is examined; it carries the unique id 7 from the intent that
		// started the pop-up.
		Intent update = sent.get(sent.size() - 1);
		assertEquals("com.galvetro.easymemo.UPDATE_MY_WIDGET", update.getAction());
		assertEquals(7, update.getIntExtra("unique", 0));
	}
}
