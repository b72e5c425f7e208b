/*
 * Draws and refreshes a month-calendar home-screen widget through RemoteViews, using a shared
 * static MonthCalendar as its data source. onHandleIntent runs init and then updateWidget, which
 * builds the grid and the selected-day memo panel in buildViews and then layers the stored theme
 * over them in loadThemeFromDb before replacing the widget's views. refreshDay and scrollMemos
 * handle later taps. Each rebuilds the widget, then sends a partial update with a moved highlight
 * and one four-memo page of the chosen day. All state is static: the calendar, the theme colours,
 * the grid positions of day 1 and of the highlight, and a memo-list offset kept in
 * SharedPreferences between calls. init must run before any method that reads calendarData.
 */
package com.galvetro.easymemo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Every helper is static and works on static fields, so the widget state is shared across all
 * calls in the process rather than held per service instance.
 */
public class CalendarWidgetService extends IntentService {

	/**
	 * Month model behind every grid and panel fill. Only init assigns it, so calling any other
	 * method that reads it before init throws a NullPointerException.
	 */
	private static MonthCalendar calendarData;
	
	/**
	 * Theme colours stay black until loadThemeFromDb reads rows 4 to 7 of the theme cursor. Being
	 * static, they keep the last loaded values into the next build.
	 */
	public static int titleColor = Color.BLACK;
	public static int weekdayColor = Color.BLACK;
	public static int cellColor = Color.BLACK;
	public static int memoColor = Color.BLACK;
	
	/**
	 * Copied from the WidgetId extra in onHandleIntent and sent back as the unique extra on
	 * day-select, up/down and TransActivity intents.
	 */
	public static int widgetId = 0;
	/**
	 * Row-0 grid positions of the last highlighted day and of the day being selected in
	 * refreshDay. previousCell starts at 0, so the first refresh clears the background of position
	 * 0.
	 */
	private static int previousCell = 0;
	private static int currentCell = 0;
	/**
	 * Grid position of day 1 in the current month, set by fillCells. refreshDay treats -1 as "grid
	 * not built yet".
	 */
	private static int firstDayCell = -1;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public CalendarWidgetService() {
		super("CW54UpdateService");
	}


	/**
	 * Day cells from the last fillCells call, indexed by the same grid positions as cellIds.
	 */
	private static MonthCalendar.DayCell[] dayInfos;
	/**
	 * Cell view ids indexed as [row][position]. The digits after date are row, week and weekday,
	 * so position p is week p / 7 and weekday p % 7; for example, position 17 is date023. Row 0
	 * holds the 42 day numbers of a six-week grid, while rows 1 and 2 hold only the first 38 text
	 * cells. Indexing rows 1 or 2 with a current-month position needs it below 38. That holds when
	 * day 1 lies in the first week, since a 31-day month starting at position 6 ends at position
	 * 36.
	 */
	private static int[][] cellIds = {{R.id.wc54_date000, R.id.wc54_date001, R.id.wc54_date002, R.id.wc54_date003, R.id.wc54_date004, R.id.wc54_date005, R.id.wc54_date006, R.id.wc54_date010,
											 R.id.wc54_date011, R.id.wc54_date012, R.id.wc54_date013, R.id.wc54_date014, R.id.wc54_date015, R.id.wc54_date016, R.id.wc54_date020,
											 R.id.wc54_date021, R.id.wc54_date022, R.id.wc54_date023, R.id.wc54_date024, R.id.wc54_date025, R.id.wc54_date026, R.id.wc54_date030,
											 R.id.wc54_date031, R.id.wc54_date032, R.id.wc54_date033, R.id.wc54_date034, R.id.wc54_date035, R.id.wc54_date036, R.id.wc54_date040,
											 R.id.wc54_date041, R.id.wc54_date042, R.id.wc54_date043, R.id.wc54_date044, R.id.wc54_date045, R.id.wc54_date046, R.id.wc54_date050,
											 R.id.wc54_date051, R.id.wc54_date052, R.id.wc54_date053, R.id.wc54_date054, R.id.wc54_date055, R.id.wc54_date056},						 
											 
											{R.id.wc54_date100, R.id.wc54_date101, R.id.wc54_date102, R.id.wc54_date103, R.id.wc54_date104, R.id.wc54_date105, R.id.wc54_date106, R.id.wc54_date110,
											 R.id.wc54_date111, R.id.wc54_date112, R.id.wc54_date113, R.id.wc54_date114, R.id.wc54_date115, R.id.wc54_date116, R.id.wc54_date120,
											 R.id.wc54_date121, R.id.wc54_date122, R.id.wc54_date123, R.id.wc54_date124, R.id.wc54_date125, R.id.wc54_date126, R.id.wc54_date130,
											 R.id.wc54_date131, R.id.wc54_date132, R.id.wc54_date133, R.id.wc54_date134, R.id.wc54_date135, R.id.wc54_date136, R.id.wc54_date140,
											 R.id.wc54_date141, R.id.wc54_date142, R.id.wc54_date143, R.id.wc54_date144, R.id.wc54_date145, R.id.wc54_date146, R.id.wc54_date150,
											 R.id.wc54_date151, R.id.wc54_date152}, 
											 
											{R.id.wc54_date200, R.id.wc54_date201, R.id.wc54_date202, R.id.wc54_date203, R.id.wc54_date204, R.id.wc54_date205, R.id.wc54_date206, R.id.wc54_date210,
											 R.id.wc54_date211, R.id.wc54_date212, R.id.wc54_date213, R.id.wc54_date214, R.id.wc54_date215, R.id.wc54_date216, R.id.wc54_date220,
											 R.id.wc54_date221, R.id.wc54_date222, R.id.wc54_date223, R.id.wc54_date224, R.id.wc54_date225, R.id.wc54_date226, R.id.wc54_date230,
											 R.id.wc54_date231, R.id.wc54_date232, R.id.wc54_date233, R.id.wc54_date234, R.id.wc54_date235, R.id.wc54_date236, R.id.wc54_date240,
											 R.id.wc54_date241, R.id.wc54_date242, R.id.wc54_date243, R.id.wc54_date244, R.id.wc54_date245, R.id.wc54_date246, R.id.wc54_date250,
											 R.id.wc54_date251, R.id.wc54_date252}};
		
