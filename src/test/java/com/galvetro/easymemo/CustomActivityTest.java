package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored colour of the group's row. */
	private int color(int group, int row) {
		MemoDatabase db = new MemoDatabase(app).open();
		Cursor c = db.queryCustomByActivity(group);
		int color = 0;
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("name")) == row) color = c.getInt(c.getColumnIndex("color"));
		}
		c.close();
		db.close();
		return color;
	}

	@Test
	public void rowToColorWheelStoresTheColourDefaultResetsOkTellsTheWidget() {
		// Started as the main screen's Customizing menu starts it.
		Intent i = new Intent(app, CustomActivity.class).putExtra("CUSTOM", 6).putExtra("title", "Calendar 3x3");
		CustomActivity a = Robolectric.buildActivity(CustomActivity.class, i).setup().get();
		idle();
		assertEquals("Calendar 3x3", a.getTitle().toString());
		ListView l = a.findViewById(R.id.custom_main_list);
		assertEquals(8, l.getAdapter().getCount());
		String title = app.getString(R.string.custom_label_calendar_ym_text_color);
		assertEquals(title, ((TextView) l.getAdapter().getView(4, null, l).findViewById(R.id.custom_row_title)).getText().toString());

		l.performItemClick(null, 4, 4);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ColorActivity.class.getName(), started.intent.getComponent().getClassName());
		Intent in = started.intent;
		assertEquals("4 1 2 -1 " + title, started.requestCode + " " + in.getIntExtra("type", 0) + " "
				+ in.getIntExtra("type2", 0) + " " + in.getIntExtra("color", 0) + " " + in.getStringExtra("title"));

		// The colour wheel: a touch straight below the centre picks the green of the ring.
		ColorActivity color = Robolectric.buildActivity(ColorActivity.class, started.intent).setup().get();
		idle();
		View wheel = ((ViewGroup) color.findViewById(R.id.color_screen_wheel)).getChildAt(0);
		float cx = (wheel.getWidth() - 10) / 2, cy = (wheel.getHeight() - 10) / 2;
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy + wheel.getWidth() / 3f, 0);
		wheel.dispatchTouchEvent(e);
		e.recycle();
		color.findViewById(R.id.color_screen_ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(color).getResultCode());
		Intent result = shadowOf(color).getResultIntent();
		assertEquals(0xff00ff00, result.getIntExtra("color", 0));

		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(0xff00ff00, color(6, 4));
		assertEquals(0xffffffff, color(7, 4));

		a.findViewById(R.id.custom_select_default).performClick();
		assertEquals(0xffffffff, color(6, 4));
		a.findViewById(R.id.custom_select_ok).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.galvetro.easymemo.ACTION_CUSTOM_CAL33", sent.get(sent.size() - 1).getAction());
		assertTrue(a.isFinishing());
	}
}
