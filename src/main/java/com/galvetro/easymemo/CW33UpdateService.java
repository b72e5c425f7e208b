/*
 * Draws a month calendar app widget for WidgetProvider_Cal33 into RemoteViews and pushes it to
 * every instance of that provider. onHandleIntent stores the WidgetId extra in the static
 * uniqueId, resets the static MonthCalendar to today and calls updateWidget. updateWidget draws
 * the header and the 42 date cells, binds click intents, then overlays custom images and colors
 * from MemoDatabase. The static month helpers act on that same shared calendar and need
 * initCalendar to have run first. The colors live in static fields, so a theme read in one update
 * stays for the next.
 */
package com.galvetro.easymemo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

public class CW33UpdateService extends IntentService {
	/**
	 * Static so that the PendingIntents built by bindDateClick and bindTransClick carry the widget
	 * id from the latest handled intent.
	 */
	public static int uniqueId;
	/**
	 * Overwritten from theme rows in renderWidget; when no theme rows exist they keep black or the
	 * value from an earlier update in the same process.
	 */
	public static int monthTextColor = Color.BLACK, dayTextColor = Color.BLACK;
	
	private static MonthCalendar calendar;		// calendar singleton
	/**
	 * 42 cells, six weeks of seven, indexed row*7+column; index 40 is date55 and index 41 is
	 * date56, the cells used for the customize and trans icons.
	 */
	private static int[] dateViewIds = new int[] { 
		R.id.date00, R.id.date01, R.id.date02, R.id.date03, R.id.date04, R.id.date05, R.id.date06,
		R.id.date10, R.id.date11, R.id.date12, R.id.date13, R.id.date14, R.id.date15, R.id.date16,
		R.id.date20, R.id.date21, R.id.date22, R.id.date23, R.id.date24, R.id.date25, R.id.date26,
		R.id.date30, R.id.date31, R.id.date32, R.id.date33, R.id.date34, R.id.date35, R.id.date36,
		R.id.date40, R.id.date41, R.id.date42, R.id.date43, R.id.date44, R.id.date45, R.id.date46,
		R.id.date50, R.id.date51, R.id.date52, R.id.date53, R.id.date54, R.id.date55, R.id.date56};
	private static String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	public CW33UpdateService() {
		super("CW33UpdateService");
	}

	/**
	 * This and the two helpers below throw NullPointerException if initCalendar has not run in
	 * this process, since calendar starts null.
	 */
	public static void showNextMonth()
	{
		calendar.nextMonth();
	}
	
	public static void showPreviousMonth()
	{
		calendar.previousMonth();
	}

	public static void reloadMonth()
	{
		calendar.reload();
	}

	/**
	 * onHandleIntent calls this on every intent, so a month reached with showNextMonth or
	 * showPreviousMonth is reset to today by the next update.
	 */
	public static void initCalendar(Context context) {
		calendar = new MonthCalendar(context);
		calendar.resetToToday();
	}

	
	private static void bindCustomizeIntent(Context context, RemoteViews view) {
		final Intent intent = new Intent(context, CustomActivity.class);
		intent.putExtra("CUSTOM", 6);
		intent.putExtra("title", context.getResources().getString(R.string.custom_label_cal33_customizing));
		// Intents that differ only in extras compare equal, so PendingIntents are kept apart by
		// request code; here the cell id date55 serves as the code.
		final PendingIntent pending = PendingIntent.getActivity(context, R.id.date55, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.date55, pending);
	}

