/*
 * A Robolectric test of the intro pager. It checks the page count, then sets page 5 in code and
 * taps the right side of the indicator, which must move on from 5. It finally checks that Skip
 * starts the main screen and finishes the intro.
 */
package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExplanationActivityTest {

	/**
	 * Sends one event at the vertical middle of the view with the given x. The down time and event
	 * time are both now, and the event goes back to the pool after dispatch.
	 */
	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void fourteenPagesIndicatorFollowsThePagerSkipOpensTheMainScreen() {
		ExplanationActivity a = Robolectric.buildActivity(ExplanationActivity.class).setup().get();
		// Idling lets layout run, so the indicator has a real width for the touch positions.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(14, pager.getAdapter().getCount());

		// After a swipe to page 5, a tap on the right of the indicator steps on from there.
		pager.setCurrentItem(5, false);
		View indicator = a.findViewById(R.id.indicator);
		// A down and an up at the same x, 90% across the indicator, make a tap on its right side.
		touch(indicator, MotionEvent.ACTION_DOWN, indicator.getWidth() * 0.9f);
		touch(indicator, MotionEvent.ACTION_UP, indicator.getWidth() * 0.9f);
		assertEquals(6, pager.getCurrentItem());

		a.findViewById(R.id.textSkip).performClick();
		assertEquals(GalvetroMemoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
