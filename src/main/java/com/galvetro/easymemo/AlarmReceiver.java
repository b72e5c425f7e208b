package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Opened by the alarm that ThemeApplier.scheduleAlarms sets (extras "pid", "ring", "vibrate"):
 * shows the memo's text, vibrates when asked, then drops the fired alarm and sets the next one.
 */
public class AlarmReceiver extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_receiver);

		Intent intent = getIntent();
		// A missing pid extra gives 0. When no memo row matches, the text stays empty and the
		// alarm is still cleared.
		int pid = intent.getIntExtra("pid", 0);

		String text = "";
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		Cursor c = db.queryMemoByPid(pid);
		if (c.moveToFirst()) {
			text = c.getString(c.getColumnIndex("memo"));
		}
		c.close();
		db.close();
		((TextView) findViewById(R.id.alarm_receiver_text)).setText(text);

		if (intent.getIntExtra("vibrate", 0) == 1) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The first 0 starts at once. Then come three 500 ms buzzes with 500 ms gaps, 2.5 s in
			// all. Repeat index -1 plays the pattern once.
			vibrator.vibrate(new long[] { 0, 500, 500, 500, 500, 500 }, -1);
		}

		// The fired alarm is done: the memo loses its alarm mark and the next alarm is set.
		ThemeApplier.clearAlarmFlag(this, pid);
		ThemeApplier.removeMemoAlarm(this, pid);

		((Button) findViewById(R.id.alarm_receiver_ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
