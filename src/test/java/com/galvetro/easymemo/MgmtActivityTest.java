/*
 * Drives the memo management screen under Robolectric and checks what it stores in the memo
 * database: the span spinner, the carry-over checkbox and the initialise button. Each test seeds
 * memos with memo(), opens the screen with start(), answers any confirmation dialog with answer(),
 * then compares stored() with the expected texts, span and flag.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MgmtActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void memo(int pid, int monthsAgo, String text) {
		Calendar c = Calendar.getInstance();
		// Stepping back by whole months dates the memo that far in the past, so 13 gives a memo a
		// year and a month old and 2 one still within a few months.
		c.add(Calendar.MONTH, -monthsAgo);
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertMemo(pid, 1, pid, 0, ThemeApplier.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)), 2, 2, text);
		db.close();
	}

	/** The memos' texts, then the stored span and carry-over flag. */
	private String stored() {
		MemoDatabase db = new MemoDatabase(app).open();
		Cursor c = db.queryAllMemos();
		String s = "";
		while (c.moveToNext()) s += c.getString(c.getColumnIndex("memo")) + ";";
		// The span and flag are appended even when no memo is left, which is why an emptied table
		// yields a string starting with a space.
		s += " span " + db.getSpan() + " tran " + db.getTran();
		c.close();
		db.close();
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		// Clearing the shadow's record makes getLatestAlertDialog return null until another dialog
		// appears; the no-dialog check after a longer span depends on that.
		ShadowAlertDialog.reset();
	}

	private MgmtActivity start() {
		MgmtActivity a = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void shorteningTheSpanAsksThenDeletesOlderMemos() {
		memo(10, 13, "Old");
		memo(11, 2, "Recent");
		Spinner spinner = start().findViewById(R.id.mgmt_span_spinner);
		assertEquals(4, spinner.getSelectedItemPosition());
		spinner.setSelection(3);
		// The spinner reports a new selection through a posted callback, so the looper has to run
		// before the confirmation dialog exists.
		idle();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling puts the spinner back on its old position and leaves both memos and the span
		// untouched.
		assertEquals(4, spinner.getSelectedItemPosition());
		assertEquals("Old;Recent; span 4 tran 0", stored());
		spinner.setSelection(1);
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Recent; span 1 tran 0", stored());
		// Choosing a higher position than the stored one saves it at once, with no dialog and
		// nothing deleted.
		spinner.setSelection(5);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Recent; span 5 tran 0", stored());
	}

	@Test
	public void carryOverFlagIsStoredAndInitialiseDeletesAllMemos() {
		memo(10, 0, "Now");
		MgmtActivity a = start();
		a.findViewById(R.id.mgmt_checkbox_transfer).performClick();
		// The click alone stores the flag, and a second screen started afterwards reads it back as
		// checked.
		assertEquals("Now; span 4 tran 1", stored());
		assertTrue(((CheckBox) start().findViewById(R.id.mgmt_checkbox_transfer)).isChecked());
		a.findViewById(R.id.mgmt_init_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Initialising with a positive answer removes every memo but keeps the span and the flag.
		assertEquals(" span 4 tran 1", stored());
	}
}
