/*
 * Draws a month-calendar app widget with a grid of day cells and a four-row memo list for one
 * selected day, and pushes it through AppWidgetManager. onHandleIntent resets the shared
 * MonthCalendar to today and calls updateWidget. updateWidget builds fresh RemoteViews in
 * buildViews (click bindings, memo rows, header and day grid), applies the stored theme and
 * replaces the whole widget. Day selection and memo paging go through updateSelectedDay, which
 * first rebuilds the widget and then partially updates it with the highlight and the memo rows.
 * The static fields hold the calendar model, the grid cell indices, the theme colors and the
 * widget id, while the memo page offset lives in SharedPreferences, so init must run before any
 * other static method.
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
import android.widget.RemoteViews;

public class CW55UpdateService extends IntentService {
    /**
     * Widget id taken from the handled intent. Every day-select, memo-button and TransActivity
     * intent carries it as the "unique" extra.
     */
    public static int uniqueId;

    /**
     * Index in the first cellIds row of the day that was last highlighted; its background is reset
     * before a new day is highlighted. It starts at 0.
     */
    private static int lastSelectedCell;
    private static int selectedCell;
    /**
     * Cell index holding day 1 of the shown month, set by fillDays whenever it fills the grid; -1
     * until that has happened once.
     */
    private static int firstDayCell = -1;

    public CW55UpdateService() {
        super("CW55UpdateService");
    }


    /**
     * Shows the memo page that starts at offset for the day carried in the intent, and highlights
     * that day in the grid. It returns the number of memo rows filled, 0 to 4, which scrollMemos
     * uses to detect that it paged past the last memo.
     */
    public static int updateSelectedDay(Context context, Intent intent, int offset) {
        // Missing extras give year 2012, month 0 and day 0.
        int sYear = intent.getIntExtra("year", 2012);
        int sMonth = intent.getIntExtra("month", 0);
        int sDay = intent.getIntExtra("day", 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_cal55);

        // updateWidget rebuilds the whole widget for this day, which also sets firstDayCell
        // through fillDays and resets the stored offset to 0 or ROWS. For that reason it must run
        // before the highlight and before saveOffset below.
        updateWidget(context, sDay);

        // -1 is "first-day cell not known yet", so the grid is rebuilt again instead of moving the
        // highlight.
        if (firstDayCell == -1) {
            updateWidget(context, sDay);
        } else {
            // Day cells follow one another from firstDayCell. For example, with day 1 in cell 3,
            // day 10 lands in cell 3 + 9 = 12.
            selectedCell = firstDayCell + (sDay - 1);

            // The previous highlight is cleared in the same partial update, so only one cell shows
            // it.
            remoteViews.setInt(cellIds[0][lastSelectedCell],
                    "setBackgroundResource", R.color.transparent);
            remoteViews.setInt(cellIds[0][selectedCell],
                    "setBackgroundResource", R.drawable.wcf_todaycell_bg_white);
            lastSelectedCell = firstDayCell + (sDay - 1);
        }

        // This write comes after updateWidget, which had overwritten the offset. It stays
        // unchanged when the page turns out empty.
        saveOffset(context, offset);
        int addedRows = fillMemoRows(context, remoteViews, offset, sYear, sMonth, sDay);

        // A page that shows any memo moves the stored offset past it, so the stored offset is
        // where the page after the shown one starts.
        if (addedRows > 0) {
            offset += ROWS;
            saveOffset(context, offset);
        }

        // The month navigation buttons are bound again with the same request codes as in
        // buildViews.
        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.PREV_MONTH_ACTION, R.id.wc55_prevmonth);
        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.NEXT_MONTH_ACTION, R.id.wc55_nextmonth);
        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.MONTH_YEAR_ACTION, R.id.wc55_monthyear);

        /* Only the highlight and the memo rows change, so they go onto the widget just rebuilt */
        ComponentName cw55Comp = new ComponentName(context, WidgetProvider_Cal55.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cw55Comp), remoteViews);

        return addedRows;
    }

    /**
     * Fills the four memo rows for one day and binds its day-level actions. It returns the count
     * from fillDisplayItems, which is at most 4.
     */
    public static int fillMemoRows(Context context, RemoteViews remoteViews, int offset, int year, int month, int day) {
        // month indexes monthNames directly, so it must be 0 to 11.
        remoteViews.setTextViewText(R.id.wc55_selected_month_view, monthNames[month]);
        remoteViews.setTextViewText(R.id.wc55_selected_day_view, Integer.toString(day));

        // The four arrays are sized to match the four memo rows in the layout, which equals ROWS.
        // fillDisplayItems fills them from the given offset and returns how many rows it filled.
        int size = 4;
        String[] memo = new String[size];
        int[] strikeThr = new int[size];
        int[] iconResId = new int[size];
        int[] alarmIconResId = new int[size];
        int[] categoryId = new int[size];

        // The five arrays are filled in place. size caps how many rows are returned, and offset is
        // the index of the first memo to show.
        int addedRows = calendarData.fillDisplayItems(context, year, month, day, size, 24, offset, memo, strikeThr, iconResId, alarmIconResId, categoryId);

        remoteViews.setTextViewText(R.id.wc55_sd_memo0, memo[0]);
        remoteViews.setTextColor(R.id.wc55_sd_memo0, memoColor);
        // strikeThr entries go straight to setViewVisibility, so they must hold View visibility
        // values. The strike view carries the same text as the memo row beneath it.
        remoteViews.setViewVisibility(R.id.wc55_sd_strike0, strikeThr[0]);
        remoteViews.setTextViewText(R.id.wc55_sd_strike0, memo[0]);
        remoteViews.setInt(R.id.wc55_sd_strike0, "setBackgroundColor", 0x80FF0000);
        remoteViews.setInt(R.id.wc55_sd_icon0, "setImageResource", iconResId[0]);
        // Category id 0 shows an empty label instead of "0".
        if (categoryId[0] != 0) {
            remoteViews.setTextViewText(R.id.wc55_sd_cid0, "" + categoryId[0]);
        } else {
            remoteViews.setTextViewText(R.id.wc55_sd_cid0, "");
        }
        remoteViews.setInt(R.id.wc55_sd_alarm0, "setImageResource", alarmIconResId[0]);

        remoteViews.setTextViewText(R.id.wc55_sd_memo1, memo[1]);
        remoteViews.setTextColor(R.id.wc55_sd_memo1, memoColor);
        remoteViews.setViewVisibility(R.id.wc55_sd_strike1, strikeThr[1]);
        remoteViews.setTextViewText(R.id.wc55_sd_strike1, memo[1]);
        remoteViews.setInt(R.id.wc55_sd_strike1, "setBackgroundColor", 0x80FF0000);
        remoteViews.setInt(R.id.wc55_sd_icon1, "setImageResource", iconResId[1]);
        if (categoryId[1] != 0) {
            remoteViews.setTextViewText(R.id.wc55_sd_cid1, "" + categoryId[1]);
        } else {
            remoteViews.setTextViewText(R.id.wc55_sd_cid1, "");
        }
        remoteViews.setInt(R.id.wc55_sd_alarm1, "setImageResource", alarmIconResId[1]);

        remoteViews.setTextViewText(R.id.wc55_sd_memo2, memo[2]);
        remoteViews.setTextColor(R.id.wc55_sd_memo2, memoColor);
        remoteViews.setViewVisibility(R.id.wc55_sd_strike2, strikeThr[2]);
        remoteViews.setTextViewText(R.id.wc55_sd_strike2, memo[2]);
        remoteViews.setInt(R.id.wc55_sd_strike2, "setBackgroundColor", 0x80FF0000);
        remoteViews.setInt(R.id.wc55_sd_icon2, "setImageResource", iconResId[2]);
        if (categoryId[2] != 0) {
            remoteViews.setTextViewText(R.id.wc55_sd_cid2, "" + categoryId[2]);
        } else {
            remoteViews.setTextViewText(R.id.wc55_sd_cid2, "");
        }
        remoteViews.setInt(R.id.wc55_sd_alarm2, "setImageResource", alarmIconResId[2]);

        remoteViews.setTextViewText(R.id.wc55_sd_memo3, memo[3]);
        remoteViews.setTextColor(R.id.wc55_sd_memo3, memoColor);
        remoteViews.setViewVisibility(R.id.wc55_sd_strike3, strikeThr[3]);
        remoteViews.setTextViewText(R.id.wc55_sd_strike3, memo[3]);
        remoteViews.setInt(R.id.wc55_sd_strike3, "setBackgroundColor", 0x80FF0000);
        remoteViews.setInt(R.id.wc55_sd_icon3, "setImageResource", iconResId[3]);
        if (categoryId[3] != 0) {
            remoteViews.setTextViewText(R.id.wc55_sd_cid3, "" + categoryId[3]);
        } else {
            remoteViews.setTextViewText(R.id.wc55_sd_cid3, "");
        }
        remoteViews.setInt(R.id.wc55_sd_alarm3, "setImageResource", alarmIconResId[3]);

        // Each of these click intents carries the year and month held by calendarData together
        // with the given day.
        bindCellTransClick(context, remoteViews, R.id.wc55_date056, year, month, day);

        bindTransClick(context, remoteViews, R.id.wc55_selected_memo_cover, year, month, day);
        bindTransClick(context, remoteViews, R.id.wc55_selected_day_view, year, month, day);

        // Up and down use the day as request code. Their distinct actions keep them apart from the
        // day-select PendingIntents that share the same code.
        bindAction(context, remoteViews, R.id.wc55_selected_day_up,
                "com.galvetro.easymemo.WCF_UP_BUTTON", day);

        bindAction(context, remoteViews, R.id.wc55_selected_day_down,
                "com.galvetro.easymemo.WCF_DOWN_BUTTON", day);

        return addedRows;
    }

    /**
     * Three rows of view ids indexed by grid cell: row 0 holds the day numbers, and rows 1 and 2
     * hold the two text lines shown under each day. Row 0 has 42 entries, the last four being icon
     * cells; rows 1 and 2 have 38 entries.
     */
    static private final int[][] cellIds = new int[][]{
            {
                    R.id.wc55_date000, R.id.wc55_date001, R.id.wc55_date002,
                    R.id.wc55_date003, R.id.wc55_date004, R.id.wc55_date005,
                    R.id.wc55_date006,

                    R.id.wc55_date010, R.id.wc55_date011, R.id.wc55_date012,
                    R.id.wc55_date013, R.id.wc55_date014, R.id.wc55_date015,
                    R.id.wc55_date016,

                    R.id.wc55_date020, R.id.wc55_date021, R.id.wc55_date022,
                    R.id.wc55_date023, R.id.wc55_date024, R.id.wc55_date025,
                    R.id.wc55_date026,

                    R.id.wc55_date030, R.id.wc55_date031, R.id.wc55_date032,
                    R.id.wc55_date033, R.id.wc55_date034, R.id.wc55_date035,
                    R.id.wc55_date036,

                    R.id.wc55_date040, R.id.wc55_date041, R.id.wc55_date042,
                    R.id.wc55_date043, R.id.wc55_date044, R.id.wc55_date045,
                    R.id.wc55_date046,

                    R.id.wc55_date050, R.id.wc55_date051, R.id.wc55_date052,
                    R.id.wc55_date053, R.id.wc55_date054, R.id.wc55_date055,
                    R.id.wc55_date056,
            },
            {
                    R.id.wc55_date100, R.id.wc55_date101, R.id.wc55_date102,
                    R.id.wc55_date103, R.id.wc55_date104, R.id.wc55_date105,
                    R.id.wc55_date106,

                    R.id.wc55_date110, R.id.wc55_date111, R.id.wc55_date112,
                    R.id.wc55_date113, R.id.wc55_date114, R.id.wc55_date115,
                    R.id.wc55_date116,

                    R.id.wc55_date120, R.id.wc55_date121, R.id.wc55_date122,
                    R.id.wc55_date123, R.id.wc55_date124, R.id.wc55_date125,
                    R.id.wc55_date126,

                    R.id.wc55_date130, R.id.wc55_date131, R.id.wc55_date132,
                    R.id.wc55_date133, R.id.wc55_date134, R.id.wc55_date135,
                    R.id.wc55_date136,

                    R.id.wc55_date140, R.id.wc55_date141, R.id.wc55_date142,
                    R.id.wc55_date143, R.id.wc55_date144, R.id.wc55_date145,
                    R.id.wc55_date146,

                    R.id.wc55_date150, R.id.wc55_date151, R.id.wc55_date152,
            },
            {
                    R.id.wc55_date200, R.id.wc55_date201, R.id.wc55_date202,
                    R.id.wc55_date203, R.id.wc55_date204, R.id.wc55_date205,
                    R.id.wc55_date206,

                    R.id.wc55_date210, R.id.wc55_date211, R.id.wc55_date212,
                    R.id.wc55_date213, R.id.wc55_date214, R.id.wc55_date215,
                    R.id.wc55_date216,

                    R.id.wc55_date220, R.id.wc55_date221, R.id.wc55_date222,
                    R.id.wc55_date223, R.id.wc55_date224, R.id.wc55_date225,
                    R.id.wc55_date226,

                    R.id.wc55_date230, R.id.wc55_date231, R.id.wc55_date232,
                    R.id.wc55_date233, R.id.wc55_date234, R.id.wc55_date235,
                    R.id.wc55_date236,

                    R.id.wc55_date240, R.id.wc55_date241, R.id.wc55_date242,
                    R.id.wc55_date243, R.id.wc55_date244, R.id.wc55_date245,
                    R.id.wc55_date246,

                    R.id.wc55_date250, R.id.wc55_date251, R.id.wc55_date252,
            },
    };

    /**
     * Indexed by the 0-based month that MonthCalendar returns.
     */
    private static String[] monthNames = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    /**
     * Memo page size. It must equal the size of the arrays in fillMemoRows, because the stored
     * offset moves by this amount per page.
     */
    private static final int ROWS = 4;
    /**
     * Theme colors read from the custom table by loadThemeFromDb. They keep their last value when
     * no theme rows are found.
     */
    public static int headerColor = Color.BLACK;
    public static int weekdayColor = Color.BLACK;
    public static int accentColor = Color.BLACK;
    public static int memoColor = Color.BLACK;

    /**
     * Shared by every static method. It is null until init runs.
     */
    private static MonthCalendar calendarData;
    /**
     * Day cells of the last rebuilt grid, indexed like cellIds[0].
     */
    private static MonthCalendar.DayCell[] dayInfos;

    public static void refreshData() {
        calendarData.reload();
    }

    /**
     * Creates a new calendar model positioned on today, discarding any month reached through
     * nextMonth or previousMonth.
     */
    public static void init(Context context) {
        calendarData = new MonthCalendar(context);
        calendarData.resetToToday();
    }

    /**
     * Pushes a fully rebuilt widget with its theme, as updateAppWidget replaces the widget's views.
     */
    public static void updateWidget(Context context, int selectedDay) {
        ComponentName cw55Comp = new ComponentName(context, WidgetProvider_Cal55.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A selectedDay of 0 lets buildViews pick the day. The theme is applied afterwards because
        // applyColors redraws the header and the grid built there.
        RemoteViews remoteViews = buildViews(context, selectedDay);
        loadThemeFromDb(context, remoteViews);
        appWidgetManager.updateAppWidget(cw55Comp, remoteViews);
    }

    /**
     * Pages the memo list of the day in the intent. The stored offset marks the start of the page
     * after the one shown. With 6 memos, a rebuild leaves 4; forward shows memos 4 and 5 and
     * stores 8. Forward again fills nothing, so offset 4 is shown again and 8 is stored. Back from
     * 8 shows offset 0 and stores 4.
     */
    public static void scrollMemos(Context context, Intent intent, boolean forward) {
        int offset = loadOffset(context);
        if (forward) {
            int added = updateSelectedDay(context, intent, offset);
            // Past the last memo, the last page is shown again.
            if (added == 0 && offset >= ROWS) {
                updateSelectedDay(context, intent, offset - ROWS);
            }
        } else if (offset >= 2 * ROWS) {
            // The stored offset is the page after the shown one, so the page before starts two
            // pages back.
            updateSelectedDay(context, intent, offset - 2 * ROWS);
        } else {
            // An offset below 2 * ROWS means the first page is the one shown, so it is shown again
            // from 0.
            updateSelectedDay(context, intent, 0);
        }
    }

    /**
     * Binds the icon cell date053 to TransActivity with all date extras set to zero, using the
     * view id as request code.
     */
    private static void bindTransClick(Context context, RemoteViews remoteViews) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", 0);
        intent.putExtra("month", 0);
        intent.putExtra("day", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                R.id.wc55_date053, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.wc55_date053, pendingIntent);
    }

    /**
     * Used for grid cells outside the shown month. The cell id is the request code, so each cell
     * keeps its own PendingIntent.
     */
    private static void bindNoAction(Context context, RemoteViews remoteViews, int cellId) {
        Intent intent = new Intent(context, WidgetProvider_Cal55.class);
        intent.setAction("NoAction");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                cellId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(cellId, pendingIntent);
    }

    /**
     * The day doubles as request code, so the three views of one day share one PendingIntent.
     * FLAG_UPDATE_CURRENT replaces its extras with the month currently held by calendarData.
     */
    private static void bindDaySelect(Context context, RemoteViews remoteViews, int cellId, int day) {
        Intent intent = new Intent(context, WidgetProvider_Cal55.class);
        intent.setAction("com.galvetro.easymemo.WCF_DAY_SELECT");
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendarData.getYear());
        intent.putExtra("month", calendarData.getMonth());
        intent.putExtra("day", day);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(cellId, pendingIntent);
    }

    /**
     * Same request-code scheme as bindDaySelect, but the caller's action tells the receiver which
     * button was pressed.
     */
    private static void bindAction(Context context, RemoteViews remoteViews, int viewId, String actionName, int day) {
        Intent intent = new Intent(context, WidgetProvider_Cal55.class);
        intent.setAction(actionName);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendarData.getYear());
        intent.putExtra("month", calendarData.getMonth());
        intent.putExtra("day", day);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Sends only the action, with no extras. The view id is the request code, so each button gets
     * its own PendingIntent.
     */
    private static void bindBroadcast(Context context, RemoteViews remoteViews, String action, int viewId) {
        Intent intent = new Intent(context, WidgetProvider_Cal55.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Returns the start of the next memo page, or 0 when nothing has been saved.
     */
    private static int loadOffset(Context context) {
        SharedPreferences settings = context.getSharedPreferences("WidgetProvider_Cal55",
                Context.MODE_PRIVATE);
        return settings.getInt("Offset", 0);
    }

    /**
     * Builds a complete set of views: header buttons, the memo rows for the chosen day, the month
     * header and the day grid. It also resets the stored memo offset.
     */
    private static RemoteViews buildViews(Context context, int selectedDay) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_cal55);

        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.PREV_MONTH_ACTION, R.id.wc55_prevmonth);
        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.NEXT_MONTH_ACTION, R.id.wc55_nextmonth);
        bindBroadcast(context, remoteViews, WidgetProvider_Cal55.MONTH_YEAR_ACTION, R.id.wc55_monthyear);

        // fillMemoRows, which is called below in every branch, binds these two views again with
        // the day attached, and the later binding is the one applied.
        bindBroadcast(context, remoteViews, "com.galvetro.easymemo.WCF_UP_BUTTON", R.id.wc55_selected_day_up);
        bindBroadcast(context, remoteViews, "com.galvetro.easymemo.WCF_DOWN_BUTTON", R.id.wc55_selected_day_down);

        // Every full rebuild starts paging from zero. If the first page shows any memo, the offset
        // is then set to ROWS.
        saveOffset(context, 0);
        if (selectedDay != 0) {
            int added = fillMemoRows(context, remoteViews, 0, calendarData.getYear(),
                    calendarData.getMonth(), selectedDay);
            if (added > 0) {
                saveOffset(context, ROWS);
            }
        } else {
            // When the model reports no default day, day 1 is used.
            int defDay = calendarData.defaultDay();
            if (defDay == 0) {
                int added = fillMemoRows(context, remoteViews, 0, calendarData.getYear(),
                        calendarData.getMonth(), 1);
                if (added > 0) {
                    saveOffset(context, ROWS);
                }
            } else {
                int added = fillMemoRows(context, remoteViews, 0, calendarData.getYear(),
                        calendarData.getMonth(), defDay);
                if (added > 0) {
                    saveOffset(context, ROWS);
                }
            }
        }

        // updateHeader also clears and refills the grid, which sets firstDayCell.
        updateHeader(context, remoteViews);
        return remoteViews;
    }

    /**
     * Moves the shared model only; nothing is redrawn here.
     */
    public static void nextMonth() {
        calendarData.nextMonth();
    }

    /**
     * The CUSTOM extra 8 is the same activity number that loadThemeFromDb queries.
     */
    private static void bindCustomizeClick(Context context, RemoteViews remoteViews) {
        Intent intent = new Intent(context, CustomActivity.class);
        intent.putExtra("CUSTOM", 8);
        String labelStr = context.getResources().getString(R.string.custom_label_cal55_customizing);
        intent.putExtra("title", labelStr);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                R.id.wc55_date055, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.wc55_date055, pendingIntent);
    }

    /**
     * The intent's date is calendarData's year and month with the given day. viewId serves as the
     * request code so that each view gets a separate PendingIntent.
     */
    private static void bindTransClick(Context context, RemoteViews remoteViews, int viewId, int year, int month, int day) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendarData.getYear());
        intent.putExtra("month", calendarData.getMonth());
        intent.putExtra("day", day);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    // Falls back to the first palette color when the index is invalid.
    private static int resolveColor(Context context, int colorIndex) {
        int color;
        try {
            color = context.getResources().getColor(ColorPickerDialog.backgroundColors[colorIndex]);
        } catch (Exception e) {
            color = context.getResources().getColor(ColorPickerDialog.backgroundColors[0]);
        }
        return color;
    }

    public static void previousMonth() {
        calendarData.previousMonth();
    }

    private static void bindCalendarMgmtClick(Context context, RemoteViews remoteViews) {
        Intent intent = new Intent(context, GCalendarMgmtActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                R.id.wc55_date054, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.wc55_date054, pendingIntent);
    }

    private static void bindCellTransClick(Context context, RemoteViews remoteViews, int viewId, int year, int month, int day) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.putExtra("unique", uniqueId);
        intent.putExtra("year", calendarData.getYear());
        intent.putExtra("month", calendarData.getMonth());
        intent.putExtra("day", day);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * commit writes synchronously, so the value is in place before the next loadOffset.
     */
    private static void saveOffset(Context context, int offset) {
        SharedPreferences settings = context.getSharedPreferences("WidgetProvider_Cal55",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Offset", offset);
        editor.commit();
    }

    /**
     * Header text is the month number, the name and the year. For month index 0 it is "1 January
     * 2012": chars 0 to 2 ("1 ") get size 25, and chars 2 to 10 ("January ") get size 15. For
     * index 10, "11" gets 25 and " November" gets 15. The year keeps the view's own size.
     */
    private static void updateHeader(Context context, RemoteViews remoteViews) {
        int mon = calendarData.getMonth();
        String txt = mon + 1 + " " + monthNames[mon] + "   " + calendarData.getYear();
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(txt);
        str.setSpan(new AbsoluteSizeSpan(25, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new AbsoluteSizeSpan(15, true), 2, monthNames[mon].length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        remoteViews.setTextViewText(R.id.wc55_monthyear, str);

        // Clearing comes first so that cells left from a longer previous month don't keep their
        // text or color.
        clearCells(context, remoteViews);
        fillDays(context, remoteViews);
    }

    private static void clearCells(Context context, RemoteViews remoteViews) {
        // Rows 1 and 2 have only 38 entries, so the loop stops at 42 - 4. The four icon cells of
        // row 0 keep their content.
        for (int i = 0; i < cellIds[0].length - 4; i++) {
            remoteViews.setTextViewText(cellIds[0][i], "");
            remoteViews.setTextViewText(cellIds[1][i], "");
            remoteViews.setTextViewText(cellIds[2][i], "");

            remoteViews.setInt(cellIds[0][i], "setBackgroundColor", 0x00FFFFFF);
            remoteViews.setInt(cellIds[1][i], "setBackgroundColor", 0x00FFFFFF);
            remoteViews.setInt(cellIds[2][i], "setBackgroundColor", 0x00FFFFFF);
        }
    }

    private static void fillDays(Context context, RemoteViews remoteViews) {
        // rebuildGrid must come before getDays so the cells match the month the model now holds.
        calendarData.rebuildGrid();
        dayInfos = calendarData.getDays();
        for (int i = 0; i < cellIds[0].length; i++) {
            // Cells of the shown month get a day number and day-select clicks on all three rows.
            // Other cells become icons or inert cells.
            if (dayInfos[i].isCurrentMonth()) {
                int d = dayInfos[i].getDayNumber();
                remoteViews.setTextViewText(cellIds[0][i], "" + d);
                if (d == 1) {
                    // Remembered so updateSelectedDay can map a day number to its cell.
                    firstDayCell = i;
                }
                bindDaySelect(context, remoteViews, cellIds[0][i], d);
                bindDaySelect(context, remoteViews, cellIds[1][i], d);
                bindDaySelect(context, remoteViews, cellIds[2][i], d);

                if (dayInfos[i].hasText()) {
                    String text = dayInfos[i].getText();
                    remoteViews.setTextViewText(cellIds[1][i], text);
                    int color = resolveColor(context, 2);
                    remoteViews.setInt(cellIds[1][i], "setBackgroundColor", color);
                    if (dayInfos[i].hasMemos()) {
                        // A day with memos is expected to have at least one entry in memoTitles and
                        // memoColors. Index 0 is read without a size check.
                        String memoTitle = dayInfos[i].memoTitles.get(0);
                        remoteViews.setTextViewText(cellIds[2][i], memoTitle);
                        int catColor = resolveColor(context, dayInfos[i].memoColors.get(0));
                        remoteViews.setInt(cellIds[2][i], "setBackgroundColor", catColor);
                    }
                } else if (dayInfos[i].hasMemos()) {
                    String memoTitle = dayInfos[i].memoTitles.get(0);
                    remoteViews.setTextViewText(cellIds[1][i], memoTitle);
                    int catColor = resolveColor(context, dayInfos[i].memoColors.get(0));
                    remoteViews.setInt(cellIds[1][i], "setBackgroundColor", catColor);

                    if (dayInfos[i].memoTitles.size() >= 2) {
                        String text = dayInfos[i].memoTitles.get(1);
                        remoteViews.setTextViewText(cellIds[2][i], text);
                        int color = resolveColor(context, dayInfos[i].memoColors.get(1));
                        remoteViews.setInt(cellIds[2][i], "setBackgroundColor", color);
                    }
                }

                // Marks today's cell. updateSelectedDay uses the same drawable for its highlight.
                if (calendarData.isToday(i)) {
                    remoteViews.setInt(cellIds[0][i], "setBackgroundResource",
                            R.drawable.wcf_todaycell_bg_white);
                }
            } else {
                // Outside-month cells 38 to 40 open activities. Cell 41 is left unbound here, so
                // it keeps the TransActivity click that fillMemoRows binds to the same view,
                // date056.
                if (i == 38) // Trans icon.
                    bindTransClick(context, remoteViews);
                else if (i == 40) // Customize icon.
                    bindCustomizeClick(context, remoteViews);
                else if (i == 39) // Another Calendar icon.
                    bindCalendarMgmtClick(context, remoteViews);
                else if (i != 41) // The image cell isn't a part of the calendar. Does nothing.
                    bindNoAction(context, remoteViews, cellIds[0][i]);
            }
        }
    }

    /**
     * Redraws the header with headerColor over its whole text, colors the weekday labels, refills
     * the grid and sets the memo text color. It reads the static colors, so they must be set
     * first.
     */
    private static void applyColors(Context context, RemoteViews remoteViews) {
        remoteViews.setTextColor(R.id.wc55_monthyear, headerColor);

        int mon = calendarData.getMonth();
        String txt = mon + 1 + " " + monthNames[mon] + "  " + calendarData.getYear();
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(txt);
        str.setSpan(new AbsoluteSizeSpan(25, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new AbsoluteSizeSpan(15, true), 2, monthNames[mon].length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(headerColor), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        remoteViews.setTextViewText(R.id.wc55_monthyear, str);

        remoteViews.setTextColor(R.id.wc55_wday1, weekdayColor);
        remoteViews.setTextColor(R.id.wc55_wday2, weekdayColor);
        remoteViews.setTextColor(R.id.wc55_wday3, weekdayColor);
        remoteViews.setTextColor(R.id.wc55_wday4, weekdayColor);
        remoteViews.setTextColor(R.id.wc55_wday5, weekdayColor);

        // fillDays runs again on the same views, repeating every cell text and click binding after
        // the theme has been loaded.
        fillDays(context, remoteViews);
        remoteViews.setTextColor(R.id.wc55_sd_memo0, memoColor);
        remoteViews.setTextColor(R.id.wc55_sd_memo1, memoColor);
        remoteViews.setTextColor(R.id.wc55_sd_memo2, memoColor);
        remoteViews.setTextColor(R.id.wc55_sd_memo3, memoColor);
    }

    /**
     * Reads the theme rows saved for activity 8 by position. Rows 0 to 3 and 8 to 13 are images
     * for particular views, and rows 4 to 7 hold the header, weekday, accent and memo colors.
     */
    private static void loadThemeFromDb(Context context, RemoteViews remoteViews) {
        CustomActivity.initCustomDb(context);
        MemoDatabase db = new MemoDatabase(context);
        db.open();
        Cursor cursor = db.queryCustomByActivity(8);

        // With no rows, the views keep the built look and the static colors keep their earlier
        // values. The cursor and the database are closed on both paths.
        if (cursor != null && cursor.getCount() > 0) {
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_base, 0, 0.6f, 150, 150, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_calendar_base, 1, 1.2f, 300, 258, 0, 0, 0, 0);

            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_prevmonth, 2, 1.0f, 50, 50, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_nextmonth, 3, 1.0f, 50, 50, 0, 0, 0, 0);

            // The colors are read before applyColors, which draws with these static fields.
            // fillMemoRows in buildViews ran earlier with the previous memoColor, and applyColors
            // sets it again.
            cursor.moveToPosition(4);
            headerColor = cursor.getInt(cursor.getColumnIndex("color"));
            cursor.moveToPosition(5);
            weekdayColor = cursor.getInt(cursor.getColumnIndex("color"));
            cursor.moveToPosition(6);
            accentColor = cursor.getInt(cursor.getColumnIndex("color"));
            cursor.moveToPosition(7);
            memoColor = cursor.getInt(cursor.getColumnIndex("color"));
            applyColors(context, remoteViews);

            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_date055, 8, 1.0f, 50, 50, 0, 0, 0, 0);
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_date056, 9, 1.0f, 50, 50, 0, 0, 0, 0);

            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_bottom_frame_base, 10, 2.0f, 150, 75, 0, 0, 6, 6);
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_selected_day_base, 11, 0.8f, 50, 60, 10, 10, 10, 10);

            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_selected_day_up, 12, 1.0f, 50, 50, 10, 10, 10, 10);
            ThemeApplier.updateWidgetImage(context, cursor, remoteViews, R.id.wc55_selected_day_down, 13, 1.0f, 50, 50, 10, 10, 10, 10);

            cursor.close();
            db.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The id defaults to 0 when the extra is missing.
        uniqueId = intent.getIntExtra("WidgetId", 0);
        // Each handled intent builds a new calendar model on today and redraws the widget with the
        // default day.
        init(this);
        updateWidget(this, 0);
    }
}
