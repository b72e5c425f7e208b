/*
 * Exercises WidgetProvider22 through Robolectric's widget manager. Memos for today and tomorrow
 * are seeded and a widget is created on the widget22 layout; the tests then tap its views or send
 * the redraw broadcast and read its three text rows and its day button. tap() and sendUpdate() run
 * the main looper so that the provider has handled the broadcast before the views are read.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvider22Test {
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int id;

	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * pid starts at the given value and rises by one per text, so the texts keep the order given;
	 * callers space their starting pids apart, 10 and 11 and then 12 and 13, so that no two memos
	 * share a pid.
	 */
	static void addMemos(String apday, int pid, String... texts) {
		MemoDatabase db = new MemoDatabase(RuntimeEnvironment.getApplication());
		db.open();
		for (String text : texts) {
			db.insertMemo(pid, 1, pid, 0, apday, 2, 2, text);
			pid++;
		}
		db.close();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		addMemos(day(0), 10, "Today A", "Today B");
		addMemos(day(1), 20, "Tomorrow C");
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		id = widgets.createWidget(WidgetProvider22.class, R.layout.widget22);
	}

	private String text(int viewId) {
		return text(id, viewId);
	}

	private String text(int widget, int viewId) {
		return ((TextView) widgets.getViewFor(widget).findViewById(viewId)).getText().toString();
	}

	private String rows() {
		// An empty row shows a single space, so a widget with no memos reads as space, bar, space,
		// bar, space.
		return text(R.id.widget22_textview0) + "|" + text(R.id.widget22_textview1) + "|" + text(R.id.widget22_textview2);
	}

	/** Taps a view the way the launcher does; its PendingIntent's broadcast reaches the provider. */
	private void tap(int viewId) {
		tap(id, viewId);
	}

	private void tap(int widget, int viewId) {
		widgets.getViewFor(widget).findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendUpdate(int sender, int daySelector) {
		Intent update = new Intent("com.galvetro.easymemo.UPDATE_MY_WIDGET");
		update.putExtra("unique", sender);
		update.putExtra("DAY_SELECTOR", daySelector);
		app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dayButtonPagingRedrawAndTap() {
		// A new widget starts on Memo, and none of the seeded memos appear there because all of
		// them carry a date.
		assertEquals("Memo", text(R.id.widget22_day_btn));
		assertEquals(" | | ", rows());
		tap(R.id.widget22_day_btn);
		assertEquals("Today", text(R.id.widget22_day_btn));
		assertEquals("Today A|Today B| ", rows());

		// Two more today: Down reaches the second page, Up returns to the first.
		addMemos(day(0), 12, "Today D", "Today E");
		// The rows show three memos per page, so five memos for today make two pages, and a second
		// Down stays on the last page. The two added memos are picked up on the first tap, without
		// any update broadcast.
		tap(R.id.widget22_downbtn);
		tap(R.id.widget22_downbtn);
		assertEquals("Today E| | ", rows());
		tap(R.id.widget22_upbtn);
		assertEquals("Today A|Today B|Today D", rows());

		// The day button steps from Memo to Today to Tomorrow.
		tap(R.id.widget22_day_btn);
		assertEquals("Tomorrow", text(R.id.widget22_day_btn));
		assertEquals("Tomorrow C| | ", rows());

		// TransActivity, opened from this widget, sends UPDATE_MY_WIDGET after an edit.
		addMemos(day(1), 30, "Tomorrow F");
		sendUpdate(id, 2);
		// The redraw picks up the memo added for the day the widget shows.
		assertEquals("Tomorrow C|Tomorrow F| ", rows());

		widgets.getViewFor(id).findViewById(R.id.widget22_base).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TransActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra("unique", -1));
		// Day 0 is the all-zero date that TransActivityTest's start() uses for no day.
		assertEquals(0, started.getIntExtra("day", -1));
	}

	@Test
	public void eachWidgetKeepsItsDayAndAnEditRedrawsWidgetsOnThatDay() {
		int other = widgets.createWidget(WidgetProvider22.class, R.layout.widget22);
		// Two taps move the second widget to Tomorrow while the first stays on Memo, so each
		// widget keeps its own day.
		tap(other, R.id.widget22_day_btn);
		tap(other, R.id.widget22_day_btn);
		assertEquals("Tomorrow C", text(other, R.id.widget22_textview0));
		assertEquals("Memo", text(R.id.widget22_day_btn));

		// An edit of tomorrow's list in the pop-up of the first widget redraws the one showing tomorrow.
		addMemos(day(1), 30, "Tomorrow F");
		// The broadcast names the first widget as its sender, yet the one redrawn is the second
		// widget, which shows the edited day; the sender stays on Memo.
		sendUpdate(id, 2);
		assertEquals("Tomorrow F", text(other, R.id.widget22_textview1));
		assertEquals("Memo", text(R.id.widget22_day_btn));
	}
}
