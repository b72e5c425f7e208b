/*
 * Robolectric tests of the alarm path from AlarmSettingActivity through AlarmManager to
 * AlarmReceiver, and of the boot receiver myStartUpManager. The helpers seed memos with or without
 * an alarm row and read a memo's state and alarm back as one string. They also check that
 * AlarmManager holds exactly one alarm at an expected time. The tests expect only the soonest
 * stored alarm to be scheduled, and a fired or expired alarm to leave its memo at state 2 with no
 * alarm row.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Moves by whole days from today (negative goes back) and sets seconds and milliseconds to
	 * zero, so getTimeInMillis matches the trigger time exactly. For example, at(1, 10, 30) is
	 * tomorrow at 10:30:00.000.
	 */
	private static Calendar at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static String day(Calendar c) {
		// Calendar.MONTH is 0-based, the same month form AlarmSettingActivity takes from
		// DatePicker.getMonth.
		return ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** A memo (state 2, open) and, when at is given, its stored alarm with the alarm bit. */
	private void memo(int pid, String text, Calendar at) {
		MemoDatabase db = new MemoDatabase(app).open();
		// 0x102 is the open state 2 with the alarm bit 0x100 set.
		db.insertMemo(pid, 1, pid, 0, "9999-12-31", at == null ? 2 : 0x102, 2, text);
		if (at != null) db.insertAlarm(pid, day(at), 0, "", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		db.close();
	}

	/** The memo's state in hex, then its stored alarm "apday hh:mm" if it has one. */
	private String stored(int pid) {
		MemoDatabase db = new MemoDatabase(app).open();
		Cursor c = db.queryMemoByPid(pid);
		c.moveToFirst();
		// Hex shows the alarm bit directly: "102" with an alarm, "2" without. Hour and minute are
		// not zero-padded, as in "7:15".
		String s = Integer.toHexString(c.getInt(c.getColumnIndex("state")));
		c.close();
		c = db.queryAlarmByPid(pid);
		if (c.moveToFirst()) s += " " + c.getString(c.getColumnIndex("apday")) + " " + c.getInt(c.getColumnIndex("hour")) + ":"
				+ c.getInt(c.getColumnIndex("minute"));
		c.close();
		db.close();
		return s;
	}

	/** The one alarm AlarmManager holds is at that time; returns the AlarmReceiver intent it fires. */
	private Intent scheduled(Calendar expected) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm: only the next alarm is scheduled, not one per stored alarm row.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
		// The PendingIntent's saved intent is the one AlarmReceiver would be started with.
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
		return fire;
	}

	@Test
	public void setAlarmTomorrowFiresReceiverWhichShowsTextAndMovesToTheNextAlarm() {
		memo(10, "Call the bank", null);
		// Memo 20's alarm is two days out at 9:00, and memo 10's is set for tomorrow at 10:30, so
		// memo 10's comes first.
		Calendar later = at(2, 9, 0);
		memo(20, "Water plants", later);
		Calendar tomorrow = at(1, 10, 30);

		// The undated date leaves the pickers on today, so they are moved to tomorrow at 10:30
		// before OK.
		Intent i = new Intent(app, AlarmSettingActivity.class).putExtra(MemoKeys.memoTextKey, "Call the bank")
				.putExtra(MemoKeys.memoPidKey, 10).putExtra(MemoKeys.memoDateKey, "9999-12-31");
		AlarmSettingActivity s = Robolectric.buildActivity(AlarmSettingActivity.class, i).setup().get();
		((DatePicker) s.findViewById(R.id.alarm_setting_date)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		TimePicker time = s.findViewById(R.id.alarm_setting_time);
		time.setCurrentHour(10);
		time.setCurrentMinute(30);
		s.findViewById(R.id.alarm_setting_ok_btn).performClick();
		assertEquals("102 " + day(tomorrow) + " 10:30", stored(10));
		// Memo 20's alarm is stored too, yet only tomorrow's alarm is scheduled.
		Intent fire = scheduled(tomorrow);
		assertEquals(10, fire.getIntExtra("pid", 0));

		AlarmReceiver r = Robolectric.buildActivity(AlarmReceiver.class, fire).setup().get();
		assertEquals("Call the bank", ((TextView) r.findViewById(R.id.alarm_receiver_text)).getText().toString());
		// Opening the receiver cleared memo 10 back to state 2 with no alarm row. The single
		// scheduled alarm is now memo 20's.
		assertEquals("2", stored(10));
		assertEquals(20, scheduled(later).getIntExtra("pid", 0));
	}

	@Test
	public void bootSchedulesTheNextAlarmAndDropsExpiredOnes() {
		Calendar next = at(3, 7, 15);
		// Yesterday at 8:00 has already passed, so this alarm counts as expired.
		memo(10, "Missed", at(-1, 8, 0));
		memo(20, "Dentist", next);
		// The boot broadcast is delivered by calling onReceive directly.
		new myStartUpManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(20, scheduled(next).getIntExtra("pid", 0));
		// The expired alarm is gone and its memo has lost the alarm bit, while memo 20 keeps both.
		assertEquals("2", stored(10));
		assertEquals("102 " + day(next) + " 7:15", stored(20));
	}
}
