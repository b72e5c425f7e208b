package com.galvetro.easymemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged. With drag type 0 it is a plain ListView. With any other
 * type (1 reorder, 3 move; set by the screens from a long click) a press picks the row under the
 * finger, and the release hands the listener the row it was dropped on, -1 past the rows.
 */
public class DNDListView extends ListView {

	public interface DragListener {
		void onDragStart(int dragType, View view);
		void onDragStop(int dragType, View view);
		void onDrag(int dragType, int from, int to, ListView listView);
		void onDrop(int dragType, int from, int to);
	}

	private DragListener dragListener;
	private int dragType = 0;
	// The two values handed over with the listener; the list does not scroll while dragging, so
	// they are only kept.
	private int upperBound, lowerBound;
	private int downPosition = INVALID_POSITION;
	private int dragFrom = INVALID_POSITION;
	private View dragView;

	public DNDListView(Context context) {
		super(context);
	}

	public DNDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener, int upper, int lower) {
		dragListener = listener;
		upperBound = upper;
		lowerBound = lower;
	}

	public int getDragType() {
		return dragType;
	}

	public void setDragType(int type) {
		dragType = type;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The pressed row is noted here too, because a child that takes the press keeps
		// ACTION_DOWN from reaching onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
		// With any drag type set, all later events come to this list instead of its rows.
		if (dragType != 0)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_MASK strips the pointer index bits of multi-touch actions.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (action == MotionEvent.ACTION_DOWN)
			downPosition = pointToPosition(x, y);
		// The long click that sets the drag type comes while the finger is still down, so the
		// drag then starts on the first move from the row of that press.
		if (dragFrom == INVALID_POSITION && (dragType == 0
				|| (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)))
			return super.onTouchEvent(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// If the drag type is already set at the press, the drag starts at once.
			startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragFrom == INVALID_POSITION) {
				// End the plain list's own handling of the press before the drag takes over.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				startDrag();
			}
			if (dragFrom != INVALID_POSITION && dragListener != null)
				dragListener.onDrag(dragType, dragFrom, pointToPosition(x, y), this);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// UP and CANCEL only get here with a drag started, so from is a real row.
			int from = dragFrom;
			// Cleared before the listener runs, so the next press starts with no drag.
			dragFrom = INVALID_POSITION;
			if (dragListener != null) {
				dragListener.onDragStop(dragType, dragView);
				// Asked after onDragStop shows the dragged row again: pointToPosition skips hidden
				// rows, so a release on the row itself would read as past the rows.
				int to = action == MotionEvent.ACTION_UP ? pointToPosition(x, y) : from;
				dragListener.onDrop(dragType, from, to);
			}
			dragView = null;
			break;
		}
		// Once the drag path is taken, every event is consumed.
		return true;
	}

	private void startDrag() {
		if (downPosition == INVALID_POSITION)
			return;
		// The child index is the position minus the first visible one. A row scrolled out of view
		// gives null, and then no drag starts.
		dragView = getChildAt(downPosition - getFirstVisiblePosition());
		if (dragView == null)
			return;
		dragFrom = downPosition;
		if (dragListener != null)
			dragListener.onDragStart(dragType, dragView);
	}
}
