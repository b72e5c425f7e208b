package com.galvetro.easymemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws an optional horizontal strike line over the text, either at a fixed length or grown step
 * by step, a background thread timing the steps.
 */
public class EMTextView extends TextView {
	private Path strikePath;
	private Paint strikePaint;
	private boolean striking = false;
	private int lineEndX;
	private int strikeColor;
	int baseY;
	private int strokeWidth;

	private static int strikeDelay = 200;	// stroke effect delay milisec
	private StrikeThread strikeThread;
	private int stepCount;
	private int stepWidth;
	private int strikeX;

	
	public EMTextView(Context context) {
		super(context);
		// Only this constructor sets a starting baseline and stroke width; the others keep zero
		// until onSizeChanged sets them from the height.
		baseY = 30;
		strokeWidth = 6;
		initStrike();
	}

	public EMTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStrike();
	}

	public EMTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initStrike();
	}
	
	/**
	 * Rebuilds paint and path from the current fields, so it must run after baseY and strokeWidth
	 * change; the path starts at x=2, as the strike methods do.
	 */
	private void initStrike() {
		strikePaint = new Paint();
		strikePaint.setStyle(Paint.Style.STROKE);
		strikePaint.setStrokeJoin(Paint.Join.ROUND);
		strikePaint.setStrokeCap(Paint.Cap.ROUND);
		strikePaint.setStrokeWidth(strokeWidth);
		strikePaint.setColor(strikeColor);
		strikeX = 0;
		stepCount = 0;
		strikeThread = null;

		strikePath = new Path();
		strikePath.moveTo(2, baseY);
		strikePath.lineTo(lineEndX, baseY);
	}
	
	public void stopStrike(int width) {
		striking = false;
	}
	
	public void setStrikeLength(int width, int color)  {
		striking = true;
		// The line starts at x=2, so adding 2 makes it cover the full width; width 100 ends at
		// x=102.
		lineEndX = width + 2;
		strikeColor = color;
		strikeThread = null;
		strikePath.reset();
		strikePath.moveTo(2, baseY);
		strikePath.lineTo(lineEndX, baseY);

		strikePaint.setColor(strikeColor);
	}

	public void animateStrike(int duration, int width, int strike_color) {
		

		striking = true;
		// At least 1 step, so a duration under strikeDelay (e.g. 150/200) draws the line in one step.
		stepCount = Math.max(1, duration / strikeDelay);
		// Integer division drops the remainder, so the line can stop short: width 250 over 3 steps
		// reaches x=2+3*83=251.
		stepWidth = width / stepCount;
		// A resize rebuilds the path (initStrike) as the whole line in this colour.
		lineEndX = 2 + stepCount * stepWidth;
		strikeColor = strike_color;

		strikePath.reset();
		strikeX = 2;
		strikePath.moveTo(strikeX, baseY);
		strikePaint.setColor(strike_color);
		// Each call starts a new thread; an earlier one still running no longer extends the line.
		strikeThread = new StrikeThread();
		strikeThread.start();
	}
	
	public void startAnimatedStrike(int duration, int width) {		
		animateStrike(duration, width, 0xaaff0000);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (striking) {
			canvas.drawPath(strikePath, strikePaint);
		}
		// Requesting a redraw on every draw keeps the view redrawing continuously, which is how
		// the thread's path changes become visible.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Strike sits at mid-height with a stroke one tenth of the height; h=60 gives baseY 30 and
		// width 6.
		baseY = h / 2;

		strokeWidth = h / 10;
		extent = h * 2;
		initStrike();
	}
	
	public void setStrike(int i) {
		setStrikeLength(i, 0xaaff0000);		
	}

	
	/************************* Stroke-style effect **********************************/
	
	int extent = 20;
	
	class StrikeThread extends Thread {
		@Override
		public void run() {
			// Runs off the UI thread and posts one segment to it every strikeDelay ms; total time is
			// about stepCount*200 ms.
			for(int i=0;i<stepCount;i++){
				post(new Runnable() {
					@Override
					public void run() {
						// Only the latest animation of this view grows its line.
						if (strikeThread == StrikeThread.this) {
							strikeX +=stepWidth;

							strikePath.lineTo(strikeX, baseY);
						}
					}
				});
				try {
					Thread.sleep(strikeDelay);
				} catch (InterruptedException e) {
				}
				
			}					

		}

	}

}
