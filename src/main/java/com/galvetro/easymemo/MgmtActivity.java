/*
 * Lets the user choose how long memos are kept and toggle a transfer flag, both stored through
 * MemoDatabase. onCreate fills the span spinner from the stored index, and onResume re-reads both
 * settings into the controls. Choosing a shorter span than the stored one asks for confirmation,
 * then deletes older memos and saves the new index. A longer span is saved at once, and cancelling
 * puts the spinner back. After its own confirmation, the init button deletes all calendars and all
 * memos.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Settings screen for the retention span and the transfer flag. The span is an index from 0 to 5
 * that matches spanLabels and the modes in deleteMemosBeforeCutoff. The flag is 1 for checked and 0
 * otherwise. Each read or write opens and closes its own MemoDatabase.
 */
public class MgmtActivity extends Activity {
	/**
	 * Spinner labels ordered from shortest to longest. The shrink check in onItemSelected relies
	 * on this order, because a lower position means a shorter span.
	 */
	String[] spanLabels = {"1 month", "3 months", "6 months", "1 year", "3 year", "5 year"};
	Spinner spanSpinner;
	
	/**
	 * Stored span index, re-read from the database on every spinner selection. The cancel button
	 * restores the spinner to it.
	 */
	int savedSpan;
	/**
	 * Position just picked. The confirm handler reads it later, after the dialog closes.
	 */
	int selectedSpan;
	
	private int loadSpan() {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		int span = db.getSpan();
		db.close();
		return span;
	}
	
	private void setupSpinner(int span) {
		spanSpinner = (Spinner) findViewById(R.id.mgmt_span_spinner);
		spanSpinner.setPrompt(getResources().getString(R.string.mgmt_label_select_text1));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spanLabels);
		spanSpinner.setSelection(span);
		spanSpinner.setAdapter(adapter);
		spanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The stored value is read fresh on each selection. When the position equals it,
				// neither branch below runs, so re-selecting the saved span writes nothing; this
				// covers the selectSpan call in onResume.
				savedSpan = loadSpan();
				selectedSpan = position;
				
				// Example: a stored 3 (1 year) with a chosen 1 (3 months) is a shrink, so the
				// non-cancellable dialog appears. Cancel calls selectSpan(3), which fires this
				// listener again with equal values and does nothing more.
				if (savedSpan > selectedSpan) {
					new AlertDialog.Builder(MgmtActivity.this)
							.setTitle("경고")
							.setMessage("저장 기간을 단축하면 기간을 벋어난 데이타는 삭제됩니다. 계속하시겠습니까?")
							.setCancelable(false)
							.setPositiveButton("계속", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The memos up to the cutoff are deleted before the span index is stored.
									deleteMemosBeforeCutoff(selectedSpan);
									saveSpan(selectedSpan);
								}
							})
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									selectSpan(savedSpan);
								}
							})
							.show();
					
				} else if (savedSpan < selectedSpan) {
					// Growing the span deletes nothing, so it is saved without asking.
					saveSpan(selectedSpan);
				}
				
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
	}
	
	private int loadTransferFlag() {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		int state = db.getTran();
		db.close();
		
		return state;
	}
	
	private void selectSpan(int span) {
		spanSpinner.setSelection(span);
	}

	private void clearMemos() {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		db.deleteAllMemos();
		db.close();
	}
	
	/**
	 * Any stored value other than 1 shows the box unchecked.
	 */
	private void setTransferChecked(int state) {
		CheckBox check = (CheckBox) findViewById(R.id.mgmt_checkbox_transfer);
		if (state == 1) {
			check.setChecked(true);
		} else {
			check.setChecked(false);
		}
	}
	
	/**
	 * Deletes the memos up to a "yyyy-MM-dd" cutoff that lies the chosen span before now; this string form sorts in
	 * date order. Calendar.add clamps the day of the month, so the 31st minus one month in a
	 * 30-day month gives the 30th. A mode outside 0 to 5 leaves today's date.
	 */
	private void deleteMemosBeforeCutoff(int mode) {
		// Cut off date calculation
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setCalendar(calendar);
		String cutoff = "";
		
		if (mode == 0) { // 1 month
			calendar.add(Calendar.MONTH, -1);
			cutoff = formatter.format(calendar.getTime());
		} else if (mode == 1) { // 3 months
			calendar.add(Calendar.MONTH, -3);
			cutoff = formatter.format(calendar.getTime());
		} else if (mode == 2) { // 6 months
			calendar.add(Calendar.MONTH, -6);
			cutoff = formatter.format(calendar.getTime());
		} else if (mode == 3) { // 1 year
			calendar.add(Calendar.YEAR, -1);
			cutoff = formatter.format(calendar.getTime());
		} else if (mode == 4) { // 3 years
			calendar.add(Calendar.YEAR, -3);
			cutoff = formatter.format(calendar.getTime());
		} else if (mode == 5) { // 5 years
			calendar.add(Calendar.YEAR, -5);
			cutoff = formatter.format(calendar.getTime());
		}
		
		cutoff = formatter.format(calendar.getTime());
		
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		db.deleteMemosBeforeDay(cutoff);
		db.close();
		
		Toast.makeText(getBaseContext(), cutoff, Toast.LENGTH_LONG).show();
	}
	
	private void saveSpan(int mode) {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		db.setSpan(mode);
		db.close();
	}
	
	private void saveTransferFlag(int state) {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		db.setTran(state);
		db.close();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mgmt);
		
		((Button) findViewById(R.id.mgmt_exit_btn)).setOnClickListener(exitClickListener);
		((Button) findViewById(R.id.mgmt_init_btn)).setOnClickListener(initClickListener);
		((CheckBox) findViewById(R.id.mgmt_checkbox_transfer)).setOnClickListener(transferClickListener);

		int span = loadSpan();
		setupSpinner(span);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both controls are refreshed from the database each time the screen returns to the
		// foreground.
		int span = loadSpan();
		selectSpan(span);
		
		int transfer = loadTransferFlag();
		setTransferChecked(transfer);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	View.OnClickListener transferClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.mgmt_checkbox_transfer);
			// A CheckBox toggles itself before calling its click listener, so isChecked already
			// gives the new state, which is stored as 1 or 0.
			int state = checkBox.isChecked() ? 1 : 0;

			saveTransferFlag(state);
		}

	};
	
	View.OnClickListener noopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};
	
	View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener initClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The confirmation cannot be dismissed by tapping outside it. The negative button has
			// a null listener, so it only closes the dialog.
			new AlertDialog.Builder(MgmtActivity.this)
					.setTitle(getResources().getString(R.string.label_warning))
					.setMessage(getResources().getString(R.string.mgmt_label_delete_text))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.label_continue), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Runs deleteAllCalendars and clearMemos in two separate database sessions, one
							// after the other.
							MemoDatabase memoDb = new MemoDatabase(MgmtActivity.this);
							memoDb.open();
							memoDb.deleteAllCalendars();
							memoDb.close();
							clearMemos();
						}
					})
					.setNegativeButton(getResources().getString(R.string.label_cancel), null)
					.show();		
		}
	};
}
