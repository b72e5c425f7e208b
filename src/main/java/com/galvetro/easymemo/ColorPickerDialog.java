/*
 * Shows a title-less pop-up of ten color swatches, reports the one tapped to a listener as a small
 * integer, then closes. onCreate inflates the layout and registers the dialog itself as click
 * handler on every swatch. onClick turns the swatch's view id into a number and hands it to the
 * ColorListener given at construction. Tapping outside the dialog also closes it, and then the
 * listener is not called.
 */
package com.galvetro.easymemo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Thirteen color resource ids at indices 0 to 12; the numbers onClick reports, 3 to 12, all
     * fall inside that range.
     */
    public static int[] backgroundColors = { R.color.calendar_memo_background1,
    										 R.color.calendar_memo_background2,
    										 R.color.calendar_memo_background3,
											 R.color.calendar_memo_background4,
											 R.color.calendar_memo_background5,
											 R.color.calendar_memo_background6,
											 R.color.calendar_memo_background7,
											 R.color.calendar_memo_background8,
											 R.color.calendar_memo_background9,
											 R.color.calendar_memo_background10,
											 R.color.calendar_memo_background11,
											 R.color.calendar_memo_background12,
											 R.color.calendar_memo_background13 };

	public interface ColorListener{
		void onColorSelected(int color);
	}
    
    private ColorListener listener;
    
    public ColorPickerDialog(Context context, ColorListener listener) {
    	super(context);
    	this.listener = listener;
    }

	public void onClick(View v) {
		// Which element was clicked
        int color = 0;
        
        switch (v.getId()) {
	        // Swatch vN reports N + 2, so v1 gives 3 and v10 gives 12.
	        case R.id.memo_color_select_v1:
		        color = 3;
	    		break;
	        case R.id.memo_color_select_v2:
		        color = 4;
	    		break;
	        case R.id.memo_color_select_v3:
		        color = 5;
	    		break;
	        case R.id.memo_color_select_v4:
		        color = 6;
	    		break;                
	        case R.id.memo_color_select_v5:
		        color = 7;
	    		break;
	        case R.id.memo_color_select_v6:
		        color = 8;
	    		break;                
	        case R.id.memo_color_select_v7:
		        color = 9;
	    		break;        
	        case R.id.memo_color_select_v8:
		        color = 10;
	    		break;        
	        case R.id.memo_color_select_v9:
		        color = 11;
	    		break;        
	        case R.id.memo_color_select_v10:
		        color = 12;
	    		break;        
	    }
        
	    // listener is called without a null check, so the constructor must receive a non-null one.
	    listener.onColorSelected(color);
	    dismiss();
	}
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    	
	    // Must come before setContentView, because Android rejects window features requested after
	    // content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setCanceledOnTouchOutside(true);
	    
	    setContentView(R.layout.memo_color_select);
	    
	    findViewById(R.id.memo_color_select_v1).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v2).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v3).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v4).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v5).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v6).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v7).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v8).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v9).setOnClickListener(this);
	    findViewById(R.id.memo_color_select_v10).setOnClickListener(this);
    }

}
