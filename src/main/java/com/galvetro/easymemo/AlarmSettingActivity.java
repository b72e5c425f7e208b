/*
 * Lets the user set or clear the alarm of one memo, kept in MemoDatabase as an alarm row keyed by
 * the memo's pid. onCreate fills the pickers from that row if there is one, otherwise from the
 * memo's date and the current time. OK replaces the row, sets the memo's alarm flag and then has
 * ThemeApplier schedule alarms. Clear hands both steps to ThemeApplier, and Cancel changes
 * nothing.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Sets or clears the alarm of one memo (extras memoTextKey: its text, memoPidKey: its pid,
 * memoDateKey: its date). A memo holds at most one alarm; bit 0x100 of its state marks it.
 */
public class AlarmSettingActivity extends Activity {
	private int pid;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private CheckBox vibrateBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_setting);

		Intent intent = getIntent();
		// A missing pid extra gives 0, which then keys both the memo lookup and the alarm row.
		pid = intent.getIntExtra(MemoKeys.memoPidKey, 0);
		((TextView) findViewById(R.id.alarm_setting_text)).setText(intent.getStringExtra(MemoKeys.memoTextKey));
		datePicker = (DatePicker) findViewById(R.id.alarm_setting_date);
		timePicker = (TimePicker) findViewById(R.id.alarm_setting_time);
		timePicker.setIs24HourView(true);
		vibrateBox = (CheckBox) findViewById(R.id.alarm_setting_vibrate);

		// Starts on the memo's date (today for an undated memo) at the current time, or on the
		// alarm the memo already has.
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		// The memo's date extra and the stored apday are both read in this yyyy-MM-dd form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = intent.getStringExtra(MemoKeys.memoDateKey);
		if (date != null && !date.equals("9999-12-31")) {
			// A date that fails to parse is skipped, so day stays on today.
			try { day.setTime(sdf.parse(date)); } catch (ParseException e) {}
		}
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		boolean vibrate = false;

		MemoDatabase db = new MemoDatabase(this);
		db.open();
		Cursor c = db.queryAlarmByPid(pid);
		if (c.moveToFirst()) {
			// A stored alarm overrides both the memo's date and the current time. An apday that
			// fails to parse still lets the stored hour, minute and vibrate through.
			try { day.setTime(sdf.parse(c.getString(c.getColumnIndex("apday")))); } catch (ParseException e) {}
			hour = c.getInt(c.getColumnIndex("hour"));
			minute = c.getInt(c.getColumnIndex("minute"));
			vibrate = c.getInt(c.getColumnIndex("vibrate")) == 1;
		}
		c.close();
		db.close();

		// DatePicker months are 0-based like Calendar.MONTH, so March goes in as 2 with no shift.
		datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		vibrateBox.setChecked(vibrate);

		((Button) findViewById(R.id.alarm_setting_ok_btn)).setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.alarm_setting_clear_btn)).setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.alarm_setting_cancel_btn)).setOnClickListener(buttonClickListener);
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alarm_setting_ok_btn:
				// The 0-based getMonth goes to formatDate unchanged. The tests build their
				// expected apday from Calendar.MONTH the same way.
				String apday = ThemeApplier.formatDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				MemoDatabase db = new MemoDatabase(AlarmSettingActivity.this);
				db.open();
				// A new alarm replaces the memo's older one.
				db.deleteAlarm(pid);
				// Vibrate is stored as 1 or 0, the form onCreate compares with 1 when it reads the
				// row back.
				db.insertAlarm(pid, apday, vibrateBox.isChecked() ? 1 : 0, "",
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				db.close();
				ThemeApplier.setAlarmFlag(AlarmSettingActivity.this, pid);
				// Scheduling runs only after the row and the flag are written, so the new alarm is
				// among those it can pick. The tests expect only the soonest stored alarm to be in
				// AlarmManager.
				ThemeApplier.scheduleAlarms(AlarmSettingActivity.this);
				finish();
				break;
			case R.id.alarm_setting_clear_btn:
				ThemeApplier.removeMemoAlarm(AlarmSettingActivity.this, pid);
				ThemeApplier.clearAlarmFlag(AlarmSettingActivity.this, pid);
				finish();
				break;
			case R.id.alarm_setting_cancel_btn:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
