/*
 * Robolectric tests that drive the customizing screen, the colour picker, the colour wheel and the
 * image grid through their own views, then read the results back from MemoDatabase and the
 * recorded intents and broadcasts. In the main flow a row click on CustomActivity starts
 * ColorActivity for a result, and the test builds that picker from the very intent that was
 * recorded. It touches the wheel, presses OK and hands the picker's result back to the first
 * screen. The stored colour for the group and row is then checked. Every helper shares the one
 * test Application, so the activities and the helpers see the same database and broadcast record.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

	/**
	 * This is the same Application the activities run in, so color() opens the database they write
	 * to and shadowOf(app) sees their broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Robolectric holds posted main-thread work until the looper is idled, so loads and
		// layouts posted during setup finish before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored colour of the group's row. */
	private int color(int group, int row) {
		MemoDatabase db = new MemoDatabase(app).open();
		// color() walks every row of the group and keeps the colour of the last row whose "name"
		// equals row; with no match it returns 0.
		Cursor c = db.queryCustomByActivity(group);
		int color = 0;
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("name")) == row) color = c.getInt(c.getColumnIndex("color"));
		}
		c.close();
		db.close();
		return color;
	}

	/** The image screen as the colour screen's image button starts it. */
	private ImageGridActivity imageGrid() {
		Intent i = new Intent(app, ColorActivity.class).putExtra("type2", 1).putExtra("title", "Memo");
		ColorActivity color = Robolectric.buildActivity(ColorActivity.class, i).setup().get();
		color.findViewById(R.id.color_screen_image_btn).performClick();
		// The click only records the intent, so the grid is built from exactly that intent and
		// gets the extras the colour screen put on it.
		ShadowActivity.IntentForResult started = shadowOf(color).getNextStartedActivityForResult();
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
		idle();
		return grid;
	}

	private static int background(View v) {
		Drawable d = v.getBackground();
		// A null or non-colour background reads as 0, the value the grid test expects for a cell
		// with no highlight.
		return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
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

		// Position 4 is the row whose title was checked above, the year-month text colour of
		// calendar group 6.
		l.performItemClick(null, 4, 4);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ColorActivity.class.getName(), started.intent.getComponent().getClassName());
		Intent in = started.intent;
		// Joining the request code and the extras lets one assertion compare all five. The request
		// code must equal the row position 4, and a colour of -1 is 0xffffffff, the white stored
		// for the row.
		assertEquals("4 1 2 -1 " + title, started.requestCode + " " + in.getIntExtra("type", 0) + " "
				+ in.getIntExtra("type2", 0) + " " + in.getIntExtra("color", 0) + " " + in.getStringExtra("title"));

		// The colour wheel: a touch straight below the centre picks the green of the ring.
		ColorActivity color = Robolectric.buildActivity(ColorActivity.class, started.intent).setup().get();
		idle();
		View wheel = ((ViewGroup) color.findViewById(R.id.color_screen_wheel)).getChildAt(0);
		// The centre is computed in integer arithmetic after taking 10 off each side, matching the
		// centre the wheel's touches use (for a 310-wide wheel, (310 - 10) / 2 = 150).
		float cx = (wheel.getWidth() - 10) / 2, cy = (wheel.getHeight() - 10) / 2;
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy + wheel.getWidth() / 3f, 0);
		wheel.dispatchTouchEvent(e);
		e.recycle();
		color.findViewById(R.id.color_screen_ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(color).getResultCode());
		Intent result = shadowOf(color).getResultIntent();
		assertEquals(0xff00ff00, result.getIntExtra("color", 0));

		// receiveResult delivers the picker's OK result to the customizing screen under the
		// original request code, and the colour is stored in that step.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(0xff00ff00, color(6, 4));
		// Group 7's row 4 stays white, so the change touched group 6 alone.
		assertEquals(0xffffffff, color(7, 4));

		// Default restores group 6 row 4 to white right away, before OK is pressed.
		a.findViewById(R.id.custom_select_default).performClick();
		assertEquals(0xffffffff, color(6, 4));
		a.findViewById(R.id.custom_select_ok).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked, since others may have been sent before it.
		assertEquals("com.galvetro.easymemo.ACTION_CUSTOM_CAL33", sent.get(sent.size() - 1).getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void colourWheelWiderThanTallIsDrawnAroundTheCentreItsTouchesUse() {
		// The listener ignores picks, and the wheel starts on white.
		ColorWheelView wheel = new ColorWheelView(app, c -> { }, 0xffffffff);
		// Laid out 310 by 210 with no measure pass, so the width is larger than the height.
		wheel.layout(0, 0, 310, 210);
		float[] centre = new float[2];
		// The Canvas subclass records the arguments of each translate, keeping the last one: (310
		// - 10) / 2 = 150 and (210 - 10) / 2 = 100.
		wheel.draw(new Canvas(Bitmap.createBitmap(310, 210, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				super.translate(dx, dy);
				centre[0] = dx;
				centre[1] = dy;
			}
		});
		// touches read the centre at ((width - 10) / 2, (height - 10) / 2)
		assertEquals("150.0 100.0", centre[0] + " " + centre[1]);
	}

	@Test
	public void imageGridHighlightsOnlyThePickedImageAndOpensWithoutItsFolder() throws IOException {
		// Each file holds a single byte, so the test expects one grid cell per file in the folder,
		// whatever the file's content.
		File folder = new File(Environment.getExternalStorageDirectory(), "GalvetroMemo");
		folder.mkdirs();
		for (String name : new String[] { "a.png", "b.png" }) {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			out.write(1);
			out.close();
		}
		ImageGridActivity grid = imageGrid();
		GridView cells = grid.findViewById(R.id.image_grid_gridview);
		assertEquals(2, cells.getAdapter().getCount());
		// The child exists because setup and idle() have already laid the grid out.
		View first = cells.getChildAt(0);
		cells.performItemClick(first, 0, 0);
		assertEquals(Color.BLUE, background(first));
		// scrolled, the picked cell's view is reused for another image, and back again
		View reused = cells.getAdapter().getView(1, first, cells);
		assertEquals(0, background(reused));
		assertEquals(Color.BLUE, background(cells.getAdapter().getView(0, reused, cells)));

		// no storage: the folder cannot be made, and the grid opens empty
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "no-card/storage").toPath());
		// imageGrid() builds a fresh colour screen and grid, so the changed storage directory is
		// read when the grid starts.
		grid = imageGrid();
		assertEquals(0, ((GridView) grid.findViewById(R.id.image_grid_gridview)).getAdapter().getCount());
	}
}
