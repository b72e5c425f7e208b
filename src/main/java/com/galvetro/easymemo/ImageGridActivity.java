/*
 * Shows the images in the external-storage "GalvetroMemo" folder as a five-column grid of square
 * thumbnails, and lets the user pick, delete or fetch one. onCreate sizes each cell from the
 * screen width, and onResume rescans the folder with loadFiles before binding a fresh
 * ThumbnailAdapter over the shared files array. Item clicks record selectedPosition and
 * selectedView, which the select and delete buttons then read. loadFiles resets both, so a delete
 * also drops the selection. The get button starts the system image picker, with an output file
 * prepared by createOutputUri.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Grid of the images in the "GalvetroMemo" folder on external storage. The user picks one, and its
 * absolute path goes back to the caller in the "image" extra with RESULT_OK.
 */
public class ImageGridActivity extends Activity {
	/**
	 * Width and height in pixels of every grid cell. onCreate sets it once, before the adapter
	 * first reads it in onResume.
	 */
	int thumbSize;
	GridView gridView;
	ThumbnailAdapter adapter;
	
	/**
	 * Folder listing shared by the adapter and the buttons. It is never null after loadFiles,
	 * which replaces a failed listing with an empty array.
	 */
	private File[] files;
	/**
	 * Index into files of the highlighted cell, or -1 when nothing is chosen.
	 */
	private int selectedPosition;
	/**
	 * The cell view last painted as selected, kept so that a later click or delete can clear its
	 * highlight. It is null when no cell is tracked.
	 */
	private View selectedView;
	private String imagePath;
	/**
	 * Request code that onActivityResult matches to recognise the picker's reply.
	 */
	final int PICK_IMAGE_REQUEST = 100;
	
	String title;
	
	/**
	 * Adapts the files array to the grid, one file per position. getItem and getItemId both return
	 * the position itself, and getCount follows whatever array loadFiles last stored.
	 */
	public class ThumbnailAdapter extends BaseAdapter {
		private Context context;
		
