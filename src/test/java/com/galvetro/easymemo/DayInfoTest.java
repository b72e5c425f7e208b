package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DayInfoTest {

	private static void assertLunar(DayInfo info, int month, int day, boolean leap) {
		assertEquals(month, info.getLunarMonth());
		assertEquals(day, info.getLunarDay());
		assertEquals(leap, info.isLeapMonth());
	}

	@Test
	public void lunarDatesOfSolarDays() {
		// Months are 1-based here, unlike holiday(), which takes 0-based months.
		DayInfo info = new DayInfo(2024, 2, 10);
		assertLunar(info, 1, 1, false);
		// setDate reuses the same instance, so each date is recomputed rather than read from the
		// constructor.
		info.setDate(2024, 9, 17);
		assertLunar(info, 8, 15, false);
		// Both dates are lunar 2-1 and differ only in the leap flag.
		info.setDate(2023, 3, 22);
		assertLunar(info, 2, 1, true);
		info.setDate(2023, 2, 20);
		assertLunar(info, 2, 1, false);
	}

	/** The text of a day of the month grid (month 0-based), null when it has none. */
	private static String holiday(MonthCalendar calendar, int year, int month, int day) {
		// The grid also holds days of the months before and after, so only current-month cells
		// count; a day not found fails the test.
		for (MonthCalendar.DayCell cell : calendar.getMonthDays(year, month))
			if (cell.isCurrentMonth() && cell.getDayNumber() == day)
				return cell.hasText() ? cell.getText() : null;
		throw new AssertionError(day);
	}

	@Test
	public void monthCalendarNamesLunarHolidaysOutsideLeapMonths() {
		MonthCalendar calendar = new MonthCalendar(RuntimeEnvironment.getApplication());
		assertEquals("설날", holiday(calendar, 2024, 1, 10));
		assertEquals("추석", holiday(calendar, 2024, 8, 17));
		// lunar 4-8 is Buddha's birthday, but not in 2020's leap fourth month (2020-05-30)
		assertEquals("부처님오신날", holiday(calendar, 2020, 3, 30));
		// Month 4 is 0-based, so this is 2020-05-30, in the leap fourth month.
		assertNull(holiday(calendar, 2020, 4, 30));

		// the month page draws the lunar date on every fifth day: 2024-02-10 is 1.1
		MonthView page = new MonthView(RuntimeEnvironment.getApplication(), 2024, 1, 10, (cell, day) -> { });
		page.setDayData(calendar.getMonthDays(2024, 1), 10);
		page.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 350, 300);
		Canvas canvas = new Canvas(Bitmap.createBitmap(350, 300, Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		List<String> drawn = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		// The message lists every text drawn, which shows what was drawn instead when "1.1" is
		// missing.
		assertTrue(drawn.toString(), drawn.contains("1.1"));
	}

	private static void lay(MonthView page, int width, int height) {
		page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, width, height);
	}

	/** The highlight a month page draws last, as "left top right bottom". */
	private static String highlight(MonthView page) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		// The highlight is drawn after the cells, so the last rectangle drawn is the highlight.
		ShadowCanvas.RectPaintHistoryEvent r = shadowOf(canvas).getLastDrawnRect();
		return (int) r.left + " " + (int) r.top + " " + (int) r.right + " " + (int) r.bottom;
	}

	@Test
	public void monthPageHighlightStaysOnTheSelectedDay() {
		MonthCalendar calendar = new MonthCalendar(RuntimeEnvironment.getApplication());
		// February 2024 starts on a Thursday and takes five rows: the 10th is Saturday of row 1,
		// the 20th Tuesday of row 3
		MonthView page = new MonthView(RuntimeEnvironment.getApplication(), 2024, 1, 10, (cell, day) -> { });
		page.setDayData(calendar.getMonthDays(2024, 1), 10);
		lay(page, 350, 300);
		// 350 / 7 columns = 50 wide and 300 / 5 rows = 60 high: Saturday of row 1 spans x 300-350,
		// y 60-120.
		assertEquals("300 60 350 120", highlight(page));

		// a tap on January's 28th in the first cell is ignored, also when the page is resized
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 30, 0);
		page.dispatchTouchEvent(down);
		down.recycle();
		page.performClick();
		lay(page, 350, 250);
		// At 250 high each row is 50, so the same Saturday of row 1 is y 50-100.
		assertEquals("300 50 350 100", highlight(page));

		// a page restored from one that showed the 20th highlights the 20th
		MonthView other = new MonthView(RuntimeEnvironment.getApplication(), 2024, 1, 20, (cell, day) -> { });
		SparseArray<Parcelable> state = new SparseArray<>();
		other.saveHierarchyState(state);
		page.restoreHierarchyState(state);
		// The 20th is Tuesday, column 2 (x 100-150), of row 3 (y 150-200 at 50 per row).
		assertEquals("100 150 150 200", highlight(page));
	}
}