	private static void bindNoActionClick(Context context, RemoteViews view, int resid) {
		final Intent intent = new Intent(context, WidgetProvider_Cal33.class);
		intent.setAction("NoAction");
		final PendingIntent pending = PendingIntent.getBroadcast(context, resid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(resid, pending);
	}
	
	private static void bindDateClick(Context context, RemoteViews view, int resid, int day) {
		final Intent intent = new Intent(context, TransActivity.class);
		intent.putExtra("unique", uniqueId);
		intent.putExtra("year", calendar.getYear());
		intent.putExtra("month", calendar.getMonth());
		intent.putExtra("day", day);
		// The day number is the request code, so each of up to 31 cells keeps its own
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes its year and month extras when the month
		// changes.
		final PendingIntent pending = PendingIntent.getActivity(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(resid, pending);
	}
	
	private static void bindActionClick(Context context, RemoteViews view, String intentName, int resid) {
		final Intent intent = new Intent(context, WidgetProvider_Cal33.class);
		intent.setAction(intentName);
		// The cell id doubles as request code, so previous, next and header each keep a separate
		// broadcast.
		final PendingIntent pending = PendingIntent.getBroadcast(context, resid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(resid, pending);
	}

	private static RemoteViews buildViews(Context context, int widgetId)
	{
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cal33);
        bindActionClick(context, views, WidgetProvider_Cal33.nextMonthAction, R.id.wcs_nextmonth);
		bindActionClick(context, views, WidgetProvider_Cal33.prevMonthAction, R.id.wcs_prevmonth);
        bindActionClick(context, views, WidgetProvider_Cal33.currentMonthAction, R.id.wcs_monthyear);

        drawMonthYear(context, views);
        
		return views;
	}

    public static void updateWidget(Context context, int widgetId) 
    {
    	ComponentName thisWidget = new ComponentName(context, WidgetProvider_Cal33.class);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews views = buildViews(context, widgetId);

		// Every update carries the theme: updateAppWidget replaces the widget's views, so views
		// without the custom images and colors would drop them.
		renderWidget(context, views);

	    // updateAppWidget with a ComponentName replaces the views of every widget of this
	    // provider, not just the one with uniqueId.
	    appWidgetManager.updateAppWidget(thisWidget, views);
    }

    private static void bindTransClick(Context context, RemoteViews views) 
    {
	    // Bind a click listener for the trans button. We construct a
	    // pending intent that will launch to TransActivity.
		final Intent transIntent = new Intent(context, TransActivity.class);
        transIntent.putExtra("unique", uniqueId);
		transIntent.putExtra("year", 0);
		transIntent.putExtra("month", 0);
		transIntent.putExtra("day", 0);
		final PendingIntent pending = PendingIntent.getActivity(context, R.id.date56, transIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.date56, pending);
    }
	
    private static void drawMonthYear(Context context, RemoteViews views) 
    {
		// update header
		final int monthNum = calendar.getMonth();
		// For month index 2 the text is "3 March  " plus the year: span 0 to 2 sets "3 " at 20sp
		// and span 2 to 8 sets "March " at 12sp. For index 10 the 20sp span covers "11" and span 2
		// to 11 covers " November". monthNames needs getMonth to be 0 to 11.
		final String mstr = (monthNum + 1) + " " + monthNames[monthNum] + "  " + calendar.getYear();		
		SpannableStringBuilder sb = new SpannableStringBuilder();		
		sb.append(mstr);
		sb.setSpan(new AbsoluteSizeSpan(20, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new AbsoluteSizeSpan(12, true), 2, 3+monthNames[monthNum].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(monthTextColor), 0, mstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
		views.setTextViewText(R.id.wcs_monthyear, sb);

		clearDates(context, views);
		drawDates(context, views);
    }
    
    private static void clearDates(Context context, RemoteViews views)
    {
		// clear date cells, except the last four
		for (int i = 0; i < dateViewIds.length-4; i++) {
			views.setTextViewText(dateViewIds[i], "");
			views.setInt(dateViewIds[i], "setBackgroundResource", R.drawable.circle_null);
		}    	
    }
    
    private static void drawDates(Context context, RemoteViews views)
    {
		for (int i = 0; i < dateViewIds.length; i++) {
			if (calendar.isCurrentMonth(i)) {
				final int day = calendar.getDayOfMonth(i);
				
				String dstr;
				// Pads to four characters either way: day 5 becomes "  5 " and day 12 becomes " 12
				// ".
				if (day >= 10) {
					dstr = " " + day + " ";
				} else {
					dstr = "  " + day + " ";
				}

				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(dstr);
				views.setTextViewText(dateViewIds[i], dstr); 

				// background for today and days with memos
				if (calendar.isToday(i)) {
					if (calendar.hasMemos(i)) {
						views.setInt(dateViewIds[i], "setBackgroundResource", R.drawable.circle_opaq);
					} else {
						views.setInt(dateViewIds[i], "setBackgroundResource", R.drawable.circle_today);
					}
				}
				else if (calendar.hasMemos(i)) {
					views.setInt(dateViewIds[i], "setBackgroundResource", R.drawable.circle_trans);
				}

				if (ThemeApplier.isKorean(context) && calendar.hasText(i)) {
					// Indexes 1 to 4 cover " 5 " for day 5 and "12 " for day 12, so the digits and
					// their trailing space turn red; the plain text set just above is replaced by
					// this spanned text.
					sb.setSpan(new ForegroundColorSpan(Color.RED), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					views.setTextViewText(dateViewIds[i], sb);
				}
				
				bindDateClick(context, views, dateViewIds[i], day);
			} else {
				// 41 is transText, 40 is customizing icon
				if (i == 41) {
					bindTransClick(context, views);
				}
				else if (i == 40) {
					bindCustomizeIntent(context, views);
				}
				else {
					// Remaining cells outside the month send the NoAction broadcast, with the cell
					// id as request code.
					bindNoActionClick(context, views, dateViewIds[i]);
				}
			}
		}    	
    }
    
    private static void applyColors(Context context, RemoteViews views)
    {
		// header
		views.setTextColor(R.id.wcs_monthyear, monthTextColor);
		
		// The header is rebuilt because buildViews drew it before renderWidget loaded the theme,
		// that is, with the monthTextColor left from the previous update.
		final int monthNum = calendar.getMonth();
		final String mstr = (monthNum + 1) + " " + monthNames[monthNum] + "  " + calendar.getYear();		
		SpannableStringBuilder sb = new SpannableStringBuilder();		
		sb.append(mstr);
		sb.setSpan(new AbsoluteSizeSpan(20, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new AbsoluteSizeSpan(12, true), 2, 3+monthNames[monthNum].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(monthTextColor), 0, mstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
		views.setTextViewText(R.id.wcs_monthyear, sb);

		// day strings
		views.setTextColor(R.id.wday1, dayTextColor);
		views.setTextColor(R.id.wday2, dayTextColor);
		views.setTextColor(R.id.wday3, dayTextColor);
		views.setTextColor(R.id.wday4, dayTextColor);
		views.setTextColor(R.id.wday5, dayTextColor);

		// date cells
		for (int i = 0; i < dateViewIds.length; i++) {
			// only columns 1 to 5 of each week, skipping the icon cells 40 and 41
			if (1 <= (i % 7) && (i % 7) <= 5 && i != 40 && i != 41) {
				views.setTextColor(dateViewIds[i], dayTextColor);
			}
		}
    }

    private static void renderWidget(Context context, RemoteViews views) 
    {
		// Theme rows are read by position: 0 to 3 are the base, calendar base, previous and next
		// images, 4 the month color, 5 the day color, and 6 and 7 the date55 and date56 icons.
		// With any rows present, at least six are expected, since getInt at an unreachable
		// position throws.
		CustomActivity.initCustomDb(context);
		MemoDatabase memodb = new MemoDatabase(context);
		memodb.open();
		Cursor cr = memodb.queryCustomByActivity(6);		
		if (cr != null && cr.getCount() > 0) {		
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.wcs_base,0, 0.9f, 200, 250, 5,5,5,5);
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.wcs_calendar_base,1, 0.9f, 200, 200, 0,0,8,8);
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.wcs_prevmonth,2, 1f, 50, 50, 0,0,0,0);
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.wcs_nextmonth,3, 1f, 50, 50, 0,0,0,0);
			cr.moveToPosition(4); monthTextColor = cr.getInt(cr.getColumnIndex("color"));
			// Both static colors are set before applyColors, which reads them.
			cr.moveToPosition(5); dayTextColor = cr.getInt(cr.getColumnIndex("color"));
			applyColors(context, views);
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.date55, 6, 1f, 30, 30, 0,0,0,0);
			ThemeApplier.updateWidgetImage(context, cr, views, R.id.date56, 7, 1f, 30, 30, 0,0,0,0);
			
			cr.close();
			memodb.close();
		} else {
			if (cr != null) {
				cr.close();
			}
			memodb.close();
		}
    }

    
	@Override
	public void onHandleIntent(Intent intent) {
		// A missing WidgetId extra gives 0.
		uniqueId = intent.getIntExtra("WidgetId", 0);
		
		CW33UpdateService.initCalendar(this);
		CW33UpdateService.updateWidget(this, 0);
	}
}
