/*
 * Keeps an in-memory list of memo items for one date and one parent level, read from the local
 * memo database and merged with events from the device calendar provider. The constructors resolve
 * cursor column indexes once, find the calendar URIs and the enabled calendar ids, then call
 * setDate, which loads the list through loadMemos. Most mutating methods open the database, write,
 * close it and reload the list, so list positions passed in by callers must come from the latest
 * load. Items of type 1 are memos and type 2 are calendar events; a memo's status sits in the low
 * two bits of state, and bit 0x100 turns on an alarm icon. Tree operations fill the shared
 * pids/parentIds/modes arrays and collect a node and its descendants into affectedIds.
 */
package com.galvetro.easymemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MemoStore {
	MemoDatabase dbHelper;
	Context context;
	ArrayList<MemoItem> memos;
	/**
	 * Column positions are taken from the constructor's probe cursor and reused for every later
	 * memo cursor, so each dbHelper memo query must return the same column layout.
	 */
	int idIndex, ppidIndex, pidIndex, stateIndex, modeIndex,
			apdayIndex, memoIndex, rankIndex, colorIndex;
	/**
	 * Formatted date used as the day filter in memo queries and as the day stored on memos
	 * inserted by saveMemo and copyMemo.
	 */
	String dateKey;
	/**
	 * Highest rank seen by the last loadMemos; new memos are inserted with this rank, and the next
	 * load's renumbering breaks the tie.
	 */
	int maxRank;
	/**
	 * Calendar-style fields, so month is zero-based as passed to Calendar.set; a day of 0 makes
	 * loadMemos skip calendar events.
	 */
	int year, month, day;
	/**
	 * Guards openDb and closeDb so nested calls neither reopen nor double-close the helper.
	 */
	boolean dbOpen = false;
	/**
	 * Parallel to memos by position; loadMemos reallocates both arrays, all false, on each load.
	 */
	private boolean[] checked = null;
	private boolean[] selected = null;
	private int selectedPosition = -1;

	/**
	 * Parent id whose children are listed; 1 is the top level, matching the parent value
	 * loadTreeRange treats as top-level.
	 */
	int listType = 1;
	
	private Uri calendarsUri = null;
	private Uri eventsUri = null;
	
	/**
	 * Two projections because the calendar display-name column differs below SDK 15;
	 * initCalendarUris picks one.
	 */
	String[] calendarProjection = new String[] { "_id", "displayName" };
	String[] calendarProjectionNew = new String[] { "_id", "calendar_displayName" };
	String[] eventProjection = new String[] { "_id", "calendar_id", "dtstart", "dtend", "title", "description", "eventLocation", "deleted" };
	String[] eventIdProjection = new String[] { "_id", "calendar_id", "dtstart" };
	
	private int calendarIdIndex, calendarNameIndex;
	private int eventIdIndex, eventCalendarIdIndex, titleIndex, descriptionIndex, locationIndex, startIndex, endIndex;
	/**
	 * Static, so every instance shares it; loadCalendarIds fills it with enabled ids only, and
	 * only the first calendarCount entries are valid.
	 */
	private static int[] calendarIds;
	private static int calendarCount = 0;
	/**
	 * Shared by queryEventsOnDay, which moves it forward a day and back again so it ends on the
	 * requested day.
	 */
	private Calendar calendar;
	
	/**
	 * Scratch rows filled by loadTreeRange or loadChildIds and walked by collectChildIds;
	 * parentIds entries are zeroed as rows are collected.
	 */
	private int[] pids, parentIds, modes, states;
	/**
	 * Output of the tree walks: root ids followed by their descendants; only the first
	 * affectedCount entries are meaningful.
	 */
	public int[] affectedIds;
	public int affectedCount;
	private int cidIndex, enabledIndex;
	
	// constructor
	public MemoStore(Context c) {
		// Opens the database, queries only to learn the column indexes, closes it, then sets up
		// calendars before setDate performs the real load.
		context = c;

		// Create database
		dbHelper = new MemoDatabase(context);
		openDb();

		memos = new ArrayList<MemoItem>();

		// Load today
		final Calendar c1 = Calendar.getInstance();
		// These locals shadow the fields; setDate at the end stores them into the fields.
		int year = c1.get(Calendar.YEAR);
		int month = c1.get(Calendar.MONTH);
		int day = c1.get(Calendar.DAY_OF_MONTH);
		dateKey = ThemeApplier.formatDate(year, month, day);
		listType = 1;
		Cursor cursor = dbHelper.queryMemosByParentAndDay(listType, dateKey);

		// Initialize location
		idIndex = cursor.getColumnIndex("_id");
		ppidIndex = cursor.getColumnIndex("ppid");
		pidIndex = cursor.getColumnIndex("pid");
		stateIndex = cursor.getColumnIndex("state");
		modeIndex = cursor.getColumnIndex("mode");
		apdayIndex = cursor.getColumnIndex("apday");
		memoIndex = cursor.getColumnIndex("memo");
		rankIndex = cursor.getColumnIndex("rank");
		colorIndex = cursor.getColumnIndex("color");
		
		cursor.close();
		closeDb();
		// Must run before setDate so the first load can already merge calendar events for the day.
		initCalendarUris();
		setDate(year, month, day);
	}
	public MemoStore(Context c, int y, int m, int d) {
		// Same setup as the other constructor, but for the given year, zero-based month and day.
		context = c;

		// Create database
		dbHelper = new MemoDatabase(context);
		openDb();

		memos = new ArrayList<MemoItem>();

		dateKey = ThemeApplier.formatDate(y, m, d);
		listType = 1;
		Cursor cursor = dbHelper.queryMemosByParentAndDay(listType, dateKey);

		// Initialize location
		idIndex = cursor.getColumnIndex("_id");
		ppidIndex = cursor.getColumnIndex("ppid");
		pidIndex = cursor.getColumnIndex("pid");
		stateIndex = cursor.getColumnIndex("state");
		modeIndex = cursor.getColumnIndex("mode");
		apdayIndex = cursor.getColumnIndex("apday");
		memoIndex = cursor.getColumnIndex("memo");
		rankIndex = cursor.getColumnIndex("rank");
		colorIndex = cursor.getColumnIndex("color");
		
		cursor.close();
		closeDb();
		initCalendarUris();
		setDate(y, m, d);
	}

	/**
	 * Mode picks the query: 0 children of listType on dateKey, 1 the same sorted, 5 before the
	 * day, 6 on the day, 7 after the day; any other mode closes the database and returns with the
	 * list unchanged. Synchronized on memos, as loadCalendarIds is.
	 */
	private void loadMemos(int mode) {
		synchronized (memos) {
			// Query
			openDb();
			Cursor cursor;
			if (mode == 0) cursor = dbHelper.queryMemosByParentAndDay(listType, dateKey);
			else if (mode == 1) cursor = dbHelper.queryMemosByParentAndDaySorted(listType, dateKey);
			else if (mode == 5) cursor = dbHelper.queryMemosBeforeDay(dateKey);
			else if (mode == 6) cursor = dbHelper.queryMemosOnDay(dateKey);
			else if (mode == 7) cursor = dbHelper.queryMemosAfterDay(dateKey);
			else {
				closeDb();
				return;
			}
			// With zero rows the loop below does not run, so the unchecked move result is
			// harmless.
			cursor.moveToFirst();
			int count = cursor.getCount();
	
			// Add items to list, renumbering
			memos.clear();
			// j holds the previous row's rank; a row whose rank is not above it gets j+1, written
			// back, so ranks strictly increase in cursor order. Example ranks 0,0,3,2 become
			// 0,1,3,4, and maxRank ends at 4.
			int j = -1;
			int maxRank = 0; 
			for (int i = 0; i < count; ++i) {
				int rank = cursor.getInt(rankIndex);
				if (j>=rank) {
					rank = j + 1;
					int pid = cursor.getInt(pidIndex);
					dbHelper.updateRank(pid, rank);
				}
				if (maxRank < rank) maxRank = rank;
				MemoItem item = new MemoItem(
						cursor.getLong(idIndex),
						cursor.getInt(pidIndex),
						cursor.getInt(ppidIndex),
						rank,
						cursor.getInt(colorIndex),
						cursor.getInt(stateIndex),
						cursor.getInt(modeIndex),
						cursor.getString(apdayIndex),
						cursor.getString(memoIndex)); 
				memos.add(item);
				// Stops at the last row; j is only updated when another row follows.
				if (!cursor.moveToNext()) break;
				j = rank;
			}
			this.maxRank = maxRank;
			cursor.close();
			closeDb();
			// For each enabled calendar, mode 5 takes events before the day, mode 7 events after
			// it, and every other mode events on the day itself.
			if (day != 0) {
				// Load calendar items
				int i, eventCount;
				for (i = 0; i<calendarCount; ++i) {
					Cursor csr;
					int calendarId = calendarIds[i];
					if (mode == 5) {
						csr = queryEventsBefore(calendarId, year, month, day);
					}
					else if (mode == 7) {
						csr = queryEventsFrom(calendarId, year, month, day);
					}
					else {
						csr = queryEventsOnDay(calendarId, year, month, day);
					}
					if (csr != null) {
						eventCount = csr.getCount();
						int k;
						for (k = 0; k<eventCount; ++k) {
							if (!csr.moveToPosition(k)) break;
							String title = csr.getString(titleIndex);
							String location = csr.getString(locationIndex);
							String description = csr.getString(descriptionIndex);
							// Location and description, when present, are appended to the title on
							// separate lines to form the display text.
							if (location != null) title = title + "\n" + location;
							if (description != null) title = title + "\n" + description;
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							// The event start is formatted in the default time zone as yyyy-MM-dd,
							// the same shape as memo day keys.
							String start = sdf.format(new Date(csr.getLong(startIndex)));
							// type 2: calendar event
							MemoItem memoItem = new MemoItem(1000, 1000000, 1, 999, 1, 2, 3, start, title, 2, csr.getInt(eventCalendarIdIndex), csr.getInt(eventIdIndex), csr.getInt(startIndex));
							memos.add(memoItem);
						}
						csr.close();
					}
				}
			}
			// checked and selected cover the whole list, events included, and the selection is
			// cleared because positions may have shifted.
			int count2 = memos.size();
			checked = new boolean[count2];
			selected = new boolean[count2];
			selectedPosition = -1;
		}
	}

	/**
	 * Deletes through the provider by appending the event id to the events URI; it does nothing
	 * when no calendar provider was found.
	 */
	private void deleteEvent(int eid) {
		if (eventsUri != null) {
			Uri uri = Uri.withAppendedPath(eventsUri, "" + eid);
			context.getContentResolver().delete(uri, null, null);					
		}
	}
	
	/**
	 * Overwrites title, location and description of the event with this id; the memo list is not
	 * reloaded.
	 */
	private void updateEvent(long eid, String title, String location, String description){
		if(eventsUri != null){
			ContentValues values = new ContentValues();
			values.put(Events.TITLE, title);
			values.put(Events.EVENT_LOCATION, location);
			values.put(Events.DESCRIPTION, description);
			Uri uri = Uri.withAppendedPath(eventsUri, Long.toString(eid));
			context.getContentResolver().update(uri, values, null, null);
		}
	}
	
	//get all events of month in calendars.
	private Cursor queryEventsOfMonth(int year, int month){
		// Range is local midnight on day 1 up to, but not including, day 1 of the next month;
		// Calendar.add rolls month 11 into the next year. Events from every calendar come back,
		// and the caller filters by enabled ids.
		if(eventsUri == null){
			return null;
		}else{
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			String timeFrom = ""+calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
			String timeEnd = ""+calendar.getTimeInMillis();
			String selection = "dtstart >= " + timeFrom + " and dtstart < " + timeEnd + " and deleted=0";
			Cursor cr = context.getContentResolver().query(eventsUri, eventProjection, selection, null, null);
			return cr;
		}
	}

	/**
	 * Sets both start and end to 09:00 local time on the target day, without reloading the list.
	 */
	private void moveEventToDate(int eid, int year, int month, int day) {
		if (eventsUri != null) {
			Calendar c1 = Calendar.getInstance();
			c1.set(year, month, day, 9, 0, 0);
			long time = c1.getTimeInMillis();
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, time);
			values.put(Events.DTEND, time);
			Uri uri = Uri.withAppendedPath(eventsUri, "" + eid);
			context
					.getContentResolver()
					.update(uri, values, null, null);
			
		}
		
	}
	
	/**
	 * Opens only when not already open, so methods that call each other can each call openDb.
	 */
	private void openDb() {
		if (!dbOpen) {
			dbHelper.open();
			dbOpen = true;
		}
	}

	public void closeDb() {
		if (dbOpen) {
			dbHelper.close();
			dbOpen = false;
		}
	}

	/**
	 * Chooses the provider authority by SDK level, then queries the calendars table; a null cursor
	 * clears both URIs so every calendar feature turns into a no-op. The events query for
	 * calendar_id=1 is used only to resolve event column indexes. Enabled calendar ids come from
	 * the memo database via loadCalendarIds, not from the provider.
	 */
	private void initCalendarUris(){
		calendar = Calendar.getInstance();
		if(android.os.Build.VERSION.SDK_INT >= 8){
			try{
				calendarsUri = Uri.parse("content://com.android.calendar/calendars");
				eventsUri = Uri.parse("content://com.android.calendar/events");
				if(calendarsUri == null || eventsUri == null) return;
			}catch(Exception e){
				calendarsUri = null;
				eventsUri = null;
				calendarCount = 0;
				calendar = Calendar.getInstance(); 
				return;
			}
		}else{
			try{
				calendarsUri = Uri.parse("content://calendar/calendars");
				eventsUri = Uri.parse("content://calendar/events");
				if(calendarsUri == null || eventsUri == null) return;
			}catch(Exception e){
				calendarsUri = null;
				eventsUri = null;
				calendarCount = 0;
				calendar = Calendar.getInstance();
				return;
			}
		}

		Cursor cr;
		if(Build.VERSION.SDK_INT < 15){
			cr = context.getContentResolver().query(calendarsUri, calendarProjection, null, null, null);
		}
		else{
			cr = context.getContentResolver().query(calendarsUri, calendarProjectionNew, null, null, null);
		}
		if(cr == null){
			calendarsUri = null;
			eventsUri = null;
			calendarCount = 0;
		}
		else{
			if(Build.VERSION.SDK_INT < 15){
				calendarIdIndex = cr.getColumnIndex(calendarProjection[0]);
				calendarNameIndex = cr.getColumnIndex(calendarProjection[1]);			
			}
			else{
				calendarIdIndex = cr.getColumnIndex(calendarProjectionNew[0]);
				calendarNameIndex = cr.getColumnIndex(calendarProjectionNew[1]);
			}
			cr.close();
			cr = context.getContentResolver().query(eventsUri, eventProjection, "calendar_id=1", null, null);
			if(calendarsUri == null || eventsUri == null){
				calendarsUri = null;
				eventsUri = null;
				calendarCount = 0;
				return;
			}
			eventIdIndex = cr.getColumnIndex(eventProjection[0]);
			eventCalendarIdIndex = cr.getColumnIndex(eventProjection[1]);
			startIndex = cr.getColumnIndex(eventProjection[2]);
			endIndex = cr.getColumnIndex(eventProjection[3]);
			titleIndex = cr.getColumnIndex(eventProjection[4]);
			descriptionIndex = cr.getColumnIndex(eventProjection[5]);
			locationIndex = cr.getColumnIndex(eventProjection[6]);
			cr.close();
			loadCalendarIds();
			calendar = Calendar.getInstance();
		}
	}

	/**
	 * Keeps the other state bits, such as the alarm bit, and sets the status to 2: state 0x101
	 * becomes 0x102.
	 */
	public void markOpenAt(int position) {
		openDb();
		MemoItem item = memos.get(position);
		// status bits (mask 3) set to 2
		int newState = (item.state & ~3) | 2;
		dbHelper.updateMemoState(item.id, newState);
		closeDb();
		// Reloading may reorder the list, so positions the caller holds can be stale afterwards.
		loadMemos(0);
	}

	public int getSize() {
		return memos.size();
	}

	public int fillDisplayItems(Context context,
			int yearNow, int monthNow, int dayNow, int lines,
			int maxLen, int offset, String[] lineText, int[] strikeVisibility,
			int[] nodeImageId, int[] alarmImageId, int[] checkResId) {
		setDate(yearNow, monthNow, dayNow);
		int count = memos.size();
		// An offset at or past the end yields 0 filled lines instead of a negative count.
		if (count<=offset) count = 0; else count -= offset;
		if (count>lines) count = lines;
		int i;
		// Every row is reset first, so rows past count show blank text and no icons.
		for (i = 0; i<lines; ++i) {
			lineText[i] = " ";
			strikeVisibility[i] = View.GONE;
			nodeImageId[i] = 0;
			checkResId[i] = 0;
			alarmImageId[i] = 0;
		}
		for (i = 0; i<count; ++i) {
			MemoItem item = memos.get(offset+i);
			if (item.type == 1) {
				// regular memo lines
				int state = item.state;
				// The strike shows only when the status bits are 1.
				if ((state&3)==1) {
					strikeVisibility[i] = View.VISIBLE;
				}
				String text = "";
				if ((state&0x100)==0x100) {
					alarmImageId[i] = R.drawable.memo_alarm;
					// The five leading spaces leave room for the alarm icon and count toward
					// maxLen in the truncation below.
					text = "     ";
				}
				text = text + item.text;
				if (text.length()>maxLen) text = text.substring(0, maxLen);
				lineText[i] = text;
				// Mode 2 gets the leaf icon and mode 1 the middle-node icon; other modes get no
				// node icon.
				if (item.mode==2) nodeImageId[i] = R.drawable.leaf_node;
				else if (item.mode==1) nodeImageId[i] = R.drawable.mid_node;
			} else {
				// Calendar event items
				String text = item.text;
				if (text.length()>maxLen) text = text.substring(0, maxLen);
				lineText[i] = text;
				nodeImageId[i] = R.drawable.gcalendar_mgmt;
				// For events the item's color value fills the check resource slot.
				checkResId[i] = item.color;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns 0 when there is no events URI. startMillis is the start in milliseconds; the event is
	 * all-day with start equal to end.
	 */
	public long insertEvent(String title, String eventLocation, String description, long calendarId, long startMillis) {
		if(eventsUri == null){
			return 0;
			}
		ContentValues values = new ContentValues();
		// The calendar id is stored as a string value.
		values.put(Events.CALENDAR_ID, "" + calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DESCRIPTION, description);
		values.put(Events.EVENT_LOCATION, eventLocation);
		values.put(Events.DTSTART, startMillis);
		values.put(Events.DTEND, startMillis);
		values.put(Events.ALL_DAY, 1);
		values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = context.getContentResolver().insert(eventsUri, values);
		// The new event id is read from the last path segment of the URI the provider returns.
		long id = Long.parseLong(uri.getLastPathSegment());
		
		return id;
	}

	public MemoItem getMemo(int position) {
		return memos.get(position);
	}

	/**
	 * Re-runs the unsorted level query because from and to are positions in that cursor's order.
	 * Each row between them takes its neighbour's rank and the moved row takes the target's rank.
	 * Example: ranks 10,20,30,40, moving 1 to 3: row 2 gets 20, row 3 gets 30, the moved row gets
	 * 40. When from equals to, the moved row keeps its own rank.
	 */
	public void moveMemo(int from, int to) {
		openDb();
		Cursor cursor = dbHelper.queryMemosByParentAndDay(listType, dateKey);
		// Get the item we're moving
		cursor.moveToPosition(from);
		int onRank = cursor.getInt(rankIndex);
		int pid = cursor.getInt(pidIndex);
		cursor.moveToPosition(to);
		int toRank = cursor.getInt(rankIndex);
		// Shift the items in between by one rank, then place the moved item
		if (from < to) {
			++from;
			int preRank = onRank;
			while (from<=to) {
				cursor.moveToPosition(from);
				onRank = cursor.getInt(rankIndex);
				int shiftedPid = cursor.getInt(pidIndex);
				dbHelper.updateRank(shiftedPid, preRank);
				preRank = onRank;
				++from;
			}
			dbHelper.updateRank(pid, toRank);				
		} else {
			--from;
			int preRank = onRank;
			while (from>=to) {
				cursor.moveToPosition(from);
				onRank = cursor.getInt(rankIndex);
				int shiftedPid = cursor.getInt(pidIndex);
				dbHelper.updateRank(shiftedPid, preRank);
				preRank = onRank;
				--from;
			}
			dbHelper.updateRank(pid, toRank);				
		}
		cursor.close();
		closeDb();
		loadMemos(0);
	}

	/**
	 * Always resets the level to the top level (1) and reloads with mode 0.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year; this.month = month; this.day = day;
		dateKey = ThemeApplier.formatDate(year, month, day);
		listType = 1;
		loadMemos(0);
	}

	/**
	 * Nothing is reloaded here; callers must reload or call setDate to see the change.
	 */
	public void updateDate(int position, int yearRecv, int monthRecv, int dayRecv) {
		MemoItem item = memos.get(position);
		if (item.type == 1) {
			int pid = item.pid;
			String dateVal;
			// A day of 0 stores this fixed key, which sorts after any real yyyy-MM-dd day.
			if (dayRecv==0) dateVal = "9999-12-31";
			else {
				final Calendar c1 = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setCalendar(c1);
				c1.set(yearRecv, monthRecv, dayRecv);
				dateVal = sdf.format(c1.getTime());
			}
			// Find all children.
			loadChildIds(pid, item.apday);
			openDb();
			int count = affectedCount;
			int i;
			for (i = 0; i<count; ++i) {
				int pid2 = affectedIds[i];
				dbHelper.updateDay(pid2, dateVal);
			}
			closeDb();
		} else if (item.type == 2) {
			moveEventToDate(item.linkedEventId, yearRecv, monthRecv, dayRecv);
		}
	}

	/**
	 * dayCell is indexed by startWeekday plus day of month, so it needs at least
	 * startWeekday+lastDay+1 entries. Memos between day 1 and the last day are added first, then
	 * events from enabled calendars.
	 */
	public void fillMonthCells(int year, int month, int startWeekday, MonthCalendar.DayCell[] dayCell) {
		// Highlight days with memos
		openDb();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar c = Calendar.getInstance();
		c.set(year, month, 1);
		String firstDate = sdf.format(c.getTime());
		c.add(Calendar.MONTH, 1);
		// Adding a month and subtracting a day gives the last day of the month, such as day 30 for
		// a 30-day month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		String lastDate = sdf.format(c.getTime());
		Cursor cursor = dbHelper.queryMemosBetweenDays(firstDate, lastDate);
		if (cursor.moveToFirst()) {
			do {
				// The day number is read from characters 8 to 10 of the stored day key, which fits
				// the yyyy-MM-dd shape.
				int dayMemo = Integer.parseInt(cursor.getString(apdayIndex).substring(8, 10));
				dayCell[startWeekday+dayMemo].memoTitles.add(cursor.getString(memoIndex));
				dayCell[startWeekday+dayMemo].setHasMemos(true);
				// memoColors receives the memo color for memos and 1 for events.
				dayCell[startWeekday+dayMemo].memoColors.add(cursor.getInt(colorIndex));
			} while (cursor.moveToNext());
		}
		cursor.close();
		closeDb();
		// Highlight days with appointments
		if(calendarsUri != null && eventsUri != null){
			Cursor csr = queryEventsOfMonth(year, month);
			if(csr.moveToFirst()){
				do{
					int cid = csr.getInt(eventCalendarIdIndex);
					// An event is shown only when its calendar id is among the enabled ids; break
					// stops a duplicate entry.
					for(int i=0; i<calendarCount; i++){
						if(calendarIds[i] == cid){
							long startTime = csr.getLong(startIndex);
							c.setTimeInMillis(startTime);
							int dayA = c.get(Calendar.DAY_OF_MONTH);
							dayCell[startWeekday+dayA].setHasMemos(true);

							String title = csr.getString(titleIndex);
							String location = csr.getString(locationIndex);
							String description = csr.getString(descriptionIndex);
							if (location != null) title = title + "\n" + location;
							if (description != null) title = title + "\n" + description;
							dayCell[startWeekday+dayA].memoTitles.add(title);
							dayCell[startWeekday+dayA].memoColors.add(1);
							break;
						}
					}
				}while(csr.moveToNext());
			}
			csr.close();
		}
	}

	/**
	 * Only memos (type 1) are changed; color and text are written by id, and the list is not
	 * reloaded.
	 */
	public void updateMemoText(int position, String text, int color) {
		MemoItem item = memos.get(position);
		if (item.type == 1) {
			long id = item.id;
			openDb();
			dbHelper.updateMemoColorAndText(id, color, text);
			closeDb();
		}
	}

	/**
	 * Only type 2 items are changed, through the provider using the linked event id.
	 */
	public void updateEventText(int position, String title, String location, String description) {
		MemoItem item = memos.get(position);
		if (item.type == 2) {
			updateEvent(item.linkedEventId, title, location, description);
		}
	}

	/**
	 * Walks the in-memory list only, so descendants not in the current load are unaffected. A
	 * child recurses only when its checked value actually changed and it is a parent (mode 1); the
	 * change test stops repeat visits.
	 */
	public void setDescendantsChecked(int pid, boolean checkedRecv) {
		int count = memos.size();
		int i;
		for (i = 0; i<count; ++i) {
			MemoItem item = memos.get(i);
			if (item.ppid != pid) continue;
			if (checked[i] != checkedRecv) {
				checked[i] = checkedRecv;
				int pid2 = item.pid;
				if (item.mode == 1) {
					setDescendantsChecked(pid2, checkedRecv);
				}
			}
		}
	}

	public void saveMemo(String text, int color) {
		openDb();
		// The id comes from current milliseconds minus a fixed offset, divided by 1000 and cast to
		// int.
		long currentTime = (System.currentTimeMillis() - 1261440000) / 1000;
		int state = 2;
		int mode = 2;
		// Inserted as status 2 and mode 2 under listType on dateKey at maxRank; nothing is
		// reloaded here.
		dbHelper.insertMemo((int) currentTime, listType, maxRank, color, dateKey, state, mode, text);
		closeDb();
	}
	/**
	 * Does not open the database itself, so the caller must have it open, as syncToday does. It
	 * picks top-level rows (parent 1) with status 2 in the day range and appends each one's
	 * descendants after it.
	 */
	void loadTreeRange(String fromDate, String toDate) {
		Cursor c = dbHelper.queryMemosBetweenDays(fromDate, toDate);
		int count = c.getCount();
		pids = new int[count];
		parentIds = new int[count];
		modes = new int[count];
		states = new int[count];
		c.moveToFirst();
		int i;
		for (i = 0; i<count; ++i) {
			pids[i] = c.getInt(c.getColumnIndex("pid"));
			parentIds[i] = c.getInt(c.getColumnIndex("ppid"));
			modes[i] = c.getInt(c.getColumnIndex("mode"));
			states[i] = c.getInt(c.getColumnIndex("state"));
			c.moveToNext();
		}
		c.close();
		affectedIds = new int[count];
		affectedCount = 0;
		// collect all the children
		for (i = 0; i<count; ++i) {
			// top-level items (parent 1) whose status bits are 2
			if ((states[i]&3)!=2
				|| parentIds[i]!=1) continue;
			affectedIds[affectedCount++] = pids[i];
			collectChildIds(pids[i], count);
		}
	}
	public void addEvent(String title, String location, String description, long id) {
		// The event goes on the store's current date at 09:00; the id argument is used as the
		// calendar id.
		final Calendar c1 = Calendar.getInstance();
		c1.set(year, month, day, 9, 0, 0);
		long start = c1.getTimeInMillis();
		insertEvent(title, location, description, id, start);
	}
	
	/**
	 * On a match writes title, location and description into s[0..2], so s needs at least three
	 * slots; returns false when the event is missing or no provider exists.
	 */
	public boolean readEvent(int calendarId, int eventId, String[] s){
		if(eventsUri == null) return false;
		String selection = "calendar_id=" + calendarId + " and _id=" + eventId + " and deleted=0";
		Cursor cr = context.getContentResolver().query(eventsUri, eventProjection, selection, null, null);
		if(cr.moveToFirst()){
			int i=0;
			s[i] = cr.getString(titleIndex);
			s[i+1] = cr.getString(locationIndex);
			s[i+2] = cr.getString(descriptionIndex);
			cr.close();
			return true;
		}else{
			cr.close();
			return false;
		}
	}

	/**
	 * Range is local midnight of the day up to the next midnight; the shared calendar is moved
	 * back a day afterwards so it stays on the requested day.
	 */
	public Cursor queryEventsOnDay(int id, int year, int month, int day){
		if(calendarsUri == null || eventsUri == null){
			return null;
		}else{
			calendar.set(year, month, day, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long startDateTimeMilliSeconds = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, 1);
			long endDateTimeMilliSeconds = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, -1);
			String selection = "calendar_id= " + id + " and dtstart >= " + startDateTimeMilliSeconds + " and dtstart < " + endDateTimeMilliSeconds + " and deleted=0";
			Cursor cr = context.getContentResolver().query(eventsUri, eventProjection, selection, null, null);
			
			return cr;
		}
	}

	public void reload() {
		// Re-load memos. Use this when changes have been made, but not to setDate().
		loadMemos(0);
	}
	
	/**
	 * Shows the children of the given parent id on the current day.
	 */
	public void setLevel(int val) {
		listType = val;
		loadMemos(0);		
	}
	public void setSelectedAt(int i, boolean v) {
		selected[i] = v;
	}
	/**
	 * With to of -1 the memo moves up under its grandparent, unless it is already top-level or
	 * getParentId returns -1. Otherwise the memo becomes a child of the item at to, which is
	 * marked as a parent.
	 */
	public void reparentMemo(int from, int to) {
		openDb();
		if (to==-1) {
			MemoItem item = memos.get(from);
			int ppid = item.ppid;
			int pid = item.pid;
			if (ppid!=1) {
				int grandppid = dbHelper.getParentId(ppid);
				if (grandppid!=-1) {
					// Move this node up under its grandparent.
					dbHelper.updateParentId(pid, grandppid);
				}
			}
		} else {
			int pid = memos.get(from).pid;
			int pid2 = memos.get(to).pid;
			dbHelper.updateParentId(pid, pid2);
			// markAsParent closes the database and reloads itself, so the closeDb below does
			// nothing because of the dbOpen flag.
			markAsParent(to);
		}
		closeDb();
		loadMemos(0);		
	}
	/**
	 * Loads memos before the day; events come from a fixed lower bound up to that day.
	 */
	public void loadBeforeDay(int year, int month, int day) {
		this.year = year; this.month = month; this.day = day;
		dateKey = ThemeApplier.formatDate(year, month, day);
		listType = 1;
		loadMemos(5);
	}
	
	public Cursor queryEventsBefore(int id, int year, int month, int day){
		if(calendarsUri == null || eventsUri == null){
			return null;
		}else{
			Calendar c = Calendar.getInstance();
			c.set(2012, 1, 1, 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			long startDateTimeMilliSeconds = c.getTimeInMillis();
			c.set(year, month, day, 0, 0, 0);
			long endDateTimeMilliSeconds = c.getTimeInMillis();
			String selection = "calendar_id=" + id + " and dtstart >= " + startDateTimeMilliSeconds + " and dtstart < " + endDateTimeMilliSeconds + " and deleted=0";
			// The lower bound is a fixed instant, the upper bound the day's local midnight;
			// results are newest first.
			Cursor cr = context.getContentResolver().query(eventsUri, eventProjection, selection, null, "dtstart desc");
			
			return cr;
		}
	}

	/**
	 * Loads in sorted order, writes ranks 0..n-1 by list position, then reloads in the normal
	 * order.
	 */
	public void renumberAll() {
		loadMemos(1);
		int count = memos.size();
		openDb();
		int i;
		for (i = 0; i<count; ++i) {
			int pid = memos.get(i).pid;
			dbHelper.updateRank(pid, i);
		}
		closeDb();
		loadMemos(0);
	}
	/**
	 * Duplicates a memo's text and color onto the current day and level as a new status 2 leaf;
	 * events are not copied, and nothing is reloaded.
	 */
	public void copyMemo(int position) {
		MemoItem item = memos.get(position);
		String text = item.text;
		if (item.type==1) {
			openDb();
			long time = (System.currentTimeMillis() - 1261440000) / 1000;
			int mode = 2;
			int state = 2;
			dbHelper.insertMemo((int)time, listType, maxRank, item.color, dateKey, state,
				mode, text);
			closeDb();
		}
		
	}
	/**
	 * Depth-first walk over the scratch rows: each row whose parent matches is appended, its
	 * parent entry is zeroed so it cannot be collected again, and parents (mode 1) are descended
	 * into.
	 */
	void collectChildIds(int parentId, int count) {
		int i;
		for (i = 0; i<count; ++i) {
			if (parentIds[i]==parentId) {
				affectedIds[affectedCount++] = pids[i];
				int pid = pids[i];
				parentIds[i] = 0;
				if (modes[i]==1) {
					collectChildIds(pid, count);
				}
			}
		}		
	}
	public void loadAllOnDay(int year, int month, int day) {
		this.year = year; this.month = month; this.day = day;
		dateKey = ThemeApplier.formatDate(year, month, day);
		listType = 1;
		loadMemos(6);
	}
	/**
	 * Covers events from the next day's local midnight with no upper limit.
	 */
	public Cursor queryEventsFrom(int id, int year, int month, int day){
		if(calendarsUri == null || eventsUri == null){
			return null;
		}else{
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DATE, 1);
			long startDateTimeMilliSeconds = c.getTimeInMillis();
			long endDateTimeMilliSeconds = Long.MAX_VALUE; //search events in future, with no fixed end.
			String selection = "calendar_id=" + id + " and dtstart >= " + startDateTimeMilliSeconds + " and dtstart <= " + endDateTimeMilliSeconds + " and deleted=0";
			Cursor cr = context.getContentResolver().query(eventsUri, eventProjection, selection, null, null);
			
			return cr;
		}
	}
	/**
	 * When the stored last day differs from today and the transfer mode is 1, every open top-level
	 * tree in the range from the last day to today is moved to today; today is stored as the last
	 * day either way, so this runs once per day.
	 */
	void syncToday() {
		final Calendar c1 = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setCalendar(c1);
		String today = sdf.format(c1.getTime());
		openDb();
		String lastDay = dbHelper.getLastDay();
		if (!today.equals(lastDay)) {
			// Get tran mode
			int tran = dbHelper.getTran();
			if (tran==1) {
				// Run transfer
				loadTreeRange(lastDay, today);
				int count = affectedCount;
				int i;
				for (i = 0; i<count; ++i) {
					int pid = affectedIds[i];
					dbHelper.updateDay(pid, today);
				}
			}
			// Set the db
			dbHelper.setLastDay(today);
		}
		closeDb();
	}
	/**
	 * Memos are deleted by pid and their alarm removed; events are deleted through the provider.
	 * The list is not reloaded.
	 */
	public void deleteMemo(int position) {
		MemoItem item = memos.get(position);
		if (item.type == 1) {
			openDb();
			int pid = item.pid;
			dbHelper.deleteMemo(pid);
			ThemeApplier.removeMemoAlarm(context, pid);
			closeDb();
		} else if (item.type == 2) {
			deleteEvent(item.linkedEventId);
		}
	}
	public void loadAfterDay(int year, int month, int day) {
		this.year = year; this.month = month; this.day = day;
		dateKey = ThemeApplier.formatDate(year, month, day);
		listType = 1;
		loadMemos(7);
	}
	public void clearChecked() {
		int count = memos.size();
		int i;
		for (i = 0; i<count; ++i) {
			checked[i] = false;
		}
	}
	/**
	 * Queries children of pid on the current day; with none, pid becomes a leaf (mode 2) and the
	 * list reloads.
	 */
	public void markLeafIfEmpty(int pid) {
		openDb();
		Cursor cursor = dbHelper.queryMemosByParentAndDay(pid, dateKey);
		int count = cursor.getCount();
		if (count==0) {
			// No children on this day: mark the node as a leaf.
			dbHelper.updateMode(pid, 2);
			cursor.close();
			closeDb();
			loadMemos(0);
		} else {
			cursor.close();
			closeDb();
		}
	}
	public int getSelectedPosition() {
		return selectedPosition;
	}
	/**
	 * Reads the state from the database by pid with the constructor's stateIndex, sets the status
	 * bits to 1 keeping other bits, and reloads only when the memo exists.
	 */
	public void markDone(int pid) {
		openDb();
		Cursor c = dbHelper.queryMemoByPid(pid);
		int count = c.getCount();
		if (count>0) {
			c.moveToFirst();
			int state = c.getInt(stateIndex);
			int newState = (state&~3)|1;
			dbHelper.updateState(pid, newState);
			c.close();
			closeDb();
			loadMemos(0);
		} else {
			c.close();
			closeDb();
		}
	}
	public String getDateKey() {
		return dateKey;
	}
	/**
	 * Same flow as markDone but sets the status bits to 2.
	 */
	public void markOpen(int pid) {
		openDb();
		Cursor c = dbHelper.queryMemoByPid(pid);
		int count = c.getCount();
		if (count>0) {
			c.moveToFirst();
			// New state is open.
			int state = c.getInt(stateIndex);
			int newState = (state&~3)|2;
			dbHelper.updateState(pid, newState);
			c.close();
			closeDb();
			loadMemos(0);
		} else {
			c.close();
			closeDb();
		}
	}
	/**
	 * Synchronized on memos like loadMemos, so a load never reads a half-built id array. The array
	 * is sized to all rows but only enabled ids are stored.
	 */
	public void loadCalendarIds() {
		synchronized (memos) {
			openDb();
			Cursor cursor = dbHelper.queryCalendars();
			cidIndex = cursor.getColumnIndex("cid");
			enabledIndex = cursor.getColumnIndex("enabled");
			int count = cursor.getCount();
			calendarCount = 0;
			calendarIds = new int[count];
			int i;
			for (i = 0; i<count; ++i) {
				cursor.moveToPosition(i);
				int enabled = cursor.getInt(enabledIndex);
				if(enabled == 0) { continue; }
				int id = cursor.getInt(cidIndex);
				calendarIds[calendarCount++] = id;
			}
			cursor.close();
			closeDb();
		}
	}
	// Functions that fill the master lists with desired query contents.

	void loadChildIds(int pid1, String apday) {
		openDb();
		Cursor c = dbHelper.queryMemosOnDayByRank(apday);
		int count = c.getCount();
		pids = new int[count];
		parentIds = new int[count];
		modes = new int[count];
		c.moveToFirst();
		int i;
		for (i = 0; i<count; ++i) {
			pids[i] = c.getInt(c.getColumnIndex("pid"));
			parentIds[i] = c.getInt(c.getColumnIndex("ppid"));
			modes[i] = c.getInt(c.getColumnIndex("mode"));
			c.moveToNext();
		}
		c.close();
		closeDb();
		affectedIds = new int[count];
		affectedCount = 0;
		affectedIds[affectedCount++] = pid1;
		// collect all the children
		collectChildIds(pid1, count);
	}

	/**
	 * Returns as soon as one child has status 2, so later children are not read.
	 */
	public int getCompletionState(int pid) {
		openDb();
		Cursor c = dbHelper.queryMemosByParent(pid);
		// 2: no children, 0: some child has status 2, 1: otherwise
		int count = c.getCount();
		if (count==0) {
			c.close();
			closeDb();
			return 2;
		}
		c.moveToFirst();
		int i;
		for (i = 0; i<count; ++i) {
			int state = c.getInt(c.getColumnIndex("state"));
			int status = state&3;
			if (status==2) {
				c.close();
				closeDb();
				return 0;
			}
			c.moveToNext();
		}
		c.close();
		closeDb();
		return 1;
	}

	/**
	 * Positions index the arrays sized at the last load; they are valid only until the next
	 * reload.
	 */
	public boolean isChecked(int position) {
		return checked[position];
	}
	public void toggleChecked(int position) {
		checked[position] = !checked[position];
	}
	public void setSelectedPosition(int position) {
		selectedPosition = position;		
	}
	public boolean isSelected(int position) {
		return selected[position];
	}
	public void toggleSelected(int position) {
		selected[position] = !selected[position];		
	}
	public long getId(int position) {
		return memos.get(position).id;
	}
	public int getPid(int position) {
		return memos.get(position).pid; 
	}
	public int getRank(int position) {
		return memos.get(position).rank; 
	}
	public int getState(int position) {
		return memos.get(position).state;
	}
	public int getMode(int position) {
		return memos.get(position).mode;
	}
	public int getType(int position) {
		return memos.get(position).type;
	}
	public int getColor(int position) {
		return memos.get(position).color;
	}
	public int getCid(int position) {
		return memos.get(position).cid;
	}
	public int getLinkedEventId(int position) {
		return memos.get(position).linkedEventId;
	}
	public String getMemoText(int position) {
		return memos.get(position).text;
	}

	/**
	 * Sets mode 1 by row id and reloads the list.
	 */
	public void markAsParent(int position) {
		openDb();
		long id = memos.get(position).id;
		dbHelper.updateMemoMode(id, 1);
		closeDb();
		loadMemos(0);
	}
	/**
	 * Sets the status bits to 1 from the in-memory state and reloads.
	 */
	public void markDoneAt(int position) {
		openDb();
		int state = memos.get(position).state;
		int newState = (state&~3)|1;
		dbHelper.updateMemoState(memos.get(position).id, newState);
		closeDb();
		loadMemos(0);
	}
	/**
	 * True only when the status bits equal 2; bit 0x100 and other high bits are ignored.
	 */
	public boolean isOpen(int position) {
		return (memos.get(position).state&3)==2;
	}
}
