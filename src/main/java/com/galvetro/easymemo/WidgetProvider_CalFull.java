/*
 * Routes the full-size calendar widget's broadcasts to CWFullUpdateService. Day taps go to
 * updateDayViews and the scroll buttons go to scrollMemos. Each gets the intent and returns
 * without the shared redraw. Previous and next step the month, while the month-year, custom and
 * GCUPDATE actions call initCalendar. All three of those end in updateWidget(context, 0). onUpdate
 * starts the service once for each widget id.
 */
package com.galvetro.easymemo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Full-size month calendar widget. CWFullUpdateService draws it; its buttons come back here.
 */
public class WidgetProvider_CalFull extends AppWidgetProvider {
	public static String ACTION_PREV_MONTH = "com.galvetro.easymemo.CALFULL_PREV_MONTH";
	public static String ACTION_NEXT_MONTH = "com.galvetro.easymemo.CALFULL_NEXT_MONTH";
	public static String ACTION_MONTH_YEAR = "com.galvetro.easymemo.CALFULL_MONTH_YEAR";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The day and paging intents carry the shown year, month and the day.
		if ("com.galvetro.easymemo.WCF_DAY_SELECT".equals(action)) {
			// The day intent carries the shown year and month along with the tapped day, so the
			// whole intent is passed on.
			CWFullUpdateService.updateDayViews(context, intent, 0);
			return;
		} else if ("com.galvetro.easymemo.WCF_UP_BUTTON".equals(action)) {
			// false scrolls up and true scrolls down. No redraw follows here.
			CWFullUpdateService.scrollMemos(context, intent, false);
			return;
		} else if ("com.galvetro.easymemo.WCF_DOWN_BUTTON".equals(action)) {
			CWFullUpdateService.scrollMemos(context, intent, true);
			return;
		} else if (ACTION_PREV_MONTH.equals(action)) {
			CWFullUpdateService.previousMonth();
		} else if (ACTION_NEXT_MONTH.equals(action)) {
			CWFullUpdateService.nextMonth();
		} else if (ACTION_MONTH_YEAR.equals(action)
				|| "com.galvetro.easymemo.ACTION_CUSTOM_CALFULL".equals(action)
				|| "com.galvetro.easymemo.GCUPDATE_MY_WIDGET".equals(action)) {
			CWFullUpdateService.initCalendar(context);
		} else {
			// APPWIDGET_UPDATE goes to onUpdate; "NoAction" is ignored.
			super.onReceive(context, intent);
			return;
		}
		// Runs after previous, next or a reinitialisation; every other branch has already
		// returned.
		CWFullUpdateService.updateWidget(context, 0);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One start per widget id, with the id in the "WidgetId" extra.
		for (int screenId : appWidgetIds) {
			Intent intent = new Intent(context, CWFullUpdateService.class);
			intent.putExtra("WidgetId", screenId);
			context.startService(intent);
		}
	}
}
