/*
 * Robolectric tests of BackupActivity: the backup file on external storage, which buttons the
 * screen shows, sharing, deleting and restoring. Each test seeds memos in MemoDatabase, drives the
 * screen by clicking, and checks the file, the stored rows and the latest toast. The stored and
 * click helpers turn database state and button visibility into short strings for assertEquals.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File file;

	@Before
	public void setUp() {
		// Storage is mounted again before each test because the share test unmounts it. The file
		// is the path the screen is expected to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file = new File(Environment.getExternalStorageDirectory(), "GalvetroMemo/GalvetroMemo.backup");
	}

	/** pid, ppid and text of the stored memo with this pid, one row per stored copy. */
	private String stored(int pid) {
		MemoDatabase db = new MemoDatabase(app).open();
		Cursor c = db.queryMemoByPid(pid);
		String s = "";
		// Every row with the pid is listed, so a restore that duplicated a memo would show two
		// entries.
		while (c.moveToNext()) {
			s += c.getInt(c.getColumnIndex("pid")) + "/" + c.getInt(c.getColumnIndex("ppid")) + "/"
					+ c.getString(c.getColumnIndex("memo")) + ";";
		}
		c.close();
		db.close();
		return s;
	}

	/** Taps the button (0: none), then names the buttons the screen offers. */
	private static String click(Activity a, int id) {
		if (id != 0) a.findViewById(id).performClick();
		int[] ids = { R.id.backup_backup, R.id.backup_restore, R.id.backup_delete };
		String s = "";
		for (int i = 0; i < 3; i++) {
			// Names come in the fixed order backup, restore, delete; the leading spaces keep them
			// apart. For example, restore and delete alone read " restore delete".
			if (a.findViewById(ids[i]).getVisibility() == View.VISIBLE) s += new String[] { "backup", " restore", " delete" }[i];
		}
		return s;
	}

	@Test
	public void backupShareDeleteAndRestoreOnlyTheMissingMemos() {
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertMemo(100, 1, 0, 0, "9999-12-31", 2, 1, "Trip");
		db.insertMemo(101, 100, 1, 0, "9999-12-31", 2, 2, "Tickets");
		db.close();
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// With no backup file, only backup is offered.
		assertEquals("backup", click(a, 0));
		// After a backup, the backup button is hidden, restore and delete appear, and the file is
		// not empty.
		assertEquals(" restore delete", click(a, R.id.backup_backup));
		assertTrue(file.length() > 0);

		// Sharing wraps an ACTION_SEND with the file's URI in a chooser.
		click(a, R.id.sharig_btn);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Deleting removes the file and brings back only the backup button.
		assertEquals("backup", click(a, R.id.backup_delete));
		assertFalse(file.exists());

		// Both memos are backed up, then memo 101 is deleted and memo 100's text is changed.
		click(a, R.id.backup_backup);
		db = new MemoDatabase(app).open();
		db.deleteMemo(101);
		db.updateMemoColorAndText(1, 0, "Trip changed");
		db.close();
		// The restore adds the missing memo 101 with its ppid 100 but keeps memo 100's changed
		// text, one copy each. The file is gone afterwards, so only backup is offered.
		assertEquals("backup", click(a, R.id.backup_restore));
		assertEquals("100/1/Trip changed;", stored(100));
		assertEquals("101/100/Tickets;", stored(101));
		assertFalse(file.exists());
	}

	@Test
	public void aBackupThatCannotBeWrittenIsNotReportedDone() {
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertMemo(100, 1, 0, 0, "9999-12-31", 2, 2, "Trip");
		db.close();
		// A folder where the backup file goes: the file cannot be written.
		file.mkdirs();
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// The buttons stay as before, and the toast is the screen's "cannot create backup file"
		// message.
		assertEquals("backup", click(a, R.id.backup_backup));
		assertEquals("백업 파일을 생성할 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBackupCutShortIsReportedAndKept() throws Exception {
		MemoDatabase db = new MemoDatabase(app).open();
		db.insertMemo(100, 1, 0, 0, "9999-12-31", 2, 2, "Trip");
		db.insertMemo(101, 1, 1, 0, "9999-12-31", 2, 2, "Tickets");
		db.close();
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Both memos are backed up and then deleted, so any restored row must come from the file.
		click(a, R.id.backup_backup);
		db = new MemoDatabase(app).open();
		db.deleteMemo(100);
		db.deleteMemo(101);
		db.close();
		// The copy ends within the last memo.
		RandomAccessFile cut = new RandomAccessFile(file, "rw");
		cut.setLength(file.length() - 3);
		cut.close();
		long length = file.length();
		// A failed restore keeps restore and delete offered and shows the "restore failed" toast.
		// It also leaves the file at its cut length.
		assertEquals(" restore delete", click(a, R.id.backup_restore));
		assertEquals("복구에 실패했습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(length, file.length());
		// Memo 100, which is whole in the file, is still restored.
		assertEquals("100/1/Trip;", stored(100));
	}

	@Test
	public void shareWithoutABackupSendsNothing() {
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
		click(a, R.id.sharig_btn);
		// With no backup, nothing is started and the "no backup file" toast shows.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("백업 파일이 없습니다.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(a, R.id.sharig_btn);
		// With storage unmounted, sharing still starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
