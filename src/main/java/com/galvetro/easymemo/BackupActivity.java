/*
 * Backs up every memo row of MemoDatabase to one file on external storage and restores those
 * memos, with buttons whose visibility depends on whether a readable backup exists. The file holds
 * an object-stream header, then a long creation time in milliseconds, then one serialized Memo per
 * row. Each backup or restore click hides both action buttons and disables cancel while it runs.
 * refreshUi then reads the timestamp again to pick the buttons and re-enables cancel. Every
 * handler asks getBackupPath for the path each time, so each one copes with storage being
 * unmounted; share sends the same file through a chooser.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BackupActivity extends Activity {
	TextView explainText;
	Button backupButton;
	Button restoreButton;
	Button cancelButton;
	Button deleteButton;

	Button shareButton;
	
	/**
	 * Shown by refreshUi when no backup timestamp can be read; the found-backup text is built
	 * inside refreshUi instead, because it starts with the formatted date.
	 */
	final String backupHelpText = "전체 메모 내용을 백업합니다.\n"
			                    + "- 백업 파일은 SD카드의 GalvetroMemo/Backup.memo 입니다. \n"
			                    + "- 기기를 변경할 때에는 이 파일도 복사해 주시기 바랍니다.\n"
			                    + "- 파일 복사 후 최초로 실행할 때에 이전 기기의 메모가 복구됩니다.";
	final String restoreHelpText = "백업 파일이 발견되었습니다. \n"
			                    + "- 복구 버튼을 누르면 백업파일이 삭제됩니다. \n"
			                    + "  꼭 다시 백업버튼을 누르세요\n"
			                    + "- 백업된 메모 내용을 복구할 수 있습니다.\n"
			                    + "- 백업 파일은 SD카드의 GalvetroMemo/Backup.memo 입니다.\n"
			                    + "- 안전한 보존을 위해 share를 통해 파일을 옮겨두세요.";
	/**
	 * Column positions of the memo cursor, filled once by cacheColumnIndexes before the row loop
	 * in backupMemos so each row skips a name lookup; Cursor.getColumnIndex gives -1 for a column
	 * the query lacks.
	 */
	int memoIndex, pidIndex, ppidIndex, rankIndex, colorIndex, apdayIndex, stateIndex, modeIndex;
	private void cacheColumnIndexes(Cursor c) {
		pidIndex = c.getColumnIndex("pid");
		ppidIndex = c.getColumnIndex("ppid");
		rankIndex = c.getColumnIndex("rank");
		colorIndex = c.getColumnIndex("color");
		apdayIndex = c.getColumnIndex("apday");
		stateIndex = c.getColumnIndex("state");
		modeIndex = c.getColumnIndex("mode");
		memoIndex = c.getColumnIndex("memo");
	}

	
	View.OnClickListener backupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding both buttons and disabling cancel keeps a second action from starting
			// mid-write; refreshUi undoes this whether backupMemos succeeded or not, and after a
			// success it finds the new timestamp and switches to restore mode.
			backupButton.setVisibility(View.INVISIBLE);
			restoreButton.setVisibility(View.INVISIBLE);
			cancelButton.setClickable(false);
			
			if (backupMemos()) {
				Toast.makeText(getApplicationContext(), "백업이 완료되었습니다. 안전을 위해 share로 파일을 옮겨두세요", Toast.LENGTH_LONG).show();
			}
			refreshUi();
		}
	};
	View.OnClickListener restoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same lockout as backup; if restoreMemos fails, refreshUi still finds the kept file
			// and shows restore again.
			backupButton.setVisibility(View.INVISIBLE);
			restoreButton.setVisibility(View.INVISIBLE);
			cancelButton.setClickable(false);			
			
			// The backup file is deleted right after a restore, so the user must press backup
			// again to keep a copy. A failed restore keeps it.
			if (restoreMemos()) {
				deleteBackupFile();
				Toast.makeText(getApplicationContext(), "복구가 완료되었습니다.", Toast.LENGTH_SHORT).show();
			}
			refreshUi();
		}
	};
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Runs without asking, and the message shows even when no file existed or storage is
			// unmounted; refreshUi then reads a timestamp of 0 and falls back to backup mode.
			deleteBackupFile();
			Toast.makeText(getApplicationContext(), "백업파일이 삭제되었습니다.", Toast.LENGTH_SHORT).show();
			refreshUi();
		}
	};

	/**
	 * A timestamp of 0 stands for no usable backup: no storage, a missing or empty file, or a
	 * failed read. In that case only backup is shown. Any other value is formatted as yyyy-MM-dd
	 * HH:mm:ss in the device's default time zone at the head of the help text, and restore and
	 * delete are shown. Cancel is re-enabled at the end because both action listeners disable it.
	 */
	private void refreshUi() {
		long timestamp = readBackupTimestamp();
		Log.d("shna2", "  "+readBackupTimestamp());
		if (timestamp == 0) {
			explainText.setText(backupHelpText);
			
			backupButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);

			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String istr = sf.format(timestamp); 

			String s = istr + "에 만들어진 백업 파일이 발견되었습니다. \n"
	                    + "- 복구 버튼을 누르면 백업파일이 삭제됩니다. \n"
	                    + "  꼭 다시 백업버튼을 누르세요\n"
	                    + "- 백업된 메모 내용을 복구할 수 있습니다.\n"
	                    + "- 백업 파일은 SD카드의 GalvetroMemo/Backup.memo 입니다.\n"
	                    + "- 안전한 보존을 위해 share를 통해 파일을 옮겨두세요.";
			explainText.setText(s);
			backupButton.setVisibility(View.INVISIBLE);
			restoreButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}
		cancelButton.setClickable(true);
	}

	/**
	 * Returns null when storage is not mounted, and every caller must handle that. As a side
	 * effect it creates the GalvetroMemo folder if it is missing.
	 */
	private String getBackupPath() {
		String path = null;
		if (ThemeApplier.isStorageMounted()) {
        	File parent = new File(Environment.getExternalStorageDirectory(), "GalvetroMemo");
        	if (!parent.exists()) {			parent.mkdir(); }
            path = parent.getPath() + "/GalvetroMemo.backup";
        }
		return path;
	}
	private void deleteBackupFile() {
		String path = getBackupPath();
		if (path != null) {
			File f = new File(path);
			f.delete();
		}
	}

	/**
	 * Reads only the leading long that backupMemos writes first; the ObjectInputStream constructor
	 * consumes the stream header before it. Every IOException or read failure is swallowed and
	 * leaves 0, which refreshUi treats as no backup.
	 */
	private long readBackupTimestamp() {
		long timestamp = 0;
		String path = getBackupPath();
		
		if (path != null && new File(path).length() != 0) {
            try (FileInputStream fin = new FileInputStream(path)) {
                ObjectInputStream oin = new ObjectInputStream(fin);

                if (fin.available() > 0) {
                	try { timestamp = oin.readLong(); }
                	catch (Exception ex) {}
                }

                oin.close();
                fin.close();
		    } catch (IOException e){}
		}
		return timestamp;		
	}
	

	/**
	 * When the query returns no rows nothing is written, so an older backup file is left as it
	 * was. Otherwise FileOutputStream truncates and replaces the file. Returns false, after saying
	 * so, when the file cannot be written.
	 */
	public boolean backupMemos() {
		String path = getBackupPath(); 
		// done starts true only when there is a path; any write failure below clears it.
		boolean done = path != null;
		
		if (path == null) {
			Toast.makeText(getApplicationContext(), "백업 파일을 생성할 수 없습니다.", Toast.LENGTH_SHORT).show();
		}
		else {
			MemoDatabase memoDb = new MemoDatabase(this);
			memoDb.open();
			Cursor c = memoDb.queryAllMemos();
			// With no rows, moveToFirst is false, the file is never opened and done stays true, so
			// the caller reports success.
			if (c.moveToFirst()) {
				cacheColumnIndexes(c);
				
                try {
                	File f = new File(path);
                	if (f.exists()) {
                	    f.createNewFile();
                	}
		            FileOutputStream fos = new FileOutputStream(path);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);

                    try {
                    	// timestamp 저장
                        Calendar cal = Calendar.getInstance();
                    	// The write time goes first so readBackupTimestamp can read it without
                    	// deserializing any memo.
                    	oos.writeLong(cal.getTimeInMillis());
                    	
                    	// 각 메모 저장
                    	do {
                    		// ppid is passed before pid here, while insertMemo in restoreMemos
                    		// takes pid first; each call follows its own signature.
                    		Memo m = new Memo(c.getInt(ppidIndex), c.getInt(pidIndex), c.getInt(rankIndex), 
                    						  c.getInt(colorIndex), c.getString(apdayIndex), c.getInt(stateIndex), 
                    						  c.getInt(modeIndex), c.getString(memoIndex));
                    		oos.writeObject(m);
                    	} while(c.moveToNext());

                    	oos.flush();
                    }
                    catch (NotSerializableException ex) { done = false; }
                   	catch (Exception ex) { done = false; }
                    
                    // Closing comes after the inner catches, so a failed object write still
                    // releases the file, but whatever was written before the failure stays on
                    // disk.
                    oos.close();
                    fos.close();
		        } catch (IOException e){ done = false; }
			}
			c.close();
			memoDb.close();
			if (!done) {
				Toast.makeText(getApplicationContext(), "백업 파일을 생성할 수 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
		return done;
	}
	
	/**
	 * Only the Memo class may be resolved from the file. Any other class name throws
	 * InvalidClassException, and restoreMemos catches that and stops as failed.
	 */
	private ObjectInputStream openMemoInputStream(FileInputStream fin) throws IOException {
		return new ObjectInputStream(fin) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// desc.getName() is the fully qualified name recorded in the stream, so a Memo
				// written from another package name would also be refused.
				if (!Memo.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in backup file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Returns true when every memo of the file was read and is stored; otherwise says so and
	 * returns false.
	 */
	public boolean restoreMemos() {
		String path = getBackupPath(); 
		// Stays false until the database is opened; it turns true just before the read loop, so a
		// failure while opening the stream counts as failed.
		boolean done = false;
		
		if (path == null) {
			Toast.makeText(getApplicationContext(), "백업 파일이 없습니다.", Toast.LENGTH_SHORT).show();
		}
		else if (new File(path).length() == 0) {
			Toast.makeText(getApplicationContext(), "백업 파일이 없습니다.", Toast.LENGTH_SHORT).show();
		}
		else {
	        try (FileInputStream fin = new FileInputStream(path)) {
                ObjectInputStream oin = openMemoInputStream(fin);

                if (fin.available() > 0) {
                	// The timestamp is read only to move past it; restore does not use its value.
                	try { oin.readLong(); }
                	catch (Exception ex) {}
                }

    			MemoDatabase memoDb = new MemoDatabase(this);
    			memoDb.open();
    			done = true;

                // Reading stops once the file stream reports no bytes left, or at the first object
                // that fails to read; a memo that fails to insert also fails the restore.
                while (fin.available() > 0) {
		    		try {
		            	Object obj = oin.readObject();
		            	if (obj != null) {
		            		Memo m = (Memo)obj;
		            		// A memo whose pid is already in the database is skipped, not
		            		// overwritten, so restoring the same file twice adds nothing the
		            		// second time and does not count as a failure.
		            		Cursor c = memoDb.queryMemoByPid(m.pid);
		            		if (c.getCount() == 0) {
		            			// insertMemo returning an empty string counts as a failed insert,
		            			// but the loop still goes on to the next object.
		            			if (memoDb.insertMemo(m.pid, m.ppid, m.rank, m.color, m.apday, m.state, m.mode, m.memo).equals("")) done = false;
		            		}
		            		c.close();
		            	}
                	}
                	catch (Exception ex) { done = false; break; }
                }

                // When reading breaks off early, the memos inserted before the break stay in the
                // database.
                memoDb.close();
                oin.close();
                fin.close();
		    } catch (IOException e){ done = false; }
		    if (!done) {
		    	Toast.makeText(getApplicationContext(), "복구에 실패했습니다.", Toast.LENGTH_SHORT).show();
		    }
		}
		return done;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// refreshUi needs explainText and every button assigned, so it runs only after all
		// findViewById calls.
		setContentView(R.layout.activity_backup);
		
		explainText = (TextView)findViewById(R.id.backup_explain);
		backupButton = (Button)findViewById(R.id.backup_backup);
		backupButton.setOnClickListener(backupClickListener);
		restoreButton = (Button)findViewById(R.id.backup_restore);
		restoreButton.setOnClickListener(restoreClickListener);
		cancelButton = (Button)findViewById(R.id.backup_cancel);
		cancelButton.setOnClickListener(cancelClickListener);
		deleteButton = (Button)findViewById(R.id.backup_delete);
		deleteButton.setOnClickListener(deleteClickListener);

		shareButton = (Button)findViewById(R.id.sharig_btn);
		shareButton.setOnClickListener(shareClickListener);		

		refreshUi();
		
		//광고
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest); 
	}

	View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String path = getBackupPath();
			// Same check as restoreMemos: no path, or a file of length 0, means there is nothing
			// to share.
			if (path == null || new File(path).length() == 0) {
				Toast.makeText(getApplicationContext(), "백업 파일이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			File file = new File(path);
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The file goes out as a file-scheme Uri from Uri.fromFile with type text/plain; the
			// toast below appears as soon as the chooser starts, not after sending.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.label_sendmemo)));
			Toast.makeText(BackupActivity.this, "백업 파일은 SD카드의 GalvetroMemo/Backup.memo 입니다. 일정 복구를 원하면 해당 경로로 옮기세요.", Toast.LENGTH_LONG).show();
		}
	};	
	 
	/**
	 * The lifecycle overrides from here to the end only call the superclass and add no state of
	 * their own.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
