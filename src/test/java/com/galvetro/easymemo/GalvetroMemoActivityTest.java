/*
 * Robolectric tests that drive the main memo screen the way a user does. Rows are seeded straight
 * into MemoDatabase, the screen is launched, and its list rows and stored columns are read back.
 * The helpers share activity, list and pending, so start() must run before rows(), touch(), tap()
 * or menu(). editor() sets pending, which save() then uses to return the editor's result. Menu
 * actions go through a long press that opens MemoMenuDialog and a click on one of its buttons.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalvetroMemoActivityTest {

	private GalvetroMemoActivity activity;
	private DNDListView list;
	/**
	 * This is the intent editor() took last. save() reports the editor's result against it, as the
	 * framework would for that request.
	 */
	private Intent pending;

	@Before
	public void resetStaticTab() throws Exception {
		// currentTab is static and outlives the previous test's screen: a new launch shows Today.
		Field tab = GalvetroMemoActivity.class.getDeclaredField("currentTab");
		tab.setAccessible(true);
		// setAccessible lets reflection write the field whatever its access, and null is the
		// target because the field is static.
		tab.setInt(null, 1);
	}

	/**
	 * Today shifted by offset days, in yyyy-MM-dd, the same form the apday column holds; for
	 * example -1 gives yesterday, in the default time zone.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static MemoDatabase db() {
		// Each call opens a new connection, and every caller closes it.
		return new MemoDatabase(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * Arguments follow insertMemo: pid, parent pid, rank, colour, date, state, mode, text. In
	 * these tests state 2 is open, 1 is done, and a parent is seeded with mode 1.
	 */
	private static void seed(int pid, int ppid, int rank, int color, String day, int state, int mode, String text) {
		MemoDatabase db = db();
		db.insertMemo(pid, ppid, rank, color, day, state, mode, text);
		db.close();
	}

	/** A parent with one sub-memo, and a plain memo, all today. */
	private static void seedFamily() {
		seed(100, 1, 0, 0, day(0), 2, 1, "parent");
		// A parent pid of 100 makes "child" a sub-memo of "parent", while ppid 1 puts the other
		// two at the top level.
		seed(101, 100, 0, 0, day(0), 2, 2, "child");
		seed(102, 1, 1, 0, day(0), 2, 2, "plain");
	}

	/**
	 * Collects the named column of every memo whose text matches, in cursor order. Values are read
	 * as strings, so a colour of 5 comes back as "5", and no match gives an empty list.
	 */
	private static List<String> column(String text, String name) {
		MemoDatabase db = db();
		Cursor c = db.queryAllMemos();
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			if (text.equals(c.getString(c.getColumnIndex("memo")))) out.add(c.getString(c.getColumnIndex(name)));
		c.close();
		db.close();
		return out;
	}

	private void start() {
		// setup() takes the screen through create, start and resume, so the list is loaded from
		// the seeded rows.
		activity = Robolectric.buildActivity(GalvetroMemoActivity.class).setup().get();
		list = activity.findViewById(R.id.list);
	}

	private List<String> rows() {
		// Idles first, so that reloads posted by the last action are finished.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_memo)).getText().toString());
		return out;
	}

	private View row(int position) {
		// requestLayout followed by an explicit measure and layout at 480 by 800 creates and
		// places the children, so getChildAt returns the row and its columns have real bounds.
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/** The screen judges the column from the X its touch listener recorded last. */
	private View touch(int position, int action, int columnId) {
		View row = row(position);
		View column = row.findViewById(columnId);
		// Guards the x below: with a zero-width column, or a check column at 0, the midpoint would
		// not land in the intended column.
		assertTrue(column.getRight() > column.getLeft() && row.findViewById(R.id.mainrow_check).getLeft() > 0);
		float x = (column.getLeft() + column.getRight()) / 2f;
		// The event goes to the list, 5 px below the row top, so the screen's touch listener
		// records this x.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, row.getTop() + 5, 0));
		return row;
	}

	private void tap(int position, int columnId) {
		View row = touch(position, MotionEvent.ACTION_UP, columnId);
		// The up only records x. performItemClick then fires the item click, which reads that
		// recorded x to choose the column.
		list.performItemClick(row, position, position);
	}

	/** Long press on the text → MemoMenuDialog → one of its buttons. */
	private void menu(int position, int buttonId) {
		// An ACTION_CANCEL records x on the text column, and the long click on that row then opens
		// the menu.
		touch(position, MotionEvent.ACTION_CANCEL, R.id.row_memo).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MemoMenuDialog && dialog.isShowing());
		dialog.findViewById(buttonId).performClick();
	}

	private TransAddActivity editor(int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 1 comes from the Add button and 2 from Modify.
		assertEquals(requestCode, started.requestCode);
		assertEquals(TransAddActivity.class.getName(), started.intent.getComponent().getClassName());
		pending = started.intent;
		return Robolectric.buildActivity(TransAddActivity.class, started.intent).setup().get();
	}

	private void save(TransAddActivity editor, String text) {
		((EditText) editor.findViewById(R.id.trans_add_memo)).setText(text);
		editor.findViewById(R.id.trans_add_save_btn).performClick();
		assertTrue(editor.isFinishing());
		// The editor's own result code and intent go back as the screen's activity result for the
		// pending request.
		shadowOf(activity).receiveResult(pending, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private void add(String text) {
		activity.findViewById(R.id.addItemBtn).performClick();
		save(editor(1), text);
	}

	private void back() {
		// Both down and up are sent, as a real key press would be.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String tabLabel(TabHost tabs, int index) {
		// Each tab's tag is its index as a string, and the label is read from the tabsText2 view
		// of its indicator.
		TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(Integer.toString(index));
		return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText2)).getText().toString();
	}

	@Test
	public void startShowsTabsAddButtonAndEmptyList() {
		GalvetroMemoActivity activity = Robolectric.buildActivity(GalvetroMemoActivity.class).setup().get();
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		assertEquals("Memo", tabLabel(tabs, 0));
		assertEquals("Schedule", tabLabel(tabs, 3));
		assertEquals("Setup", tabLabel(tabs, 4));
		assertNotNull(shadowOf(tabs).getSpecByTag("1"));
		assertNotNull(shadowOf(tabs).getSpecByTag("2"));
		Button add = activity.findViewById(R.id.addItemBtn);
		assertEquals("Add", add.getText().toString());
		ListView list = activity.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		// The three help dialogs and the progress dialog show on the first start; a second start
		// shows the progress dialog alone.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		// The shown-dialog record keeps growing through the test, so a second launch that adds
		// only the progress dialog raises the count from 4 to 5.
		Robolectric.buildActivity(GalvetroMemoActivity.class).setup();
		assertEquals(5, ShadowDialog.getShownDialogs().size());
	}

	// job 2
	@Test
	public void memoTodayAndTomorrowTabsListTheirOwnMemos() {
		// The test expects this far-off date to show only on the Memo tab, index 0.
		seed(100, 1, 0, 0, "9999-12-31", 2, 2, "undated");
		seed(101, 1, 0, 0, day(0), 2, 2, "today");
		seed(102, 1, 0, 0, day(1), 2, 2, "tomorrow");
		start();
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		assertEquals(List.of("today"), rows());
		tabs.setCurrentTab(2);
		assertEquals(List.of("tomorrow"), rows());
		tabs.setCurrentTab(0);
		assertEquals(List.of("undated"), rows());
		tabs.setCurrentTab(1);
		assertEquals(List.of("today"), rows());
	}

	// job 3
	@Test
	public void addButtonAddsTheEditorsMemoAndEmptyTextAddsNothing() {
		start();
		add("buy milk");
		assertEquals(List.of("buy milk"), rows());
		assertEquals(List.of(day(0)), column("buy milk", "apday"));
		// Saving empty text leaves the list unchanged.
		add("");
		assertEquals(List.of("buy milk"), rows());
	}

	// job 5
	@Test
	public void modifyEditsTextAndColour() {
		seed(100, 1, 0, 0, day(0), 2, 2, "old text");
		start();
		menu(0, R.id.mmdlg_modify_btn);
		TransAddActivity editor = editor(2);
		assertEquals("old text", ((EditText) editor.findViewById(R.id.trans_add_memo)).getText().toString());
		editor.findViewById(R.id.trans_add_color).performClick();
		// The test expects the colour button memo_color_select_v3 to be stored as colour 5.
		ShadowDialog.getLatestDialog().findViewById(R.id.memo_color_select_v3).performClick();
		save(editor, "new text");
		assertEquals(List.of("new text"), rows());
		assertEquals(List.of("5"), column("new text", "color"));
	}

	// job 6
	@Test
	public void deleteRemovesMemoButRefusesOneWithSubMemos() {
		seedFamily();
		start();
		assertEquals(List.of("parent", "plain"), rows());
		menu(0, R.id.mmdlg_delete_btn);
		// The refusal shows this warning toast, and both rows stay in place.
		assertEquals(activity.getString(R.string.main_label_warning_text2), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("parent", "plain"), rows());
		// After the refusal "plain" is still at position 1.
		menu(1, R.id.mmdlg_delete_btn);
		assertEquals(List.of("parent"), rows());
	}

	// job 7
	@Test
	public void moveTakesSubMemosToAnotherDateOrToUndated() {
		seedFamily();
		start();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		menu(0, R.id.mmdlg_move_btn);
		Dialog move = ShadowDialog.getLatestDialog();
		((DatePicker) move.findViewById(R.id.mmdialog_date_picker)).updateDate(
				tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		move.findViewById(R.id.mmdialog_ok_btn).performClick();
		assertEquals(List.of("plain"), rows());
		// The move takes the sub-memo along to the new date.
		assertEquals(List.of(day(1)), column("child", "apday"));
		menu(0, R.id.mmdlg_move_btn);
		move = ShadowDialog.getLatestDialog();
		// With this radio the move sends "plain", now the only row, to the undated Memo tab.
		move.findViewById(R.id.mmdialog_radio_memo).performClick();
		move.findViewById(R.id.mmdialog_ok_btn).performClick();
		assertEquals(List.of(), rows());
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(2);
		assertEquals(List.of("parent"), rows());
		tabs.setCurrentTab(0);
		assertEquals(List.of("plain"), rows());
	}

	// job 8: the copy keeps the colour (not the rank)
	@Test
	public void copyAddsASecondMemoWithTheSameColour() {
		// Seeded with rank 3 and colour 5, so a kept colour shows as "5" on both rows.
		seed(100, 1, 3, 5, day(0), 2, 2, "copy me");
		start();
		menu(0, R.id.mmdlg_copy_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.mmdialog_copy_ok_btn).performClick();
		assertEquals(List.of("copy me", "copy me"), rows());
		assertEquals(List.of("5", "5"), column("copy me", "color"));
	}

	// job 9
	@Test
	public void sendOpensAChooserForTheMemosText() {
		seed(100, 1, 0, 0, day(0), 2, 2, "share me");
		start();
		menu(0, R.id.mmdlg_transfer_btn);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// job 14
	@Test
	public void levelBarTapPutsOpenMemosBeforeDoneOnes() {
		seed(100, 1, 0, 0, day(0), 1, 2, "done");
		seed(101, 1, 1, 0, day(0), 2, 2, "open");
		start();
		// The first order follows the seeded ranks, 0 and 1.
		assertEquals(List.of("done", "open"), rows());
		activity.findViewById(R.id.main_levelView).performClick();
		assertEquals(List.of("open", "done"), rows());
	}

	// job 18 as the main screen loads: Management's transfer on carries open memos to today
	@Test
	public void transferOnCarriesOpenMemosOfEarlierDaysToToday() {
		MemoDatabase db = db();
		db.getTran();
		db.setTran(1);
		// The last day is set two days back and the memos are dated yesterday. On load the open
		// memo moves to today, while the done one keeps yesterday's date.
		db.setLastDay(day(-2));
		db.insertMemo(100, 1, 0, 0, day(-1), 2, 2, "open");
		db.insertMemo(101, 1, 1, 0, day(-1), 1, 2, "done");
		db.close();
		start();
		assertEquals(List.of("open"), rows());
		assertEquals(List.of(day(-1)), column("done", "apday"));
	}

	// job 20's entry: the customizing menu sends each group its number
	@Test
	public void customizingMenuSendsFullCalendar7And5x5Group8() {
		start();
		// Each pair is a list index in the customizing dialog and the CUSTOM number the started
		// screen should get.
		int[][] itemToGroup = { { 5, 7 }, { 7, 8 } };
		for (int[] pair : itemToGroup) {
			// The menu is reopened each round, so the latest alert dialog is the one for this
			// pair.
			shadowOf(activity).clickMenuItem(17);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pair[0]);
			Intent custom = shadowOf(activity).getNextStartedActivity();
			assertEquals(CustomActivity.class.getName(), custom.getComponent().getClassName());
			assertEquals(pair[1], custom.getIntExtra("CUSTOM", 0));
		}
	}

	// job 22
	@Test
	public void privacyPolicyOpensItsWebPage() {
		start();
		// Menu item 20 must start an ACTION_VIEW with the policy page's address.
		shadowOf(activity).clickMenuItem(20);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://blog.example/privacy-policy", view.getDataString());
	}

	// job 23
	@Test
	public void backClimbsOutOfASubListThenNeedsTwoPressesToLeave() {
		seedFamily();
		start();
		// A tap on the icon column opens that memo's sub-list.
		tap(0, R.id.row_icon);
		assertEquals(List.of("child"), rows());
		back();
		assertEquals(List.of("parent", "plain"), rows());
		assertFalse(activity.isFinishing());
		// At the top level the first back only shows a toast, and the next back finishes the
		// screen.
		back();
		assertEquals("뒤로 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}
}
