/*
 * Drives the list of all memos under Robolectric with memos seeded straight into the memo
 * database. The before, after, memo and today checkboxes choose which memos the list shows, and
 * rows() reads each row's text and date through the adapter. tap() touches one column of a row and
 * then clicks it, which either opens a memo's full text or checks it for deletion, and the second
 * test checks that the chosen filter survives the activity stopping and being recreated.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowAllActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private void memo(int pid, int ppid, int mode, String day, String text) {
		MemoDatabase db = new MemoDatabase(app).open();
		// ppid names the parent memo, 1 for a top-level memo or another memo's pid to nest under
		// it, as Tickets (ppid 20) sits under Trip.
		db.insertMemo(pid, ppid, pid, 0, day, 2, mode, text);
		db.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView l, int i) {
		// Passing no recycled view makes the adapter build a fresh row, so what it shows comes
		// from the adapter's own state rather than from a view laid out on screen.
		return l.getAdapter().getView(i, null, l);
	}

	/** Each listed row's text and date column. */
	private static String rows(ListView l) {
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View r = row(l, i);
			s += ((TextView) r.findViewById(R.id.showall_row_memo)).getText() + " "
					+ ((TextView) r.findViewById(R.id.showall_row_date)).getText() + ";";
		}
		return s;
	}

	/** A finger down on the row's column, then the list's click, as a tap delivers them. */
	private static void tap(ListView l, int pos, int column) {
		idle();
		View r = l.getChildAt(pos);
		View col = r.findViewById(column);
		// The down event lands one pixel below the row's top, inside the row, at the column's
		// horizontal centre. The cancel ends the gesture, so the list records the position without
		// producing a click of its own, and performItemClick then delivers the single click.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, col.getLeft() + col.getWidth() / 2f, r.getTop() + 1, 0);
		l.dispatchTouchEvent(e);
		e.setAction(MotionEvent.ACTION_CANCEL);
		l.dispatchTouchEvent(e);
		e.recycle();
		l.performItemClick(r, pos, pos);
		idle();
	}

	@Test
	public void filtersCheckWithSubMemosDeleteAndShowFullText() {
		memo(10, 1, 2, day(-1), "Yesterday");
		memo(11, 1, 2, day(1), "Tomorrow");
		memo(12, 1, 2, "9999-12-31", "Undated");
		memo(20, 1, 1, day(0), "Trip");
		memo(21, 20, 2, day(0), "Tickets");
		memo(22, 1, 2, day(0), "Milk and bread");
		ShowAllActivity a = Robolectric.buildActivity(ShowAllActivity.class).setup().get();
		ListView l = a.findViewById(R.id.all_list);
		String today = day(0);
		// At first only today's memos are listed, with the sub-memo Tickets right after its parent
		// Trip.
		assertEquals("Trip " + today + ";Tickets " + today + ";Milk and bread " + today + ";", rows(l));
		a.findViewById(R.id.showall_check_before).performClick();
		assertEquals("Yesterday " + day(-1) + ";", rows(l));
		a.findViewById(R.id.showall_check_after).performClick();
		assertEquals("Tomorrow " + day(1) + ";", rows(l));
		a.findViewById(R.id.showall_check_memo).performClick();
		// Each checkbox replaces the previous filter rather than adding to it, and the undated
		// memo shows an empty date column.
		assertEquals("Undated ;", rows(l));
		a.findViewById(R.id.showall_check_today).performClick();

		tap(l, 2, R.id.showall_row_memo);
		// The row is rebuilt through the adapter, so a visible detail here means the expanded
		// state is kept by the adapter for that position.
		TextView detail = row(l, 2).findViewById(R.id.showall_detailed);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("Milk and bread", detail.getText().toString());

		tap(l, 0, R.id.showall_row_checked);
		a.findViewById(R.id.showall_del_btn).performClick();
		// Checking Trip and deleting it removes its sub-memo Tickets as well, leaving only the
		// other memo for today.
		assertEquals("Milk and bread " + today + ";", rows(l));
	}

	@Test
	public void theChosenFilterStaysAfterLeavingAndComingBackAndOnTurning() {
		memo(10, 1, 2, day(-1), "Yesterday");
		memo(22, 1, 2, day(0), "Milk");
		ActivityController<ShowAllActivity> ctl = Robolectric.buildActivity(ShowAllActivity.class).setup();
		ListView l = ctl.get().findViewById(R.id.all_list);
		ctl.get().findViewById(R.id.showall_check_before).performClick();
		// The filter survives a full stop and restart, and then a recreate, which builds a new
		// activity and a new list.
		ctl.pause().stop().restart().start().resume();
		assertEquals("Yesterday " + day(-1) + ";", rows(l));
		ctl.recreate();
		assertEquals("Yesterday " + day(-1) + ";", rows(ctl.get().findViewById(R.id.all_list)));
	}
}
