/*
 * Lists the device's calendars from the calendar content provider and lets the user choose which
 * ones to sync, keeping each choice in MemoDatabase. onCreate loads the calendars array once. Each
 * onResume then merges the stored flags into that array, rewrites the table and binds a fresh list
 * adapter to it. A row click toggles one calendar and rewrites the table; the OK button saves and
 * finishes. onStop sends a widget update broadcast, and the sync icon asks Android to sync the
 * first Google account and spins once.
 */
package com.galvetro.easymemo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class GCalendarMgmtActivity extends Activity {

	/**
	 * One calendar row. syncState starts equal to the provider's visible or selected flag, and
	 * providerState keeps that original value so refreshSyncStates can tell hidden calendars
	 * apart. locked marks hidden calendars, whose rows ignore clicks and are drawn greyed out.
	 */
	public class CalendarInfo {
		public CalendarInfo(int calId, String accountName,
				String calendarName, int enabled) {
			this.calendarId = calId;
			this.accountName = accountName;
			this.displayName = calendarName;
			this.syncState = enabled;
			this.providerState = enabled;
			this.locked = false;

			// group calendars are type 1, all others type 2
			if(accountName.contains("@group.v.calendar.google.com")) {
				calendarType = 1;
			} else {
				calendarType = 2 ;
			}

		}

		int calendarId ;
		String accountName ;
		String displayName ;
		int calendarType = 0;
		int syncState = 0;
		int providerState = 0;
		boolean locked ;
		/**
		 * Nothing in this class assigns calendarKey, so saveCalendarStates stores whatever the
		 * field holds, which is null here.
		 */
		String calendarKey ;
		
	}
	
	/**
	 * onStop is the only caller and passes 1 as DAY_SELECTOR.
	 */
	private void sendUpdateBroadcast(int index) {
		Intent intent = new Intent("com.galvetro.easymemo.GCUPDATE_MY_WIDGET");
		intent.putExtra("DAY_SELECTOR", index);
		sendBroadcast(intent);
		
	}


	/**
	 * Fills calendars with one entry per provider row, in cursor order, so an array index equals
	 * the list position.
	 */
	private void loadCalendars() {	
		ContentResolver contentResolver = getContentResolver();

		String[] eventProjection = {"_id", 
				"displayName", 
				"ownerAccount",
				"selected"
		}; 

		String[] eventProjection2 = {"_id", 
				"calendar_displayName", 
				"ownerAccount",
				"visible"
		}; 

		Uri uri = null;
		Cursor cursor;
		// From API 8 the com.android.calendar authority is used; older releases use the earlier
		// calendar authority.
		if (Build.VERSION.SDK_INT >= 8) {
			uri =  Uri.parse("content://com.android.calendar/calendars");
		} else {
			uri = Uri.parse("content://calendar/calendars");
		}

		if(uri != null) {
			// Before API 15 the columns are displayName and selected; from API 15 they are
			// calendar_displayName and visible. The same projection choice is used again when the
			// columns are read.
			if(Build.VERSION.SDK_INT < 15) {				
				cursor = contentResolver.query(uri, 
						eventProjection, null, null, null);
			} else {
				cursor = contentResolver.query(uri, 
						eventProjection2, null, null, null);
			} 			

			// On a null or empty cursor, calendars keeps its prior value, which is null after
			// onCreate. The app details screen of the calendar provider is then opened and a short
			// toast is shown.
			if(cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					int calId;
					String accountName = null;
					String calendarName = null;
					int enabled = 0;
					
					calendars = new CalendarInfo[cursor.getCount()];
					int index = 0;
					do { 
						if(Build.VERSION.SDK_INT < 15) {
							calId = cursor.getInt(cursor.getColumnIndex(eventProjection[0]));
							calendarName = cursor.getString(cursor.getColumnIndex(eventProjection[1]));
							accountName = cursor.getString(cursor.getColumnIndex(eventProjection[2]));
							enabled = cursor.getInt(cursor.getColumnIndex(eventProjection[3]));
						} else {
							calId = cursor.getInt(cursor.getColumnIndex(eventProjection2[0]));
							calendarName = cursor.getString(cursor.getColumnIndex(eventProjection2[1]));
							accountName = cursor.getString(cursor.getColumnIndex(eventProjection2[2]));
							enabled = cursor.getInt(cursor.getColumnIndex(eventProjection2[3]));
						}
						calendars[index++] = new CalendarInfo(calId,accountName, calendarName,enabled);
						
					} while (cursor.moveToNext());
				}

			} else {
				 openAppSettings("com.android.providers.calendar");
				 Toast.makeText(getApplicationContext(), "동기화된 캘린더가 존재하지 않습니다.", Toast.LENGTH_SHORT).show();

				
			}
			if(cursor != null) {
				cursor.close();
			}

		}
	}	

	/**
	 * For each calendar with a stored row, a calendar the provider shows takes the stored enabled
	 * flag, so stored 1 gives syncState 1 and any other value gives 0. A calendar the provider
	 * hides is forced to 0 and locked. A calendar with no stored row keeps the provider's flag.
	 * The whole array is then written back.
	 */
	private void refreshSyncStates() {
		if(calendars != null) {
			MemoDatabase db = new MemoDatabase(this);
			db.open();
			Cursor c;
			int len = calendars.length;
			for(int i=0;i<len;i++) {
				c = db.queryCalendarById(calendars[i].calendarId);
				if(c.moveToFirst()) {
					if(calendars[i].providerState == 1) {
						if(c.getInt(c.getColumnIndex("enabled"))==1) 
							calendars[i].syncState = 1;
						else 
							calendars[i].syncState = 0;

					} else {
						calendars[i].syncState = 0;
						calendars[i].locked = true;
					}
				}
				c.close();
			}

			db.close();
			saveCalendarStates();
		}
	}

	/**
	 * Deletes every stored calendar and then inserts the array, so the table ends up holding
	 * exactly the calendars in it.
	 */
	private void saveCalendarStates() {
		if(calendars != null) {
			MemoDatabase db = new MemoDatabase(this);
			db.open();
			int len = calendars.length;
			db.deleteAllCalendars();
			for(int i=0 ; i < len;i++) {
				db.insertCalendar(calendars[i].calendarId, calendars[i].accountName,calendars[i].displayName, calendars[i].calendarType,calendars[i].syncState, calendars[i].calendarKey);
			}

			db.close();
		}
	}

	/**
	 * Only the first account of type com.google is used. When there is none, nothing is requested.
	 */
	public void requestSync()
	{
		AccountManager accountManager = AccountManager.get(this);

		if (accountManager != null) {
			Account[] googleAccounts = accountManager.getAccountsByType("com.google");
			if (googleAccounts != null && googleAccounts.length > 0) {
				Account account = googleAccounts[0];
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(account, 
						CalendarContract.AUTHORITY, extras);
			}
		}
	}


	View.OnClickListener syncClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The sync click does nothing until calendars have loaded. The rotation runs once,
			// lasts 3000 ms at a linear rate, and fillAfter keeps the icon at its final angle.
			if(calendars != null) {
				requestSync();
				syncIcon  = (ImageView)findViewById(R.id.gcmgmt_gsync);
				syncAnimation = new RotateAnimation(0, 360, syncIcon.getMeasuredHeight()/2, syncIcon.getMeasuredWidth()/2 );
				syncAnimation.setDuration(3000);
				syncAnimation.setRepeatCount(0);
				syncAnimation.setFillAfter(true);
				syncAnimation.setInterpolator(new LinearInterpolator());
			
				syncIcon.startAnimation(syncAnimation);
			}
			
		}
	}; 

	View.OnClickListener okClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Saving happens before finish; onStop then sends the widget broadcast.
			saveCalendarStates();
			finish();
		}
	};

	CalendarInfo[] calendars;
	private ListView listView;
	ImageView syncIcon ;
	static Animation syncAnimation;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gcalendar_mgmt);	

		((Button)findViewById(R.id.gcmgmt_ok_btn)).setOnClickListener(okClickListener);

		((ImageView)findViewById(R.id.gcmgmt_gsync)).setOnClickListener(syncClickListener);


		listView = (ListView)findViewById(R.id.gcmgmt_list);
		listView.setOnItemClickListener(itemClickListener);

		// calendars is reset before loading so that an empty provider leaves it null, which every
		// listener and refreshSyncStates check.
		calendars = null;


		loadCalendars();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {

			if(calendars != null) {
				// index addresses calendars directly because the adapter is built from the same
				// array in the same order.
				if(calendars[index].locked ) {
					return;
				}
				CheckBox enableBox = (CheckBox)view.findViewById(R.id.gcmgmt_row_checked);
				// The row's checkbox is toggled first and its new state is then copied into
				// syncState. notifyDataSetChanged rebinds every row from syncState afterwards.
				enableBox.toggle();
				if(enableBox.isChecked()) {
					calendars[index].syncState = 1;
				} else {
					calendars[index].syncState = 0;
				}
				saveCalendarStates();
				adapter.notifyDataSetChanged();
			}
		}

	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Stored flags are merged before the adapter is built, so rows show the saved choices.
		// With calendars null the adapter reports 0 rows.
		refreshSyncStates();
		
		adapter = new CalendarListAdapter(listView.getContext(), R.layout.gcmgmt_row, calendars);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		sendUpdateBroadcast(1);
	}


	/**
	 * The superclass is given no list, so getCount and getView read the items array directly.
	 */
	private class CalendarListAdapter extends ArrayAdapter	<CalendarInfo> {
		private int layoutRes;
		CalendarInfo[] items;
		Context context;

		CalendarListAdapter(Context context, int textViewResourceId, final CalendarInfo[] items) {
			super(context, textViewResourceId);
			this.items = items;
			this.context = context;
			this.layoutRes = textViewResourceId; 
		}

		@Override
		public int getCount() {
			if(items == null) 
				return 0;
			else
				return items.length ;
		}


		private class RowHolder {
			 ImageView icon;
			 TextView iconLabel;
			 TextView nameView;
			 CheckBox checkBox;
			}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			RowHolder holder;

			// A recycled row reuses the RowHolder stored in its tag, so the findViewById lookups
			// run only when a row is first inflated.
			CalendarInfo calendar = items[position];
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				rowView = inflater.inflate(layoutRes, parent, false);
				holder = new RowHolder();
				holder.icon = (ImageView)rowView.findViewById(R.id.gcmgmt_row_icon);
				holder.iconLabel = (TextView) rowView.findViewById(R.id.gcmgmt_row_icon_label);
				holder.nameView = (TextView) rowView.findViewById(R.id.gcmgmt_row_name);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.gcmgmt_row_checked);
				rowView.setTag(holder);

			} else {
				holder = (RowHolder) rowView.getTag();
			}


			holder.nameView.setText(calendar.displayName);
			// The icon label shows the calendar's numeric id.
			holder.iconLabel.setText(Integer.toString(calendar.calendarId));
			if (calendar.syncState == 1) 
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
			
			// Locked rows get a disabled checkbox and a grey name; other rows are reset to enabled
			// and black, because a recycled row may have been locked before.
			if(calendars[position].locked) {					
				holder.checkBox.setEnabled(false);
				holder.nameView.setTextColor(0xffAAAAAA);
			} else {
				holder.checkBox.setEnabled(true);
				holder.nameView.setTextColor(0xff000000);
			}

			return rowView;
		}

	}

	private CalendarListAdapter adapter;
	
	/**
	 * Opens the system app details screen for packageName in a new task. It returns false when
	 * startActivity throws and true otherwise.
	 */
	public boolean openAppSettings( String packageName ) {
	    Intent intent = new Intent();
	    intent.setAction( "android.settings.APPLICATION_DETAILS_SETTINGS" );
	    intent.addCategory( Intent.CATEGORY_DEFAULT );
	    intent.setData( Uri.parse( "package:" + packageName) );
	    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    boolean result = true;

	    try {
	        startActivity( intent );
	    }
	    catch ( Exception e ) { 
	        result = false;
	    }
	    return result;
	}

}
