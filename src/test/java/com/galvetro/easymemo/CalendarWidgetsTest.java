/*
 * Places each month-calendar home-screen widget as a launcher would, runs its update service in
 * the test thread, and reads the drawn views back. The checks cover the month grid, month
 * stepping, theming and the selected-day panel. place sets the shared fields that the other
 * helpers read (widget id, view-id prefix, today's mark and theme group), so it runs first in
 * every test. Views are looked up by resource name built from the prefix, and each grid cell by
 * its row and column in a six-by-seven grid that starts on Sunday.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarWidgetsTest.ShadowWidgetManagerByComponent.class)
public class CalendarWidgetsTest {

	/**
	 * Robolectric's AppWidgetManager lacks the forms the services use: update every widget of the
	 * provider, and a partial update, which goes onto the views the widget shows.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManagerByComponent extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids and updates each one, so a whole-provider
			// update reaches the placed widget.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			// Applies the partial views onto the view each widget already shows instead of
			// replacing it, so earlier content stays.
			for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private Calendar today, tomorrow;
	/**
	 * Id of the widget that place created; view and tap look it up on every call.
	 */
	private int id;
	/** The widget under test: the id prefix of its views, today's mark, its theme group. */
	private String prefix;
	private int todayMark, group;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		today = Calendar.getInstance();
		tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Today gets two memos and tomorrow one; selectAndPage adds more to tomorrow later.
		WidgetProvider22Test.addMemos(WidgetProvider22Test.day(0), 10, "Today A", "Today B");
		WidgetProvider22Test.addMemos(WidgetProvider22Test.day(1), 20, "Tomorrow C");
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Places the widget as the launcher does; onUpdate starts the service, which draws it. */
	private void place(Class<? extends AppWidgetProvider> provider, Class<? extends IntentService> service,
			String layout, String idPrefix, String mark, int themeGroup) {
		prefix = idPrefix;
		todayMark = res(mark, "drawable");
		group = themeGroup;
		// Creating the widget calls the provider's onUpdate, which must start the given service
		// for this widget id.
		id = widgets.createWidget(provider, res(layout, "layout"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra("WidgetId", -1));
		// The service runs in the test thread, so the views are drawn before place returns.
		Robolectric.buildIntentService(service, started).create().handleIntent();
	}

	private int res(String name, String type) {
		// getIdentifier returns 0 for a name the package does not have.
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	private View view(String name) {
		return widgets.getViewFor(id).findViewById(res(name, "id"));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	/** Layer 0 is the day number, 1 and 2 the memo lines (not on 3x3); cells run row by row, six weeks of seven. */
	private String cell(int layer, int index) {
		// Index 40 is row 5, column 5: layer 0 on wc54 is wc54_date055, and on 3x3 it is date55,
		// because 3x3 cells have a single layer.
		return (prefix.equals("wcs") ? "date" : prefix + "_date" + layer) + index / 7 + index % 7;
	}

	private static int cellOf(Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Sunday is column 0: a month whose first is a Tuesday (3) puts day 1 in cell 2 and day 15
		// in cell 16.
		return first.get(Calendar.DAY_OF_WEEK) - 2 + day.get(Calendar.DAY_OF_MONTH);
	}

	private void tap(String name) {
		view(name).performClick();
		// Idling runs the work the click posted, so the redraw is finished when tap returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertMonth(Calendar month) {
		assertEquals(new SimpleDateFormat("M MMMM yyyy", Locale.US).format(month.getTime()),
				text(prefix + "_monthyear").replaceAll("\\s+", " "));
		Calendar day = (Calendar) month.clone();
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			assertEquals(Integer.toString(d), text(cell(0, cellOf(day))).trim());
		}
		day.set(Calendar.DAY_OF_MONTH, 1);
		// When day 1 is not in the first cell, the cell before it must be blank.
		if (cellOf(day) > 0) assertEquals("", text(cell(0, cellOf(day) - 1)));
		boolean shown = month.get(Calendar.MONTH) == today.get(Calendar.MONTH);
		// The cell at today's index carries the today mark only while today's month is shown.
		assertEquals(shown, shadowOf(view(cell(0, cellOf(today))).getBackground()).getCreatedFromResId() == todayMark);
		// 3x3 draws no memo lines, so these checks run only on the larger widgets.
		if (!prefix.equals("wcs")) {
			assertEquals(shown, lines(today).contains("Today A"));
			assertEquals(month.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH), lines(tomorrow).contains("Tomorrow C"));
		}
	}

	private String lines(Calendar day) {
		return text(cell(1, cellOf(day))) + "|" + text(cell(2, cellOf(day)));
	}

	/** Month steps, then the customizing cell: CustomActivity's OK broadcast redraws with the new theme. */
	private void drawStepAndCustomize() {
		Calendar next = (Calendar) today.clone();
		// Day 1 is set before a month is added, so next is the first of the following month.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertMonth(today);
		tap(prefix + "_nextmonth");
		assertMonth(next);
		tap(prefix + "_prevmonth");
		assertMonth(today);

		// Cell 40 must open CustomActivity with the widget's theme group.
		tap(cell(0, 40));
		Intent custom = shadowOf(app).getNextStartedActivity();
		assertEquals(group, custom.getIntExtra("CUSTOM", -1));
		CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, custom).setup().get();
		MemoDatabase db = new MemoDatabase(app);
		db.open();
		// The theme is written straight to the database for that group; OK then only has to
		// trigger the redraw.
		db.updateCustom(group, 4, 1, 0xff00ff00, 0, null);
		db.close();
		activity.findViewById(R.id.custom_select_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The header's text color must now be the stored color, and the month must still draw
		// correctly.
		assertEquals(0xff00ff00, ((TextView) view(prefix + "_monthyear")).getCurrentTextColor());
		assertMonth(today);

		// The next redraw keeps the theme, also when the home screen rebuilds the widget (a rotation).
		tap(prefix + "_monthyear");
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(0xff00ff00, ((TextView) view(prefix + "_monthyear")).getCurrentTextColor());
	}

	/** The last started screen is the widget pop-up on that day. */
	private void assertOpensTransOn(Calendar day) {
		Intent trans = shadowOf(app).getNextStartedActivity();
		assertEquals(TransActivity.class.getName(), trans.getComponent().getClassName());
		assertEquals(day.get(Calendar.YEAR), trans.getIntExtra("year", -1));
		assertEquals(day.get(Calendar.MONTH), trans.getIntExtra("month", -1));
		assertEquals(day.get(Calendar.DAY_OF_MONTH), trans.getIntExtra("day", -1));
	}

	private String panel() {
		// The day number followed by the four memo slots, joined with bars.
		String s = text(prefix + "_selected_day_view");
		for (int i = 0; i < 4; i++) s += "|" + text(prefix + "_sd_memo" + i);
		return s;
	}

	/**
	 * The last cell opens the shown day; tapping tomorrow's cell lists its memos; down and up page
	 * them four at a time; a picked day is marked, also in a month whose day 1 is the first cell.
	 */
	private void selectAndPage() {
		// Cell 41, the last one, opens TransActivity on the shown day, which is today here.
		tap(cell(0, 41));
		assertOpensTransOn(today);
		// Tomorrow now has nine memos: a page shows four, so the third page holds only C9 and
		// three blank slots.
		WidgetProvider22Test.addMemos(WidgetProvider22Test.day(1), 21, "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9");
		// Tomorrow's cell is on the next month when today is the last day of its month.
		if (tomorrow.get(Calendar.MONTH) != today.get(Calendar.MONTH)) tap(prefix + "_nextmonth");
		String d = Integer.toString(tomorrow.get(Calendar.DAY_OF_MONTH));
		tap(cell(0, cellOf(tomorrow)));
		assertEquals(d + "|Tomorrow C|C2|C3|C4", panel());
		// A rebuilt widget (a rotation) still shows the month.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(d, text(cell(0, cellOf(tomorrow))));
		tap(prefix + "_selected_day_down");
		assertEquals(d + "|C5|C6|C7|C8", panel());
		tap(prefix + "_selected_day_up");
		assertEquals(d + "|Tomorrow C|C2|C3|C4", panel());
		tap(prefix + "_selected_day_down");
		tap(prefix + "_selected_day_down");
		assertEquals(d + "|C9| | | ", panel());
		tap(prefix + "_selected_day_down");
		// Down on the last page leaves the panel where it is.
		assertEquals(d + "|C9| | | ", panel());
		tap(prefix + "_selected_day_up");
		assertEquals(d + "|C5|C6|C7|C8", panel());
		tap(prefix + "_selected_memo_cover");
		assertOpensTransOn(tomorrow);

		// The header tap must bring the widget back to today's month, because the loop below
		// counts months from there.
		tap(prefix + "_monthyear");
		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Steps forward until a month whose day 1 is a Sunday, so day 10 sits in cell 9 on the
		// second row.
		while (cellOf(first) != 0) {
			first.add(Calendar.MONTH, 1);
			tap(prefix + "_nextmonth");
		}
		tap(cell(0, 9));
		// The picked day's mark is this drawable on each widget, including calFull, whose today
		// mark is a different one.
		assertEquals(res("wcf_todaycell_bg_white", "drawable"),
				shadowOf(view(cell(0, 9)).getBackground()).getCreatedFromResId());
	}

	@Test
	public void cal33DrawsStepsAndCustomizes() {
		// 3x3 uses the wcs prefix, whose cells ignore the layer, with circle_opaq as today's mark.
		place(WidgetProvider_Cal33.class, CW33UpdateService.class, "widget_cal33", "wcs", "circle_opaq", 6);
		drawStepAndCustomize();
		// On 3x3, tapping a day cell opens the pop-up for that day.
		tap(cell(0, cellOf(today)));
		assertOpensTransOn(today);
	}

	@Test
	public void cal54DrawsStepsAndCustomizes() {
		place(WidgetProvider_Cal54.class, CalendarWidgetService.class, "widget_cal54", "wc54", "wcf_todaycell_bg_white", 11);
		drawStepAndCustomize();
	}

	@Test
	public void cal54SelectsAndPagesADay() {
		place(WidgetProvider_Cal54.class, CalendarWidgetService.class, "widget_cal54", "wc54", "wcf_todaycell_bg_white", 11);
		selectAndPage();
	}

	@Test
	public void cal55DrawsStepsAndCustomizes() {
		place(WidgetProvider_Cal55.class, CW55UpdateService.class, "widget_cal55", "wc55", "wcf_todaycell_bg_white", 8);
		drawStepAndCustomize();
	}

	@Test
	public void cal55SelectsAndPagesADay() {
		place(WidgetProvider_Cal55.class, CW55UpdateService.class, "widget_cal55", "wc55", "wcf_todaycell_bg_white", 8);
		selectAndPage();
	}

	@Test
	public void calFullDrawsStepsAndCustomizes() {
		place(WidgetProvider_CalFull.class, CWFullUpdateService.class, "widget_cal_full", "wcf", "wcf_todaycell_bg", 7);
		drawStepAndCustomize();
	}

	@Test
	public void calFullSelectsAndPagesADay() {
		place(WidgetProvider_CalFull.class, CWFullUpdateService.class, "widget_cal_full", "wcf", "wcf_todaycell_bg", 7);
		selectAndPage();
	}
}
