/*
 * Lets the user choose how one customizing row looks: a colour from ColorWheelView, an icon from
 * IconGridActivity, or an image file from ImageGridActivity. The fields type, color, icon and
 * image hold the current choice. The wheel listener and onActivityResult change those fields, and
 * each change ends in showPreview. OK sends back all four values whichever type is chosen; Cancel
 * sends RESULT_CANCELED.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Edits one customizing row (CustomActivity, request 4): a colour on the wheel, an icon from
 * IconGridActivity or an image from ImageGridActivity. OK returns "type" (1 colour, 2 icon,
 * 3 image), "color", "icon" and "image".
 */
public class ColorActivity extends Activity {
	/**
	 * Selects which value is in use: 1 colour, 2 icon, 3 image. A missing extra gives 1.
	 */
	private int type;
	private int color;
	private int icon;
	private String image;
	private String title;
	private ImageView preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_screen);

		Intent intent = getIntent();
		type = intent.getIntExtra("type", 1);
		int type2 = intent.getIntExtra("type2", 1);
		// With no colour extra the wheel and preview start on opaque white.
		color = intent.getIntExtra("color", 0xffffffff);
		icon = intent.getIntExtra("icon", 0);
		// A file path that is decoded with BitmapFactory.decodeFile. It is null when the extra is
		// absent.
		image = intent.getStringExtra("image");
		// Passed on to both grid screens as their title.
		title = intent.getStringExtra("title");
		setTitle(title);

		preview = (ImageView) findViewById(R.id.color_screen_preview);
		showPreview();

		// type2 names the editors offered: 1 all, 2 colour, 3 icon and image, 4 colour and image,
		// 5 colour and icon.
		FrameLayout wheelHolder = (FrameLayout) findViewById(R.id.color_screen_wheel);
		if (type2 != 3) {
			wheelHolder.addView(new ColorWheelView(this, colorListener, color));
		} else {
			wheelHolder.setVisibility(View.GONE);
		}
		Button iconButton = (Button) findViewById(R.id.color_screen_icon_btn);
		// For example, type2 4 hides the icon button and shows the image button, while type2 3
		// shows both and hides the wheel.
		iconButton.setVisibility(type2 == 1 || type2 == 3 || type2 == 5 ? View.VISIBLE : View.GONE);
		iconButton.setOnClickListener(buttonClickListener);
		Button imageButton = (Button) findViewById(R.id.color_screen_image_btn);
		imageButton.setVisibility(type2 == 1 || type2 == 3 || type2 == 4 ? View.VISIBLE : View.GONE);
		imageButton.setOnClickListener(buttonClickListener);
		findViewById(R.id.color_screen_ok_btn).setOnClickListener(buttonClickListener);
		findViewById(R.id.color_screen_cancel_btn).setOnClickListener(buttonClickListener);
	}

	/**
	 * A colour shows as the background with no image. An icon or image sets the background to 0,
	 * which is transparent, so only the picture shows. Any type outside 1-3 leaves the preview as
	 * it was.
	 */
	private void showPreview() {
		if (type == 1) {
			preview.setBackgroundColor(color);
			preview.setImageDrawable(null);
		} else if (type == 2) {
			preview.setBackgroundColor(0);
			preview.setImageResource(icon);
		} else if (type == 3) {
			preview.setBackgroundColor(0);
			// decodeFile gives null for a file it cannot decode, which leaves the preview empty.
			preview.setImageBitmap(BitmapFactory.decodeFile(image));
		}
	}

	ColorWheelView.OnColorChangedListener colorListener = new ColorWheelView.OnColorChangedListener() {
		@Override
		public void onColorChanged(int newColor) {
			// Any wheel change switches the row to a colour, even if an icon or image was chosen
			// before.
			type = 1;
			color = newColor;
			showPreview();
		}
	};

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.color_screen_icon_btn: {
				Intent intent = new Intent(ColorActivity.this, IconGridActivity.class);
				intent.putExtra("title", title);
				// Request codes 1 (icon) and 2 (image) are what onActivityResult tells apart.
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.color_screen_image_btn: {
				Intent intent = new Intent(ColorActivity.this, ImageGridActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("image", image);
				startActivityForResult(intent, 2);
				break;
			}
			case R.id.color_screen_ok_btn: {
				Intent intent = new Intent();
				// All four values go back even when the type uses only one of them.
				intent.putExtra("type", type);
				intent.putExtra("color", color);
				intent.putExtra("icon", icon);
				intent.putExtra("image", image);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			case R.id.color_screen_cancel_btn:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or a result with no data, keeps the previous type and values.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1) {
			type = 2;
			// If the icon extra is missing, the previous icon is kept.
			icon = data.getIntExtra("icon", icon);
		} else if (requestCode == 2) {
			type = 3;
			// There is no fallback here: a result without "image" sets image to null while type
			// still becomes 3.
			image = data.getStringExtra("image");
		}
		showPreview();
	}
}
