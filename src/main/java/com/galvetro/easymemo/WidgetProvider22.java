/*
 * Shows three memo rows per widget instance, pages through them with up and down buttons, and uses
 * a day button to cycle which day's items are listed. onReceive turns each custom broadcast into
 * instance flags and then calls onUpdate for every instance of this provider; onUpdate reads those
 * flags to choose which instances to redraw and how to move each saved page offset. The day kind
 * and offset of each instance are stored through ThemeApplier under "widget22" plus its widget id,
 * while colors come from custom theme rows read in applyWidgetStyle. Because the flags are
 * instance fields, onUpdate relies on onReceive having set them earlier in the same call.
 */
package com.galvetro.easymemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WidgetProvider22 extends AppWidgetProvider {
	/**
	 * These action strings link the pending intents built in bindClickAction to the matching
	 * branches of onReceive.
	 */
	private static String upAction = "com.galvetro.easymemo.WIDGET22_UP_BTN";
	private static String downAction = "com.galvetro.easymemo.WIDGET22_DOWN_BTN";
	private static String clickAction = "com.galvetro.easymemo.CLICK";
	private int dayType = 1;
	private int widgetId;
	/**
	 * Default strike-row background, replaced by theme row 5 when theme rows exist and restored
	 * when they do not.
	 */
	private int backgroundColor = 0xaaff0000;
	private int textColor = 0xff000000;
	/**
	 * All four flags are cleared at the start of each onReceive, so only the broadcast being
	 * handled affects onUpdate.
	 */
	private boolean upPressed = false;
	private boolean downPressed = false;
	/**
	 * Day kind carried by an UPDATE_MY_WIDGET broadcast, or -1 when the extra is missing.
	 */
	private int daySelector = -1;
	private boolean daySelectorChanged = false;
	private boolean dayClicked = false;


	/**
	 * Fills the three rows starting at offset and returns the value fillDisplayItems gives back.
	 * Callers compare that value against 3 to detect a short, final page. Day kind 0 passes year,
	 * month and day as 0, kind 2 means tomorrow, and any other kind means today.
	 */
	private int updateDayRows(Context context, RemoteViews views, int offset, int screenId) {
		int dayKind = ThemeApplier.loadDayKind(context, "widget22"+screenId);
		views.setTextViewText(R.id.widget22_day_btn, 
				dayKind == 0 ? 
				context.getResources().getString(R.string.label_memo) :
				dayKind == 2 ? 
				context.getResources().getString(R.string.label_tomorrow) :
				context.getResources().getString(R.string.label_today));
		Calendar now = Calendar.getInstance();
		int year = 0, month = 0, day = 0;
		if (dayKind == 0) {
			;
		} else if (dayKind == 2) {
			// Adding one day rolls over month and year, so the last day of a year becomes the
			// first day of the next; MONTH is zero-based as Calendar returns it.
			now.add(Calendar.DAY_OF_MONTH, 1);
			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
		} else {
			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
		}
		String[] strings = new String[3];
		int[] stroke = new int[3], emo = new int[3], alarm = new int[3];
		int cid[] = new int[3];
		MemoStore store = new MemoStore(context);
		// The arrays are filled for three rows, and the returned value replaces offset as this
		// method's result.
		offset = store.fillDisplayItems(context, year, month, day, 3, 17, offset, 
				strings, stroke, emo, alarm, cid);

		views.setTextViewText(R.id.widget22_textview0, strings[0]);
		views.setTextColor(R.id.widget22_textview0, textColor);
		// Each stroke value is used directly as a visibility constant for the strike-through
		// overlay, which repeats the row text over the background color.
		views.setViewVisibility(R.id.widget22_textview0_strike, stroke[0]);
		views.setTextViewText(R.id.widget22_textview0_strike, strings[0]);
		views.setInt(R.id.widget22_textview0_strike, "setBackgroundColor", this.backgroundColor);
		views.setInt(R.id.widget22_textview0_icon, "setImageResource", emo[0]);
		// A cid of 0 leaves the id label blank.
		if (cid[0] != 0) 
			views.setTextViewText(R.id.widget22_textview0_cid, ""+cid[0]);
		else views.setTextViewText(R.id.widget22_textview0_cid, "");
		views.setInt(R.id.widget22_textview0_alarm, "setImageResource", alarm[0]);

		views.setTextViewText(R.id.widget22_textview1, strings[1]);
		views.setTextColor(R.id.widget22_textview1, textColor);
		views.setViewVisibility(R.id.widget22_textview1_strike, stroke[1]);
		views.setTextViewText(R.id.widget22_textview1_strike, strings[1]);
		views.setInt(R.id.widget22_textview1_strike, "setBackgroundColor", this.backgroundColor);
		views.setInt(R.id.widget22_textview1_icon, "setImageResource", emo[1]);
		if (cid[1] != 0) 
			views.setTextViewText(R.id.widget22_textview1_cid, ""+cid[1]);
		else views.setTextViewText(R.id.widget22_textview1_cid, "");
		views.setInt(R.id.widget22_textview1_alarm, "setImageResource", alarm[1]);

		views.setTextViewText(R.id.widget22_textview2, strings[2]);
		views.setTextColor(R.id.widget22_textview2, textColor);
		views.setViewVisibility(R.id.widget22_textview2_strike, stroke[2]);
		views.setTextViewText(R.id.widget22_textview2_strike, strings[2]);
		views.setInt(R.id.widget22_textview2_strike, "setBackgroundColor", this.backgroundColor);
		views.setInt(R.id.widget22_textview2_icon, "setImageResource", emo[2]);
		if (cid[2] != 0) 
			views.setTextViewText(R.id.widget22_textview2_cid, ""+cid[2]);
		else 
			views.setTextViewText(R.id.widget22_textview2_cid, "");
		views.setInt(R.id.widget22_textview2_alarm, "setImageResource", alarm[2]);
		return offset;
	}
	/**
	 * Reads theme rows for activity 9: rows 0 to 3 give the background and button images, row 1
	 * the day type, row 5 the background color and row 4 the text color; with no rows, the
	 * defaults are set again and nothing is drawn from the theme.
	 */
	private void applyWidgetStyle(Context context, RemoteViews updateViews) {
		int w = 150, h = 150;
		CustomActivity.initCustomDb(context);
		MemoDatabase mMemoDb = new MemoDatabase(context);
		mMemoDb.open();
		Cursor c = mMemoDb.queryCustomByActivity(9);
		if (c == null || c.getCount() <= 0) {
			if (c != null) c.close();
			mMemoDb.close();
			this.dayType = 2;
			this.backgroundColor = 0xaaff0000;
			this.textColor = 0xff000000;
			return;
		}
		ThemeApplier.updateWidgetImage(context, c, updateViews, R.id.widget22_background, 0, 1, w, h, 10, 10, 10, 10);
		ThemeApplier.updateWidgetImage(context, c, updateViews, R.id.widget22_upbtn, 2, 1, 50, 50, 10, 10, 10, 10);
		ThemeApplier.updateWidgetImage(context, c, updateViews, R.id.widget22_downbtn, 3, 1, 50, 50, 10, 10, 10, 10);
		ThemeApplier.updateWidgetImage(context, c, updateViews, R.id.widget22_daybtn_background, 1, 1, 50, 50, 10, 10, 10, 10);
		c.moveToPosition(1);
		this.dayType = c.getInt(c.getColumnIndex("type"));
		c.moveToPosition(5);
		backgroundColor = c.getInt(c.getColumnIndex("color"));
		c.moveToPosition(4);
		textColor = c.getInt(c.getColumnIndex("color"));
		c.close();
		mMemoDb.close();
	}

	private static void bindClickAction(Context context, RemoteViews views, String action, int id, int widgetId) {
		Intent intent = new Intent(context, WidgetProvider22.class);
		intent.setAction(action);
		intent.putExtra("widget", 22);
		intent.putExtra("unique", widgetId);
		// Adding the widget id to the view id gives each button of each instance its own request
		// code, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
		PendingIntent pending = PendingIntent.getBroadcast(context, id+widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(id, pending);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Without extras, widgetId keeps its previous value on this instance, initially 0.
		if (extras != null) widgetId = extras.getInt("unique", 0);
		int dayKind = ThemeApplier.loadDayKind(context, "widget22"+widgetId);
		this.upPressed = false;
		this.downPressed = false;
		this.dayClicked = false;
		this.daySelectorChanged = false;
		if (intent.getAction().equals(clickAction)) {
			// A broadcast not tagged with widget 22 is passed to the default handling.
			if (intent.getIntExtra("widget", 0) != 22) {
				super.onReceive(context, intent);
				return;
			}
			this.dayClicked = true;
			// Cycles 0, 1, 2 and back to 0; for example kind 2 becomes 3 and wraps to 0, and the
			// offset is reset so the new day starts on its first page.
			dayKind++;
			if (dayKind >= 3) dayKind = 0;
			ThemeApplier.saveDayKind(context, "widget22"+widgetId, dayKind);
			ThemeApplier.saveOffset(context, "widget22"+widgetId, 0);
			AppWidgetManager wm = AppWidgetManager.getInstance(context);
			int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context, WidgetProvider22.class));
			this.onUpdate(context, wm, widgetIds);
			return;
		} else if (intent.getAction().equals(upAction)) {
			if (intent.getIntExtra("widget", 0) != 22) {
				super.onReceive(context, intent);
				return;
			}
			this.upPressed = true;
			AppWidgetManager wm = AppWidgetManager.getInstance(context);
			int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context, WidgetProvider22.class));
			this.onUpdate(context, wm, widgetIds);
			return;
		} else if (intent.getAction().equals(downAction)) {
			if (intent.getIntExtra("widget", 0) != 22) {
				super.onReceive(context, intent);
				return;
			}
			this.downPressed = true;
			AppWidgetManager wm = AppWidgetManager.getInstance(context);
			int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context, WidgetProvider22.class));
			this.onUpdate(context, wm, widgetIds);
			return;
		} else if (intent.getAction().equals("com.galvetro.easymemo.UPDATE_MY_WIDGET")) {
			// Records the announced day kind so onUpdate can also redraw other instances that show
			// that kind.
			this.daySelectorChanged = true;
			this.daySelector = intent.getIntExtra("DAY_SELECTOR", -1);
			AppWidgetManager wm = AppWidgetManager.getInstance(context);
			int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context, WidgetProvider22.class));
			this.onUpdate(context, wm, widgetIds);
			return;
		} else if (intent.getAction().equals("com.galvetro.easymemo.ACTION_CUSTOM")) {
			AppWidgetManager wm = AppWidgetManager.getInstance(context);
			int[] widgetIds = wm.getAppWidgetIds(new ComponentName(context, WidgetProvider22.class));
			this.onUpdate(context, wm, widgetIds);
			return;
		} else {
			super.onReceive(context, intent);
		}
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// One RemoteViews is reused for every instance; each pass sets its click targets, style
		// and rows before updateAppWidget.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget22);
		for (int screenId : appWidgetIds) {
			if (this.daySelectorChanged) {
				int screenKind = ThemeApplier.loadDayKind(context, "widget22" + screenId);
				// An instance is skipped only when it is neither the sender nor showing the
				// announced day kind.
				if (this.widgetId != screenId && this.daySelector != screenKind) continue;
			} else if (this.dayClicked) {
				// A day-button click redraws only the instance that sent it.
				if (this.widgetId != screenId) continue;
			}
			Intent intent = new Intent(context, TransActivity.class);
			intent.putExtra("unique", screenId);
			intent.putExtra("day", 0);
			intent.putExtra("month", 0);
			intent.putExtra("year", 0);
			// Adding screenId to the request code gives each instance its own pending intent for
			// opening TransActivity.
			PendingIntent pending = PendingIntent.getActivity(context, 
					2130903142+screenId, 
					intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget22_base, pending);
			bindClickAction(context, views, clickAction, R.id.widget22_day_btn, screenId);
			bindClickAction(context, views, upAction, R.id.widget22_upbtn, screenId);
			bindClickAction(context, views, downAction, R.id.widget22_downbtn, screenId);
			applyWidgetStyle(context, views);
			int offset = ThemeApplier.loadOffset(context, "widget22"+screenId);
			if (this.upPressed) {
				// For offset 6 the rows are drawn from 3; the stored offset becomes offset minus
				// the returned value unless that difference is 0, so a return of 3 stores 3.
				if (offset >= 3) {
					int check = this.updateDayRows(context, views, offset-3, screenId);
					if (offset - check != 0)
						ThemeApplier.saveOffset(context, "widget22"+screenId, offset-check);
				} else {
					// Below 3 there is no earlier page, so the first page is drawn and 0 is
					// stored.
					this.updateDayRows(context, views, 0, screenId);
					ThemeApplier.saveOffset(context, "widget22"+screenId, 0);
				}
			} else if (this.downPressed) {
				int check = this.updateDayRows(context, views, offset, screenId);
				// The offset advances only when the returned value is exactly 3, for example from
				// 3 to 6; otherwise it stays, so repeated down presses keep showing the last page.
				if (check == 3) {
					ThemeApplier.saveOffset(context, "widget22"+screenId, offset+check);
				}
			} 
			else {
				// A plain refresh draws from offset minus 3, so after a down press that stored
				// offset plus 3 it shows the same page that press drew.
				if (offset >= 3) {
					this.updateDayRows(context, views, offset-3, screenId);
				} else 
					this.updateDayRows(context, views, offset, screenId);
			}

			appWidgetManager.updateAppWidget(screenId, views);
		}
	}
}
