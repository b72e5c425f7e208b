/*
 * Builds the 42-cell month grid that the month pager displays, and serves per-cell queries for it.
 * All state is static, so every instance shares one current year, month, selected day, grid and
 * MemoStore. Each navigation call moves the shared Calendar, updates year and month, and then
 * builds a new MonthGrid. The MonthGrid constructor fills day numbers and holiday text first, then
 * asks MemoStore to fill memo data into the same cells. memoStore must exist before any grid is
 * built, which is why init creates it first.
 */
package com.galvetro.easymemo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthCalendar implements MonthPagerController.MonthDataSource {

  /**
   * One grid cell. textSet only ever turns true, so a cell keeps the first holiday label it gets
   * until a new grid replaces it.
   */
  public class DayCell {
    private boolean hasMemos;
    private int dayNumber;
    private int lunarMonth;
    private int lunarDay;
    private boolean currentMonth;
    private boolean textSet = false;
    String text;
    ArrayList<Integer> memoColors = new ArrayList<Integer>();
    ArrayList<String> memoTitles = new ArrayList<String>();

    public int getDayNumber() {
      return dayNumber;
    }
    public void setDayNumber(int dayNumber) {
      this.dayNumber = dayNumber;
    }
    public void setLunar(int lm, int ld) {
      lunarMonth = lm;
      lunarDay = ld;
    }
    /**
     * A null text is ignored, so passing the null result of holidayName leaves the cell without
     * text.
     */
    public void setText(String text) {
      if( text != null ) {
        textSet = true;
        this.text = text;
      }
    }
    public void setCurrentMonth(boolean currentMonth) {
      this.currentMonth = currentMonth;
    }
    public void setHasMemos(boolean hasMemos) {
      this.hasMemos = hasMemos;
    }
    public boolean isCurrentMonth() {
      return currentMonth;
    }
    public boolean hasMemos() {
      return hasMemos;
    }
    public boolean hasText() {
      return textSet;
    }
    public String getText() {
      return text;
    }
  }
  
  /**
   * Six rows of seven columns, starting on Sunday. Cells are always freshly created, so labels
   * from an earlier month never carry over.
   */
  private class MonthGrid {
    private DayCell[] days;

    MonthGrid(int year, int month) {
      days = new DayCell[42];
      for(int i = 0; i < 42; i++) {
        days[i] = new DayCell();
      }
      fillDays(year, month);
      loadMemos(year, month);
    }
    public DayCell[] getDays() {
      return days;
    }
    public void fillDays(int year, int month) {
      synchronized( days ) {
        boolean chu = false, sul = false;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        int i, j;
        // DAY_OF_WEEK is 1 for Sunday, so firstDay - 1 previous-month cells come first. For a
        // month starting on Wednesday (4) with a 31-day prior month, cells 0 to 2 get 29, 30 and
        // 31.
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.MONTH, -1);
        int priorLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.MONTH, 1);
        
        for(i = firstDay - 1, j = 0; i > 0; i--, j++) {
          days[j].setDayNumber(priorLastDay + 1 - i);
          days[j].setCurrentMonth(false);
        }
        for(i = 1; i <= lastDay; i++, j++) {
          days[j].setDayNumber(i);
          days[j].setCurrentMonth(true);
          // DayInfo takes a 1-based month, while month here is 0-based like Calendar.
          DayInfo dayInfo = new DayInfo(year, month+1, i);
          
          int lm = dayInfo.getLunarMonth();
          int ld = dayInfo.getLunarDay();
          days[j].setLunar(lm, ld);
          days[j].setText(holidayName(month+1, i));
          // Lunar labels are applied after the solar name, so they replace it on the same day.
          // Leap lunar months get no lunar labels.
          if( !dayInfo.isLeapMonth() ) {
            if( lm == 8 && ld == 15 ) {
              days[j].setText("추석");
              // Column 0, 1 or 6 is Sunday, Monday or Saturday. This sets the flag that later
              // labels lunar 8/17 as a substitute holiday. If that day falls outside this month,
              // the loop ends and no label is set.
              if( j%7 == 0 || j%7 == 1 || j%7 == 6 )
                chu = true;
            } else if( lm == 8 && ld == 16 ) {
              // Two spaces mark the neighbouring holiday days. hasText becomes true, but no
              // visible name is shown.
              days[j].setText("  ");
            } else if( lm == 8 && ld == 14 ) {
              days[j].setText("  ");
            } else if( chu && lm == 8 && ld == 17 ) {
              chu = false;
              days[j].setText("대체휴일");
            } else if( lm == 1 && ld == 1 ) {
              days[j].setText("설날");
              if( j > 0 ) {
                // Marks the day before the lunar new year. At j == 0 that day is in the previous
                // month's cells, which get no lunar data.
                days[j-1].setText("  ");
              }
              if( j%7 == 0 || j%7 == 1 || j%7 == 6 )
                sul = true;
            } else if( lm == 1 && ld == 2 ) {
              days[j].setText("  ");
            } else if( sul && lm == 1 && ld == 3 ) {
              sul = false;
              days[j].setText("대체휴일");
            } else if( lm == 4 && ld == 8 ) {
              days[j].setText("부처님오신날");
            }
          }
        }
        // Trailing next-month cells count up from 1 until all 42 cells are filled.
        for(i = 1; j < 42; i++, j++) {
          days[j].setDayNumber(i);
          days[j].setCurrentMonth(false);
        }
      }
    }
    public void loadMemos(int year, int month) {
      synchronized( days ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Passes firstDay - 2 as the offset argument together with the cells, so that MemoStore
        // writes memo flags, colors and titles directly into these DayCells.
        memoStore.fillMonthCells(year, month, firstDay - 2, days);
      }
    }
  }
      
  static MonthGrid grid = null;
  static Calendar calendar = null; 
  static int year, month;
  static MemoStore memoStore = null;
  private static int selectedDay;
  
  MonthCalendar(Context context) {
    init(context);
  }
  public void init(Context context) {
    memoStore = new MemoStore(context);
    
    calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);
    
    grid = new MonthGrid(year, month);
    // defaultDay reads the year and month that were just set, so it returns today's day only when
    // the shown month is the current one.
    selectedDay = defaultDay();
  }
  public void resetToToday() {
    calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);

    grid = new MonthGrid(year, month);
    selectedDay = defaultDay();
  }
  public void nextMonth() {
    // Resets to day 1 before adding a month, so a day past the end of the next month cannot roll
    // the date forward.
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
    calendar.add(Calendar.MONTH, 1);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);
    // selectedDay is set before the grid is rebuilt. defaultDay depends only on year and month,
    // which are already updated.
    selectedDay = defaultDay();
    grid = new MonthGrid(year, month);
  }
  public void previousMonth() {
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),1);
    calendar.add(Calendar.MONTH, -1);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);
    selectedDay = defaultDay();
    grid = new MonthGrid(year, month);
  }
  public boolean isCurrentMonth(int index) {
    return grid.days[index].isCurrentMonth();
  }
  public int getDayOfMonth(int index) {
    return grid.days[index].getDayNumber();
  }
  public boolean isToday(int index) {
      Calendar calendar = Calendar.getInstance();
      // Previous-month and next-month cells carry numbers that could match today, so only
      // current-month cells are tested.
      if( isCurrentMonth(index) &&
          getYear() == calendar.get(Calendar.YEAR) &&
          getMonth() == calendar.get(Calendar.MONTH) &&
          getDayOfMonth(index) == calendar.get(Calendar.DAY_OF_MONTH) ) {
        return true;
      }
      return false;
  }
  public boolean hasMemos(int index) {
    return grid.days[index].hasMemos();
  }
  public boolean hasText(int index) {
    return grid.days[index].hasText();
  }
  /**
   * Returns null when the cell has no memo titles. Otherwise it returns up to maxLines titles
   * joined by newlines. Each title is cut at its first newline (not one at index 0) and at
   * dispCols characters. For every missing column it appends three spaces. Example: with dispCols
   * 4, "ab\ncd" becomes "ab" followed by six spaces.
   */
  public String memoPreview(int index, int maxLines, int dispCols) {
    String text = null;
    ArrayList<String> memoTitles = grid.days[index].memoTitles;
    if( memoTitles.size() >= 1 ) {
      text = new String("");
      int cnt = maxLines > memoTitles.size() ? memoTitles.size() : maxLines;
      int i;
      for(i = 0; i < cnt; i++) {
        String memoTitle = memoTitles.get(i);
        // Adjust string length
        int len0 = memoTitle.length();
        int nlIndex = memoTitle.indexOf('\n');
        if(nlIndex > 0 && len0 > nlIndex)
          len0 = nlIndex;
        int len = dispCols;
        if(len0 < len)
          len = len0;
        if( memoTitle.length() > len )
          memoTitle = memoTitle.substring(0, len);
        if( len < dispCols ) {
          for(int j = len; j < dispCols; j++) {
            memoTitle += "   ";
          }
        }

        if( i == 0 )
          text = memoTitle;
        else
          text += "\n"+memoTitle;
      }
      for(; cnt > i; i++) {
        text += "\n          ";
      }
    }
    return text;
  }
  public void rebuildGrid() {
    grid = new MonthGrid(year, month);
  }
  public void reload() {
    // Reloads the store before rebuilding, so the new grid picks up changed memos.
    memoStore.reload();
    grid = new MonthGrid(year, month);
  }
  public int defaultDay() {
    Calendar calendar = Calendar.getInstance();
    if( getYear() == calendar.get(Calendar.YEAR) &&
        getMonth() == calendar.get(Calendar.MONTH) ) {
      return calendar.get(Calendar.DAY_OF_MONTH);
    }
    return 1;
  }
  public void setSelectedDay(int day) {
    selectedDay = day;
  }
  public int getSelectedDay() {
    return selectedDay;
  }
  public int getYear() {
    return year;
  }
  public int getMonth() {
    return month;
  }
  /**
   * Calendar is lenient and normalizes on get. For example, m == 12 gives the next year with month
   * 0. The day argument becomes the selection, while the calendar stays on day 1.
   */
  public void setDate(int y, int m, int d) {
    calendar.set(Calendar.YEAR, y);
    calendar.set(Calendar.MONTH, m);
    calendar.set(Calendar.DAY_OF_MONTH, 1);

    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);
    selectedDay = d;
    grid = new MonthGrid(year, month);
  }
  public int fillDisplayItems(Context context, int yearNow, int monthNow, int dayNow, int lines,
      int maxLen, int offset, String[] lineText, int[] strikeVisibility, int[] nodeImageId, int[] alarmImageId, int[] checkResId) {
    return memoStore.fillDisplayItems(context, yearNow, monthNow, dayNow, lines, maxLen, offset, lineText, strikeVisibility, nodeImageId, alarmImageId, checkResId);
  }
  public DayCell[] getDays() {
    return grid.getDays();
  }
  /**
   * The month pager's data source: month is 0-based; the selected day is kept for the next month.
   */
  public DayCell[] getMonthDays(int year, int month) {
    // Rebuilds the grid on every call and keeps the current selectedDay for the requested month.
    setDate(year, month, selectedDay);
    return getDays();
  }
  public void onSelectionChanged(int cell, int day) {
    setSelectedDay(day);
  }
  /**
   * Takes a 1-based month and returns the fixed-date Korean holiday label, or null.
   */
  private String holidayName(int month, int day) {
    return month == 1 && day == 1 ? "신정" :
           month == 3 && day == 1 ? "삼일절" :
           month == 5 && day == 5 ? "어린이날" :
           month == 6 && day == 6 ? "현충일" :
           month == 8 && day == 15 ? "광복절" :
           month == 10 && day == 3 ? "개천절" :
           month == 10 && day == 9 ? "한글날" :
           month == 12 && day == 25 ? "크리스마스" :
           null;
  }
}