		public ThumbnailAdapter(Context ctx) {
			context = ctx;
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			// Recycled views are reused. The layout params and the highlight are set again, so
			// every cell stays thumbSize square and only the selected position is blue.
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setPadding(5, 5, 5, 5);
			} else {
				image = (ImageView) convertView;
				image.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
			}
			if (position == selectedPosition) {
				image.setBackgroundColor(Color.BLUE);
				selectedView = image;
			} else {
				image.setBackgroundColor(Color.TRANSPARENT);
			}
			Options options = new Options();
			options.inPurgeable = true;
			options.outHeight = 100;
			options.outWidth = 100;
			// Each thumbnail is decoded at one eighth of the image's width and height. A 4000 by
			// 3000 photo comes back at about 500 by 375, and CENTER_CROP then fills the square
			// cell.
			options.inSampleSize = 8;
			// The file is decoded again every time a cell is bound. A file that cannot be decoded
			// gives a null bitmap, so the cell shows no image.
			Bitmap bitmap = BitmapFactory.decodeFile(files[position].getAbsolutePath(), options);
			image.setImageBitmap(bitmap);
			return image;
		}
	}
	
	/**
	 * Rescans the folder and deletes zero-length files, such as the empty file createOutputUri
	 * leaves when a pick is abandoned. Listing again keeps deleted entries out of the array.
	 * Positions can shift, so any selection is dropped. A folder that cannot be read lists no
	 * files.
	 */
	private void loadFiles() {
		File dir = new File(Environment.getExternalStorageDirectory(), "GalvetroMemo");
		if (!dir.exists()) {
			// The result of mkdir is not checked. If the folder still does not exist, listFiles
			// returns null, and the code below turns that into an empty array.
			dir.mkdir();
		}
		files = dir.listFiles();
		for (int i=0; files != null && i<files.length; i++) {
			if (files[i].length() == 0) {
				files[i].delete();
			}
		}
		files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		selectedPosition = -1;
		selectedView = null;
	}
	
	/**
	 * Creates an empty file at a path from ThemeApplier.newImagePath and returns its file URI as
	 * the picker's output target. If creating the file fails, the exception is swallowed and the
	 * URI is still returned.
	 */
	private Uri createOutputUri() {
		String path = ThemeApplier.newImagePath();
		File file = new File(path);
		try {
			file.createNewFile();
		} catch(IOException ex) {
			
		}
		return Uri.fromFile(file);
	}
	
	/**
	 * Acts only on PICK_IMAGE_REQUEST with RESULT_OK, decoding the picked content through the
	 * content resolver. Any exception is caught and printed, including the one thrown when data is
	 * null. The grid itself is refreshed by onResume, which runs after this callback when the
	 * activity returns, so a newly written file appears there.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PICK_IMAGE_REQUEST) {
			
			if (resultCode == Activity.RESULT_OK) {
				try {
					MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				} catch(Exception e) {
					try {
						e.printStackTrace();
					} catch(Exception fe) {
						
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid);
		
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		setTitle(title + " : " + getResources().getString(R.string.custom_label_select_image));
		
		((Button) findViewById(R.id.image_grid_select_btn)).setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.image_grid_del_btn)).setOnClickListener(buttonClickListener);
		((Button) findViewById(R.id.image_grid_get_btn)).setOnClickListener(buttonClickListener);
		
		imagePath = intent.getStringExtra("image");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Five columns share 80 percent of the screen width. On a 1080-pixel-wide screen, WIDTH is
		// 864 and each cell is 172 pixels after integer division.
		int WIDTH = (int) (metrics.widthPixels * 0.8);
		int COLUMNS = 5;
		thumbSize = WIDTH / COLUMNS;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rescanning on every resume picks up files that were added or removed while the screen
		// was hidden.
		loadFiles();
		gridView = (GridView) findViewById(R.id.image_grid_gridview);

		adapter = new ThumbnailAdapter(this);
		gridView.setAdapter(adapter);	
		gridView.setOnItemClickListener(itemClickListener);
		
		
		selectedPosition = -1;
	}
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			switch (id) {
			case R.id.image_grid_select_btn: {
				// With no selection, only a warning dialog is shown and the activity stays open.
				// Its OK button does nothing beyond closing the dialog.
				if (selectedPosition != -1) {
					Intent intent = new Intent();
					intent.putExtra("image", files[selectedPosition].getAbsolutePath());
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					new AlertDialog.Builder(ImageGridActivity.this)
							.setTitle(getResources().getString(R.string.custom_label_select_image))
							.setMessage(getResources().getString(R.string.custom_label_select_image_warning1))
							.setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).show();
				}

				break;
				}
				
			case R.id.image_grid_get_btn: {
				
				try {
					// setDataAndType at the end sets both the data and the type, because setType
					// and setData each clear the other. Any exception from building or starting
					// the intent is swallowed, such as when no app can handle the pick.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("vnd.android.cursor.dir/image");
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.putExtra("crop", "true");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri());
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, PICK_IMAGE_REQUEST);
				} catch (Exception e) {
					
				}
				
				break;
				}
				
			case R.id.image_grid_del_btn: {
				
				new AlertDialog.Builder(ImageGridActivity.this)
						.setTitle(getResources().getString(R.string.custom_label_delete_image))
						.setMessage(getResources().getString(R.string.custom_label_delete_image_message))
						.setPositiveButton(getResources().getString(R.string.label_delete), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Acts only when a cell is selected. It clears the old highlight, deletes
						// the file, and lets loadFiles rescan and reset the selection before the
						// grid redraws.
						if (selectedPosition != -1) {
							if (selectedView != null) {
								selectedView.setBackgroundColor(Color.BLACK);
							}
							files[selectedPosition].delete();
							loadFiles();
							adapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
				break;
				}
				
			default:
				
			} 
		}
	};
	
	/**
	 * Moves the highlight by painting the tracked view black and the clicked view blue. getView
	 * also paints blue whichever cell it binds at selectedPosition.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition = position;
			if (selectedView != null) {
				selectedView.setBackgroundColor(Color.BLACK);
			}			
			view.setBackgroundColor(Color.BLUE);
			
			selectedView = view;
		}
	};
}
