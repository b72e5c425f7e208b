/*
 * Wraps a SQLite file holding memos, alarms, calendars, per-activity custom entries and a settings
 * row, behind typed insert, update, query and delete methods. open() and close() are reference
 * counted through openCount, so several clients can share one instance: the first open builds the
 * helper and fetches a writable database, and the last close releases it. Every other method uses
 * the db field directly, so open() must have been called first. Query methods return live cursors
 * that the caller must close, while the getters on the settings row close their own. Where clauses
 * either join values into the SQL text or bind them as ? arguments.
 */
package com.galvetro.easymemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoDatabase {
	
	/**
	 * Creates the schema for a fresh install and patches older files forward in onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{	
		
		public DatabaseHelper(Context context) {
			// The version 7 must match the schema onCreate builds; raising it makes
			// SQLiteOpenHelper call onUpgrade on existing files.
			super(context, "easymemo", null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, " +
					   "cname text, ctype integer, enabled integer, syncdate text);");
			
			db.execSQL("create table alarm (_id integer primary key autoincrement, pid integer, apday text, " +
					   "hour integer, minute integer, vibrate integer, ring text);");
			
			db.execSQL("create table custom (_id integer primary key autoincrement, activity integer, name integer, " +
					   "type integer, type2 integer, color integer, icon integer, title text, desc text, image text);");
			
			// mgmts holds the settings row read by getTran, getSpan and getLastDay; uniq and
			// lastday may not be null.
			db.execSQL("create table mgmts (_id integer primary key autoincrement, span integer, tran integer, " +
					   "uniq text not null, lastday text not null);");
			
			// apday and memo are not null, so an insert with either one null fails and insertMemo
			// returns an empty string.
			db.execSQL("create table memos (_id integer primary key autoincrement, ppid integer, pid integer, " +
					   "rank integer, color integer, state integer, mode integer, apday text not null, memo text not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only one branch runs per upgrade, so each branch repeats every step needed to go
			// from its own version to 7; a version 4 file, for example, only gains the calendar
			// table and the memos color column. Versions not listed, including 7 or higher, change
			// nothing.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE memos ADD COLUMN rank integer;");
				db.execSQL("create table custom (_id integer primary key autoincrement, activity integer, name integer, type integer, type2 integer, color integer, icon integer, title text, desc text, image text);");
				db.execSQL("create table alarm (_id integer primary key autoincrement, pid integer, apday text, hour integer, minute integer, vibrate integer, ring text);");
				db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, cname text, ctype integer, enabled integer, syncdate text);");
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
			else if (oldVersion == 2) {
				db.execSQL("create table custom (_id integer primary key autoincrement, activity integer, name integer, type integer, type2 integer, color integer, icon integer, title text, desc text, image text);");
				db.execSQL("create table alarm (_id integer primary key autoincrement, pid integer, apday text, hour integer, minute integer, vibrate integer, ring text);");
				db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, cname text, ctype integer, enabled integer, syncdate text);");
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
			else if (oldVersion == 3) {
				db.execSQL("create table alarm (_id integer primary key autoincrement, pid integer, apday text, hour integer, minute integer, vibrate integer, ring text);");
				db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, cname text, ctype integer, enabled integer, syncdate text);");
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
			else if (oldVersion == 4) {
				db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, cname text, ctype integer, enabled integer, syncdate text);");
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
			else if (oldVersion == 5) {
				// Drops the event table that version 5 files are expected to contain; if it is
				// absent, execSQL throws and the upgrade stops.
				db.execSQL("drop table event");
				db.execSQL("create table calendar (_id integer primary key autoincrement, cid integer, account text, cname text, ctype integer, enabled integer, syncdate text);");
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
			else if (oldVersion == 6) {
				db.execSQL("ALTER TABLE memos ADD COLUMN color integer;");
			}
		}
	}
	
	/**
	 * Kept only so open() can build the helper when the count first reaches 1.
	 */
	private final Context context; 
    
    private DatabaseHelper helper;
    /**
     * Null until the first open(); after the last close() it still refers to the closed database,
     * so it must not be used until open() runs again.
     */
    private SQLiteDatabase db;
	
	// To know how many clients open this db
	private AtomicInteger openCount = new AtomicInteger();

	public MemoDatabase(Context cxt)
	{
		this.context = cxt;
	}
	
	//---opens the database---
	public MemoDatabase open() 
	{
		// The helper is built and db fetched on the first open only; the last close() closes them.
		if (openCount.incrementAndGet() == 1) {
			helper = new DatabaseHelper(context);
			db = helper.getWritableDatabase();
		}
		
		return this;
	}

	//---closes the database---
	public void close() 
	{
		// Only the call that brings the count to zero closes the helper; a later open() then
		// builds a fresh helper and database.
		if (openCount.decrementAndGet() == 0) {
			helper.close();
		}
	}
	 
	public int getParentId(int pid)
	{
  	  // The pid is quoted as text, but SQLite applies the integer affinity of the pid column to
  	  // the literal, so '5' still matches 5.
  	  String where = "pid ='" + pid + "'";
  	  Cursor c = db.query("memos", null, where, null, null, null, null);
  	  int ppid = -1;
  	  // Returns the row's ppid only when exactly one memo has this pid; no match and several
  	  // matches both give -1.
  	  if (c.getCount() == 1) {
  	  	c.moveToFirst();
  	  	ppid = c.getInt(c.getColumnIndex("ppid"));
  	  }
  	  c.close();
  	  return ppid;
	}
	 
	public int getTran()
	{
  	  Cursor c = db.query("mgmts", null, null, null, null, null, null);
  	  // With no settings row yet, one is inserted with the defaults from insertDefaultMgmt and 0
  	  // is returned.
  	  if (c.getCount() == 0) {
  		  c.close();
  		  insertDefaultMgmt();
  		  return 0;
  	  }
  	  else {
  		// Only the first row is read; with several settings rows, which one comes first is up to
  		// SQLite.
  		c.moveToFirst();
  		int tran = c.getInt(c.getColumnIndex("tran"));
  		c.close();
  		return tran;
  	  }
	}

	 
	public void setTran(int tran)
	{
		ContentValues args = new ContentValues();
        args.put("tran", tran);
        // Only the row whose uniq is easymemo changes; if getTran, getSpan or getLastDay has not
        // yet created it, nothing is written.
        db.update("mgmts", args, "uniq = 'easymemo'", null);
	}
	 
	public int getSpan()
	{
  	  Cursor c = db.query("mgmts", null, null, null, null, null, null);
  	  if (c.getCount() == 0) {
  		  c.close();
  		  insertDefaultMgmt();
  		  // On the call that creates the row this returns 0, while later calls read the stored
  		  // default of 4.
  		  return 0;
  	  }
  	  else {
  		c.moveToFirst();
  		int span = c.getInt(c.getColumnIndex("span"));
  		c.close();
  		return span;
  	  }
	}
	 
	public void setSpan(int span)
	{
		ContentValues args = new ContentValues();
        args.put("span", span);
        db.update("mgmts", args, "uniq = 'easymemo'", null);
	}

	public void updateParentId(int pid, int ppid)
	{
		ContentValues args = new ContentValues();
        args.put("ppid", ppid);
        db.update("memos", args, "pid='" + pid + "'", null);
	}

	public void updateState(int pid, int state)
	{
		ContentValues args = new ContentValues();
        args.put("state", state);
        db.update("memos", args, "pid='" + pid + "'", null);
	}
	
	public void updateRank(int pid, int rank)
	{
		ContentValues args = new ContentValues();
        args.put("rank", rank);
        db.update("memos", args, "pid='" + pid + "'", null);
	}
	
	public void updateMode(int pid, int mode)
	{
		ContentValues args = new ContentValues();
        args.put("mode", mode);
        db.update("memos", args, "pid='" + pid + "'", null);
	}
	
	public void updateDay(int pid, String apday)
	{
		ContentValues args = new ContentValues();
        args.put("apday", apday);
        db.update("memos", args, "pid = '" + pid + "'", null);
	}
		
	/**
	 * Memo methods taking a long id match on the row _id; those taking an int pid match on the
	 * pid column.
	 */
	public void updateMemoColorAndText(long id, int color, String text)
	{
		ContentValues args = new ContentValues();
		args.put("color", color);
		args.put("memo", text);
		// Matches on the autoincrement _id, the value insertMemo returns as a string.
		db.update("memos", args, "_id='" + id + "'", null);
	}
	
	public void updateMemoMode(long id, int mode)
	{
		ContentValues args = new ContentValues();
		args.put("mode", mode);
		db.update("memos", args, "_id='" + id + "'", null);
	}
	
	public void updateMemoState(long id, int state)
	{
		ContentValues args = new ContentValues();
		args.put("state", state);
		db.update("memos", args, "_id='" + id + "'", null);
	}
	
	public void updateCustom(int actid, int pos, int type, int color, int icon, String image)
	{
		// Only an existing row for this activity and position changes; title, desc and type2 keep
		// their values, and no row is added when none matches.
		String where = "activity='" + actid + "' and name='" + pos + "'";
		ContentValues args = new ContentValues();
		args.put("activity", actid);
		args.put("name", pos);
		args.put("type", type);
		args.put("color", color);
		args.put("icon", icon);
		args.put("image", image);
		db.update("custom", args, where, null);
	}
	
	// Insert custom record
	public void insertCustom(int actid, int pos, String title, String desc, int type, int type2, int color, int icon, String image)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("activity", actid);
		initialValues.put("name", pos);
		initialValues.put("title", title);
		initialValues.put("desc", desc);
		initialValues.put("type", type);
		initialValues.put("type2", type2);
		initialValues.put("color", color);
		initialValues.put("icon", icon);
		initialValues.put("image", image);
		db.insert("custom", null, initialValues);
	}
	
	public Cursor queryCustomByActivity(int actid)
	{
		// No sort order is given, so rows come back in whatever order SQLite picks.
		return db.query("custom", null, "activity=" + actid, null, 
				        null, null, null);
	}
		
	// Insert memo record
	public String insertMemo(int pid, int ppid, int rank, int color, String apday, int state, int mode, String memo)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("pid", pid);
		initialValues.put("ppid", ppid);
		initialValues.put("rank", rank);
		initialValues.put("color", color);
		initialValues.put("state", state);
		initialValues.put("mode", mode);
		initialValues.put("apday", apday);
		initialValues.put("memo", memo);

		// insert returns -1 on failure, for example a null apday or memo, which becomes an empty
		// string; otherwise the new _id is returned as text.
		long id = db.insert("memos", null, initialValues);
		if (id < 0)
			return "";
		else
			return Long.toString(id);
	}
	
	public Cursor queryAlarms()
	{
		// If apday uses yyyy-MM-dd, text ordering is chronological and alarms come out by day,
		// then hour, then minute.
		return db.query("alarm", null, null, null, null, null, 
					    "apday asc, " +
					    "hour asc, " +
					    "minute asc");
	}
	
	public Cursor queryAlarmByPid(int pid)
	{
		return db.query("alarm", null, "pid = " + pid, null, null, null, null);
	}
	
	public Cursor queryCalendars()
	{
		return db.query("calendar", null, null, null, null, null, "cid asc");
	}
	
	public void insertDefaultMgmt()
	{
        // Today's date in the default time zone, formatted yyyy-MM-dd, becomes the initial
        // lastday.
        Calendar cal = Calendar.getInstance();
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setCalendar(cal);
        String day = dateFormat.format(cal.getTime());
        
        ContentValues values = new ContentValues();
    	values.put("uniq", "easymemo");
    	// Initial settings are span 4 and tran 0; uniq easymemo is the key every setter matches
    	// on.
    	values.put("span", 4);
    	values.put("lastday", day); 
    	values.put("tran", 0);
    	db.insert("mgmts", null, values);
	}
	
	
	// Insert calendar record
	public String insertCalendar(int cid, String account, String cname, int ctype, int enabled, String syncdate)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("cid", cid);
		initialValues.put("account", account);
		initialValues.put("cname", cname);
		initialValues.put("ctype", ctype);
		initialValues.put("enabled", enabled);
		initialValues.put("syncdate", syncdate);
		
		long id = db.insert("calendar", null, initialValues);
		if (id < 0)
			return "";
		else
			return Long.toString(id);
	}
	
	// Insert alarm record
	public String insertAlarm(int pid, String apday, int vibrate, String ring, int hour, int minute)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("pid", pid);
		initialValues.put("apday", apday);
		initialValues.put("vibrate", vibrate);
		initialValues.put("ring", ring);
		initialValues.put("hour", hour);
		initialValues.put("minute", minute);
	
		long id = db.insert("alarm", null, initialValues);
		if (id < 0)
			return "";
		else
			return Long.toString(id);
	}					

	// Delete an alarm
	public void deleteAlarm(int pid) {
		db.delete("alarm", "pid = ?", new String [] {Integer.toString(pid)});
	}
	
	// Delete calendars whose enabled flag is 0 or 1
	public void deleteAllCalendars() {
		// Rows whose enabled is NULL or any other value stay.
		db.delete("calendar", "enabled = ?", new String [] {Integer.toString(0)});
		db.delete("calendar", "enabled = ?", new String [] {Integer.toString(1)});
	}					
	
	// Delete a memo
	public void deleteMemo(int pid) {
		db.delete("memos", "pid = ?", new String [] {Integer.toString(pid)});
	}					
	
	// Delete multiple memos
	public void deleteAllMemos() {
		// Only memos with mode 2 or mode 1 are removed; rows with any other mode, or NULL, remain.
		db.delete("memos", "mode = ?", new String [] {Integer.toString(2)});
		db.delete("memos", "mode = ?", new String [] {Integer.toString(1)});
	}					

	// Delete the custom records of an activity
	public void deleteCustomByActivity(int activity) {
		db.delete("custom", "activity = ?", new String [] {Integer.toString(activity)});
	}					

	// Delete multiple memos
	public void deleteMemosBeforeDay(String day) {
		// Inclusive: memos dated on day itself are deleted too, and dates compare as text.
		String where = "apday <= ?";
		// String.valueOf on a null String yields the text "null", which is then bound as the
		// argument.
		db.delete("memos", where, new String [] {String.valueOf(day)});
	}					
	
	//---retrieves all the memos---
	public Cursor queryAllMemos()
	{
		// Sorted by apday, then pid; with no order keyword both are ascending.
		return db.query("memos", null, null, null, null, null, 
						"apday, pid");
	}
	
	//---retrieves all the calendars with the given id---
	public Cursor queryCalendarById(int cid)
	{
		return db.query("calendar", null, "cid = " + cid, null, null, null, null);
	}
	
	//---retrieves the memo with the given pid---
	public Cursor queryMemoByPid(int pid)
	{
		return db.query("memos", null, "pid = " + pid, null, null, null, null);
	}
	
	//---retrieves the memos by parent id---
	public Cursor queryMemosByParent(int ppid)
	{
		return db.query("memos", null, "ppid = " + ppid, null, null, null, null);
	}
	
	// Select memos with basis on parent and day, sort by state and rank
	public Cursor queryMemosByParentAndDaySorted(int ppid, String day)
	{
		// ppid is joined into the SQL as a quoted literal while day is bound as an argument; both
		// match only exact values.
		String where = "ppid = '" + ppid + "' and " + 
					   "apday = ?";
		
		// Higher state values come first, and within one state lower ranks come first.
		return db.query("memos", null, where, new String [] {String.valueOf(day)}, null, null, 
				"state desc, rank asc");
	}
	
	// Select memos with basis on parent and day, sort by rank and pid
	public Cursor queryMemosByParentAndDay(int ppid, String day)
	{
		String where = "ppid = '" + ppid + "' and " + 
					   "apday = ?";
		
		return db.query("memos", null, where, new String [] {String.valueOf(day)}, null, null, 
				        "rank asc, pid asc");
	}
	
	// Select memos on day
	public Cursor queryMemosOnDay(String day)
	{
		return db.query("memos", null, "apday = ?", 
						new String [] {String.valueOf(day)}, null, null, "apday asc, pid");
	}
	
	// Select memos on day order by rank
	public Cursor queryMemosOnDayByRank(String day)
	{
		return db.query("memos", null, "apday = ?", 
						new String [] {String.valueOf(day)}, null, null, "rank asc, pid asc");
	}	

	// Select memos after day
	public Cursor queryMemosAfterDay(String day)
	{
		// Strictly after day and also below the fixed upper bound in the query, so rows whose
		// apday sorts at or past that bound are left out.
		return db.query("memos", null, "apday > ? and " + 
						"apday < '9999-12-31'", new String [] {String.valueOf(day)}, null, null, "apday asc, pid");
	}	
	
	// Select memos within a range
	public Cursor queryMemosBetweenDays(String startp, String endp)
	{
		String where = "apday >= ? and " + 
		               "apday <= ?";
        
  	    // Both ends inclusive; ordered by rank only, so memos from different days with the same
  	    // rank come back in no set order.
  	    return db.query("memos", null, where, new String [] {String.valueOf(startp), String.valueOf(endp)}, null, null, "rank asc");
	}
	
	// Select memos before a day which specified
	public Cursor queryMemosBeforeDay(String endp)
	{
		String where = "apday < ?";
	
	    // Strictly before endp, newest day first, then pid ascending within a day.
	    return db.query("memos", null, where, new String [] {String.valueOf(endp)}, null, null, "apday desc , " +
	    				"pid");
	}
	
	public String getLastDay() {
  	  Cursor c = db.query("mgmts", null, null, null, null, null, null);
  	  // With no settings row, one is created and today's date is returned in the same format
  	  // insertDefaultMgmt stored, so the two normally agree.
  	  if (c.getCount() == 0) {
  		  c.close();
  		  insertDefaultMgmt();
            Calendar cal = Calendar.getInstance();
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setCalendar(cal);
            return dateFormat.format(cal.getTime());
  	  }
  	  else {
  		  c.moveToFirst();
  		  String lastday = c.getString(c.getColumnIndex("lastday"));
  		  c.close();
  		  return lastday;
   	  }
	}
	
	public void setLastDay(String day)
	{
		ContentValues args = new ContentValues();
        args.put("lastday", day);
        db.update("mgmts", args, "uniq = 'easymemo'", null);
	}
}
