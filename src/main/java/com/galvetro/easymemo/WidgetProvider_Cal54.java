/*
 * Routes the 5x4 calendar widget's broadcasts to CalendarWidgetService's static calls. Day taps
 * and memo scrolling are handled by the service with the full intent and return early without the
 * shared redraw. Previous and next move the shown month. The month-year, custom and GCUPDATE
 * actions reinitialise it. Those three cases end in updateWidget(context, 0). onUpdate starts the
 * service once for each widget id.
 */
package com.galvetro.easymemo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * 5x4 month calendar widget. CalendarWidgetService draws it; its buttons come back here.
 */
public class WidgetProvider_Cal54 extends AppWidgetProvider {
	public static String prevMonthAction = "com.galvetro.easymemo.CAL54_PREV_MONTH";
	public static String nextMonthAction = "com.galvetro.easymemo.CAL54_NEXT_MONTH";
	public static String monthYearAction = "com.galvetro.easymemo.CAL54_MONTH_YEAR";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The day and paging intents carry the shown year, month and the day.
		if ("com.galvetro.easymemo.WCF_DAY_SELECT".equals(action)) {
			// The intent is passed whole so the service can read the year, month and day it
			// carries. No updateWidget call follows.
			CalendarWidgetService.refreshDay(context, intent, 0);
			return;
		} else if ("com.galvetro.easymemo.WCF_UP_BUTTON".equals(action)) {
			// Up scrolls with false and down with true. Both return before the shared redraw.
			CalendarWidgetService.scrollMemos(context, intent, false);
			return;
		} else if ("com.galvetro.easymemo.WCF_DOWN_BUTTON".equals(action)) {
			CalendarWidgetService.scrollMemos(context, intent, true);
			return;
		} else if (prevMonthAction.equals(action)) {
			CalendarWidgetService.previousMonth();
		} else if (nextMonthAction.equals(action)) {
			CalendarWidgetService.nextMonth();
		} else if (monthYearAction.equals(action)
				|| "com.galvetro.easymemo.ACTION_CUSTOM_CAL54".equals(action)
				|| "com.galvetro.easymemo.GCUPDATE_MY_WIDGET".equals(action)) {
			CalendarWidgetService.init(context);
		} else {
			// APPWIDGET_UPDATE goes to onUpdate; "NoAction" is ignored.
			super.onReceive(context, intent);
			return;
		}
		// Reached only by the previous, next and month-year branches; the others returned above.
		CalendarWidgetService.updateWidget(context, 0);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One service start per id, with the id under "WidgetId".
		for (int screenId : appWidgetIds) {
			Intent intent = new Intent(context, CalendarWidgetService.class);
			intent.putExtra("WidgetId", screenId);
			context.startService(intent);
		}
	}
}
