/*
 * Presents the memo's text with six actions (delete, modify, copy, move, transfer, alarm), each
 * reachable through both a button and an image. onCreate wires all twelve views to this dialog.
 * onClick maps either view of a pair to the same MemoMenuListener method and then closes the
 * dialog. The type passed to the constructor decides whether alarm and copy stay visible.
 */
package com.galvetro.easymemo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MemoMenuDialog extends Dialog implements View.OnClickListener {

    public interface MemoMenuListener {
    	public void delete();
    	public void modify();
    	public void copy();
    	public void move();
    	public void transfer();
    	public void alarm();
    }
    
    /**
     * Set once in the constructor and read in onCreate and onClick; onCreate fills the text view
     * only once, so changing memoText later does not update what is shown.
     */
    MemoMenuListener listener;
    String memoText;
    int memoType;
    
    public MemoMenuDialog(Context context, MemoMenuListener l, int dialogTheme, String memo, int type) {
        super(context, dialogTheme);
        listener = l;
        memoText = memo;
        memoType = type;
    }
    
    /**
     * Ids not listed fall through without calling the listener or closing the dialog.
     */
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.mmdlg_delete_btn:
	        case R.id.mmdlg_delete_img:
	        	// The listener runs before dismiss, while the dialog is still showing; it must be
	        	// non-null, since it is called without a check.
	        	listener.delete();
	        	
	    		dismiss();
	            break;
	        case R.id.mmdlg_move_btn:
	        case R.id.mmdlg_move_img:
	        	listener.move();
	        	
	    		dismiss();
	            break;
	        case R.id.mmdlg_copy_btn:
	        case R.id.mmdlg_copy_img:
	        	listener.copy();
	    		dismiss();
	            break;
	        case R.id.mmdlg_modify_btn:
	        case R.id.mmdlg_modify_img:
	        	listener.modify();
	    		dismiss();
	            break;
	        case R.id.mmdlg_transfer_btn:
	        case R.id.mmdlg_transfer_img:
	        	listener.transfer();
	    		dismiss();
	            break;
	        case R.id.mmdlg_alarm_btn:
	        case R.id.mmdlg_alarm_img:
	        	listener.alarm();
	        	
	    		dismiss();
	            break;
	    }
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Content must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.mainmemo_dialog);

        TextView memotxt = (TextView)findViewById(R.id.mmdlg_memo);

        memotxt.setText(memoText);

        Button btn = (Button) findViewById(R.id.mmdlg_delete_btn);
        btn.setOnClickListener(this);
        ImageView deleteimg = (ImageView) findViewById(R.id.mmdlg_delete_img);
        deleteimg.setOnClickListener(this);
        
        btn = (Button) findViewById(R.id.mmdlg_modify_btn);
        btn.setOnClickListener(this);
        ImageView modifyimg = (ImageView)findViewById(R.id.mmdlg_modify_img);
        modifyimg.setOnClickListener(this);
        
        btn = (Button) findViewById(R.id.mmdlg_move_btn);
        btn.setOnClickListener(this);
        ImageView moveimg = (ImageView)findViewById(R.id.mmdlg_move_img);
        moveimg.setOnClickListener(this);
        
        btn = (Button) findViewById(R.id.mmdlg_transfer_btn);
        btn.setOnClickListener(this);
        ImageView transferimg = (ImageView)findViewById(R.id.mmdlg_transfer_img);
        transferimg.setOnClickListener(this);
        
        btn = (Button) findViewById(R.id.mmdlg_alarm_btn);
        btn.setOnClickListener(this);
        ImageView alarmimg = (ImageView)findViewById(R.id.mmdlg_alarm_img);
        alarmimg.setOnClickListener(this);

        btn = (Button) findViewById(R.id.mmdlg_copy_btn);
        btn.setOnClickListener(this);
        ImageView copyimg = (ImageView)findViewById(R.id.mmdlg_copy_img);
        copyimg.setOnClickListener(this);

		// alarm and copy are only offered for type 1 (memos)
		if (memoType != 1) {
			Button alarmbtn = (Button)findViewById(R.id.mmdlg_alarm_btn);
			// INVISIBLE rather than GONE keeps the hidden views' space in the layout, so the
			// remaining buttons do not shift; invisible views also receive no taps, so the
			// listeners set above never fire for them.
			alarmbtn.setVisibility(View.INVISIBLE);
			ImageView alarmimage = (ImageView)findViewById(R.id.mmdlg_alarm_img);
			alarmimage.setVisibility(View.INVISIBLE);
			Button copybtn = (Button)findViewById(R.id.mmdlg_copy_btn);
			copybtn.setVisibility(View.INVISIBLE);
			ImageView copyimage = (ImageView)findViewById(R.id.mmdlg_copy_img);
			copyimage.setVisibility(View.INVISIBLE);
		}
	}
}