	/**
	 * Indexed by the zero-based month that Calendar uses, so Calendar.JANUARY (0) maps to January.
	 */
	private static String[] monthNames = {"January", "February", "March", "April", "May", "June", "July",
										  "August", "September", "October", "November", "December"};	
	
	/**
	 * Returns the count from fillSelectedDay for the requested page. scrollMemos uses a count of 0
	 * to detect paging past the last memo.
	 */
	public static int refreshDay(Context context, Intent intent, int currentOffset) {
		// Missing extras fall back to a fixed year, January and day 0.
		int year = intent.getIntExtra("year", 2012);
		int month = intent.getIntExtra("month", Calendar.JANUARY);
		int day = intent.getIntExtra("day", 0);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cal54);
		
		// Rebuilds the whole widget first, which also resets the stored offset. The offset is
		// saved again further down, and that later save wins.
		updateWidget(context, day);
		if (firstDayCell == -1) {
			updateWidget(context, day);
			Log.d("widgetlog", "들어옴");
		} else {
			// The grid position is day 1's position plus the day offset. For example, day 1 at
			// position 3 and day 15 give 3 + 14 = 17, which is cell date023.
			currentCell = firstDayCell + (day - 1);
			
			// The old cell is cleared before the new one is marked, so only one cell carries the
			// selection background once the partial update lands.
			views.setInt(cellIds[0][previousCell], "setBackgroundResource", R.color.transparent);
			views.setInt(cellIds[0][currentCell], "setBackgroundResource", R.drawable.wcf_todaycell_bg_white);
			
			previousCell = firstDayCell + (day - 1);
		}
		
		// The offset is saved before the fill and advanced by 4 when the page shows any memo, so
		// the stored offset is where the page after the shown one starts.
		saveOffset(context, currentOffset);
		int count = fillSelectedDay(context, views, currentOffset, year, month, day);
		if (count > 0) {
			saveOffset(context, currentOffset + 4);
		}
	
		bindBroadcast(context, views, WidgetProvider_Cal54.prevMonthAction, R.id.wc54_prevmonth);
		bindBroadcast(context, views, WidgetProvider_Cal54.nextMonthAction, R.id.wc54_nextmonth);
		bindBroadcast(context, views, WidgetProvider_Cal54.monthYearAction, R.id.wc54_monthyear);
	
