/*
 * Lets the user pick a new date for a memo, showing the memo text, a radio group and a date
 * picker, and reports the choice through DateListener. Choosing the date option enables the
 * picker. OK then passes the picker's year, month and day, while any other option passes 0, 0, 0.
 * Cancel just closes without calling the listener.
 */
package com.galvetro.easymemo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

public class MoveMemoDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public interface DateListener {
    	public void onDateSelected(int year, int month, int day);
    }
    
    Context context;
    DateListener listener;
    String text;
    
    public MoveMemoDialog(Context context, DateListener l, int dialogTheme, String memo) {
        super(context, dialogTheme);
        text = memo;
        listener = l;
        this.context = context;
    }

	/**
	 * Fires only when the selection changes, so before the first change the picker keeps the
	 * enabled state it was inflated with.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.mmdialog_radio_date) {
			DatePicker datepkr = (DatePicker)findViewById(R.id.mmdialog_date_picker);
			datepkr.setEnabled(true);
		}
		else {
			DatePicker datepkr = (DatePicker)findViewById(R.id.mmdialog_date_picker);
			datepkr.setEnabled(false);
		}
	}

	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mmdialog_ok_btn:
            	RadioGroup group = (RadioGroup)findViewById(R.id.mmdialog_check_group);
            	if (group.getCheckedRadioButtonId() == R.id.mmdialog_radio_date) {
            		DatePicker datepkr = (DatePicker)findViewById(R.id.mmdialog_date_picker);
	    			// DatePicker months are zero-based, so January arrives as 0 and December as
	    			// 11.
	    			listener.onDateSelected(datepkr.getYear(), datepkr.getMonth(), datepkr.getDayOfMonth());
            	}
            	else {
	    			// Year 0 sets this apart from picker results, whose month can also be 0.
	    			listener.onDateSelected(0, 0, 0);
            	}
        		
        		dismiss();
                break;
            case R.id.mmdialog_cancel_btn:
        		dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.movememo_dialog);
        
        setTitle(context.getResources().getString(R.string.label_movememo));

        TextView textview = (TextView)findViewById(R.id.mmdialog_textview);
        textview.setText(text);
        
        Button btn = (Button) findViewById(R.id.mmdialog_ok_btn);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.mmdialog_cancel_btn);
        btn.setOnClickListener(this);
        
        RadioGroup group = (RadioGroup)findViewById(R.id.mmdialog_check_group);
        group.setOnCheckedChangeListener(this);
    }
}
