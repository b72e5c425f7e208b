/*
 * Draws a colour ring around a filled center circle and lets a touch on the ring pick a colour,
 * which becomes the center's fill and is reported to OnColorChangedListener. The ring is stroked
 * with a sweep gradient over gradientColors, and onTouchEvent turns a touch's angle into a 0..1
 * fraction that colorAt blends from the same array. onSizeChanged recomputes the geometry into
 * static fields, which onDraw and onTouchEvent both read.
 */
package com.galvetro.easymemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Static, so all ColorWheelView instances share one center and radius, and whichever instance
	 * was last constructed or resized sets them for all.
	 */
	private static int centerX = 32;
	private static int centerY = 32;
	private static int centerRadius = 32;

	private final int[] gradientColors;
	private Paint ringPaint;
	private Paint centerPaint;
	private boolean downInside;
    private boolean stillInCenter;
    private int viewWidth = 100;
    private int viewHeight = 100;
    private OnColorChangedListener listener;

    ColorWheelView(Context context, OnColorChangedListener listener, int color) {
		super(context);
        this.listener = listener;
		   
		gradientColors = new int[] {
	        0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
	        0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFF0000, 0xFFFFFFFF
	    };
	    SweepGradient gradient = new SweepGradient(0, 0, gradientColors, null);

	    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    ringPaint.setShader(gradient);
	    ringPaint.setStyle(Paint.Style.STROKE);
	    ringPaint.setStrokeWidth(100);

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    centerPaint.setColor(color);
	    centerPaint.setStrokeWidth(5);

	    // Until onSizeChanged runs, the default 100x100 size gives centerX and centerY 45,
	    // centerRadius 90 / 7 = 12 and a ring stroke of 30.
	    centerX = (viewWidth - 10) / 2;
	    centerY = (viewHeight - 10) / 2;
	    centerRadius = (viewWidth - 10) / 7;
	    ringPaint.setStrokeWidth((viewWidth - 10) / 3);
	}

    // 두 채널 값 사이를 비율만큼 보간한다.
    private int lerpChannel(int a, int b, float t) {
        return Math.round((b - a) * t) + a;
    }

    // 색상 구간을 처리해서 그리도록 하기 위해 섞는 앞 색상과 뒤 색상을 섞은 비율만큼 나오는 색상을 구현한다.
    private int colorAt(int[] colors, float t) {
        if (t <= 0f) return colors[0];
        if (t >= 1f) return colors[colors.length - 1];
        
        // Example with the nine colours: t 0.3 gives pos 2.4, idx 2 and f 0.4, blending 0xFF00FF00
        // toward 0xFF00FFFF; blue is round(255 * 0.4) = 102, so the result is 0xFF00FF66. The t >=
        // 1 return above keeps idx + 1 inside the array.
        float pos = t * (colors.length - 1);
        int idx = (int) pos;
        float f = pos - idx;
        int c0 = colors[idx];
        int c1 = colors[idx + 1];
        
        int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), f);
        int r = lerpChannel(Color.red(c0), Color.red(c1), f);
        int g = lerpChannel(Color.green(c0), Color.green(c1), f);
        int b = lerpChannel(Color.blue(c0), Color.blue(c1), f);
        
        return Color.argb(a, r, g, b);       
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring's radius sits half a stroke inside centerX, so the stroke's outer edge lands
        // centerX from the center; a 410-pixel-wide view gives centerX 200, stroke 133 and r
        // 133.5.
        float r = centerX - ringPaint.getStrokeWidth()*0.5f;
        
        canvas.translate(centerX, centerY);
        canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
        canvas.drawCircle(0, 0, centerRadius, centerPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	viewWidth = w;
    	viewHeight = h;
	    centerX = (w - 10) / 2;
	    centerY = (h - 10) / 2;
	    centerRadius = (w - 10) / 7;
	    ringPaint.setStrokeWidth((w - 10) / 3);
	    invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        boolean inCenter = Math.sqrt(x * x + y * y) <= ColorWheelView.centerRadius;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press inside the center only tracks whether the finger stays inside, with
                // stillInCenter as that flag.
                downInside = inCenter;
                if (inCenter) {
                    stillInCenter = true;
                    invalidate();
                    break;
                }
                // 가운데 원 밖을 누르면 이동할 때처럼 바로 색상을 고른다
            case MotionEvent.ACTION_MOVE:
				if (downInside) {
	                if (stillInCenter != inCenter) {
	                    stillInCenter = inCenter;
	                    invalidate();
	                }
				} else {
		            // With screen y pointing down, atan2 grows clockwise from the positive x-axis,
		            // the same start and direction as the SweepGradient, so a touch straight below
		            // the center gives π/2 and a fraction of 0.25.
		            float angle = (float) Math.atan2(y, x);
		            // 한 바퀴(2π)에 대한 비율
		            float unit = angle / 6.283185f;
                    // Touches above the center give negative angles; -π/2 becomes -0.25 and then
                    // 0.75.
                    if (unit < 0) {
                        unit += 1;
                    } 
                    centerPaint.setColor(colorAt(gradientColors, unit));
                    invalidate();
				}
                break;
            default:
            	break;
        }
        // Called for every action, including ACTION_UP, so the listener also hears an unchanged
        // colour.
        listener.onColorChanged(centerPaint.getColor());
        return true;
    }    
}
