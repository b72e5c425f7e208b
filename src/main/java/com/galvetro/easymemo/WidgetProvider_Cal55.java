/*
 * Routes the 5x5 calendar widget's broadcasts to CW55UpdateService. A day tap goes to
 * updateSelectedDay and the up and down buttons go to scrollMemos. These pass the intent itself
 * and return without a further redraw here. Previous, next and the reset actions (month-year,
 * custom, GCUPDATE) change the shown month and then call updateWidget(context, 0). onUpdate starts
 * the service for each widget id.
 */
package com.galvetro.easymemo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * 5x5 month calendar widget. CW55UpdateService draws it; its buttons come back here.
 */
public class WidgetProvider_Cal55 extends AppWidgetProvider {
	/**
	 * Unlike the other providers, these names are in capitals, but they are still public,
	 * non-final strings compared with equals.
	 */
	public static String PREV_MONTH_ACTION = "com.galvetro.easymemo.CAL55_PREV_MONTH";
	public static String NEXT_MONTH_ACTION = "com.galvetro.easymemo.CAL55_NEXT_MONTH";
	public static String MONTH_YEAR_ACTION = "com.galvetro.easymemo.CAL55_MONTH_YEAR";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The day and paging intents carry the shown year, month and the day.
		if ("com.galvetro.easymemo.WCF_DAY_SELECT".equals(action)) {
			// Receives the whole intent so it can read the shown year, month and day.
			CW55UpdateService.updateSelectedDay(context, intent, 0);
			return;
		} else if ("com.galvetro.easymemo.WCF_UP_BUTTON".equals(action)) {
			// The boolean gives the direction: false for up, true for down.
			CW55UpdateService.scrollMemos(context, intent, false);
			return;
		} else if ("com.galvetro.easymemo.WCF_DOWN_BUTTON".equals(action)) {
			CW55UpdateService.scrollMemos(context, intent, true);
			return;
		} else if (PREV_MONTH_ACTION.equals(action)) {
			CW55UpdateService.previousMonth();
		} else if (NEXT_MONTH_ACTION.equals(action)) {
			CW55UpdateService.nextMonth();
		} else if (MONTH_YEAR_ACTION.equals(action)
				|| "com.galvetro.easymemo.ACTION_CUSTOM_CAL55".equals(action)
				|| "com.galvetro.easymemo.GCUPDATE_MY_WIDGET".equals(action)) {
			CW55UpdateService.init(context);
		} else {
			// APPWIDGET_UPDATE goes to onUpdate; "NoAction" is ignored.
			super.onReceive(context, intent);
			return;
		}
		// Shared redraw after the month was moved or reinitialised.
		CW55UpdateService.updateWidget(context, 0);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget id is sent in its own service start under "WidgetId".
		for (int screenId : appWidgetIds) {
			Intent intent = new Intent(context, CW55UpdateService.class);
			intent.putExtra("WidgetId", screenId);
			context.startService(intent);
		}
	}
}
