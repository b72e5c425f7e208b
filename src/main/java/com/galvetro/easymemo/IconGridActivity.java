/*
 * Lets the user pick one image from a fixed list shown in a grid and returns the chosen resource
 * id as the "icon" extra with RESULT_OK. Cancel returns RESULT_CANCELED. The caller's "title"
 * extra is placed before the screen title. onCreate sizes the cells from the screen width.
 * onResume builds the adapter and clears the selection to -1, and tapping a cell records its
 * position and moves the highlight to it.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

public class IconGridActivity extends Activity {
	
	/**
	 * The grid shows these ids in array order, and the selected id itself, not its index, is
	 * returned. Both R.drawable and R.raw ids go to setImageResource.
	 */
	int[] iconResources = {
			R.drawable.base_background1,
			R.drawable.base_background2,
			R.drawable.base_background3,
			R.drawable.base_background4,
			R.drawable.base_background5,
			R.drawable.base_background6,
			R.drawable.base_background7,
			R.drawable.base_background8,
			
			R.raw.memobase1,
			R.raw.memobase2,
			R.raw.memobase3,
			R.raw.memobase4,
			R.raw.memobase5,
			R.raw.memobase6,
			R.raw.memobase7,
			R.raw.memobase8,
			
			R.raw.md_base1,
			R.raw.md_base2,
			R.raw.md_base3,
			R.raw.md_base4,
			R.raw.md_base5,
			R.raw.md_base6,
			R.raw.md_base7,
			R.raw.md_base8,
			R.raw.md_base9,
			
			R.raw.add_button1,
			R.raw.add_button2,
			R.raw.add_button3,
			R.raw.add_button4,
			R.raw.add_button5,
			R.raw.add_button6,
			
			R.raw.erazer1,
			R.raw.erazer2,
			
			R.raw.setup_button1,
			R.raw.setup_button2,
			R.raw.setup_button3,
			R.raw.setup_button4,
			R.raw.setup_button5,
			
			R.raw.pencel1,
			R.raw.pencel2,
			R.raw.pencel3,
			R.raw.pencel4,
			R.raw.pencel5,
			R.raw.pencel6,
			R.raw.pencel7,
			R.raw.pencel8,
			R.raw.pencel9,
			R.raw.pencel10,
			R.raw.pencel11,
			R.raw.pencel12,
			R.raw.pencel13,
			R.raw.pencel14,
			R.raw.pencel15,
			R.raw.pencel16,
			R.raw.pencel17,
			R.raw.pencel18,
			
			R.raw.down_button1,
			R.raw.down_button2,
			R.raw.down_button3,
			R.raw.down_button4,
			R.raw.down_button5,
			R.raw.up_button1,
			R.raw.up_button2,
			R.raw.up_button3,
			R.raw.up_button4,
			R.raw.up_button5,
			
			R.raw.left_button1,
			R.raw.left_button2,
			R.raw.left_button3,
			R.raw.left_button4,
			R.raw.left_button5,
			R.raw.left_button6,
			R.raw.right_button1,
			R.raw.right_button2,
			R.raw.right_button3,
			R.raw.right_button4,
			R.raw.right_button5,
			R.raw.right_button6,
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		final Intent intent = getIntent();
		
		setContentView(R.layout.icon_grid);
		
		title = intent.getStringExtra("title");
		setTitle(title+ " : "+getResources().getString(R.string.custom_label_select_icon) );
		
		
		((Button)findViewById(R.id.icon_grid_select_btn)).setOnClickListener(buttonClickListener);
		((Button)findViewById(R.id.icon_grid_cancel_btn)).setOnClickListener(buttonClickListener);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Each cell is a fifth of 80% of the screen width. For example, a width of 1080 gives
		// (int)864.0 = 864 and 864/5 = 172 px.
		iconSize = (int)(metrics.widthPixels*0.8)/5;
		
	}
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.icon_grid_select_btn:
				// -1 means no cell has been tapped since the last onResume.
				if(selectedPosition != -1) {
					Intent intent = new Intent();
					intent.putExtra("icon", iconResources[selectedPosition]);
					IconGridActivity.this.setResult(RESULT_OK, intent);
					IconGridActivity.this.finish();
				} else {
					// The warning dialog's OK button only dismisses it, leaving the grid open for
					// a choice.
					new AlertDialog.Builder(IconGridActivity.this)
					.setTitle(getResources().getString(R.string.custom_label_select_icon))
					.setMessage(getResources().getString(R.string.custom_label_select_icon_warning1))
					.setPositiveButton(getResources().getString(R.string.label_ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).show();
				}				
				break;

			case R.id.icon_grid_cancel_btn:
				// Cancelling returns no data intent, only RESULT_CANCELED.
				IconGridActivity.this.setResult(RESULT_CANCELED, null);
				IconGridActivity.this.finish();
				break;
			}			
		}
	};


	GridView gridView ;
	IconAdapter gridAdapter;
	int iconSize;
	private View selectedView;
	private int selectedPosition;
	String title;
	
	AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			selectedPosition = position;
			// The previous cell goes back to 0xff888844, the same base colour getView gives new
			// cells, so only the latest tap stays blue.
			if(selectedView != null) 
				selectedView.setBackgroundColor(0xff888844);
			v.setBackgroundColor(Color.BLUE);
			selectedView = v;
		}


	};

	/**
	 * Provides one ImageView per entry of iconResources. getItem and getItemId both return the
	 * position, which the click listener uses as the index into iconResources.
	 */
	public class IconAdapter extends BaseAdapter{

		private Context context;

		public IconAdapter(final Context context){
			this.context = context;

		}

		public int getCount() {			
			return iconResources.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// Padding, scale type and base colour are set only on new views. The layout params and
			// image are set on every bind, so a recycled view shows its new position's image at
			// the current cell size.
			if(convertView == null){
				imageView = new ImageView(this.context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(5, 5, 5, 5);
				imageView.setBackgroundColor(0xff888844);
			}else{
				imageView = (ImageView)convertView;
			}

			imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
			imageView.setImageResource(iconResources[position]);
			return imageView;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter is created on every resume, and selectedPosition is reset, so a selection
		// made before the activity was paused must be made again.
		gridView = ((GridView)findViewById(R.id.icon_grid_gridview) );
		gridAdapter =  new IconAdapter(this);
		gridView.setAdapter(gridAdapter);

		gridView.setOnItemClickListener(this.gridItemClickListener);
		selectedPosition = -1;
	}


}
