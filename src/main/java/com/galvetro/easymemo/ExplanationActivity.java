/*
 * Shows a swipeable tutorial of fixed images in a ViewPager, with a circle page indicator below
 * it, and moves to GalvetroMemoActivity when the skip button is pressed. The pager's adapter
 * builds one page per entry of explainImages, in array order, by inflating a layout that holds one
 * ImageView. Each page view is also its own key, which isViewFromObject matches by identity and
 * destroyItem removes from the pager.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

public class ExplanationActivity extends Activity {
	private ViewPager pager;

	// 화면에 보여질 이미지 번호
	private int[] explainImages = new int[] { R.drawable.explain_9, 
			R.drawable.explain_14,
			R.drawable.explain_1,
			R.drawable.explain_2,
			R.drawable.explain_3, 
			R.drawable.explain_4,
			R.drawable.explain_5,
			R.drawable.explain_6,
			R.drawable.explain_7,
			R.drawable.explain_8,
			R.drawable.explain_10,
			R.drawable.explain_11,
			R.drawable.explain_12,
			R.drawable.explain_13
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ExplainPagerAdapter(getApplicationContext()));
		
		// The adapter is set before this point because the indicator reads its page count and
		// position from the pager it is attached to.
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
				
		((Button) findViewById(R.id.textSkip)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ExplanationActivity.this, GalvetroMemoActivity.class);
				startActivity(intent);
				// Finishing takes this screen off the back stack, so pressing Back on the memo
				// screen does not return to the tutorial.
				finish();
			}
		});
	}

	com.viewpagerindicator.PageIndicator indicator;

	private class ExplainPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		
		public ExplainPagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false and the view is added by hand just below, so the same view can
			// be returned as the page key.
			View view = inflater.inflate(R.layout.explain_inflate, container, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.explain_iv);
			imageView.setImageResource(explainImages[position]);

			container.addView(view);

			return view;
		}

		@Override
		public int getCount() {
			return explainImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The cast assumes the container passed in is the ViewPager this adapter is set on.
			ViewPager pager = (ViewPager) container;
			View view = (View) object;
			pager.removeView(view);		
		}

		@Override
		public void startUpdate(View container) {
			
			
		}

		@Override
		public void finishUpdate(View container) {
			
		}

	}
}
