package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoGestureTest {

	private GalvetroMemoActivity activity;
	private DNDListView list;

	/** Memos of today at the top level (pids 101, 102, …), then the main screen on its Today tab. */
	private void start(String... texts) {
		Calendar now = Calendar.getInstance();
		String today = ThemeApplier.formatDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		MemoDatabase db = new MemoDatabase(RuntimeEnvironment.getApplication()).open();
		for (int i = 0; i < texts.length; i++)
			db.insertMemo(101 + i, 1, i, 0, today, 2, 2, texts[i]);
		db.close();
		activity = Robolectric.buildActivity(GalvetroMemoActivity.class).setup().get();
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		list = activity.findViewById(R.id.list);
		idle();
	}

	private static void idle() {
		// Advances the clock one second, enough for long-press timeouts and posted delays to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	private float x(int columnId) {
		View v = list.getChildAt(0).findViewById(columnId);
		return v.getLeft() + v.getWidth() / 2f;
	}

	private float y(int row) {
		View v = list.getChildAt(row);
		// A missing row means the point lies past the list: 20 px below the last row's bottom.
		return v == null ? list.getChildAt(row - 1).getBottom() + 20 : v.getTop() + v.getHeight() / 2f;
	}

	private void tap(int row, int columnId) {
		touch(MotionEvent.ACTION_DOWN, x(columnId), y(row));
		touch(MotionEvent.ACTION_UP, x(columnId), y(row));
		idle();
	}

	/** Long press on a column of row from, then drag to row to (past the rows when to is the count). */
	private void drag(int columnId, int from, int to) {
		float x = x(columnId);
		touch(MotionEvent.ACTION_DOWN, x, y(from));
		idle();
		float toY = y(to);
		touch(MotionEvent.ACTION_MOVE, x, toY);
		touch(MotionEvent.ACTION_UP, x, toY);
		idle();
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private String text(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.row_memo)).getText().toString();
	}

	private int image(int row, int id) {
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The strike line a memo view draws now: its right end and its colour. */
	private static String strike(EMTextView memo) {
		// Array so the anonymous canvas can write it; "none" when no path is drawn, and only the
		// last path is kept.
		String[] drawn = { "none" };
		memo.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				drawn[0] = (int) bounds.right + " " + Integer.toHexString(paint.getColor());
			}
		});
		return drawn[0];
	}

	/** The strike animation's 200 ms steps run in real time. */
	private static void steps(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** The stored memos of today under parent level; state &3: 1 done, 2 open; mode 1 parent, 2 leaf. */
	private static MemoStore stored(int level) {
		MemoStore store = new MemoStore(RuntimeEnvironment.getApplication());
		store.setLevel(level);
		return store;
	}

	@Test
	public void checkColumnStrikesAndUnstrikesAMemo() {
		start("Milk", "Bread");
		tap(1, R.id.mainrow_check);
		// Row 1 (Bread) is done while row 0 (Milk) stays open.
		assertEquals(1, stored(1).getState(1) & 3);
		assertEquals(2, stored(1).getState(0) & 3);
		assertEquals(R.drawable.moving_erazer, image(1, R.id.mainrow_check));
		assertEquals(R.drawable.moving_pencel, image(0, R.id.mainrow_check));
		tap(1, R.id.mainrow_check);
		assertEquals(2, stored(1).getState(1) & 3);
		assertEquals(R.drawable.moving_pencel, image(1, R.id.mainrow_check));
	}

	@Test
	public void animatedStrikeGrowsOneLineToItsWidth() {
		start("Milk");
		EMTextView memo = list.getChildAt(0).findViewById(R.id.row_memo);
		// a delay under one step still draws the line, in one step
		memo.animateStrike(150, 100, 0xff00ff00);
		steps(300);
		assertEquals("102 ff00ff00", strike(memo));
		// started again while running: only the latest animation grows the line, to 2 + 5 * 20
		memo.animateStrike(1000, 100, 0xff0000ff);
		steps(300);
		memo.animateStrike(1000, 100, 0xff0000ff);
		steps(1300);
		assertEquals("102 ff0000ff", strike(memo));
	}

	@Test
	public void subListBackUpdatesParentFromItsChildren() {
		start("Trip", "Call");
		MemoDatabase db = new MemoDatabase(RuntimeEnvironment.getApplication()).open();
		// A child of pid 101 ("Trip"), on the same date key the store reads.
		db.insertMemo(201, 101, 0, 0, stored(1).getDateKey(), 2, 2, "Tickets");
		db.close();
		tap(0, R.id.row_icon);
		assertEquals("Trip", ((TextView) activity.findViewById(R.id.main_levelView)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Tickets", text(0));
		tap(0, R.id.mainrow_check);
		back();
		assertEquals(2, list.getAdapter().getCount());
		// With its only child done, the parent becomes done and turns into a parent node.
		assertEquals(1, stored(1).getState(0) & 3);
		assertEquals(1, stored(1).getMode(0));
		assertEquals(R.drawable.mid_node, image(0, R.id.row_icon));
		assertEquals(R.drawable.moving_erazer, image(0, R.id.mainrow_check));
		// a parent's own check column is refused: only a leaf can be checked
		tap(0, R.id.mainrow_check);
		assertEquals(1, stored(1).getState(0) & 3);

		// an open child makes the parent open again
		tap(0, R.id.row_icon);
		tap(0, R.id.mainrow_check);
		back();
		assertEquals(2, stored(1).getState(0) & 3);
		// a memo entered without sub-memos turns back into a leaf
		tap(1, R.id.row_icon);
		assertEquals(1, stored(1).getMode(1));
		assertEquals(0, list.getAdapter().getCount());
		back();
		assertEquals(2, stored(1).getMode(1));
		assertEquals(R.drawable.leaf_node, image(1, R.id.row_icon));
	}

	@Test
	public void dragReordersNestsAndLifts() {
		start("A", "B", "C");
		// long press on the check column: move drag, A dropped on the third row
		drag(R.id.mainrow_check, 0, 0);
		// Long press alone sets the drag type: 3 on the check column, 1 left of the text, 0 after
		// back.
		assertEquals(3, list.getDragType());
		drag(R.id.mainrow_check, 0, 2);
		assertEquals("B", text(0));
		assertEquals("C", text(1));
		assertEquals("A", text(2));
		back();
		assertEquals(0, list.getDragType());

		// long press left of the text: B dropped on C becomes C's sub-memo
		drag(R.id.row_icon, 0, 0);
		assertEquals(1, list.getDragType());
		drag(R.id.row_icon, 0, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("C", text(0));
		// Level 103 is C's pid, so B is now stored under C.
		assertEquals(1, stored(103).getSize());
		assertEquals("B", stored(103).getMemoText(0));
		back();

		// in C's sub-list, B dropped past the rows goes back up to the top level
		tap(0, R.id.row_icon);
		drag(R.id.row_icon, 0, 0);
		assertEquals("B", text(0));
		// With one row, y(1) falls past the rows, which lifts B back to the top level.
		drag(R.id.row_icon, 0, 1);
		assertEquals(0, list.getAdapter().getCount());
		back();
		back();
		// Back at the top level, A, B and C are three rows again.
		assertEquals(3, list.getAdapter().getCount());
	}
}
