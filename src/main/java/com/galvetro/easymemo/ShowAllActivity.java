/*
 * Lists rows from a MemoStore, filtered by a radio group into before-today, after-today and today
 * views, plus a fourth view loaded with day 0, 0, 0 that hides dates. Rows can be checked for
 * deletion, and a selected row shows its full text below it. onResume builds a new store and
 * adapter each time and reapplies the filter kept in filterId. Touches take two steps: the list's
 * touch listener records in touchState which column was pressed, and the item click that follows
 * reads it to toggle a check or a selection. The delete button removes the checked rows and then
 * reloads the current filter.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

public class ShowAllActivity extends Activity {
	/**
	 * True only for the fourth filter. The adapter then leaves the date column empty.
	 */
	private boolean memoFilterOn = false;
	private MemoStore memoList;
	private MemoAdapter adapter;
	
	private ListView listView;
	private static int touchState = 0; // 0: nothing, 3: memo, 4: checkbox
	/**
	 * Id of the chosen filter radio button. It starts at today to match the button checked in
	 * onCreate.
	 */
	private int filterId = R.id.showall_check_today;
	
	/**
	 * Resets the checkbox image only on rows currently on screen, then clears every check in the
	 * store. Rows bound later show unchecked, because getView reads the check state from the
	 * store.
	 */
	private void uncheckAll() {
		int total = listView.getChildCount();
		for (int i=0; i<total; i++) {
			View row = listView.getChildAt(i);
			ImageView checkBox = (ImageView) row.findViewById(R.id.showall_row_checked);
			
			checkBox.setImageResource(R.drawable.unchecked);
		}
		memoList.clearChecked();
	}
	
	/**
	 * Reloads the store for filterId against today's date. Calendar.MONTH is zero-based, so
	 * January reaches the store as 0. Any id other than the three date filters falls through to
	 * the 0, 0, 0 load.
	 */
	private void applyFilter() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		if (filterId == R.id.showall_check_before) {
			memoList.loadBeforeDay(year, month, day);
			memoFilterOn = false;
		} else if (filterId == R.id.showall_check_after) {
			memoList.loadAfterDay(year, month, day);
			memoFilterOn = false;
		} else if (filterId == R.id.showall_check_today) {
			memoList.loadAllOnDay(year, month, day);
			memoFilterOn = false;
		} else {
			memoList.loadAllOnDay(0, 0, 0);
			memoFilterOn = true;
		}
		adapter.notifyDataSetChanged();
	}
	
	private RadioGroup.OnCheckedChangeListener filterChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A recreated screen restores its radio buttons before onResume builds the store;
			// onResume then applies the filter kept here.
			if (memoList == null) {
				filterId = checkedId;
				return;
			}
			// Uses the same mapping as applyFilter, but also records the choice in filterId, so a
			// later resume or delete reloads the same view.
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			if (checkedId == R.id.showall_check_before) {
				memoList.loadBeforeDay(year, month, day);
				filterId = R.id.showall_check_before;
				memoFilterOn = false;
			} else if (checkedId == R.id.showall_check_after) {
				memoList.loadAfterDay(year, month, day);
				filterId = R.id.showall_check_after;
				memoFilterOn = false;
			} else if (checkedId == R.id.showall_check_today){
				memoList.loadAllOnDay(year, month, day);
				filterId = R.id.showall_check_today;
				memoFilterOn = false;
			} else {
				memoList.loadAllOnDay(0, 0, 0);
				filterId = R.id.showall_check_memo;
				memoFilterOn = true;
			}
			
			adapter.notifyDataSetChanged();
		}
	};
	
	private void finishActivity() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_all);
		
		listView = (ListView) findViewById(R.id.all_list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnTouchListener(touchListener);
		
		((RadioButton) findViewById(R.id.showall_check_today)).setChecked(true);
		((RadioGroup) findViewById(R.id.showall_check_group)).setOnCheckedChangeListener(filterChangeListener);
		
		((Button) findViewById(R.id.showall_ok_btn)).setOnClickListener(okClickListener);
		((Button) findViewById(R.id.showall_cancel_btn)).setOnClickListener(cancelClickListener);
		((Button) findViewById(R.id.showall_del_btn)).setOnClickListener(deleteClickListener);
	}
	
	/**
	 * Back is handled on key release by finishing and reporting the key as consumed. Other keys
	 * take the default path.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	finishActivity();
	        result = true;
	    } else {
	        result = super.onKeyUp(keyCode, event);
	    }
	    return result;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Calendar cal = Calendar.getInstance();
		// The store is rebuilt on every resume, so earlier changes are reloaded from the source,
		// and the chosen filter is applied again.
		memoList = new MemoStore(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		memoList.loadAllOnDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		adapter = new MemoAdapter(listView.getContext(), R.layout.show_all_row, memoList);
		
		listView.setAdapter(adapter);
		
		applyFilter();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * ArrayAdapter serves only as a base, and its own list stays empty. getCount and getView read
	 * straight from the MemoStore, so a reload followed by notifyDataSetChanged refreshes the
	 * list.
	 */
	private class MemoAdapter extends ArrayAdapter<MemoItem> {
		Context context;
		MemoStore memos;
		private int rowLayout;
		
		MemoAdapter(Context context, int rowLayout, MemoStore memos) {
			super(context, rowLayout);
			this.memos = memos;
			this.context = context;
			this.rowLayout = rowLayout;
		}

		@Override
		public int getCount() {
			return memos.getSize();
		}
		
		/**
		 * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		private class RowHolder {
			public ImageView icon;
			public TextView cid;
			public EMTextView memo;
			public TextView date;
			public TextView detailed;
			public ImageView checked;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemoItem memo = memos.getMemo(position);
			
			RowHolder holder;
			
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(rowLayout, parent, false);
				
				holder = new RowHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.showall_row_icon);
				holder.cid = (TextView) convertView.findViewById(R.id.showall_row_cid);
				holder.memo = (EMTextView) convertView.findViewById(R.id.showall_row_memo);
				holder.date = (TextView) convertView.findViewById(R.id.showall_row_date);
				holder.detailed = (TextView) convertView.findViewById(R.id.showall_detailed);
				holder.checked = (ImageView) convertView.findViewById(R.id.showall_row_checked);
				
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}
			
			int status = memo.state;
			int mode = memo.mode;
			String text = memo.text;
			
			/*
			 * Filter view and objects
			 */
			if (memo.type == 1) {
				int length = text.length();
				
				if ((status & 0x100) == 0x100) {
					SpannableStringBuilder ssb = ThemeApplier.alarmTitle(context, text);
					holder.memo.setText(ssb);
				} else {
					holder.memo.setText(text);
				}
				
				// The strike length is text size times character count, capped at the width left
				// beside the checkbox and icon. Example: 20 characters at size 30 give 600. With a
				// 720-pixel parent, a 60-pixel checkbox and a 60-pixel icon, the cap is 600, so 25
				// characters (750) are cut to 600.
				int lineWidth = parent.getMeasuredWidth() - holder.checked.getMeasuredWidth() - holder.icon.getMeasuredWidth();
				int textLength = (int) (holder.memo.getTextSize() * length);
				
				if (length * holder.memo.getTextSize() > lineWidth) {
					textLength = lineWidth;
				}
				
				if (memoFilterOn == true) {
					holder.date.setText("");
				} else {
					holder.date.setText(memo.apday);
				}
				
				if ((status & 0x3) == 0x2) {
					holder.memo.stopStrike(textLength);
				} else {
					holder.memo.setStrike(textLength);
				}
				// Mode 2 rows get the leaf icon, and every other mode gets the mid icon.
				if (mode == 2) {
					holder.icon.setImageResource(R.drawable.leaf_node);
				} else {
					holder.icon.setImageResource(R.drawable.mid_node);
				}
				holder.cid.setText("");
			} else {
				// Rows of any other type show their cid and date, with no strike.
				holder.icon.setImageResource(R.drawable.gcalendar_mgmt);
				holder.cid.setText("" + memo.cid);
				holder.memo.setText(text);
				holder.memo.stopStrike(0);
				holder.date.setText(memo.apday);
			}
			
			// The check image always follows the store, so a recycled row does not keep another
			// position's mark.
			if (memos.getSize() > position) {
				if (memos.isChecked(position)) {
					holder.checked.setImageResource(R.drawable.checked);
				} else {
					holder.checked.setImageResource(R.drawable.unchecked);
				}
				touchState = 99999;
			}
			
			/*
			 * detailed information
			 */
			if (memos.getSize() > position) {
				// The detail line shows the full text only for a selected position. Otherwise it
				// is removed from the layout.
				if (memos.isSelected(position)) {
					holder.detailed.setText(text);
					holder.detailed.setVisibility(View.VISIBLE);
				} else {
					holder.detailed.setVisibility(View.GONE);
				}
			}
			
			
			return convertView;
		}
	}
	
	View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishActivity();
		}
	};
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uncheckAll();
		}
	};
	
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Walks every position below the count read before any deletion, passing each checked
			// one to deleteMemo. applyFilter then reloads the store for the current filter.
			int count = memoList.getSize();
			
			for (int position=0; position<count; position++) {
				if (memoList.isChecked(position)) {
					memoList.deleteMemo(position);
				}
			}
			applyFilter();
			adapter.notifyDataSetChanged();
		}
	};
	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// 4 means the checkbox column was touched. A mode 1 row also passes the mark on to its
			// descendants, the rows under its pid.
			if (touchState == 4) {
				memoList.toggleChecked(position);
				
				ImageView checkBox = (ImageView) view.findViewById(R.id.showall_row_checked);
				// pid and mode are read for the clicked row. Only mode 1 rows pass the mark on, so
				// a row of any other mode is marked alone.
				int pid = memoList.getPid(position);
				int mode = memoList.getMode(position);
				if (memoList.isChecked(position)) {
					checkBox.setImageResource(R.drawable.checked);
					if (mode == 1) {
						memoList.setDescendantsChecked(pid, true);
					}
				} else {
					checkBox.setImageResource(R.drawable.unchecked);
					if (mode == 1) {
						memoList.setDescendantsChecked(pid, false);
					}
				}
				adapter.notifyDataSetChanged();
			} else if (touchState == 3) {
				/*
				 * At most one memo is selected at a time
				 */
				int currentPos = memoList.getSelectedPosition();
				// Only a different row's selection is cleared here. The clicked row itself is left
				// for toggleSelected.
				if (currentPos != -1 && currentPos != position) {
					memoList.setSelectedAt(currentPos, false);
				}
				
				memoList.setSelectedPosition(position);
				
				/*
				 * detailed information
				 */
				memoList.toggleSelected(position);
				
				
				adapter.notifyDataSetChanged();
			} else if (touchState == 1) {
			}
			
		}
	};
	
	/**
	 * Runs on the ListView before the item click, and returns false so the list still handles the
	 * touch and raises the click. findViewById on the list finds the views of one row, and every
	 * row shares one layout, so those bounds stand for the columns of all rows. A press inside the
	 * checkbox gives 4 and a press inside the memo gives 3. A press outside both keeps the earlier
	 * value, unless a view is missing, which sets 0.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ImageView checkBox = (ImageView) v.findViewById(R.id.showall_row_checked);
				if (checkBox != null) {
					if (checkBox.getLeft() < x && x < checkBox.getRight()) {
						touchState = 4;
						break;
					}
				} else {
					touchState = 0;
				}
				TextView memo = (TextView) v.findViewById(R.id.showall_row_memo);
				if (memo != null) {
					if (memo.getLeft() < x && x < memo.getRight()) {
						touchState = 3;
						break;
					}
				} else {
					touchState = 0;
				}
				break;
			default:
				break;
			}
			return false;
		}
	};
}
