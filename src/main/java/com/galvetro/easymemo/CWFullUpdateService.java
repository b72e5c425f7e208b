/*
 * Draws and refreshes a home-screen month calendar widget with a panel that lists memos of one
 * chosen day. onHandleIntent records the widget id, makes a fresh MonthCalendar set to today and
 * calls updateWidget. updateWidget builds the whole layout (title, grid, selected-day panel, click
 * bindings), applies the stored theme and replaces the widget's views. updateDayViews and
 * scrollMemos serve later clicks: they rebuild the widget, then send a partial update that moves
 * the selection highlight and shows a page of up to four memos. All state is static and shared by
 * these paths: the calendar, grid bookkeeping, theme colours, and a memo offset kept in shared
 * preferences; initCalendar must run before the methods that read calendar.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

public class CWFullUpdateService extends IntentService {

    public CWFullUpdateService() {
        super("CWFullUpdateService");
    }

    /**
     * Shared month model, null until initCalendar; each onHandleIntent replaces it with one set to
     * today.
     */
    private static MonthCalendar calendar = null;

    /**
     * Cell models from the last fillCells, indexed by the same grid position as daycellId[0].
     */
    private static MonthCalendar.DayCell daycell[];
    /**
     * Indexed by the calendar's month, so months run 0 to 11.
     */
    private static String monthStr[] = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December" };
    /**
     * View ids of the grid, by layer then grid position. Layer 0 holds the day numbers in 42
     * cells, six rows of seven; layers 1 and 2 hold a cell's first and second text line and have
     * only the first 38 positions. Positions 38 to 41 of layer 0 are the views fillCells and
     * fillSelectedDay bind as buttons when they fall outside the month.
     */
    private static int daycellId[][] = {
            {R.id.wcf_date000, R.id.wcf_date001, R.id.wcf_date002,
                    R.id.wcf_date003, R.id.wcf_date004, R.id.wcf_date005,
                    R.id.wcf_date006, R.id.wcf_date010, R.id.wcf_date011,
                    R.id.wcf_date012, R.id.wcf_date013, R.id.wcf_date014,
                    R.id.wcf_date015, R.id.wcf_date016, R.id.wcf_date020,
                    R.id.wcf_date021, R.id.wcf_date022, R.id.wcf_date023,
                    R.id.wcf_date024, R.id.wcf_date025, R.id.wcf_date026,
                    R.id.wcf_date030, R.id.wcf_date031, R.id.wcf_date032,
                    R.id.wcf_date033, R.id.wcf_date034, R.id.wcf_date035,
                    R.id.wcf_date036, R.id.wcf_date040, R.id.wcf_date041,
                    R.id.wcf_date042, R.id.wcf_date043, R.id.wcf_date044,
                    R.id.wcf_date045, R.id.wcf_date046, R.id.wcf_date050,
                    R.id.wcf_date051, R.id.wcf_date052, R.id.wcf_date053,
                    R.id.wcf_date054, R.id.wcf_date055, R.id.wcf_date056},

            {R.id.wcf_date100, R.id.wcf_date101, R.id.wcf_date102,
                    R.id.wcf_date103, R.id.wcf_date104, R.id.wcf_date105,
                    R.id.wcf_date106, R.id.wcf_date110, R.id.wcf_date111,
                    R.id.wcf_date112, R.id.wcf_date113, R.id.wcf_date114,
                    R.id.wcf_date115, R.id.wcf_date116, R.id.wcf_date120,
                    R.id.wcf_date121, R.id.wcf_date122, R.id.wcf_date123,
                    R.id.wcf_date124, R.id.wcf_date125, R.id.wcf_date126,
                    R.id.wcf_date130, R.id.wcf_date131, R.id.wcf_date132,
                    R.id.wcf_date133, R.id.wcf_date134, R.id.wcf_date135,
                    R.id.wcf_date136, R.id.wcf_date140, R.id.wcf_date141,
                    R.id.wcf_date142, R.id.wcf_date143, R.id.wcf_date144,
                    R.id.wcf_date145, R.id.wcf_date146, R.id.wcf_date150,
                    R.id.wcf_date151, R.id.wcf_date152},

            {R.id.wcf_date200, R.id.wcf_date201, R.id.wcf_date202,
                    R.id.wcf_date203, R.id.wcf_date204, R.id.wcf_date205,
                    R.id.wcf_date206, R.id.wcf_date210, R.id.wcf_date211,
                    R.id.wcf_date212, R.id.wcf_date213, R.id.wcf_date214,
                    R.id.wcf_date215, R.id.wcf_date216, R.id.wcf_date220,
                    R.id.wcf_date221, R.id.wcf_date222, R.id.wcf_date223,
                    R.id.wcf_date224, R.id.wcf_date225, R.id.wcf_date226,
                    R.id.wcf_date230, R.id.wcf_date231, R.id.wcf_date232,
                    R.id.wcf_date233, R.id.wcf_date234, R.id.wcf_date235,
                    R.id.wcf_date236, R.id.wcf_date240, R.id.wcf_date241,
                    R.id.wcf_date242, R.id.wcf_date243, R.id.wcf_date244,
                    R.id.wcf_date245, R.id.wcf_date246, R.id.wcf_date250,
                    R.id.wcf_date251, R.id.wcf_date252} };

    /**
     * Widget id from the last onHandleIntent, passed as the unique extra in the day and
     * TransActivity intents built here.
     */
    public static int uniqueId = 0;
    /**
     * Grid index of day 1 in the shown month, set by fillCells. It stays -1 until a month is
     * filled.
     */
    private static int firstDayCell = -1;
    /**
     * Grid position last highlighted by updateDayViews, so the next call can clear it.
     */
    private static int previousCell = 0;
    private static int currentCell = 0;

    /**
     * Theme colours, replaced by loadThemeFromDb from rows 4 to 7 of the stored theme.
     */
    public static int titleColor = Color.BLACK;
    public static int weekdayColor = Color.WHITE;
    public static int cellColor = Color.WHITE;
    public static int memoColor = Color.WHITE;


    /**
     * Shows the day in the intent extras with a page of its memos starting at offset, and returns
     * the count from fillSelectedDay. Missing extras give year 2012, month 0 and day 0.
     */
    public static int updateDayViews(Context ctx, Intent intent, int offset)
    {
        int year = intent.getIntExtra("year", 2012);
        int month = intent.getIntExtra("month", 0);
        int day = intent.getIntExtra("day", 0);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_cal_full);

        // Must run first. It rebuilds the grid, which sets firstDayCell and resets the saved
        // offset, before this method saves its own offset.
        updateWidget(ctx, day);

        // Until a month is filled firstDayCell is -1, and no highlight is moved.
        if (firstDayCell != -1) {
            // Example: day 1 in grid position 3 and day 10 gives position 12.
            currentCell = (day - 1) + (firstDayCell);
            // Clears the highlight left by the previous call before drawing the new one.
            views.setInt(daycellId[0][previousCell], "setBackgroundResource", R.color.transparent);
            views.setInt(daycellId[0][currentCell], "setBackgroundResource", R.drawable.wcf_todaycell_bg_white);
            previousCell = (day - 1) + (firstDayCell);
        }
        // Saved before the fill, so a page with no memos leaves the offset stored as passed;
        // scrollMemos relies on that.
        saveOffset(ctx, offset);

        int count = fillSelectedDay(ctx, views, offset, year, month, day);
        // A page that shows any memo moves the stored offset past it, so the next request
        // continues from there.
        if (count > 0) {
            saveOffset(ctx, offset + 4);
        }

        // The month buttons are bound again on these views; up and down already got their
        // day-carrying bindings in fillSelectedDay.
        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_PREV_MONTH, R.id.wcf_prevmonth);
        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_NEXT_MONTH, R.id.wcf_nextmonth);
        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_MONTH_YEAR, R.id.wcf_monthyear);

        // Only the highlight and the day's memos change, so they go onto the widget just rebuilt
        ComponentName thisWidget = new ComponentName(ctx, WidgetProvider_CalFull.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // Sent to every instance of this provider's widget, not only the one in uniqueId.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);

        return count;
    }


    /**
     * Shows the chosen day and up to four of its memos, starting at offset. Asks fillDisplayItems for 4
     * entries (the 24 is passed as given). Slots it does not fill get a blank text, a GONE strike
     * and 0 for the other ints.
     */
    public static int fillSelectedDay(Context ctx, RemoteViews views, int offset, int year, int month, int day) {
        // month must be 0 to 11, as it indexes monthStr.
        views.setTextViewText(R.id.wcf_selected_month_view, monthStr[month]);
        views.setTextViewText(R.id.wcf_selected_day_view, Integer.toString(day));
        String[] memoStr = new String[4];
        int[] memoStrike = new int[4];
        int[] memoIcon = new int[4];
        int[] memoAlarm = new int[4];
        int[] memoCid = new int[4];
        // The five arrays are filled in place, one slot per shown entry; offset picks the first
        // entry of the page.
        int count = calendar.fillDisplayItems(ctx, year, month, day, 4, 24, offset, memoStr, memoStrike, memoIcon, memoAlarm, memoCid);

        views.setTextViewText(R.id.wcf_sd_memo0, memoStr[0]);
        views.setTextColor(R.id.wcf_sd_memo0, memoColor);
        // memoStrike holds a View visibility value, so it shows or hides the strike overlay, which
        // repeats the memo text over red at alpha 0x80, about half opaque.
        views.setViewVisibility(R.id.wcf_sd_strike0, memoStrike[0]);
        views.setTextViewText(R.id.wcf_sd_strike0, memoStr[0]);
        views.setInt(R.id.wcf_sd_strike0, "setBackgroundColor", 0x80FF0000);
        views.setInt(R.id.wcf_sd_icon0, "setImageResource",  memoIcon[0]);
        // A cid of 0 shows an empty label rather than the digit 0.
        if (memoCid[0] != 0) {
            views.setTextViewText(R.id.wcf_sd_cid0, "" + memoCid[0]);
        } else {
            views.setTextViewText(R.id.wcf_sd_cid0, "");
        }
        views.setInt(R.id.wcf_sd_alarm0, "setImageResource", memoAlarm[0]);

        views.setTextViewText(R.id.wcf_sd_memo1, memoStr[1]);
        views.setTextColor(R.id.wcf_sd_memo1, memoColor);
        views.setViewVisibility(R.id.wcf_sd_strike1, memoStrike[1]);
        views.setTextViewText(R.id.wcf_sd_strike1, memoStr[1]);
        views.setInt(R.id.wcf_sd_strike1, "setBackgroundColor", 0x80FF0000);
        views.setInt(R.id.wcf_sd_icon1, "setImageResource",  memoIcon[1]);
        if (memoCid[1] != 0) {
            views.setTextViewText(R.id.wcf_sd_cid1, "" + memoCid[1]);
        } else {
            views.setTextViewText(R.id.wcf_sd_cid1, "");
        }
        views.setInt(R.id.wcf_sd_alarm1, "setImageResource", memoAlarm[1]);

        views.setTextViewText(R.id.wcf_sd_memo2, memoStr[2]);
        views.setTextColor(R.id.wcf_sd_memo2, memoColor);
        views.setViewVisibility(R.id.wcf_sd_strike2, memoStrike[2]);
        views.setTextViewText(R.id.wcf_sd_strike2, memoStr[2]);
        views.setInt(R.id.wcf_sd_strike2, "setBackgroundColor", 0x80FF0000);
        views.setInt(R.id.wcf_sd_icon2, "setImageResource",  memoIcon[2]);
        if (memoCid[2] != 0) {
            views.setTextViewText(R.id.wcf_sd_cid2, "" + memoCid[2]);
        } else {
            views.setTextViewText(R.id.wcf_sd_cid2, "");
        }
        views.setInt(R.id.wcf_sd_alarm2, "setImageResource", memoAlarm[2]);

        views.setTextViewText(R.id.wcf_sd_memo3, memoStr[3]);
        views.setTextColor(R.id.wcf_sd_memo3, memoColor);
        views.setViewVisibility(R.id.wcf_sd_strike3, memoStrike[3]);
        views.setTextViewText(R.id.wcf_sd_strike3, memoStr[3]);
        views.setInt(R.id.wcf_sd_strike3, "setBackgroundColor", 0x80FF0000);
        views.setInt(R.id.wcf_sd_icon3, "setImageResource",  memoIcon[3]);
        if (memoCid[3] != 0) {
            views.setTextViewText(R.id.wcf_sd_cid3, "" + memoCid[3]);
        } else {
            views.setTextViewText(R.id.wcf_sd_cid3, "");
        }
        views.setInt(R.id.wcf_sd_alarm3, "setImageResource", memoAlarm[3]);

        // Grid position 41, which fillCells leaves bound, opens TransActivity for this day.
        bindCellClick(ctx, views, R.id.wcf_date056, year, month, day);
        bindDayClick(ctx, views, R.id.wcf_selected_memo_cover, year, month, day);
        bindDayClick(ctx, views, R.id.wcf_selected_day_view, year, month, day);
        // These come after buildViews' plain up and down broadcasts and replace them, since the
        // last setOnClickPendingIntent on a view wins; they add the day and month extras.
        bindAction(ctx, views, R.id.wcf_selected_day_up, "com.galvetro.easymemo.WCF_UP_BUTTON", day);
        bindAction(ctx, views, R.id.wcf_selected_day_down, "com.galvetro.easymemo.WCF_DOWN_BUTTON", day);

        return count;
    }


    /**
     * Acts on the model only; nothing here redraws the widget.
     */
    public static void reloadCalendar()
    {
        calendar.reload();
    }

    /**
     * Called from onHandleIntent on every intent it handles, so each such update returns the view
     * to today's month.
     */
    public static void initCalendar(Context ctx)
    {
        calendar = new MonthCalendar(ctx);
        calendar.resetToToday();
    }

    /**
     * Rebuilds the full widget with its theme, as updateAppWidget replaces the widget's views.
     * day 0 means no day was chosen, and the calendar's default day is used instead.
     */
    public static void updateWidget(Context ctx, int day)
    {
        ComponentName thisWidget = new ComponentName(ctx, WidgetProvider_CalFull.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        RemoteViews rviews = buildViews(ctx, day);
        // The theme goes on after buildViews, since applyColors redraws the title and grid over
        // what buildViews set.
        loadThemeFromDb(ctx, rviews);

        // Replaces the views of every widget of this provider, so each click binding the widget
        // needs must be in rviews.
        manager.updateAppWidget(thisWidget, rviews);
    }

    /**
     * Pages the memo list of the chosen day by four. The stored offset is where the page after the
     * shown one starts: forward reads from it, and shows the last page again past the last memo.
     * Backward reads from offset - 8, the page before the shown one, and from 0 at the first page.
     */
    public static void scrollMemos(Context ctx, Intent intent, boolean next)
    {
        int offset = loadOffset(ctx);
        int count = 0;

        if (next) {
            count = updateDayViews(ctx, intent, offset);
            // Example with six memos: page 0 to 3 stores 4; next reads from 4, gets entries and
            // stores 8; next reads from 8, gets 0, keeps 8, and redraws from 4, which stores 8
            // again.
            if (count == 0 && offset >= 4) {
                updateDayViews(ctx, intent, offset - 4);
            }
        } else {
            // Example: stored offset 8 means the shown page began at 4, so the one before begins
            // at 0.
            if (offset >= 8) {
                updateDayViews(ctx, intent, offset - 8);
            } else {
                updateDayViews(ctx, intent, 0);
            }
        }
    }

    /**
     * Moves the model only; the widget changes on the next updateWidget, which draws calendar's
     * current month.
     */
    public static void nextMonth()
    {
        calendar.nextMonth();
    }

    public static void previousMonth()
    {
        calendar.previousMonth();
    }

    /**
     * Toolbar button in grid position 38; it opens TransActivity with year, month and day all 0.
     */
    private static void bindTransButton(Context ctx, RemoteViews views)
    {
        Intent intent = new Intent(ctx, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", 0);
        intent.putExtra("month", 0);
        intent.putExtra("day", 0);
        PendingIntent pending = PendingIntent.getActivity(ctx, R.id.wcf_date053, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wcf_date053, pending);
    }

    /**
     * CUSTOM 7 matches the activity number loadThemeFromDb queries, so the theme edited there is
     * the one applied here.
     */
    private static void bindCustomizeButton(Context ctx, RemoteViews views)
    {
        Intent intent = new Intent(ctx, CustomActivity.class);
        intent.putExtra("CUSTOM", 7);
        intent.putExtra("title", ctx.getResources().getString(R.string.custom_label_calfull_customizing));
        PendingIntent pending = PendingIntent.getActivity(ctx, R.id.wcf_date055, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wcf_date055, pending);
    }

    private static void bindCalendarButton(Context ctx, RemoteViews views)
    {
        Intent intent = new Intent(ctx, GCalendarMgmtActivity.class);
        PendingIntent pending = PendingIntent.getActivity(ctx, R.id.wcf_date054, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wcf_date054, pending);
    }

    /**
     * Cells outside the month send a NoAction broadcast to the provider; the view id is the
     * request code.
     */
    private static void bindNoAction(Context ctx, RemoteViews views, int viewId)
    {
        Intent intent = new Intent(ctx, WidgetProvider_CalFull.class);
        intent.setAction("NoAction");
        PendingIntent pending = PendingIntent.getBroadcast(ctx, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }

    /**
     * Used for the three layers of a day cell, so one tap anywhere in the cell selects that day of
     * calendar's current month.
     */
    private static void bindDaySelect(Context ctx, RemoteViews views, int viewId, int day)
    {
        Intent intent = new Intent(ctx, WidgetProvider_CalFull.class);

        intent.setAction("com.galvetro.easymemo.WCF_DAY_SELECT");

        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendar.getYear());
        intent.putExtra("month", calendar.getMonth());
        intent.putExtra("day", day);
        // Extras are not part of a PendingIntent's identity, so the day as request code keeps each
        // day's intent apart; FLAG_UPDATE_CURRENT then only refreshes that day's extras, and the
        // three layers of one day share it.
        PendingIntent pending = PendingIntent.getBroadcast(ctx, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }

    private static void bindAction(Context ctx, RemoteViews views, int viewId, String action, int day)
    {
        Intent intent = new Intent(ctx, WidgetProvider_CalFull.class);

        intent.setAction(action);

        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendar.getYear());
        intent.putExtra("month", calendar.getMonth());
        intent.putExtra("day", day);
        // The day as request code, with the action in the intent, keeps up, down and the
        // day-select intents apart from each other.
        PendingIntent pending = PendingIntent.getBroadcast(ctx, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }


    /**
     * Year and month extras come from calendar, so they match the grid shown; the view id as
     * request code gives each view its own PendingIntent.
     */
    private static void bindCellClick(Context ctx, RemoteViews views, int viewId, int year, int month, int day)
    {
        Intent intent = new Intent(ctx, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendar.getYear());
        intent.putExtra("month", calendar.getMonth());
        intent.putExtra("day", day);
        PendingIntent pending = PendingIntent.getActivity(ctx, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }


    private static void bindDayClick(Context ctx, RemoteViews views, int viewId, int year, int month, int day)
    {
        Intent intent = new Intent(ctx, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendar.getYear());
        intent.putExtra("month", calendar.getMonth());
        intent.putExtra("day", day);
        PendingIntent pending = PendingIntent.getActivity(ctx, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }

    /**
     * The view id as request code keeps each button's PendingIntent apart from the others.
     */
    private static void bindBroadcast(Context ctx, RemoteViews views, String action, int viewId)
    {
        Intent intent = new Intent(ctx, WidgetProvider_CalFull.class);
        intent.setAction(action);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(viewId, pending);
    }

    /**
     * Where the next memo page starts; 0 when nothing was saved yet.
     */
    private static int loadOffset(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("WidgetProvider_CalFull", Context.MODE_PRIVATE);
        return prefs.getInt("Offset", 0);
    }

    /**
     * Binds the header buttons, shows the first memo page of the chosen day and draws the title
     * and grid. It writes offset 0, or 4 when that page had entries. Example: day 0 with
     * defaultDay 0 shows day 1.
     */
    private static RemoteViews buildViews(Context ctx, int day)
    {
        int actualDay = 0;
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_cal_full);

        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_PREV_MONTH, R.id.wcf_prevmonth);
        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_NEXT_MONTH, R.id.wcf_nextmonth);
        bindBroadcast(ctx, views, WidgetProvider_CalFull.ACTION_MONTH_YEAR, R.id.wcf_monthyear);

        bindBroadcast(ctx, views, "com.galvetro.easymemo.WCF_UP_BUTTON", R.id.wcf_selected_day_up);
        bindBroadcast(ctx, views, "com.galvetro.easymemo.WCF_DOWN_BUTTON", R.id.wcf_selected_day_down);

        // Reset first, so a new layout always starts at the first memo page.
        saveOffset(ctx, 0);

        if (day != 0) {
            int count = fillSelectedDay(ctx, views, 0, calendar.getYear(), calendar.getMonth(), day);
            if (count > 0) {
                saveOffset(ctx, 4);
            }
        } else {
            actualDay = calendar.defaultDay();

            if (actualDay == 0) {
                int count = fillSelectedDay(ctx, views, 0, calendar.getYear(), calendar.getMonth(), 1);
                if (count > 0) {
                    saveOffset(ctx, 4);
                }
            } else {
                int count = fillSelectedDay(ctx, views, 0, calendar.getYear(), calendar.getMonth(), actualDay);
                if (count > 0) {
                    saveOffset(ctx, 4);
                }
            }
        }
        updateTitle(ctx, views);
        return views;
    }

    /**
     * commit writes synchronously, so the value is stored before the next loadOffset reads it.
     */
    private static void saveOffset(Context ctx, int val) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("WidgetProvider_CalFull", Context.MODE_PRIVATE).edit();
        editor.putInt("Offset", val);
        editor.commit();
    }

    /**
     * Example: month 0 gives "1 January   " then the year; span 0 to 2 sizes "1 " at 25dp, span 2
     * to 10 sizes "January" and a space at 15dp, and the year keeps the default size. For month 9
     * the spans cover "10" and " October".
     */
    private static void updateTitle(Context ctx, RemoteViews views)
    {
        int month = calendar.getMonth();
        SpannableStringBuilder sb;
        String str = (month + 1) + " " + monthStr[month] + "   " + calendar.getYear();
        sb = new SpannableStringBuilder();
        sb.append(str);
        sb.setSpan(new AbsoluteSizeSpan(25, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(15, true), 2, monthStr[month].length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        views.setTextViewText(R.id.wcf_monthyear, sb);
        clearCells(ctx, views);
        fillCells(ctx, views);
    }

    private static void clearCells(Context ctx, RemoteViews views)
    {
        // Runs over 38 positions, the length of layers 1 and 2, so the last four cells of layer 0
        // keep their backgrounds; 0xffffff has alpha 0, which makes the background transparent.
        for (int b = 0; b < daycellId[0].length - 4; b++) {
            views.setTextViewText(daycellId[0][b], "");
            views.setTextViewText(daycellId[1][b], "");
            views.setTextViewText(daycellId[2][b], "");
            views.setInt(daycellId[0][b], "setBackgroundColor", 0xffffff);
            views.setInt(daycellId[1][b], "setBackgroundColor", 0xffffff);
            views.setInt(daycellId[2][b], "setBackgroundColor", 0xffffff);
        }
    }

    private static void fillCells(Context ctx, RemoteViews views)
    {
        // Rebuilt on each call, so daycell and firstDayCell follow calendar's current month.
        calendar.rebuildGrid();
        daycell = calendar.getDays();

        // A cell with text shows it on layer 1 in colour 2 and its first memo on layer 2;
        // otherwise its first two memos take layers 1 and 2, each in its own colour.
        for (int b = 0; b < daycellId[0].length; b++) {
            if (daycell[b].isCurrentMonth()) {
                int daynum = daycell[b].getDayNumber();
                views.setTextViewText(daycellId[0][b], "" + daynum);
                if (daynum == 1) {
                    firstDayCell = b;
                }
                bindDaySelect(ctx, views, daycellId[0][b], daynum);
                bindDaySelect(ctx, views, daycellId[1][b], daynum);
                bindDaySelect(ctx, views, daycellId[2][b], daynum);
                if (daycell[b].hasText()) {
                    String str = daycell[b].getText();
                    views.setTextViewText(daycellId[1][b], str);
                    int color = getColorFor(ctx, 2);
                    views.setInt(daycellId[1][b], "setBackgroundColor", color);
                    if (daycell[b].hasMemos()) {
                        str = daycell[b].memoTitles.get(0);
                        views.setTextViewText(daycellId[2][b], str);
                        color = getColorFor(ctx, daycell[b].memoColors.get(0));
                        views.setInt(daycellId[2][b], "setBackgroundColor", color);
                    }
                } else {
                    if (daycell[b].hasMemos()) {
                        String str = daycell[b].memoTitles.get(0);
                        views.setTextViewText(daycellId[1][b], str);
                        int color = getColorFor(ctx, daycell[b].memoColors.get(0));
                        views.setInt(daycellId[1][b], "setBackgroundColor", color);
                        if (daycell[b].memoTitles.size() >= 2) {
                            str = daycell[b].memoTitles.get(1);
                            views.setTextViewText(daycellId[2][b], str);
                            color = getColorFor(ctx, daycell[b].memoColors.get(1));
                            views.setInt(daycellId[2][b], "setBackgroundColor", color);
                        }
                    }
                }
                // Today's mark uses a different drawable from the selection highlight drawn in
                // updateDayViews.
                if (calendar.isToday(b)) {
                    views.setInt(daycellId[0][b], "setBackgroundResource", R.drawable.wcf_todaycell_bg);
                }
            } else {
                // Some trailing cells hold the toolbar buttons
                if (b == 38) {
                    bindTransButton(ctx, views);
                }
                else if (b == 40) {
                    bindCustomizeButton(ctx, views);
                }
                else if (b == 39) {
                    bindCalendarButton(ctx, views);
                }
                // Cell 41 keeps the click fillSelectedDay gave it.
                else if (b != 41) {
                    bindNoAction(ctx, views, daycellId[0][b]);
                }
            }
        }
    }

    /**
     * Any failure, such as a memo colour outside the color table, falls back to color entry 0.
     */
    private static int getColorFor(Context ctx, int colorIndex)
    {
        int color;
        try {
            // colorIndex selects from ColorPickerDialog.backgroundColors, the same table the memo
            // colours index.
            color = ctx.getResources().getColor(ColorPickerDialog.backgroundColors[colorIndex]);
        } catch(Exception e) {
            color = ctx.getResources().getColor(ColorPickerDialog.backgroundColors[0]);
        }
        return color;
    }

    /**
     * Redraws the title in titleColor with two spaces before the year and the same size spans,
     * colours the five wday views and the four memo lines, and fills the grid again; it does not
     * clear the cells first.
     */
    private static void applyColors(Context ctx, RemoteViews views)
    {
        views.setTextColor(R.id.wcf_monthyear, titleColor);

        int month = calendar.getMonth();

        String str = (month + 1) + " " + monthStr[month] + "  " + calendar.getYear();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(str);
        sb.setSpan(new AbsoluteSizeSpan(25, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(15, true), 2, monthStr[month].length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(titleColor), 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.setTextViewText(R.id.wcf_monthyear, sb);

        views.setTextColor(R.id.wcf_wday1, weekdayColor);
        views.setTextColor(R.id.wcf_wday2, weekdayColor);
        views.setTextColor(R.id.wcf_wday3, weekdayColor);
        views.setTextColor(R.id.wcf_wday4, weekdayColor);
        views.setTextColor(R.id.wcf_wday5, weekdayColor);

        fillCells(ctx, views);

        views.setTextColor(R.id.wcf_sd_memo0, memoColor);
        views.setTextColor(R.id.wcf_sd_memo1, memoColor);
        views.setTextColor(R.id.wcf_sd_memo2, memoColor);
        views.setTextColor(R.id.wcf_sd_memo3, memoColor);
    }

    /**
     * Reads the theme rows stored for activity 7 by position: rows 0 to 3 and 8 to 13 are images
     * for fixed views, rows 4 to 7 the title, weekday, cell and memo colours. With no rows the
     * layout keeps its defaults and the colour fields keep their last values.
     */
    private static void loadThemeFromDb(Context ctx, RemoteViews views)
    {
        int n;
        CustomActivity.initCustomDb(ctx);
        MemoDatabase db = new MemoDatabase(ctx);
        db.open();
        Cursor c = db.queryCustomByActivity(7);
        if (c != null && c.getCount() > 0) {
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_base, 0, 0.6f, 150, 150, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_calendar_base, 1, 1.2f, 300, 258, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_prevmonth, 2, 1.0f, 50, 50, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_nextmonth, 3, 1.0f, 50, 50, 0, 0, 0, 0);
            // color 4
            c.moveToPosition(4);
            n = c.getColumnIndex("color");
            titleColor = c.getInt(n);

            c.moveToPosition(5);
            n = c.getColumnIndex("color");
            weekdayColor = c.getInt(n);

            c.moveToPosition(6);
            n = c.getColumnIndex("color");
            cellColor = c.getInt(n);

            c.moveToPosition(7);
            n = c.getColumnIndex("color");
            memoColor = c.getInt(n);

            // Runs after rows 4 to 7 are read, as it draws with the static colour fields.
            applyColors(ctx, views);

            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_date055, 8, 1.0f, 50, 50, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_date056, 9, 1.0f, 50, 50, 0, 0, 0, 0);

            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_bottom_frame_base, 10, 2.0f, 150, 75, 0, 0, 6, 6);

            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_selected_day_base, 11, 0.8f, 50, 60, 10, 10, 10, 10);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_selected_day_up, 12, 1.0f, 50, 50, 10, 10, 10, 10);
            ThemeApplier.updateWidgetImage(ctx, c, views, R.id.wcf_selected_day_down, 13, 1.0f, 50, 50, 10, 10, 10, 10);

            // The cursor and database are closed on both branches.
            c.close();
            db.close();
        } else {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Stored before any binding, so every click intent built during this update carries this
        // id.
        uniqueId = intent.getIntExtra("WidgetId", 0);
        initCalendar(this);
        // Day 0 lets buildViews fall back to calendar's default day.
        updateWidget(this, 0);
    }
}
