/*
 * Runs a list screen where the user restyles one group of display elements, picked by the integer
 * extra "CUSTOM" and kept in customType. On the first launch, onCreate fills the customization
 * table with default rows for all eight groups. onResume then loads the rows of the current group
 * into a ListView through CustomRowAdapter. Tapping a row opens ColorActivity with that row's
 * current values, and onActivityResult writes the returned choice back through updateCurrentRow
 * and reloads the cursor. The Default button rewrites the group's rows, and OK sends a broadcast
 * for widget groups before closing. Every database method first opens dbHelper if the shared
 * dbOpened flag says it is closed, and onPause closes it again.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CustomActivity extends Activity{
	
	/**
	 * Tracks whether dbHelper is open right now; it is set on each open and cleared in onPause, so
	 * the guarded methods reopen the helper after a pause instead of opening it twice.
	 */
	private boolean dbOpened = false;	
	ListView listView;
	private MemoDatabase dbHelper;
	/**
	 * Latest cursor from loadCursor; the item click listener reads this field to fetch the tapped
	 * row's columns, so it must stay in step with the adapter's cursor.
	 */
	private Cursor cursor;
	/**
	 * List position of the row last tapped, kept until onActivityResult so updateCurrentRow knows
	 * which row to change.
	 */
	private int selectedPosition;
	/**
	 * Group id taken from the launching intent; it picks the rows to query, the defaults to
	 * restore and the broadcast to send.
	 */
	private int customType;
	private CustomRowAdapter adapter;

	// Clears all stored customization rows once when the saved version is older than 10.
	public static void initCustomDb(Context context){
		SharedPreferences pref = context.getSharedPreferences("GalvetroMemoCustomDB", 0);
		int dbver = pref.getInt("CustomDBVersion", 0);
		// Any stored version below 10, including the default 0 on a fresh install, triggers the
		// reset; the version is committed before the database work, so later launches skip this
		// block once the write succeeds.
		if (dbver < 10) {
			Editor editor = pref.edit(); 
			editor.putInt("CustomDBVersion", 10);
			editor.commit();
			
			// Deleting the rows of every group leaves the table empty, so the next populateIfEmpty
			// call in onCreate refills all groups with their defaults.
			MemoDatabase dbHelper = new MemoDatabase(context);
			dbHelper.open();
			dbHelper.deleteCustomByActivity(4);		
			dbHelper.deleteCustomByActivity(5);
			dbHelper.deleteCustomByActivity(9);
			dbHelper.deleteCustomByActivity(10);
			dbHelper.deleteCustomByActivity(6);
			dbHelper.deleteCustomByActivity(7);
			dbHelper.deleteCustomByActivity(8);
			dbHelper.deleteCustomByActivity(11);
			dbHelper.insertDefaultMgmt();
			dbHelper.close();			
		}
	}  
			
	
	/**
	 * Opens the helper if needed and queries the rows of the current group, storing the cursor in
	 * the field as well as returning it. Only the eight group ids listed below are queried; for
	 * any other customType the field is left unchanged, so the previous cursor, or null on the
	 * first call, comes back.
	 */
	private Cursor loadCursor(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		if(customType == 4){
			cursor = dbHelper.queryCustomByActivity(4);

		}
		else if(customType == 9){
			cursor = dbHelper.queryCustomByActivity(9);
		}
		else if(customType == 10){
			cursor = dbHelper.queryCustomByActivity(10);
		}
		else if(customType == 5){
			cursor = dbHelper.queryCustomByActivity(5);
		}
		else if(customType == 7){
			cursor = dbHelper.queryCustomByActivity(7);
		}
		else if(customType == 6){
			cursor = dbHelper.queryCustomByActivity(6);
		}
		else if(customType == 8){
			cursor = dbHelper.queryCustomByActivity(8);
		}
		else if(customType == 11){
			cursor = dbHelper.queryCustomByActivity(11);
		}
		return cursor;
	}
	
	/**
	 * Handles the three bottom buttons. Default rebuilds the current group's rows and swaps a
	 * fresh cursor into the adapter. OK broadcasts and closes. Cancel closes without a broadcast,
	 * but row edits are already saved by onActivityResult either way.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.custom_select_default:
				populateCurrentType();
				// The local variable shadows the field, but loadCursor still updates the field, so
				// later item clicks read the new cursor.
				Cursor cursor = loadCursor();
				// Handing the cursor to the activity lets Android deactivate and requery it with
				// the activity lifecycle; changeCursor then closes the adapter's previous cursor.
				startManagingCursor(cursor);
				adapter.changeCursor(cursor);
				break;
			case R.id.custom_select_ok:
				// Only widget groups send a broadcast; sendUpdateBroadcast does nothing for the
				// other groups.
				sendUpdateBroadcast();
				finish();
				break;
			case R.id.custom_select_cancel:
				finish();
			default:
				break;
			}
		}
	};
	/**
	 * Opens ColorActivity for the tapped row with its type, type2, title and the one value that
	 * matches its type. The request code 4 is what onActivityResult checks for.
	 */
	private AdapterView.OnItemClickListener itemClickListener  = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Saved before launching so the result can be written to this same row later.
			selectedPosition = pos;
			// The field cursor must hold the same rows as the list; otherwise moveToPosition lands
			// on another row or fails.
			cursor.moveToPosition(pos);
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			Intent intent = new Intent(CustomActivity.this, ColorActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("type2", cursor.getInt(cursor.getColumnIndex("type2")));
			// Type 1 rows carry a color int, type 2 rows a drawable resource id, and type 3 rows
			// an image file path, the same split that getView uses to draw the preview.
			if(type == 1){
				intent.putExtra("color", cursor.getInt(cursor.getColumnIndex("color")));
			}
			else if(type == 2){
				intent.putExtra("icon", cursor.getInt(cursor.getColumnIndex("icon")));
			}
			else if(type == 3){ 
				intent.putExtra("image", cursor.getString(cursor.getColumnIndex("image")));
			}
			else{
				// Rows with any other type open nothing, so they cannot be edited from this
				// screen.
				return;
			}
			intent.putExtra("title", cursor.getString(cursor.getColumnIndex("title")));
			startActivityForResult(intent, 4);
		}	
	};
	
	/**
	 * Cursor adapter that binds each row by itself in getView, filling title, description and a
	 * preview image from the row's type, instead of relying on the from/to mapping passed to the
	 * constructor.
	 */
	private class CustomRowAdapter extends SimpleCursorAdapter {
		private int layoutResId;
		Context context;
		CustomRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context = context;
			layoutResId = layout;
		}	
		/**
		 * Moves the adapter's cursor to pos, reuses or inflates the row view, and sets its text
		 * and preview. A recycled row keeps whatever the previous row left in its preview unless
		 * the branch for the new type overwrites it.
		 */
		public View getView(int pos, View inView, ViewGroup parent) {
			View v = inView;
			Cursor c = getCursor();
			// The cursor position is moved by hand because this override skips the base bindView
			// path that would normally place it.
			c.moveToPosition(pos);
			RowViewHolder holder;
			// New rows cache their child views in a holder stored as the view tag, so recycled
			// rows skip findViewById.
			if (v == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(layoutResId, parent, false);
				holder = new RowViewHolder();
				holder.titleView = (TextView)v.findViewById(R.id.custom_row_title);
				holder.descView = (TextView)v.findViewById(R.id.custom_row_desc);
				holder.iconView = (ImageView)v.findViewById(R.id.custom_row_image);				
				v.setTag(holder);
			}
			else {
				holder = (RowViewHolder) v.getTag();
			}
			holder.titleView.setText(c.getString(c.getColumnIndex("title")));
			holder.descView.setText(c.getString(c.getColumnIndex("desc")));

			ImageView view = holder.iconView;
			int type = c.getInt(c.getColumnIndex("type"));
			// Type 1 draws the stored int as a packed ARGB background and clears the image; types
			// 2 and 3 set a background of 0, which is fully transparent, so only the image shows.
			if(type == 1){
				view.setBackgroundColor(c.getInt(c.getColumnIndex("color")));
				view.setImageDrawable(null);
			}
			else if(type == 2){
				int selectedIcon = c.getInt(c.getColumnIndex("icon"));
				view.setBackgroundColor(0);
				view.setImageResource(selectedIcon);
				
			}
			else if(type == 3){
				String imageFilePath = c.getString(c.getColumnIndex("image"));
				view.setBackgroundColor(0);
				// decodeFile reads the whole file on the UI thread for each bind; if the path
				// cannot be decoded it returns null and the preview is left empty.
				view.setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
			}
			else{
				// Rows of an unknown type get no image, and a separate guard view in the row
				// layout is painted black instead.
				view.setImageBitmap(null);
				v.findViewById(R.id.custom_row_image_guard).setBackgroundColor(Color.BLACK);
			}
			
			return v;
		}
		private class RowViewHolder {
			TextView titleView;
			TextView descView;
			ImageView iconView;
		}
	}
	
	
	/**
	 * Maps customType to the populate method that deletes and reinserts that group's default rows.
	 * For example, customType 9 runs populateWidget22, which writes six rows under group 9. Any id
	 * not listed does nothing.
	 */
	private void populateCurrentType(){
		if(customType == 4){
		populateMainList();		}
		else if(customType == 5){
		populateEditList();		}
		else if(customType == 9){
		populateWidget22();		}
		else if(customType == 10){
			populateWidget42();		}
		else if(customType == 7){
		populateCalendarWidgetFull();		}
		else if(customType == 6){
			populateCalendarWidget33();		}
		else if(customType == 8){
			populateCalendarWidget55();		}
		else if(customType == 11){
		populateCalendarWidget54();		}
 	}
	
    /**
     * Uses group 4 as the marker for the whole table. If it has at least one row, every group is
     * assumed to be filled already and nothing is written; otherwise all eight groups are rebuilt.
     * A null cursor counts as empty.
     */
    private void populateIfEmpty(){
    	if(dbOpened == false){
    		dbHelper.open();
    		dbOpened = true;
    	}
		Cursor c = dbHelper.queryCustomByActivity(4);
		// The probe cursor is closed on both paths, because only the rows' presence is needed
		// here.
		if(c != null && c.getCount() > 0){
    		c.close();
    		return;
    	}
		if(c != null){
			c.close();
		}
		populateMainList();		
		populateEditList();	
		populateWidget22();			
		populateWidget42();
		populateCalendarWidgetFull();	
		populateCalendarWidget33();	
		populateCalendarWidget55();
		populateCalendarWidget54();
    }
	
	/**
	 * Groups 9 and 10 share one action string, while groups 7, 6, 8 and 11 each send their own.
	 * Groups 4 and 5 send nothing, since only these actions are broadcast.
	 */
	private void sendUpdateBroadcast(){	
		if(customType == 9){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM");			
			sendBroadcast(intent);
		}	
		else if(customType == 10){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM");			
			sendBroadcast(intent);
		}		
		else if(customType == 7){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM_CALFULL");			
			sendBroadcast(intent);
		}
		else if(customType == 6){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM_CAL33");			
			sendBroadcast(intent);
		}
		else if(customType == 8){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM_CAL55");			
			sendBroadcast(intent);
		}		
		else if(customType == 11){
			Intent intent = new Intent("com.galvetro.easymemo.ACTION_CUSTOM_CAL54");			
			sendBroadcast(intent);
		}
	}	
	
	/**
	 * Replaces group 4 with its fourteen default rows, indexed 0 to 13, by deleting everything
	 * first and then inserting each row. Calling it twice leaves the same rows instead of
	 * duplicates.
	 */
	public void populateMainList(){
    	if(dbOpened == false){
    		dbHelper.open();
    		dbOpened = true;
    	}
		dbHelper.deleteCustomByActivity(4);		

		// Each insert passes group, index, title, description text, type, a type2 code, a color,
		// an icon resource and an image path. Rows with type 1 give a color and icon 0, and rows
		// with type 2 give a drawable id and color 0.
		dbHelper.insertCustom(4, 0, getResources().getString(R.string.custom_label_base_color),getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffffffff, 0, null);		
		dbHelper.insertCustom(4, 1, getResources().getString(R.string.custom_label_command_box), getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffeeeeee, 0, null);
		dbHelper.insertCustom(4, 2, getResources().getString(R.string.custom_label_memo_list),getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffffffff, 0, null);
		dbHelper.insertCustom(4, 3, getResources().getString(R.string.custom_label_pencel), getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.moving_pencel, null);
		dbHelper.insertCustom(4, 4, getResources().getString(R.string.custom_label_erazer), getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.moving_erazer, null);
		dbHelper.insertCustom(4, 5, getResources().getString(R.string.custom_label_on_button), getResources().getString(R.string.custom_label_customtype2_all), 1, 1, 0xffcc0000, 0, null);
		dbHelper.insertCustom(4, 6, getResources().getString(R.string.custom_label_off_button), getResources().getString(R.string.custom_label_customtype2_all), 1, 1, 0xff8888cc, 0, null);

		dbHelper.insertCustom(4, 7, getResources().getString(R.string.custom_label_add_button), getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.trans_main_add_button, null);
		dbHelper.insertCustom(4, 8, getResources().getString(R.string.custom_label_exec_button), getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.home, null);
		dbHelper.insertCustom(4, 9, getResources().getString(R.string.custom_label_custom_button), getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.setup_button, null);		
		dbHelper.insertCustom(4, 10, getResources().getString(R.string.custom_label_memolist_char_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(4, 11, getResources().getString(R.string.custom_label_button_char_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(4, 12, getResources().getString(R.string.custom_label_level_char_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		// The color literal is a packed ARGB int, so the leading aa byte makes this done-color
		// partly transparent.
		dbHelper.insertCustom(4, 13, getResources().getString(R.string.custom_label_done_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xaaff0000, 0, null);
	}
	
	
	/**
	 * Writes the values returned from ColorActivity into the row last tapped in the current group;
	 * it relies on selectedPosition still holding that tap.
	 */
	public void updateCurrentRow(int type, int color, int icon, String image){
    	if(dbOpened == false){
    		dbHelper.open();
    		dbOpened = true;
    	}
		// selectedPosition goes in the same argument slot that the populate methods fill with the
		// sequential index 0, 1, 2 and so on.
		dbHelper.updateCustom(customType, selectedPosition, type, color, icon, image);
	}
	
	/**
	 * Rebuilds group 5 with seven default rows, indexed 0 to 6, deleting the old rows first so the
	 * indexes start again at 0.
	 */
	public void populateEditList(){
    	if(dbOpened == false){
    		dbHelper.open();
    		dbOpened = true;
    	}
		dbHelper.deleteCustomByActivity(5);	
		dbHelper.insertCustom(5, 0, 
				getResources().getString(R.string.custom_label_base_color), getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffffffff, 0, null);
		dbHelper.insertCustom(5, 1, 
				getResources().getString(R.string.custom_label_command_box), getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffeeeeee, 0, null);
		dbHelper.insertCustom(5, 2, 
				getResources().getString(R.string.custom_label_save_button), getResources().getString(R.string.custom_label_customtype2_all), 1, 1, 0xff8888cc, 0, null);
		dbHelper.insertCustom(5, 3, 
				getResources().getString(R.string.custom_label_cancel_button), getResources().getString(R.string.custom_label_customtype2_all), 1, 1, 0xff8888cc, 0, null);	
		dbHelper.insertCustom(5, 4, 
				getResources().getString(R.string.custom_label_edit_box), getResources().getString(R.string.custom_label_customtype2_color_image), 1, 4, 0xffffffff, 0, null);
		dbHelper.insertCustom(5, 5, 
				getResources().getString(R.string.custom_label_edit_char_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(5, 6, 
				getResources().getString(R.string.custom_label_level_char_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
	}

	
	/**
	 * Rebuilds group 9 with six rows. Its day button uses a raw resource id as its icon value,
	 * where the other image rows use drawable ids.
	 */
	public void populateWidget22(){
    	if(dbOpened == false){
    		dbHelper.open();
    		dbOpened = true;
    	}
		dbHelper.deleteCustomByActivity(9);	
		dbHelper.insertCustom(9, 0, 
				getResources().getString(R.string.custom_label_widget22_base_color), getResources().getString(R.string.custom_label_customtype2_all),1, 1, 0x00000000, 0, null);	
		dbHelper.insertCustom(9, 1, 
				getResources().getString(R.string.custom_label_widget22_day_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.raw.md_base4, null);
		dbHelper.insertCustom(9, 2, 
				getResources().getString(R.string.custom_label_widget22_up_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.drawable.up_button, null);
		dbHelper.insertCustom(9, 3, 
				getResources().getString(R.string.custom_label_widget22_down_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.drawable.down_button, null);
		dbHelper.insertCustom(9, 4, 
				getResources().getString(R.string.custom_label_widget22_text_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(9, 5, 
				getResources().getString(R.string.custom_label_widget22_done_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xaaff0000, 0, null);

	}	
	
	/**
	 * Rebuilds group 10 with six rows; its base row is type 2 with a drawable, unlike group 9,
	 * whose base row is a type 1 color of 0.
	 */
	public void populateWidget42(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		dbHelper.deleteCustomByActivity(10);	
		dbHelper.insertCustom(10, 0, 
				getResources().getString(R.string.custom_label_widget42_base_color), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.drawable.widget42_base, null);	
		dbHelper.insertCustom(10, 1, 
				getResources().getString(R.string.custom_label_widget42_day_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.raw.md_base4, null);
		dbHelper.insertCustom(10, 2, 
				getResources().getString(R.string.custom_label_widget42_up_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.drawable.up_button, null);
		dbHelper.insertCustom(10, 3, 
				getResources().getString(R.string.custom_label_widget42_down_button), getResources().getString(R.string.custom_label_customtype2_all),2, 1, 0x00000000, R.drawable.down_button, null);
		dbHelper.insertCustom(10, 4, 
				getResources().getString(R.string.custom_label_widget42_text_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(10, 5, 
				getResources().getString(R.string.custom_label_widget42_done_color), getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xaaff0000, 0, null);

	}
	
	
	
	/**
	 * Rebuilds group 8 with fourteen rows, indexed 0 to 13. Several type 2 rows store icon 0,
	 * which getView passes to setImageResource as no image.
	 */
	public void populateCalendarWidget55(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		dbHelper.deleteCustomByActivity(8);
		dbHelper.insertCustom(8, 0, 
				getResources().getString(R.string.custom_label_base_color),getResources().getString(R.string.custom_label_customtype2_color_icon), 2, 5, 0x00000000, R.drawable.cal_widget_bg, null);
		dbHelper.insertCustom(8, 1, 
				getResources().getString(R.string.custom_label_calendar_base), getResources().getString(R.string.custom_label_customtype2_all), 2, 5, 0x00000000, 0, null);
		dbHelper.insertCustom(8, 2, 
				getResources().getString(R.string.custom_label_calendar_prevmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_prevbtn2, null);
		dbHelper.insertCustom(8, 3, 
				getResources().getString(R.string.custom_label_calendar_nextmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_nextbtn2, null);
		dbHelper.insertCustom(8, 4, 
				getResources().getString(R.string.custom_label_calendar_ym_text_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(8, 5, 
				getResources().getString(R.string.custom_label_calendar_date_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(8, 6, 
				getResources().getString(R.string.custom_label_calendar_memo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(8, 7, 
				getResources().getString(R.string.custom_label_calendar_lmemo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(8, 8, 
				getResources().getString(R.string.custom_label_calendar_custom_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.setup_button, null);
		dbHelper.insertCustom(8, 9, 
				getResources().getString(R.string.custom_label_calendar_exec_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.exec_button, null);
		dbHelper.insertCustom(8, 10, 
				getResources().getString(R.string.custom_label_calendar_memo_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(8, 11, 
				getResources().getString(R.string.custom_label_calendar_memo_date_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(8, 12, 
				getResources().getString(R.string.custom_label_calendar_prevmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.up_button, null);
		dbHelper.insertCustom(8, 13, 
				getResources().getString(R.string.custom_label_calendar_nextmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.down_button, null);
	}
	
	
	
	/**
	 * Rebuilds group 11 with the same fourteen-row layout as group 8, but with different
	 * background and button drawables and a white month-text color.
	 */
	public void populateCalendarWidget54(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		dbHelper.deleteCustomByActivity(11);	
		dbHelper.insertCustom(11, 0, 
				getResources().getString(R.string.custom_label_base_color),getResources().getString(R.string.custom_label_customtype2_color_icon), 2, 5, 0x00000000, R.drawable.cal_widget_bg545, null);
		dbHelper.insertCustom(11, 1, 
				getResources().getString(R.string.custom_label_calendar_base), getResources().getString(R.string.custom_label_customtype2_all), 2, 5, 0x00000000, 0, null);
		dbHelper.insertCustom(11, 2, 
				getResources().getString(R.string.custom_label_calendar_prevmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_prevbtn, null);
		dbHelper.insertCustom(11, 3, 
				getResources().getString(R.string.custom_label_calendar_nextmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_nextbtn, null);
		dbHelper.insertCustom(11, 4, 
				getResources().getString(R.string.custom_label_calendar_ym_text_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(11, 5, 
				getResources().getString(R.string.custom_label_calendar_date_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(11, 6, 
				getResources().getString(R.string.custom_label_calendar_memo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(11, 7, 
				getResources().getString(R.string.custom_label_calendar_lmemo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xff000000, 0, null);
		dbHelper.insertCustom(11, 8, 
				getResources().getString(R.string.custom_label_calendar_custom_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.setup_button, null);
		dbHelper.insertCustom(11, 9, 
				getResources().getString(R.string.custom_label_calendar_exec_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.exec_button, null);
		dbHelper.insertCustom(11, 10, 
				getResources().getString(R.string.custom_label_calendar_memo_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(11, 11, 
				getResources().getString(R.string.custom_label_calendar_memo_date_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(11, 12, 
				getResources().getString(R.string.custom_label_calendar_prevmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.up_button2, null);
		dbHelper.insertCustom(11, 13, 
				getResources().getString(R.string.custom_label_calendar_nextmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.down_button2, null);

	}
	
	
	
	/**
	 * Rebuilds group 7 with fourteen rows. Compared with groups 8 and 11, its calendar base row
	 * uses type2 1, and all four text colors are white.
	 */
	public void populateCalendarWidgetFull(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		dbHelper.deleteCustomByActivity(7);
		dbHelper.insertCustom(7, 0, 
				getResources().getString(R.string.custom_label_base_color),getResources().getString(R.string.custom_label_customtype2_color_icon), 2, 5, 0x00000000, R.drawable.cal_widget_bg443, null);
		dbHelper.insertCustom(7, 1, 
				getResources().getString(R.string.custom_label_calendar_base), getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(7, 2, 
				getResources().getString(R.string.custom_label_calendar_prevmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_prevbtn, null);
		dbHelper.insertCustom(7, 3, 
				getResources().getString(R.string.custom_label_calendar_nextmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_nextbtn, null);
		dbHelper.insertCustom(7, 4, 
				getResources().getString(R.string.custom_label_calendar_ym_text_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(7, 5, 
				getResources().getString(R.string.custom_label_calendar_date_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(7, 6, 
				getResources().getString(R.string.custom_label_calendar_memo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(7, 7, 
				getResources().getString(R.string.custom_label_calendar_lmemo_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(7, 8, 
				getResources().getString(R.string.custom_label_calendar_custom_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.setup_button, null);
		dbHelper.insertCustom(7, 9, 
				getResources().getString(R.string.custom_label_calendar_exec_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.exec_button, null);
		dbHelper.insertCustom(7, 10, 
				getResources().getString(R.string.custom_label_calendar_memo_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(7, 11, 
				getResources().getString(R.string.custom_label_calendar_memo_date_base),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, 0, null);
		dbHelper.insertCustom(7, 12, 
				getResources().getString(R.string.custom_label_calendar_prevmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.up_button2, null);
		dbHelper.insertCustom(7, 13, 
				getResources().getString(R.string.custom_label_calendar_nextmemo_button),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.down_button2, null);

	}
	
	
	/**
	 * Rebuilds group 6 with only eight rows, indexed 0 to 7, so its later rows hold the buttons
	 * rather than the memo entries used in the larger calendar groups.
	 */
	public void populateCalendarWidget33(){
		if(dbOpened == false){
			dbHelper.open();
			dbOpened = true;
		}
		dbHelper.deleteCustomByActivity(6);
		dbHelper.insertCustom(6, 0, 
				getResources().getString(R.string.custom_label_base_color),getResources().getString(R.string.custom_label_customtype2_all), 2, 1, 0x00000000, R.drawable.cal_widget44_bg, null);
		dbHelper.insertCustom(6, 1, 
				getResources().getString(R.string.custom_label_calendar_base), getResources().getString(R.string.custom_label_customtype2_all), 1, 1, 0xff000000, 0, null);
		dbHelper.insertCustom(6, 2, 
				getResources().getString(R.string.custom_label_calendar_prevmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_prevbtn, null);
		dbHelper.insertCustom(6, 3, 
				getResources().getString(R.string.custom_label_calendar_nextmonth),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.cal_widget_nextbtn, null);
		dbHelper.insertCustom(6, 4, 
				getResources().getString(R.string.custom_label_calendar_ym_text_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(6, 5, 
				getResources().getString(R.string.custom_label_calendar_date_color),getResources().getString(R.string.custom_label_customtype2_color), 1, 2, 0xffffffff, 0, null);
		dbHelper.insertCustom(6, 6, 
				getResources().getString(R.string.custom_label_calendar_custom_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.setup_button, null);
		dbHelper.insertCustom(6, 7, 
				getResources().getString(R.string.custom_label_calendar_exec_buttom),getResources().getString(R.string.custom_label_customtype2_icon_image), 2, 3, 0x00000000, R.drawable.exec_button, null);
	}
	
	

    /**
     * Acts only on the ColorActivity request, code 4, and only when the user confirmed; a
     * cancelled or other result leaves the row and list untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 4){
			if(resultCode == Activity.RESULT_OK){
				// Missing extras fall back to type 1, color 0, icon 0 and a null image.
				updateCurrentRow(intent.getIntExtra("type", 1), intent.getIntExtra("color", 0), intent.getIntExtra("icon", 0), intent.getStringExtra("image"));				
				// The row is written before requerying, so the new cursor and the adapter already
				// show the edited value.
				Cursor cursor = loadCursor();
				startManagingCursor(cursor);
				adapter.changeCursor(cursor);			
			}
		}
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizing);	

		Intent i = getIntent();

		// Without the "CUSTOM" extra, customType is -1 and finish is requested, but onCreate still
		// runs to the end.
		customType = i.getIntExtra("CUSTOM", -1);
		if(customType == -1){
			finish();
		}
		String title = i.getStringExtra("title");
		setTitle(title);
		
		dbHelper = new MemoDatabase(this);
		// The helper is opened here and marked open, so populateIfEmpty and the first loadCursor
		// in onResume skip their own open.
		dbHelper.open();
		dbOpened = true;
		
		populateIfEmpty();
		
		listView = (ListView)findViewById(R.id.custom_main_list);
		listView.setOnItemClickListener(itemClickListener);	
		
		Button ok_button = (Button)findViewById(R.id.custom_select_ok);
		ok_button.setOnClickListener(buttonClickListener);
		Button default_button = (Button)findViewById(R.id.custom_select_default);
		default_button.setOnClickListener(buttonClickListener);
		Button cancel_button = (Button)findViewById(R.id.custom_select_cancel);
		cancel_button.setOnClickListener(buttonClickListener);
		
		// Resets the stored list position to 0 on each creation; onPause later overwrites it with
		// the last visible row.
		SharedPreferences preferences = getSharedPreferences("Pref_Custom", 0);
		Editor editor = preferences.edit();
		editor.putInt("listPosition", 0);
		editor.commit();		
		
		// The banner ad view must exist in the customizing layout, or loadAd is called on null.
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		// Menu ids 12, 11 and 13 are what onOptionsItemSelected checks; the order arguments 0 to 2
		// put show-all first.
		menu.add(0, 12,0, R.string.main_label_showall);
		menu.add(0, 11, 1, R.string.main_label_mgmt);
		menu.add(0, 13, 2, R.string.main_label_gcmgmt);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known id starts its activity and then defers to super for the return value; any
		// other id returns false so the event continues unhandled.
		if(item.getItemId() == 12){
	    	Intent intent = new Intent(this, ShowAllActivity.class);
	    	startActivity(intent);
		}
		else if(item.getItemId() == 11){
			Intent intent = new Intent(this, MgmtActivity.class);
	    	startActivity(intent);	    	
		}	
		else if(item.getItemId() == 13){
			Intent intent = new Intent(this, GCalendarMgmtActivity.class);
	    	startActivity(intent);	    	
		}	
		else{
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closing here is what makes the guarded methods reopen the helper on the next onResume or
		// button press.
		if(dbOpened){
			dbHelper.close();
			dbOpened = false;
		}	
		
		SharedPreferences preferences = getSharedPreferences("Pref_Custom", 0);
		Editor editor = preferences.edit();
		// Stores the last visible row, not the first, as the saved list position.
		editor.putInt("listPosition", listView.getLastVisiblePosition());
		editor.commit();	
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new cursor and adapter are built on each resume, after onPause has closed the helper,
		// so loadCursor reopens it.
		Cursor cursor = loadCursor();
		startManagingCursor(cursor);		
		String from[] = {"title","desc"};        
		int to[] = {R.id.custom_row_title, R.id.custom_row_desc};
		// The from/to arrays satisfy the SimpleCursorAdapter constructor, but the overridden
		// getView does the actual binding.
		adapter = new CustomRowAdapter(listView.getContext(), R.layout.custom_row, cursor, from, to);
		listView.setAdapter(adapter);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
