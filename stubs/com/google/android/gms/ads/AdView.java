/*
 * Stand-in for the Google Mobile Ads banner view. The ad service is not rebuilt here: this view
 * can be inflated from a layout, shows nothing, and loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}

	// Shows nothing, so it takes no height (a plain View with wrap_content would fill the rest of
	// the screen and leave the lists above it no room).
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}
}
