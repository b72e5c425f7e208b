/*
 * Turns the 3x3 calendar widget's broadcasts into calls on CW33UpdateService's static month state
 * and then redraws it. Next and previous move the shown month. The current-month, custom and
 * GCUPDATE actions reset the month through initCalendar. Each of these branches ends in
 * updateWidget(context, 0). System update broadcasts reach onUpdate, which starts the service once
 * per widget id.
 */
package com.galvetro.easymemo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * 3x3 month calendar widget. CW33UpdateService draws it; its header buttons come back here.
 */
public class WidgetProvider_Cal33 extends AppWidgetProvider {
	/**
	 * The incoming action is compared with these strings through equals, so a null action matches
	 * none of them.
	 */
	public static String nextMonthAction = "com.galvetro.easymemo.CAL33_NEXT_MONTH";
	public static String prevMonthAction = "com.galvetro.easymemo.CAL33_PREV_MONTH";
	public static String currentMonthAction = "com.galvetro.easymemo.CAL33_CURRENT_MONTH";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (nextMonthAction.equals(action)) {
			CW33UpdateService.showNextMonth();
		} else if (prevMonthAction.equals(action)) {
			CW33UpdateService.showPreviousMonth();
		} else if (currentMonthAction.equals(action)
				|| "com.galvetro.easymemo.ACTION_CUSTOM_CAL33".equals(action)
				|| "com.galvetro.easymemo.GCUPDATE_MY_WIDGET".equals(action)) {
			CW33UpdateService.initCalendar(context);
		} else {
			// APPWIDGET_UPDATE goes to onUpdate; "NoAction" is ignored.
			super.onReceive(context, intent);
			return;
		}
		// This is the single redraw shared by the three month branches; the fall-through branch
		// returns before it.
		CW33UpdateService.updateWidget(context, 0);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each id goes to the service as its own start intent under the "WidgetId" extra.
		for (int screenId : appWidgetIds) {
			Intent intent = new Intent(context, CW33UpdateService.class);
			intent.putExtra("WidgetId", screenId);
			context.startService(intent);
		}
	}
}
