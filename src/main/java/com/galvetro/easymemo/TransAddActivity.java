/*
 * Edits one entry either as a plain memo (first spinner position) or as an entry for a chosen
 * calendar, and hands the result back to the caller through setResult. onCreate reads the intent
 * extras, builds the calendar spinner from the database, applies stored theme colors, and then
 * fills either the memo field or the title, location and description fields. The spinner position,
 * kept in calendarPosition, decides which input area is visible (in the listener and again in
 * onResume) and which extras the save button puts in the result intent. The color square opens a
 * picker whose choice goes into colorIndex and is returned with a plain memo save.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galvetro.easymemo.ColorPickerDialog.ColorListener;

import java.util.ArrayList;

public class TransAddActivity extends Activity {

	/**
	 * Index into calendarNames and calendarIds; 0 is the built-in "SimpleMemo" entry, and
	 * loadCalendars moves it to the row whose cid matches defaultCalendarId.
	 */
	int calendarPosition = 0;
	long memoId;
	int defaultCalendarId = 0;
	int memoDay;
	private int colorIndex;
	private View colorView;
	ArrayList<String> calendarNames;
	Spinner calendarSpinner;
	/**
	 * Parallel to calendarNames, with slot 0 holding 0; it is sized for every cursor row plus one,
	 * so slots past the last kept calendar stay 0 when rows are skipped.
	 */
	static int[] calendarIds;
	/**
	 * Must run after defaultCalendarId is read, because loadCalendars uses it to choose the
	 * initial position.
	 */
	private void initCalendarSpinner() {
		loadCalendars();

		calendarSpinner = (Spinner)this.findViewById(R.id.trans_add_cal_spinner);
		calendarSpinner.setPrompt("Select Calendar");
		final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				calendarNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// This selection is made before the adapter is attached; onResume sets it again once the
		// adapter is in place.
		calendarSpinner.setSelection(calendarPosition);
		calendarSpinner.setAdapter(spinnerAdapter);
		calendarSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				calendarPosition = position;
				// Position 0 shows the plain memo editor and hides the calendar fields; any other
				// position does the reverse.
				if (calendarPosition == 0) {
					((EditText)findViewById(R.id.trans_add_memo)).setVisibility(View.VISIBLE);
					((ScrollView)findViewById(R.id.trans_add_google_layout)).setVisibility(View.GONE);
				} else {
					((EditText)findViewById(R.id.trans_add_memo)).setVisibility(View.GONE);
					((ScrollView)findViewById(R.id.trans_add_google_layout)).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
	}
	/**
	 * Finds the view by id and lets ThemeApplier style it from the given cursor row position and
	 * kind, falling back to the default color and scale.
	 */
	private void applyStyle(Cursor cursor, int idx, int position, int kind, int defaultColor, float defaultScale) {
		View view = this.findViewById(idx);
		ThemeApplier.applyBackground(cursor, view, position, kind, defaultColor, defaultScale);
	}
	private void loadCalendars() {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		Cursor cursor = db.queryCalendars();
		int count = cursor.getCount();

		calendarNames = new ArrayList<String>();
		// Example: 4 cursor rows of which 2 qualify gives calendarIds of length 5 with slots 1 and
		// 2 filled, and calendarNames of size 3.
		calendarIds = new int[count + 1];
		calendarNames.add("SimpleMemo");
		calendarIds[0] = 0;
		int idx = 1;
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			int ctype = cursor.getInt(cursor.getColumnIndex("ctype"));
			int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
			// Rows with ctype 1 or enabled 0 are left out, so spinner positions do not follow
			// cursor positions.
			if (ctype != 1 && enabled != 0) {
				int googleCid = cursor.getInt(cursor.getColumnIndex("cid"));
				String googleCname = cursor.getString(cursor.getColumnIndex("cname"));
				// If several rows match, the last one wins; if none match, calendarPosition keeps
				// its current value, initially 0.
				if (googleCid == defaultCalendarId) calendarPosition = idx;
				calendarNames.add(googleCname);
				calendarIds[idx] = googleCid;
				idx++;
			}
		}
		cursor.close();
		db.close();
	}
	private void applyThemeColors() {
		MemoDatabase mMemoDb = new MemoDatabase(this);
		mMemoDb.open();
		// Rows 0 to 4 of this result style the base, command box, memo field, save and cancel
		// buttons; rows 5 and 6 give text colors, so a non-empty result is expected to hold at
		// least seven rows.
		Cursor c = mMemoDb.queryCustomByActivity(5);
		applyStyle(c, R.id.trans_add_base, 0, 1, Color.WHITE, 0.9f);
		applyStyle(c, R.id.trans_add_cmdbox, 1, 1, 0xFFeeeeee, 2.5f);
		applyStyle(c, R.id.trans_add_memo, 4, 1, Color.WHITE, 1.5f);
		applyStyle(c, R.id.trans_add_save_btn, 2, 1, 0xFF8888CC, 1);
		applyStyle(c, R.id.trans_add_cancel_btn, 3, 1, 0xFF8888CC, 1);
		if (c.getCount() > 0) {
			c.moveToPosition(5);
			int color1 = c.getInt(c.getColumnIndex("color"));
			((EditText)this.findViewById(R.id.trans_add_memo)).setTextColor(color1);
			c.moveToPosition(6);
			int color2 = c.getInt(c.getColumnIndex("color"));
			((TextView)findViewById(R.id.trans_add_date_view)).setTextColor(color2);
			((TextView)findViewById(R.id.trans_add_level_view)).setTextColor(color2);
		}
		c.close();
		mMemoDb.close();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_add);

		Button saveBtn = (Button)findViewById(R.id.trans_add_save_btn);
		saveBtn.setOnClickListener(saveClickListener);
		Button cancelBtn = (Button)findViewById(R.id.trans_add_cancel_btn);
		cancelBtn.setOnClickListener(cancelClickListener);

		Bundle extras = getIntent().getExtras(); 
		// A memoId of 0 marks a new entry; it is returned unchanged with every save.
		memoId = extras.getLong(MemoKeys.memoIdKey, 0);
		defaultCalendarId = extras.getInt(MemoKeys.memoCidKey);
		memoDay = extras.getInt(MemoKeys.memoDayKey);
		initCalendarSpinner();
		applyThemeColors();
		((TextView)findViewById(R.id.trans_add_date_view)).setText(
				getIntent().getStringExtra(MemoKeys.memoDateKey));
		// Type 1 is a plain memo; any other type fills the calendar fields and keeps the spinner
		// disabled.
		if (extras.getInt(MemoKeys.memoTypeKey) == 1) {
			((TextView)findViewById(R.id.trans_add_level_view)).setText(
					extras.getString(MemoKeys.memoLevelKey));
			TextView stateView = (TextView)findViewById(R.id.trans_add_state_view);
			int state = getIntent().getIntExtra(MemoKeys.memoStateKey, 0);
			// Only the low two bits count: 1 shows the done label, 2 the not-done label, 0 or 3 a
			// single space; for example state 5 gives 5&3 = 1, which is done.
			stateView.setText((state&0x3) == 1 ?
					this.getResources().getString(R.string.label_done):
						(state&0x3) == 2 ? 
								this.getResources().getString(R.string.label_notdone):" ");
			((TextView)findViewById(R.id.trans_add_memo)).setText(
					extras.getString(MemoKeys.memoTextKey));
			// The spinner can change calendars only for a new entry (id 0) and when memoDay
			// is not 0. Either condition alone disables it.
			if (memoId == 0) ((Spinner)findViewById(R.id.trans_add_cal_spinner)).setEnabled(true);
			else ((Spinner)findViewById(R.id.trans_add_cal_spinner)).setEnabled(false);
			if (memoDay == 0)
				((Spinner)findViewById(R.id.trans_add_cal_spinner)).setEnabled(false);
			((EditText)findViewById(R.id.trans_add_memo)).requestFocus();
		} else {
			((TextView)findViewById(R.id.trans_add_title)).setText(
					extras.getString(MemoKeys.memoTitleKey));
			((TextView)findViewById(R.id.trans_add_loc)).setText(
					extras.getString(MemoKeys.memoLocKey));
			((TextView)findViewById(R.id.trans_add_desc)).setText(
					extras.getString(MemoKeys.memoDescKey));
			((Spinner)findViewById(R.id.trans_add_cal_spinner)).setEnabled(false);
		}
		colorView = findViewById(R.id.trans_add_color);
		colorView.setOnClickListener(colorClickListener);
		// colorIndex indexes ColorPickerDialog.backgroundColors, and the picker callback keeps it
		// in step with the swatch.
		colorIndex = extras.getInt(MemoKeys.memoColorKey, 0);
		colorView.setBackgroundResource(ColorPickerDialog.backgroundColors[colorIndex]);

		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = (new AdRequest.Builder()).build();
		adView.loadAd(adRequest);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key ends the screen as cancelled, the same as the cancel button.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the selection and visibility so they match calendarPosition each time the
		// screen returns.
		calendarSpinner.setSelection(calendarPosition);
		if (calendarPosition == 0) {
			((EditText)findViewById(R.id.trans_add_memo)).setVisibility(View.VISIBLE);
			((ScrollView)findViewById(R.id.trans_add_google_layout)).setVisibility(View.GONE);
		} else {
			((EditText)findViewById(R.id.trans_add_memo)).setVisibility(View.GONE);
			((ScrollView)findViewById(R.id.trans_add_google_layout)).setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	private ColorListener colorPickListener = new ColorListener() {
		@Override
		public void onColorSelected(int indexColor) {
			colorIndex = indexColor;
			colorView.setBackgroundResource(ColorPickerDialog.backgroundColors[colorIndex]);
		}
	};
	private OnClickListener colorClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			new ColorPickerDialog(TransAddActivity.this, colorPickListener).show();
		}
	};
	OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String memoBody = ((EditText)findViewById(R.id.trans_add_memo)).getText().toString();
			Intent intent = new Intent();
			intent.putExtra(MemoKeys.memoIdKey, memoId);
			if (calendarPosition == 0) {
				// An empty memo body returns RESULT_CANCELED with no data instead of saving.
				if (memoBody.length() != 0) {
					intent.putExtra(MemoKeys.memoTypeKey, 1);
					intent.putExtra(MemoKeys.memoTextKey, memoBody);
					intent.putExtra(MemoKeys.memoColorKey, colorIndex);
					setResult(Activity.RESULT_OK, intent);
				} else setResult(Activity.RESULT_CANCELED, null);
			} else {
				intent.putExtra(MemoKeys.memoTypeKey, 2);
				String gTitle = ((EditText)findViewById(R.id.trans_add_title)).getText().toString();
				String gLoc = ((EditText)findViewById(R.id.trans_add_loc)).getText().toString();
				String gDesc = ((EditText)findViewById(R.id.trans_add_desc)).getText().toString();
				intent.putExtra(MemoKeys.memoTitleKey, gTitle);
				intent.putExtra(MemoKeys.memoLocKey, gLoc);
				intent.putExtra(MemoKeys.memoDescKey, gDesc);
				// Maps the spinner position back to the calendar cid through the array filled by
				// loadCalendars.
				intent.putExtra(MemoKeys.memoCidKey, calendarIds[calendarPosition]);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	};
	OnClickListener cancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};
}