		// Only the highlight and the panel change, so they go onto the widget just rebuilt.
		ComponentName thisWidget = new ComponentName(context, WidgetProvider_Cal54.class);		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
		return count;
	}
	
	/**
	 * Writes up to four memos of one day into the four fixed panel rows. Unused rows get what
	 * fillDisplayItems leaves in the arrays: a blank text, a GONE strike and 0 for the icon and alarm. A
	 * calendar id of 0 is shown as empty text.
	 */
	public static int fillSelectedDay(Context context, RemoteViews views, int currentOffset, int year, int month, int day) {
		// month must be 0 to 11, the range of monthNames; any other value throws
		// ArrayIndexOutOfBoundsException.
		views.setTextViewText(R.id.wc54_selected_month_view, monthNames[month]);
		views.setTextViewText(R.id.wc54_selected_day_view, Integer.toString(day));
		
		int count;
		String[] memoTexts = new String[4];
		int[] strikes = new int[4];
		int[] icons = new int[4];
		int[] alarms = new int[4];
		int[] calendarIds = new int[4];
		
		// The call fills the five arrays for the memos starting at currentOffset and returns a
		// count. Callers advance the stored offset by 4 only when that count is above 0.
		count = calendarData.fillDisplayItems(context, year, month, day, 4, 24, currentOffset, memoTexts, strikes, icons, alarms, calendarIds);
		views.setTextViewText(R.id.wc54_sd_memo0, memoTexts[0]);
		views.setTextColor(R.id.wc54_sd_memo0, memoColor);
		// strikes holds a visibility value per row. A visible strike view shows the same text over
		// a half-transparent red background, with alpha 0x80 on pure red.
		views.setViewVisibility(R.id.wc54_sd_strike0, strikes[0]);
		views.setTextViewText(R.id.wc54_sd_strike0, memoTexts[0]);
		views.setInt(R.id.wc54_sd_strike0, "setBackgroundColor", 0x80FF0000);
		views.setInt(R.id.wc54_sd_icon0, "setImageResource", icons[0]);
		if (calendarIds[0] != 0) views.setTextViewText(R.id.wc54_sd_cid0, "" + calendarIds[0]);
		else views.setTextViewText(R.id.wc54_sd_cid0, "");
		views.setInt(R.id.wc54_sd_alarm0, "setImageResource", alarms[0]);
		
		// Rows 1 to 3 repeat row 0 with their own view ids, so adding a row needs another block
		// like this and larger arrays above.
		views.setTextViewText(R.id.wc54_sd_memo1, memoTexts[1]);
		views.setTextColor(R.id.wc54_sd_memo1, memoColor);
		views.setViewVisibility(R.id.wc54_sd_strike1, strikes[1]);
		views.setTextViewText(R.id.wc54_sd_strike1, memoTexts[1]);
		views.setInt(R.id.wc54_sd_strike1, "setBackgroundColor", 0x80FF0000);
		views.setInt(R.id.wc54_sd_icon1, "setImageResource", icons[1]);
		if (calendarIds[1] != 0) views.setTextViewText(R.id.wc54_sd_cid1, "" + calendarIds[1]);
		else views.setTextViewText(R.id.wc54_sd_cid1, "");
		views.setInt(R.id.wc54_sd_alarm1, "setImageResource", alarms[1]);
		
		views.setTextViewText(R.id.wc54_sd_memo2, memoTexts[2]);
		views.setTextColor(R.id.wc54_sd_memo2, memoColor);
		views.setViewVisibility(R.id.wc54_sd_strike2, strikes[2]);
		views.setTextViewText(R.id.wc54_sd_strike2, memoTexts[2]);
		views.setInt(R.id.wc54_sd_strike2, "setBackgroundColor", 0x80FF0000);
		views.setInt(R.id.wc54_sd_icon2, "setImageResource", icons[2]);
		if (calendarIds[2] != 0) views.setTextViewText(R.id.wc54_sd_cid2, "" + calendarIds[2]);
		else views.setTextViewText(R.id.wc54_sd_cid2, "");
		views.setInt(R.id.wc54_sd_alarm2, "setImageResource", alarms[2]);
		
		views.setTextViewText(R.id.wc54_sd_memo3, memoTexts[3]);
		views.setTextColor(R.id.wc54_sd_memo3, memoColor);
		views.setViewVisibility(R.id.wc54_sd_strike3, strikes[3]);
		views.setTextViewText(R.id.wc54_sd_strike3, memoTexts[3]);
		views.setInt(R.id.wc54_sd_strike3, "setBackgroundColor", 0x80FF0000);
		views.setInt(R.id.wc54_sd_icon3, "setImageResource", icons[3]);
		if (calendarIds[3] != 0) views.setTextViewText(R.id.wc54_sd_cid3, "" + calendarIds[3]);
		else views.setTextViewText(R.id.wc54_sd_cid3, "");
		views.setInt(R.id.wc54_sd_alarm3, "setImageResource", alarms[3]);
		
		// Cell date056 opens TransActivity for this day. fillCells leaves position 41 unbound when
		// it lies outside the month, so this click stays.
		bindCellClick(context, views, R.id.wc54_date056, year, month, day);

		bindDayClick(context, views, R.id.wc54_selected_memo_cover, year, month, day);
		bindDayClick(context, views, R.id.wc54_selected_day_view, year, month, day);
		
		// These replace the plain up/down broadcasts that buildViews set earlier, because
		// RemoteViews apply actions in order and the later click handler on a view wins. They
		// carry the year, month and day that refreshDay reads back.
		bindAction(context, views, R.id.wc54_selected_day_up, "com.galvetro.easymemo.WCF_UP_BUTTON", day);
		bindAction(context, views, R.id.wc54_selected_day_down, "com.galvetro.easymemo.WCF_DOWN_BUTTON", day);
		
		return count; 
	}
	
	public static void refresh() {
		calendarData.reload(); 
	}

	public static void init(Context context) {
		// A new calendar is created on each call and reset to today, so every service start shows
		// the current month.
		calendarData = new MonthCalendar(context);
		calendarData.resetToToday();
	}

	public static void updateWidget(Context context, int day) {
		ComponentName thisWidget = new ComponentName(context, WidgetProvider_Cal54.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);		
		// With day 0, buildViews picks the calendar's default day.
		RemoteViews views = buildViews(context, day);
		// The theme goes into every full redraw, as updateAppWidget replaces the widget's views.
		loadThemeFromDb(context, views);
		manager.updateAppWidget(thisWidget, views);
	}

	// Pages the selected day's memo list forward or back by four entries
	public static void scrollMemos(Context context, Intent intent, boolean forward) {
		// Worked example: a stored 8 means memos 4 to 7 are on screen. Forward shows 8 to 11, or
		// redraws 4 to 7 if that page is empty; back shows 0 to 3.
		int currentOffset = loadOffset(context);
		if (forward) {
			int count = refreshDay(context, intent, currentOffset);
			// Past the last memo, the last page is shown again.
			if (count == 0 && currentOffset >= 4) {
				refreshDay(context, intent, currentOffset - 4);
			}
		} else if (currentOffset >= 8) {
			// The stored offset is the page after the shown one, so the page before starts 8 back.
			refreshDay(context, intent, currentOffset - 8);
		} else {
			refreshDay(context, intent, 0);
		}
	}

	/**
	 * Builds a complete set of views: header and up/down clicks, the memo panel for the chosen
	 * day, then the title and the grid. The offset is reset to 0 and raised to 4 only when the
	 * first page has memos, the same rule refreshDay follows.
	 */
	private static RemoteViews buildViews(Context context, int day) {
		// Configure our own views
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cal54);
		
		bindBroadcast(context, views, WidgetProvider_Cal54.prevMonthAction, R.id.wc54_prevmonth);
		bindBroadcast(context, views, WidgetProvider_Cal54.nextMonthAction, R.id.wc54_nextmonth);
		bindBroadcast(context, views, WidgetProvider_Cal54.monthYearAction, R.id.wc54_monthyear);
		
		bindBroadcast(context, views, "com.galvetro.easymemo.WCF_UP_BUTTON", R.id.wc54_selected_day_up);
		bindBroadcast(context, views, "com.galvetro.easymemo.WCF_DOWN_BUTTON", R.id.wc54_selected_day_down);

		saveOffset(context, 0);
		if (day != 0) {
			int count = fillSelectedDay(context, views, 0, calendarData.getYear(), calendarData.getMonth(), day);
			if (count > 0) {
				saveOffset(context, 4);
			}
		} else {
			// A defaultDay result of 0 is treated as no default, and the panel falls back to day
			// 1.
			day = calendarData.defaultDay();
			if (day == 0) {				
				int count = fillSelectedDay(context, views, 0, calendarData.getYear(), calendarData.getMonth(), 1);
				if (count > 0) {
					saveOffset(context, 4);
				}
			} else {				
				int count = fillSelectedDay(context, views, 0, calendarData.getYear(), calendarData.getMonth(), day);
				if (count > 0) {
					saveOffset(context, 4);
				}
			}
		}
		
		updateTitle(context, views);
		return views;
	}

	/**
	 * previousMonth and nextMonth move only the model; the widget changes on the next updateWidget
	 * or refreshDay.
	 */
	public static void previousMonth() {
		calendarData.previousMonth();
	}

	public static void nextMonth() {
		calendarData.nextMonth();
	}
	
	/**
	 * The request code is the day, and PendingIntent matching also compares the action, so up and
	 * down for the same day stay separate. FLAG_UPDATE_CURRENT rewrites the extras of an existing
	 * match with the current year and month.
	 */
	private static void bindAction(Context context, RemoteViews views, int viewId, String action, int day) {
		Intent intent = new Intent(context, WidgetProvider_Cal54.class);		
		intent.setAction(action);
		intent.putExtra("unique", CalendarWidgetService.widgetId);
		intent.putExtra("year", calendarData.getYear());
		intent.putExtra("month", calendarData.getMonth());
		intent.putExtra("day", day);
		
		PendingIntent pending = PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);		
	}
	
	/**
	 * The view id is used as the request code, giving each view its own PendingIntent; the intent
	 * carries only the action.
	 */
	private static void bindBroadcast(Context context, RemoteViews views, String action, int viewId) {
		Intent intent = new Intent(context, WidgetProvider_Cal54.class);
		intent.setAction(action);
		PendingIntent pending = PendingIntent.getBroadcast(context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);		
	}
	/**
	 * Gives an out-of-month cell a click that broadcasts the action NoAction with no date extras.
	 */
	private static void bindNoAction(Context context, RemoteViews views, int viewId) {
		Intent intent = new Intent(context, WidgetProvider_Cal54.class);		
		intent.setAction("NoAction");
		PendingIntent pending = PendingIntent.getBroadcast(context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);		
	}

	/**
	 * All three rows of a day share request code day and the same action, so they resolve to one
	 * PendingIntent. With FLAG_UPDATE_CURRENT, a later month's grid rewrites that intent's year
	 * and month.
	 */
	private static void bindDaySelect(Context context, RemoteViews views, int viewId, int day) {
		Intent intent = new Intent(context, WidgetProvider_Cal54.class);		
		intent.setAction("com.galvetro.easymemo.WCF_DAY_SELECT");
		intent.putExtra("unique", CalendarWidgetService.widgetId);
		intent.putExtra("year", calendarData.getYear());
		intent.putExtra("month", calendarData.getMonth());
		intent.putExtra("day", day);
		
		PendingIntent pending = PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);		
	}

	private static int loadOffset(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("WidgetProvider_Cal54", Context.MODE_PRIVATE);
		// Returns 0 when no offset has been saved yet.
		return prefs.getInt("Offset", 0);
	}

	private static void saveOffset(Context context, int currentOffset) {
		SharedPreferences prefs = context.getSharedPreferences("WidgetProvider_Cal54", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("Offset", currentOffset);
		// commit writes before returning, so the next tap's loadOffset reads this value.
		editor.commit();
	}

	private static void updateTitle(Context context, RemoteViews views) {
	    int month = calendarData.getMonth();
		// Java adds month+1 before concatenating. For example, month 2 gives "3 March", three
		// spaces, then the year.
		String monthTitle = month+1 + " " + monthNames[month] + "   " + calendarData.getYear();
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		text.append(monthTitle);
		// Spans are in dp. For "3 March...", characters 0 to 1 ("3 ") get 25 and characters 2 to 7
		// ("March ") get 15. For month 11, "12" gets 25 and " December" gets 15.
		text.setSpan(new AbsoluteSizeSpan(25, true),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(15, true),  2, monthNames[month].length()+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		views.setTextViewText(R.id.wc54_monthyear, text);	
		
		// clearCells must run first, because fillCells writes text only into current-month cells
		// and would leave old text in the others.
		clearCells(context, views);
		fillCells(context, views);
	}
	
	private static void clearCells(Context context, RemoteViews views) {
		// The loop stops at 38, the length of rows 1 and 2, so positions 38 to 41 of row 0 (the
		// button cells date053 to date056) keep their layout content.
		for (int pos = 0; pos < cellIds[0].length - 4; ++pos) {			
			views.setTextViewText(cellIds[0][pos], "");
			views.setTextViewText(cellIds[1][pos], "");
			views.setTextViewText(cellIds[2][pos], "");
			
			// 0x00ffffff has alpha 0, which gives a fully transparent background.
			views.setInt(cellIds[0][pos], "setBackgroundColor", 0x00ffffff);
			views.setInt(cellIds[1][pos], "setBackgroundColor", 0x00ffffff);
			views.setInt(cellIds[2][pos], "setBackgroundColor", 0x00ffffff);
		}
	}
	
	private static void fillCells(Context context, RemoteViews views) {
		
		// The grid is rebuilt before getDays so the cells follow the calendar's current month.
		calendarData.rebuildGrid();		

		// Fill cells
		dayInfos = calendarData.getDays();
		for (int pos = 0; pos < cellIds[0].length; ++pos) {
			if (dayInfos[pos].isCurrentMonth()) {
				
				int day = dayInfos[pos].getDayNumber();				
				views.setTextViewText(cellIds[0][pos], ""+day);
				if (day == 1) {
					// This is overwritten on each fill, and refreshDay adds the day offset to it.
					CalendarWidgetService.firstDayCell = pos;
				}
				// All three rows of a day cell select that day, so a tap on the number or on
				// either text line acts the same.
				bindDaySelect(context, views, CalendarWidgetService.cellIds[0][pos], day);		
				bindDaySelect(context, views, CalendarWidgetService.cellIds[1][pos], day);		
				bindDaySelect(context, views, CalendarWidgetService.cellIds[2][pos], day);		
												
				// When the cell has a holiday name, row 1 shows it on the palette colour at index 2.
				// Row 2 then takes the first memo title, if there is one.
				if (dayInfos[pos].hasText()) {
					String holidayName = dayInfos[pos].getText();
					views.setTextViewText(cellIds[1][pos], holidayName);
					int bgColor = getColorFor(context, 2);
					views.setInt(CalendarWidgetService.cellIds[1][pos], "setBackgroundColor", bgColor);

					if (dayInfos[pos].hasMemos()) {
						String memoTitle = dayInfos[pos].memoTitles.get(0);
						views.setTextViewText(cellIds[2][pos], memoTitle);
						bgColor = getColorFor(context, dayInfos[pos].memoColors.get(0));
						views.setInt(CalendarWidgetService.cellIds[2][pos], "setBackgroundColor", bgColor);
					}
				} else if (dayInfos[pos].hasMemos()) {
					String memoTitle = dayInfos[pos].memoTitles.get(0);
					views.setTextViewText(cellIds[1][pos], memoTitle);
					
					int bgColor = getColorFor(context, dayInfos[pos].memoColors.get(0));
					views.setInt(CalendarWidgetService.cellIds[1][pos], "setBackgroundColor", bgColor);
					if (dayInfos[pos].memoTitles.size() >= 2) {
						memoTitle = dayInfos[pos].memoTitles.get(1);
						views.setTextViewText(cellIds[2][pos], memoTitle);
						bgColor = getColorFor(context, dayInfos[pos].memoColors.get(1));
						views.setInt(CalendarWidgetService.cellIds[2][pos], "setBackgroundColor", bgColor);
					}
				}
				
				// setBackgroundResource on row 0 replaces the transparent background that
				// clearCells set.
				if (calendarData.isToday(pos)) {
					views.setInt(CalendarWidgetService.cellIds[0][pos], "setBackgroundResource", R.drawable.wcf_todaycell_bg_white);
				}				
			} else {
				// Positions 38, 39 and 40 are cells date053, date054 and date055. When they lie
				// outside the current month they act as the Trans, calendar-management and
				// customize buttons. Position 41 (date056) keeps its click from fillSelectedDay.
				if (pos == 38) {
					bindTransButton(context, views);
				} else if (pos == 40) {
					bindCustomizeButton(context, views);
				} else if (pos == 39) {
					bindCalendarButton(context, views);
				} else if (pos != 41) {
					bindNoAction(context, views, cellIds[0][pos]);
				}
			}
		}
	}
	
	/**
	 * Reapplies the theme colours once loadThemeFromDb has stored them. The title text here has
	 * two spaces before the year and a colour span, and fillCells runs a second time on the same
	 * views. Later actions on a view replace earlier ones when RemoteViews are applied, so these
	 * values override those from buildViews.
	 */
	private static void redrawColors(Context context, RemoteViews views) {
		views.setTextColor(R.id.wc54_monthyear, CalendarWidgetService.titleColor);

	    int month = calendarData.getMonth();
		String monthTitle = month+1 + " " + monthNames[month] + "  " + calendarData.getYear();
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		text.append(monthTitle);
		text.setSpan(new AbsoluteSizeSpan(25, true),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(15, true),  2, monthNames[month].length()+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The colour span covers the whole title: the month number, the name and the year.
		text.setSpan(new ForegroundColorSpan(CalendarWidgetService.titleColor), 0, monthTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		views.setTextViewText(R.id.wc54_monthyear, text);	
		
		views.setTextColor(R.id.wc54_wday1, CalendarWidgetService.weekdayColor);
		views.setTextColor(R.id.wc54_wday2, CalendarWidgetService.weekdayColor);
		views.setTextColor(R.id.wc54_wday3, CalendarWidgetService.weekdayColor);
		views.setTextColor(R.id.wc54_wday4, CalendarWidgetService.weekdayColor);
		views.setTextColor(R.id.wc54_wday5, CalendarWidgetService.weekdayColor);
		
		fillCells(context, views);
		
		// Memo colours are set again because fillSelectedDay ran in buildViews with the colour
		// left over from the previous theme load.
		views.setTextColor(R.id.wc54_sd_memo0, CalendarWidgetService.memoColor);
		views.setTextColor(R.id.wc54_sd_memo1, CalendarWidgetService.memoColor);				
		views.setTextColor(R.id.wc54_sd_memo2, CalendarWidgetService.memoColor);		
		views.setTextColor(R.id.wc54_sd_memo3, CalendarWidgetService.memoColor);								
	}

    /**
     * Opens TransActivity with year, month and day all 0. The view-id request code keeps this
     * PendingIntent apart from the other cells' intents.
     */
    private static void bindTransButton(Context context, RemoteViews views) {
		Intent intent = new Intent(context, TransActivity.class);
		intent.putExtra("unique", CalendarWidgetService.widgetId);
		intent.putExtra("year", 0);
		intent.putExtra("month", 0);
		intent.putExtra("day", 0);
		
		PendingIntent pending = PendingIntent.getActivity(context, R.id.wc54_date053, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(R.id.wc54_date053, pending);
    }
    
    /**
     * The year and month extras come from calendarData, not from the year and month arguments;
     * only day is taken from the arguments.
     */
    private static void bindCellClick(Context context, RemoteViews views, int viewId, int year, int month, int day) {
		
		Intent intent = new Intent(context, TransActivity.class);
		intent.putExtra("unique", CalendarWidgetService.widgetId);
		intent.putExtra("year", calendarData.getYear());
		intent.putExtra("month", calendarData.getMonth());
		intent.putExtra("day", day);
		
		PendingIntent pending = PendingIntent.getActivity(context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);
    }    
    
    /**
     * The intent matches bindCellClick's. The view-id request code keeps the PendingIntents for
     * date056, the memo cover and the day view apart, since their intents differ only in extras,
     * which PendingIntent matching ignores.
     */
    private static void bindDayClick(Context context, RemoteViews views, int viewId, int year, int month, int day) {
		
		Intent intent = new Intent(context, TransActivity.class);		
		intent.putExtra("unique", CalendarWidgetService.widgetId);
		intent.putExtra("year", calendarData.getYear());
		intent.putExtra("month", calendarData.getMonth());
		intent.putExtra("day", day);
		
		PendingIntent pending = PendingIntent.getActivity(context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(viewId, pending);
    }    
    
    private static void bindCustomizeButton(Context context, RemoteViews views) {
		
		Intent intent = new Intent(context, CustomActivity.class);
		// 11 is the same key that loadThemeFromDb queries for this widget's theme rows.
		intent.putExtra("CUSTOM", 11);
		intent.putExtra("title", context.getResources().getString(R.string.custom_label_cal54_customizing)); 

		PendingIntent pending = PendingIntent.getActivity(context, R.id.wc54_date055, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(R.id.wc54_date055, pending);
    }
    
    private static void bindCalendarButton(Context context, RemoteViews views) {
		
		Intent intent = new Intent(context, GCalendarMgmtActivity.class);

		PendingIntent pending = PendingIntent.getActivity(context, R.id.wc54_date054, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
		views.setOnClickPendingIntent(R.id.wc54_date054, pending);
    }
    
	/**
	 * Reads this widget's theme rows by cursor position: rows 0 to 3 and 8 to 13 are images for
	 * the named views, and rows 4 to 7 are the title, weekday, cell and memo colours. The colours
	 * must be stored before redrawColors, which reads the static fields.
	 */
	private static void loadThemeFromDb(Context context, RemoteViews views) {
		CustomActivity.initCustomDb(context);
		
		// Open Database
		MemoDatabase dbHandle = new MemoDatabase(context);
		dbHandle.open();
		
		// Load theme
		Cursor themeCursor = dbHandle.queryCustomByActivity(11);
		if (themeCursor != null && themeCursor.getCount() > 0) {
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_base, 0, 0.6f, 150, 150, 0, 0, 0, 0);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_calendar_base, 1, 1.2f, 300, 258, 0, 0, 0, 0);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_prevmonth, 2, 1.0f, 50, 50, 0, 0, 0, 0);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_nextmonth, 3, 1.0f, 50, 50, 0, 0, 0, 0);
			
			// moveToPosition jumps straight to each colour row, so the result depends on the
			// stored row order and not on where updateWidgetImage left the cursor.
			themeCursor.moveToPosition(4);
			CalendarWidgetService.titleColor = themeCursor.getInt(themeCursor.getColumnIndex("color"));
			themeCursor.moveToPosition(5);
			CalendarWidgetService.weekdayColor = themeCursor.getInt(themeCursor.getColumnIndex("color"));
			themeCursor.moveToPosition(6);
			CalendarWidgetService.cellColor = themeCursor.getInt(themeCursor.getColumnIndex("color"));
			themeCursor.moveToPosition(7);
			CalendarWidgetService.memoColor = themeCursor.getInt(themeCursor.getColumnIndex("color"));
			redrawColors(context, views);
			
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_date055, 8, 1.0f, 50, 50, 0, 0, 0, 0);
			
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_date056, 9, 1.0f, 50, 50, 0, 0, 0, 0);
			
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_bottom_frame_base, 10, 2.0f, 150, 75, 0, 0, 6, 6);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_selected_day_base, 11, 0.8f, 50, 60, 10, 10, 10, 10);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_selected_day_up, 12, 1.0f, 50, 50, 10, 10, 10, 10);
			ThemeApplier.updateWidgetImage(context, themeCursor, views, R.id.wc54_selected_day_down, 13, 1.0f, 50, 50, 10, 10, 10, 10);
			
			themeCursor.close();
			dbHandle.close();
		} else {
			themeCursor.close();
			dbHandle.close();
		}
	}    

    /**
     * Resolves a palette index to a colour through ColorPickerDialog.backgroundColors. Any
     * exception, such as an index outside the array, falls back to entry 0. Holiday cells use
     * index 2.
     */
    private static int getColorFor(Context context, int colorIndex) {
    	int color;
    	try {
    		color = context.getResources().getColor(ColorPickerDialog.backgroundColors[colorIndex]);
    	} catch (Exception e) {
    		color = context.getResources().getColor(ColorPickerDialog.backgroundColors[0]);
    	}
    	
    	return color;
    }

	@Override
	public void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread. The widget id is stored before
		// updateWidget so the intents bound during the build carry it.
		CalendarWidgetService.widgetId = intent.getIntExtra("WidgetId", 0);
		CalendarWidgetService.init(this);
		CalendarWidgetService.updateWidget(this, 0);
	}
    
}
