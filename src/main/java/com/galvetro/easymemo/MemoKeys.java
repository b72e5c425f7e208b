package com.galvetro.easymemo;

/**
 * Intent extra keys for passing a memo, plus keys for passing a calendar date. Renaming a value
 * changes the extras that other code reads back.
 */
public class MemoKeys {

  public static final String memoTextKey          = new String("MEMO");
  public static final String memoLevelKey       = new String("MEMO_LEVEL");
  public static final String memoIdKey          = new String("MEMO_ID");
  public static final String memoDateKey        = new String("MEMO_DATE");
  public static final String memoPidKey         = new String("MEMO_PID");
  public static final String memoPpidKey        = new String("MEMO_PPID");
  public static final String memoModeKey        = new String("MEMO_MODE");
  public static final String memoColorKey       = new String("MEMO_COLOR");
  public static final String memoStateKey       = new String("MEMO_STATE");
  public static final String memoTitleKey       = new String("MEMO_TITLE");
  public static final String memoLocKey         = new String("MEMO_LOC");
  public static final String memoDescKey        = new String("MEMO_DESC");
  public static final String memoTypeKey        = new String("MEMO_TYPE");
  public static final String memoCidKey         = new String("MEMO_CID");
  public static final String memoDayKey         = new String("MEMO_DAY");

  /**
   * Keys for passing a calendar date.
   */
  public static final String calYearKey         = new String("CAL_YEAR");
  public static final String calMonthKey        = new String("CAL_MONTH");
  public static final String calDayKey          = new String("CAL_DAY");

}
