/*
 * Shows a memo list for one date or for undated memos, in a two-level tree the user can walk down
 * and back up, and lets rows be selected, checked off, dragged, edited and shared. Where the
 * activity is launched with "unique", "day", "month" and "year" extras, the date and widget id
 * come from them. Each memo operation goes to a MemoStore, and RowAdapter redraws from that same
 * store after every change. A long press on the memo text copies that row's fields into activity
 * fields, and the MemoMenuDialog, CopyMemoDialog and MoveMemoDialog callbacks later act on that
 * copy. Leaving through the background or the back key at the root returns RESULT_OK with the
 * widget id and broadcasts a widget update.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Stack;

/**
 * Implements the callbacks of the memo menu, copy and move dialogs. Each callback works on
 * selectedIndex and the row fields captured by itemLongClickListener, so it must run only after
 * such a long press.
 */
public class TransActivity extends Activity implements CopyMemoDialog.OnCopyConfirmListener,
		MemoMenuDialog.MemoMenuListener, MoveMemoDialog.DateListener {

	private DNDListView dragListView;

	private static int animationDuration;
	/**
	 * Holds the level ids, as strings, that were left when descending into a memo. onKeyUp pops
	 * one per back press, and a tab switch clears the stack.
	 */
	private Stack<String> levelStack;
	/**
	 * Holds the header text that was shown before each descent, kept in step with levelStack.
	 */
	private Stack<String> titleStack;
	/**
	 * Single source of rows for the list. Every listener mutates it, then calls
	 * notifyDataSetChanged so RowAdapter re-reads it.
	 */
	private MemoStore memoTree;
	private RowAdapter rowAdapter;

	/**
	 * Id of the level being shown. The value 1 is the root, where the header shows a single space
	 * and the back key closes the activity.
	 */
	private int levelId = 1;
	/**
	 * Written by touchListener before the list's click callbacks run. The row click and long-click
	 * handlers read these to find which part of the row was hit.
	 */
	private int touchAction = MotionEvent.ACTION_DOWN;
	private float touchX = 0;
	/**
	 * 0 is the undated memo tab, 1 is today, 2 is tomorrow. loadStyles sets -1 when the activity
	 * was opened for a specific date, and addClickListener then labels new memos with currentDate.
	 */
	private int dayTab = 0;
	int widgetId = 0;
	/**
	 * Static, so these date parts are shared by every instance of the activity. month follows
	 * Calendar.MONTH and is zero-based, so 0 means January, and day 0 means no date.
	 */
	static int day = 0;
	static int month = 0;
	static int year = 0;
	/**
	 * Snapshot of the long-pressed row, filled in itemLongClickListener. The menu callbacks read
	 * it after the dialog closes, because the row may no longer sit at the same place in the list
	 * by then.
	 */
	private int selectedIndex;
	private int memoMode;
	private int memoType;
	private int memoPid;
	private long memoId;
	private int memoState;
	private int color;
	private String memoText;
	private String levelTitle;
	private String currentDate;

	ButtonStyle memoStyle;
	ButtonStyle dayStyle;
	ButtonStyle pencilStyle;
	ButtonStyle eraserStyle;
	int highlightColor;
	int textColor;
	TranslateAnimation slideAnimation;
	/**
	 * Position of the row that has just been checked off. RowAdapter plays the strike animation
	 * once for that row, then resets this to -1.
	 */
	private static int strikeRow = -1;

	OnClickListener groundClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			closeWithResult();
		}
	};

	/**
	 * An empty listener still makes the guard view consume its own clicks, so they do nothing
	 * instead of being left unhandled.
	 */
	OnClickListener guardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// do nothing
		}
	};

	/**
	 * Restyles the three tab buttons so that the pressed one gets memoStyle, then reloads the
	 * store for that tab's date starting from the root level. Any other view id returns before
	 * anything changes.
	 */
	OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dragListView.setDragType(0);

			if (v.getId() == R.id.trans_main_memo_btn) {
				dayTab = 0;
				applyButtonStyle(R.id.trans_main_memo_btn, memoStyle);
				applyButtonStyle(R.id.trans_main_today_btn, dayStyle);
				applyButtonStyle(R.id.trans_main_tomorrow_btn, dayStyle);
			} else if (v.getId() == R.id.trans_main_today_btn) {
				dayTab = 1;
				applyButtonStyle(R.id.trans_main_memo_btn, dayStyle);
				applyButtonStyle(R.id.trans_main_today_btn, memoStyle);
				applyButtonStyle(R.id.trans_main_tomorrow_btn, dayStyle);
			} else if (v.getId() == R.id.trans_main_tomorrow_btn) {
				dayTab = 2;
				applyButtonStyle(R.id.trans_main_memo_btn, dayStyle);
				applyButtonStyle(R.id.trans_main_today_btn, dayStyle);
				applyButtonStyle(R.id.trans_main_tomorrow_btn, memoStyle);
			} else {
				return;
			}
			
			// Switching tabs always starts from the root, so the navigation history of the
			// previous tab is discarded.
			levelId = 1;
			levelStack.clear();
			titleStack.clear();
			((TextView) findViewById(R.id.trans_main_level_view)).setText(" ");
			
			if (dayTab == 0) {
				year = day = month = 0;
			} else {
				// For tomorrow, adding one DAY_OF_MONTH rolls over correctly: January 31 becomes
				// February 1, with month 1 and day 1.
				Calendar today = Calendar.getInstance();
				if (dayTab == 2) {
					today.add(Calendar.DAY_OF_MONTH, 1);
				} else if (dayTab == 1) {
				}
				year = today.get(Calendar.YEAR);
				month = today.get(Calendar.MONTH);
				day = today.get(Calendar.DAY_OF_MONTH);
			}
			// The memo tab formats 0/0/0 here, and the store is switched to the same date.
			currentDate = ThemeApplier.formatDate(year, month, day);
			memoTree.setDate(year, month, day);
			rowAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Opens the main memo activity only when its static isActive flag says it is not already
	 * running. This activity finishes in either case.
	 */
	OnClickListener execClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dragListView.setDragType(0);
			if (!GalvetroMemoActivity.isActive) {
				Intent i = new Intent(TransActivity.this, GalvetroMemoActivity.class);
				startActivity(i);
			}
			finish();
		}
	};

	OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dragListView.setDragType(0);
			TextView levelView = (TextView) findViewById(R.id.trans_main_level_view);

			// The label passed to the add screen depends on the tab. With dayTab -1 (opened for a
			// set date) it is the formatted date itself.
			String date = "";

			if (dayTab == 0) {
				date = getResources().getString(R.string.label_memo);
			} else if (dayTab == 2) {
				date = getResources().getString(R.string.label_tomorrow);
			} else if (dayTab == 1) {
				date = getResources().getString(R.string.label_today);
			} else {
				date = currentDate;
			}
			
			Intent i = new Intent(TransActivity.this, TransAddActivity.class);
			// Id 0 and type 1 tell the add screen that a new plain memo is being created. The
			// result comes back to onActivityResult with request code 1.
			i.putExtra(MemoKeys.memoIdKey, 0);
			i.putExtra(MemoKeys.memoTypeKey, 1);
			i.putExtra(MemoKeys.memoDateKey, date);
			i.putExtra(MemoKeys.memoDayKey, day);
			i.putExtra(MemoKeys.memoLevelKey, levelView.getText().toString());
			startActivityForResult(i, 1);

			// Records that an add was started. onCreate resets this flag to false.
			SharedPreferences pref = getSharedPreferences("Pref_TransMemo", 0);
			Editor prefEditor = pref.edit();
			prefEditor.putBoolean("addMemoFlag", true);
			prefEditor.commit();
		}
	};

	OnClickListener levelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.main_label_wait_text), Toast.LENGTH_SHORT).show();
			// The wait toast is shown before the store renumbers everything, because renumbering
			// runs on the UI thread.
			memoTree.renumberAll();
			rowAdapter.notifyDataSetChanged();
		}
	};

	OnClickListener customClickListener = new OnClickListener() {

		private String[] items;

		@Override
		public void onClick(View v) {
			// The dialog's item index maps to a CUSTOM code: 0 gives 4, 1 gives 5, 2 gives 9 and 3
			// gives 10. Code 4 is the same activity number that loadStyles queries for this
			// screen's styling.
			items = new String[4];
			items[0] = getResources().getString(R.string.custom_label_memo_customizing);
			items[1] = getResources().getString(R.string.custom_label_addmemo_customizing);
			items[2] = getResources().getString(R.string.custom_label_widget22_customizing);
			items[3] = getResources().getString(R.string.custom_label_widget42_customizing);
			AlertDialog.Builder builder = new AlertDialog.Builder(TransActivity.this);

			builder.setTitle(getResources().getString(R.string.custom_label_customizing))

			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(TransActivity.this, CustomActivity.class);

					if (which == 0) {
						i.putExtra("CUSTOM", 4);
						i.putExtra("title", getResources().getString(R.string.custom_label_memo_customizing));
					} else if (which == 1) {
						i.putExtra("CUSTOM", 5);
						i.putExtra("title", getResources().getString(R.string.custom_label_addmemo_customizing));
					} else if (which == 2) {
						i.putExtra("CUSTOM", 9);
						i.putExtra("title", getResources().getString(R.string.custom_label_widget22_customizing));
					} else if (which == 3) {
						i.putExtra("CUSTOM", 10);
						i.putExtra("title", getResources().getString(R.string.custom_label_widget42_customizing));
					}

					startActivity(i);
				}
			}).

			show();
		}
	};

	OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the event to the list, so click and long-click detection
			// still work; this listener only records where and how the finger acted.
			touchX = event.getX();
			touchAction = event.getAction();
			return false;
		}
	};

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// Row taps are ignored while any drag mode is active. The guard against ACTION_MOVE
			// below is also why a swipe does nothing.
			if (dragListView.getDragType() == 0) {
				ImageView icon = (ImageView) v.findViewById(R.id.trans_row_icon);
				TextView memo = (TextView) v.findViewById(R.id.trans_row_memo);
				ImageView check = (ImageView) v.findViewById(R.id.trans_row_check);

				if (touchAction == MotionEvent.ACTION_UP) {
					// The row is split horizontally by its child views: left of the icon's right
					// edge descends, the memo text area toggles selection, and the check image
					// toggles the done state.
					if (icon.getLeft() < touchX && touchX < icon.getRight()) {
						if (memoTree.getMemo(position).type == 1) {
							// Mode 2 rows are leaves and get expanded before their level is
							// loaded.
							if (memoTree.getMemo(position).mode == 2) {
								memoTree.markAsParent(position);
							}
							// Descending pushes the current level id and header text, then shows
							// the tapped memo's children by switching to its pid. For example,
							// from root 1 tapping a memo with pid 7 pushes "1" and sets levelId to
							// 7.
							levelStack.push(Integer.toString(levelId));
							levelId = memoTree.getMemo(position).pid;
							titleStack.push(((TextView) findViewById(R.id.trans_main_level_view)).getText().toString());
							String name = memoTree.getMemo(position).text;
							((TextView) findViewById(R.id.trans_main_level_view)).setText(name);

							memoTree.setLevel(levelId);
							rowAdapter.notifyDataSetChanged();
						}
					} else if (memo.getLeft() < touchX && touchX < check.getLeft()) {

						// Only one row stays selected: a different previously selected row is
						// cleared before the tapped row is toggled, so tapping the same row twice
						// hides its detail text again.
						int selected = memoTree.getSelectedPosition();
						if (selected != -1 && selected != position) {
							memoTree.setSelectedAt(selected, false);
						}
						memoTree.setSelectedPosition(position);
						memoTree.toggleSelected(position);
						rowAdapter.notifyDataSetChanged();
					} else if (check.getLeft() < touchX && touchX < check.getRight()) {
						if (memoTree.getMemo(position).type == 1) {
							if (memoTree.getMemo(position).mode == 2) {
								// Only leaf memos (mode 2) can be checked. An open leaf is marked
								// done and its strike is animated through strikeRow and
								// slidePencil, while a done leaf is reopened with no animation.
								if (memoTree.isOpen(position)) {
									memoTree.markDoneAt(position);
									strikeRow = position;
									slidePencil(v, (EMTextView) v.findViewById(R.id.trans_row_memo));
								} else {
									strikeRow = -1;
									memoTree.markOpenAt(position);
								}
								rowAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getBaseContext(), getResources().getString(R.string.main_label_done_text),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.main_label_not_applicable), Toast.LENGTH_SHORT)
									.show();
						}
					}
					return;
				}

				if (touchAction == MotionEvent.ACTION_MOVE) {
					return;
				}
			} else {
				return;
			}
		}
	};

	OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			if (dragListView.getDragType() == 0) {
				TextView memo = (TextView) v.findViewById(R.id.trans_row_memo);
				ImageView check = (ImageView) v.findViewById(R.id.trans_row_check);
				// The long-press target also follows touchX: the icon side starts a reparent drag
				// (type 1), the text opens the memo menu, and the check side starts a move drag
				// (type 3).
				if (touchX < memo.getLeft()) {
					dragListView.setDragType(1);
					Toast.makeText(TransActivity.this, R.string.memo_list_back, Toast.LENGTH_LONG).show();
				} else if (memo.getLeft() < touchX && touchX < check.getLeft()) {
					dragListView.setDragType(2);

					// These fields must be captured before the dialog opens, because modify,
					// delete, move, transfer, alarm and copy read them when the user picks an
					// entry.
					selectedIndex = position;
					memoMode = memoTree.getMode(position);
					memoType = memoTree.getType(position);
					memoPid = memoTree.getPid(position);
					memoId = memoTree.getId(position);
					memoState = memoTree.getState(position);
					color = memoTree.getColor(position);
					memoText = memoTree.getMemoText(position);

					TextView levelView = (TextView) findViewById(R.id.trans_main_level_view);
					levelTitle = levelView.getText().toString();

					MemoMenuDialog dlg = new MemoMenuDialog(TransActivity.this, TransActivity.this, R.style.DialogNoTitle, memoText,
							memoType);
					dlg.show();
					// The menu uses drag type 2 only while it is being opened and resets it to 0
					// right away, so the list goes back to normal taps.
					dragListView.setDragType(0);
				} else if (check.getLeft() < touchX && touchX < check.getRight()) {
					Toast.makeText(TransActivity.this, R.string.memo_list_back, Toast.LENGTH_LONG).show();
					dragListView.setDragType(3);
				}
				rowAdapter.notifyDataSetChanged();
			}
			// Returning true consumes the long press in every branch, so no ordinary click follows
			// it.
			return true;
		}
	};

	private DNDListView.DragListener dragListener = new DNDListView.DragListener() {
		// These colors match the icon and check backgrounds that RowAdapter paints for drag types
		// 1 and 3, so the dragged row looks like the rest of the list.
		int activeColor = 0xccaaaaff;
		int inactiveColor = 0xccaaffaa;
		int idleColor = 0x00000000;

		@Override
		public void onDragStart(int dragType, View dragView) {
			dragView.setVisibility(View.INVISIBLE);
			if (dragType == 1) {
				dragView.setBackgroundColor(activeColor);
			} else if (dragType == 3) {
				dragView.setBackgroundColor(inactiveColor);
			}
		}

		@Override
		public void onDragStop(int dragType, View dragView) {
			dragView.setVisibility(View.VISIBLE);
			dragView.setBackgroundColor(idleColor);
		}

		@Override
		public void onDrag(int dragType, int currentPosition, int newPosition, ListView listView) {
		}

		@Override
		public void onDrop(int dragType, int from, int dropTarget) {
			// Calendar-event rows (type other than 1) can be neither the dragged row nor a valid
			// target.
			if (memoTree.getMemo(from).type != 1) {
				// only normal memo item
				return;
			}
			if (dragType == 1) {
				// A reparent accepts a target of -1 as well as another memo row; dropping a row
				// onto itself does nothing.
				if ((dropTarget == -1 || memoTree.getMemo(dropTarget).type == 1) && from != dropTarget) {
					memoTree.reparentMemo(from, dropTarget);
				}
			} else if (dragType == 3) {
				// A move needs a real memo row as its target, so -1 and self-drops are ignored.
				if ((dropTarget == -1 || memoTree.getMemo(dropTarget).type == 1) && dropTarget != -1 && from != dropTarget) {
					memoTree.moveMemo(from, dropTarget);
				}
			} else {
				return;
			}

			rowAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Type 1 uses a rounded paint background with 15-size text, type 2 a drawable resource and
	 * type 3 a decoded image, both with 8-size text. Any other type leaves the button unchanged.
	 */
	private void applyButtonStyle(int id, ButtonStyle style) {
		Button button = (Button) findViewById(id);
		if (style.type == 1) {
			button.setBackgroundDrawable(style.paintDrawable);
			button.setTextSize(15);
		} else if (style.type == 2) {
			button.setBackgroundResource(style.resId);
			button.setTextSize(8);
		} else if (style.type == 3) {
			button.setBackgroundDrawable(style.imageDrawable);
			button.setTextSize(8);
		}
	}

	private void applyCursorStyle(Cursor c, int viewId, int row, int defaultType, int defaultColor, float defaultAlpha) {
		ThemeApplier.applyBackground(c, findViewById(viewId), row, defaultType, defaultColor, defaultAlpha);
	}

	private void slidePencil(View row, EMTextView memoView) {
		int measuredWidth = dragListView.getMeasuredWidth();
		float x = row.getLeft() + 40 + memoView.getLeft();
		float toX = x + memoView.getWidth() - 20;

		float lengthX = toX - x;

		// The cast applies to lengthX before the multiplication, and 3000 / measuredWidth is
		// integer division. For example, a 720-pixel list gives 4, so a 300-pixel stroke gives
		// 1200 ms, and anything under 500 ms is raised to 500.
		int divisionlen = (int) lengthX * (3000 / measuredWidth);
		final int minDivisionLen = 500;
		int duration = divisionlen < minDivisionLen ? minDivisionLen : divisionlen;

		// Start and end Y are both -y, so the pencil moves only horizontally, across the memo
		// row's text.
		float y = dragListView.getMeasuredHeight() - row.getTop() + memoView.getHeight() - 5;

		// Kept static so that RowAdapter can run the strike animation with the same duration when
		// it rebinds the row.
		animationDuration = duration;
		slideAnimation = new TranslateAnimation(x, toX, -y, -y);
		slideAnimation.setDuration(duration);
		slideAnimation.reset();
		slideAnimation.setAnimationListener(animationListener);

		TextView pencil = (TextView) findViewById(R.id.trans_main_pencel);
		pencil.clearAnimation();
		pencil.startAnimation(slideAnimation);
	}
	
	/**
	 * Theme description for a button or image. type picks which one of paintDrawable, resId or
	 * imageDrawable is used.
	 */
	class ButtonStyle {
		int type;
		PaintDrawable paintDrawable;
		BitmapDrawable imageDrawable;
		int resId;
	}

	/**
	 * With a null cursor the default type, color and resource are used. Otherwise the cursor is
	 * moved to the given row and its type, color, icon or image columns override them.
	 */
	private ButtonStyle buildStyle(Cursor c, int row, int defaultType, int color, int resid) {
		ButtonStyle style = new ButtonStyle();

		int type = defaultType;

		if (c != null) {
			c.moveToPosition(row);
			type = c.getInt(c.getColumnIndex("type"));
		}

		style.type = type;

		if (type == 1) {
			if (c != null) {
				color = c.getInt(c.getColumnIndex("color"));
			}
			PaintDrawable drawable = new PaintDrawable(color);
			drawable.setPadding(7, 7, 7, 7);
			drawable.setCornerRadius(10);
			style.paintDrawable = drawable;
		} else if (type == 2) {
			if (c == null) {
				style.resId = resid;
			} else {
				style.resId = c.getInt(c.getColumnIndex("icon"));
			}
		} else if (type == 3) {
			String path = "";
			if (c == null) {
			} else {
				path = c.getString(c.getColumnIndex("image"));
			}
			// An empty path, which is always the case without a cursor, or a file that fails to
			// decode leaves imageDrawable null.
			if (!path.equals("")) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					bitmap = ThemeApplier.roundCorners(1, bitmap, 10, 10, 10, 10);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
					style.imageDrawable = bitmapDrawable;
				} else {
					style.imageDrawable = null;
				}
			} else {
				style.imageDrawable = null;
			}
		}

		return style;
	}
	
	private void loadStyles() {
		MemoDatabase db = new MemoDatabase(this);
		db.open();
		
		// The cursor rows are read by fixed position: 0 to 2 are backgrounds, 3 and 4 the pencil
		// and eraser, 5 and 6 the tab styles, 7 to 9 the buttons, 10 the row text color, 11 the
		// tab text color, 12 the header color and 13 the strike highlight.
		Cursor c = db.queryCustomByActivity(4);
		
		CustomActivity.initCustomDb(this);

		// With no stored customization rows, built-in colors and drawables are used and the tab
		// text is white.
		if (c.getCount() <= 0) {
			memoStyle = buildStyle(null, 5, 1, 0xffcc0000, 0);
			dayStyle = buildStyle(null, 6, 1, 0xff8888cc, 0);
			pencilStyle = buildStyle(null, 3, 2, 0, R.drawable.moving_pencel);
			eraserStyle = buildStyle(null, 4, 2, 0, R.drawable.moving_erazer);
			highlightColor = 0xaaff0000;
			textColor = Color.BLACK;
			((Button) findViewById(R.id.trans_main_today_btn)).setTextColor(Color.WHITE);
			((Button) findViewById(R.id.trans_main_tomorrow_btn)).setTextColor(Color.WHITE);
			((Button) findViewById(R.id.trans_main_memo_btn)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.trans_main_level_view)).setTextColor(Color.BLACK);
		} else {
			applyCursorStyle(c, R.id.trans_main_base, 0, 1, Color.WHITE, 0.9f);
			applyCursorStyle(c, R.id.trans_main_cmdbox, 1, 1, 0xffeeeeee, 2.5f);
			applyCursorStyle(c, R.id.trans_main_list, 2, 1, Color.WHITE, 1.5f);
			memoStyle = buildStyle(c, 5, 1, 0xffcc0000, 0);
			dayStyle = buildStyle(c, 6, 1, 0xff8888cc, 0);
			applyCursorStyle(c, R.id.trans_main_add_btn, 7, 2, R.drawable.trans_main_add_button, 1);
			applyCursorStyle(c, R.id.trans_main_exec_btn, 8, 2, R.drawable.nabakmemo2, 1);
			applyCursorStyle(c, R.id.trans_main_custom_btn, 9, 2, R.drawable.setup_button, 1);
			applyCursorStyle(c, R.id.trans_main_pencel, 3, 2, R.drawable.moving_pencel, 1);
			
			pencilStyle = buildStyle(c, 3, 2, 0, R.drawable.moving_pencel);
			eraserStyle = buildStyle(c, 4, 2, 0, R.drawable.moving_erazer);
			
			c.moveToPosition(13);
			highlightColor = c.getInt(c.getColumnIndex("color"));
			c.moveToPosition(10);
			textColor = c.getInt(c.getColumnIndex("color"));
			c.moveToPosition(11);
			int tabColor = c.getInt(c.getColumnIndex("color"));
			((Button) findViewById(R.id.trans_main_today_btn)).setTextColor(tabColor);
			((Button) findViewById(R.id.trans_main_tomorrow_btn)).setTextColor(tabColor);
			((Button) findViewById(R.id.trans_main_memo_btn)).setTextColor(tabColor);
			c.moveToPosition(12);
			int levelColor = c.getInt(c.getColumnIndex("color"));
			((TextView) findViewById(R.id.trans_main_level_view)).setTextColor(levelColor);
		}

		// A nonzero day means the activity was opened for a specific date, so the date header
		// replaces the tab bar. dayTab -1 then tells the other handlers that no tab applies.
		if (day != 0) {
			((LinearLayout) findViewById(R.id.trans_main_cmdbox_sub1)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.trans_main_cmdbox_sub2)).setVisibility(View.GONE);
			updateDateHeader(year, month, day);
			dayTab = -1;
		} else {
			((LinearLayout) findViewById(R.id.trans_main_cmdbox_sub1)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.trans_main_cmdbox_sub2)).setVisibility(View.VISIBLE);
		}
		
		c.close();
		db.close();
	}

	private void updateDateHeader(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// The calendar is set from the static date fields, and currentDate becomes a yyyy-MM-dd
		// string that modify and alarm pass on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setCalendar(cal);
		cal.set(Calendar.YEAR, TransActivity.year);
		cal.set(Calendar.MONTH, TransActivity.month);
		cal.set(Calendar.DATE, TransActivity.day);

		currentDate = sdf.format(cal.getTime());

		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		// DayInfo takes a one-based month, unlike Calendar, hence month + 1.
		DayInfo p = new DayInfo(year, month + 1, day);

		if (ThemeApplier.isKorean(getBaseContext())) {
			// Korean locales show the date with its short weekday and, on the second line, the
			// lunar month and day, with a leap marker when isLeapMonth is true. Other locales show
			// a long date and the full weekday name instead.
			String s_day = year + "년 " + (month + 1) + "월 " + day + "일" + "(" + new DateFormatSymbols().getShortWeekdays()[weekday] + ")";
			((TextView) findViewById(R.id.trans_main_solarday_view)).setText(s_day);

			String l_day = p.isLeapMonth() ? "음력 " + "(윤)" : "음력 ";
			l_day += p.getLunarMonth() + "월 " + p.getLunarDay() + "일";
			((TextView) findViewById(R.id.trans_main_lunarday_view)).setText(l_day);
		} else {
			String s_day = ThemeApplier.formatLongDate(year, month, day);
			((TextView) findViewById(R.id.trans_main_solarday_view)).setText(s_day);

			DateFormatSymbols dfs = new DateFormatSymbols();
			((TextView) findViewById(R.id.trans_main_lunarday_view)).setText(dfs.getWeekdays()[weekday]);
		}

	}

	/**
	 * The widget id goes back in the result, the widget update is broadcast, and only then does
	 * the activity finish.
	 */
	private void closeWithResult() {
		Intent response = new Intent();
		response.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, response);

		broadcastWidgetUpdate();

		finish();
	}

	/**
	 * The broadcast carries the widget id under "unique", the static day and the current tab under
	 * "DAY_SELECTOR".
	 */
	private void broadcastWidgetUpdate() {
		String ACTION_UPDATE_MY_WIDGET = "com.galvetro.easymemo.UPDATE_MY_WIDGET";

		Intent newIntent = new Intent(ACTION_UPDATE_MY_WIDGET);
		newIntent.putExtra("unique", widgetId);
		newIntent.putExtra("day", TransActivity.day);
		newIntent.putExtra("DAY_SELECTOR", dayTab);
		sendBroadcast(newIntent);
	}

	@Override
	public void onConfirm() {
		// Runs when the copy dialog is confirmed, and copies the row captured by the last long
		// press.
		memoTree.copyMemo(selectedIndex);
		memoTree.reload();
		rowAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDateSelected(int year, int month, int day) {
		// Moves the captured row to the date picked in MoveMemoDialog, then reloads so that it
		// leaves the current list.
		memoTree.updateDate(selectedIndex, year, month, day);

		memoTree.reload();
		rowAdapter.notifyDataSetChanged();
	}

	@Override
	public void modify() {
		Intent i = new Intent(TransActivity.this, TransAddActivity.class);

		// When currentDate equals this fixed string, a single space is sent as the date label
		// instead.
		if (currentDate.equals("9999-12-31")) {
			i.putExtra(MemoKeys.memoDateKey, " ");
		} else {
			i.putExtra(MemoKeys.memoDateKey, currentDate);
		}

		i.putExtra(MemoKeys.memoTypeKey, memoType);

		// Plain memos send their stored fields to the edit screen. The result arrives in
		// onActivityResult with request code 2.
		if (memoType == 1) {
			i.putExtra(MemoKeys.memoIdKey, memoId);
			i.putExtra(MemoKeys.memoTextKey, memoText);
			i.putExtra(MemoKeys.memoStateKey, memoState);
			i.putExtra(MemoKeys.memoColorKey, color);
			i.putExtra(MemoKeys.memoLevelKey, levelTitle);
			TransActivity.this.startActivityForResult(i, 2);
		} else {
			// Rows that are not memos are edited through their calendar fields; if readEvent fails,
			// the edit is refused.
			int cid = memoTree.getCid(selectedIndex);
			int eventId = memoTree.getLinkedEventId(selectedIndex);
			String[] fields = new String[3];
			if (memoTree.readEvent(cid, eventId, fields)) {
				i.putExtra(MemoKeys.memoCidKey, cid);
				i.putExtra(MemoKeys.memoTitleKey, fields[0]);
				i.putExtra(MemoKeys.memoLocKey, fields[1]);
				i.putExtra(MemoKeys.memoDescKey, fields[2]);
				TransActivity.this.startActivityForResult(i, 2);
			} else {
				Toast.makeText(getBaseContext(), "Can not modify", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void delete() {
		// Mode 1 memos (with sub-memos) cannot be deleted; a warning toast is shown.
		if (memoMode == 1) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.main_label_warning_text2), Toast.LENGTH_SHORT).show();
		} else {
			// Deletes by the position captured at long-press time, then reloads the store so the
			// positions match the list again.
			memoTree.deleteMemo(selectedIndex);
			memoTree.reload();
			rowAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void move() {
		// The chosen date comes back through onDateSelected.
		MoveMemoDialog dlg = new MoveMemoDialog(this, this, R.style.MyDialog1, memoText);
		dlg.show();
	}

	@Override
	public void transfer() {
		// Shares the memo text as plain text through the system chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, memoText);
		i.setType("text/plain");
		startActivity(Intent.createChooser(i, getResources().getString(R.string.label_sendmemo)));
	}

	@Override
	public void alarm() {
		// The alarm screen is given the memo's pid and the current date string, not its row
		// position.
		Intent i = new Intent(this, AlarmSettingActivity.class);
		i.putExtra(MemoKeys.memoTextKey, memoText);
		i.putExtra(MemoKeys.memoPidKey, memoPid);
		i.putExtra(MemoKeys.memoDateKey, currentDate);
		startActivity(i);
	}

	@Override
	public void copy() {
		CopyMemoDialog dlg = new CopyMemoDialog(this, this, R.style.MyDialog1, memoText, memoType);
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes from addClickListener and request 2 from modify. This result is
		// delivered before onResume, which reloads the store again and rebuilds the adapter.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle;
				bundle = data.getExtras();
				if (bundle.getInt(MemoKeys.memoTypeKey) == 1) {
					String name = bundle.getString(MemoKeys.memoTextKey);
					int color = bundle.getInt(MemoKeys.memoColorKey);
					// A blank name from the add screen saves nothing.
					if (name.length() != 0) {
						memoTree.saveMemo(name, color);
					}
				} else {
					String title = bundle.getString(MemoKeys.memoTitleKey);
					String loc = bundle.getString(MemoKeys.memoLocKey);
					String desc = bundle.getString(MemoKeys.memoDescKey);
					int cid = bundle.getInt(MemoKeys.memoCidKey);
					memoTree.addEvent(title, loc, desc, cid);
				}
				memoTree.reload();
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle;
				bundle = data.getExtras();
				// Edits are applied to selectedIndex, so they depend on the row captured by the
				// long press that opened the menu.
				if (bundle.getInt(MemoKeys.memoTypeKey) == 1) {
					String name = bundle.getString(MemoKeys.memoTextKey);
					int color = bundle.getInt(MemoKeys.memoColorKey);
					if (name.length() > 0) {
						memoTree.updateMemoText(selectedIndex, name, color);
						memoTree.reload();
					}
				} else {
					String title = bundle.getString(MemoKeys.memoTitleKey);
					String loc = bundle.getString(MemoKeys.memoLocKey);
					String desc = bundle.getString(MemoKeys.memoDescKey);
					memoTree.updateEventText(selectedIndex, title, loc, desc);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_main);

		// tool tip
		Dialog dlg = new Dialog(this, R.style.CustomDialogTheme) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				this.dismiss();
				return true;
			}
		};
		// The tip dialog closes on any touch inside it. It is shown only while the
		// "setting.explanNum05" preference is 0, and that value is set to 1 as soon as the tip is
		// shown.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(true);
		
		SharedPreferences pref = getSharedPreferences("nabakmemo.explan05", 0);
		int explanNum05 = pref.getInt("setting.explanNum05", 0);
		if (explanNum05 == 0) {
			dlg.setContentView(R.layout.explain_dialog_widget_memo);
			dlg.show();
			pref.edit().putInt("setting.explanNum05", 1).commit();
		}
		
		// Without extras the static date keeps its previous value; with extras, missing keys
		// default to 0, which selects the undated memo list.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt("unique", 0);
			TransActivity.day = getIntent().getIntExtra("day", 0);
			TransActivity.month = getIntent().getIntExtra("month", 0);
			TransActivity.year = getIntent().getIntExtra("year", 0);
		}
		currentDate = ThemeApplier.formatDate(year, month, day);

		// The store must exist before loadStyles and before the listeners fire, since all of them
		// call into it.
		memoTree = new MemoStore(this, year, month, day);
		memoTree.syncToday();
		dayTab = 0;

		// loadStyles must run before the applyButtonStyle calls below, because it creates
		// memoStyle and dayStyle.
		loadStyles();

		levelId = 1;
		dragListView = (DNDListView) findViewById(R.id.trans_main_list);
		dragListView.setOnItemClickListener(itemClickListener);
		dragListView.setOnItemLongClickListener(itemLongClickListener);
		dragListView.setOnTouchListener(touchListener);
		
		findViewById(R.id.trans_main_ground).setOnClickListener(groundClickListener);
		findViewById(R.id.trans_main_guard).setOnClickListener(guardClickListener);
		((Button) findViewById(R.id.trans_main_memo_btn)).setOnClickListener(tabClickListener);
		((Button) findViewById(R.id.trans_main_today_btn)).setOnClickListener(tabClickListener);
		((Button) findViewById(R.id.trans_main_tomorrow_btn)).setOnClickListener(tabClickListener);
		applyButtonStyle(R.id.trans_main_memo_btn, memoStyle);
		applyButtonStyle(R.id.trans_main_today_btn, dayStyle);
		applyButtonStyle(R.id.trans_main_tomorrow_btn, dayStyle);
		((Button) findViewById(R.id.trans_main_exec_btn)).setOnClickListener(execClickListener);
		((Button) findViewById(R.id.trans_main_add_btn)).setOnClickListener(addClickListener);
		((ImageView) findViewById(R.id.trans_main_custom_btn)).setOnClickListener(customClickListener);
		((TextView) findViewById(R.id.trans_main_level_view)).setOnClickListener(levelClickListener);

		// The stacks are created here, after the listeners are attached; they are read only once
		// the user interacts with the list.
		levelStack = new Stack<String>();
		levelStack.clear();
		titleStack = new Stack<String>();
		titleStack.clear();

		// Resets the saved list position and the add flag on each creation. onPause and
		// addClickListener write them again later.
		SharedPreferences transPref = getSharedPreferences("Pref_TransMemo", 0);
		Editor prefEditor = transPref.edit();
		prefEditor.putInt("listPosition", 0);
		prefEditor.putBoolean("addMemoFlag", false);
		prefEditor.commit();

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 11 and 13 are the ones onOptionsItemSelected matches.
		menu.add(0, 11, 1, R.string.main_label_mgmt);
		menu.add(0, 13, 2, R.string.main_label_gcmgmt);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Closes the store's database when the activity is destroyed.
		memoTree.closeDb();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key first cancels an active drag mode, then climbs one level, and only at
			// the root closes the activity with a result.
			if (dragListView.getDragType() != 0) {
				dragListView.setDragType(0);
				rowAdapter.notifyDataSetChanged();
			} else if (!levelStack.empty()) {
				int currentLevelId = levelId;
				memoTree.markLeafIfEmpty(currentLevelId);
				// After markLeafIfEmpty, level state 1 (all children done) marks the level done,
				// 0 (a child is open) marks it open, and 2 (no children) leaves it alone.
				int levelState = memoTree.getCompletionState(currentLevelId);
				if (levelState == 2) {
				} else if (levelState == 1) {
					memoTree.markDone(currentLevelId);
				}
				if (levelState == 0) {
					memoTree.markOpen(currentLevelId);
				}

				// Restores the parent level id pushed on descent. The root shows a single space,
				// while other levels get their saved header text back.
				levelId = Integer.parseInt(levelStack.pop().toString());
				memoTree.setLevel(levelId);
				rowAdapter.notifyDataSetChanged();
				TextView v = ((TextView) findViewById(R.id.trans_main_level_view));
				if (levelId == 1) {
					v.setText(" ");
				} else {
					v.setText(titleStack.pop());
				}
			} else {
				closeWithResult();
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 11) {
			Intent i = new Intent(this, MgmtActivity.class);
			startActivity(i);
		} else if (item.getItemId() == 13) {
			Intent j = new Intent(this, GCalendarMgmtActivity.class);
			startActivity(j);
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences pref = getSharedPreferences("Pref_TransMemo", 0);
		Editor prefEditor = pref.edit();
		// Saves the last visible row position in the shared preferences whenever the activity
		// pauses.
		prefEditor.putInt("listPosition", dragListView.getLastVisiblePosition());
		prefEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume the store is reloaded and a new adapter is bound to the list, so rows
		// edited in other activities show up.
		memoTree.reload();
		rowAdapter = new RowAdapter(dragListView.getContext(), R.layout.trans_row, memoTree);
		dragListView.setAdapter(rowAdapter);

		dragListView.setDragListener(dragListener, 40, 40);
	}

	@Override
	protected void onStart() {
		super.onStart();
		memoTree.closeDb();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class RowViewHolder {
		ImageView icon;
		TextView cid;
		EMTextView memo;
		TextView detailed;
		ImageView check;
	}

	/**
	 * The adapter's own array stays empty: getCount and getView read everything from the MemoStore
	 * given to the constructor.
	 */
	private class RowAdapter extends ArrayAdapter<MemoItem> {
		MemoStore tree;
		Context context;
		private int layoutId;

		RowAdapter(Context context, int viewId, MemoStore tree) {
			super(context, viewId);
			this.tree = tree;
			this.context = context;
			this.layoutId = viewId;
		}

		@Override
		public int getCount() {
			return tree.getSize();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			RowViewHolder holder;
			// New row views are inflated once and their child views cached in a RowViewHolder tag;
			// recycled views reuse that holder.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutId, parent, false);

				holder = new RowViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.trans_row_icon);
				holder.cid = (TextView) v.findViewById(R.id.trans_row_cid);
				holder.memo = (EMTextView) v.findViewById(R.id.trans_row_memo);
				// The text color is set only when a row is inflated, so later changes to textColor
				// reach new rows only.
				holder.memo.setTextColor(textColor);
				holder.detailed = (TextView) v.findViewById(R.id.trans_row_detailed);
				holder.check = (ImageView) v.findViewById(R.id.trans_row_check);
				v.setTag(holder);
			} else {
				holder = (RowViewHolder) v.getTag();
			}
			MemoItem item = tree.getMemo(position);
			int flags = item.state;
			int mode = item.mode;
			String text = item.text;

			if (item.type == 1) {
				int tvLen = text.length();
				// Bit 0x100 marks a memo with an alarm; its title is built by
				// ThemeApplier.alarmTitle.
				if ((flags & 0x100) == 0x100) {
					SpannableStringBuilder ssb = ThemeApplier.alarmTitle(context, text);
					holder.memo.setText(ssb);
				} else {
					holder.memo.setText(text);
				}

				// The strike length is the text width estimated as characters times text size,
				// capped at the free width. For example, 10 characters at size 30 give 300, but 20
				// characters give 600, which a 500-pixel space caps to 500.
				int measure = parent.getMeasuredWidth() - holder.check.getMeasuredWidth() - holder.icon.getMeasuredWidth();
				boolean ellipsized = tvLen * holder.memo.getTextSize() > measure;
				int len = ellipsized ? measure : (int) (tvLen * holder.memo.getTextSize());
				// When the low two bits of state equal 2, the strike is stopped and the check
				// shows the pencil. Any other value draws the strike in highlightColor and shows
				// the eraser; for example, 0x102 has the alarm bit and still takes the pencil
				// branch.
				if ((flags & 3) == 2) {
					holder.memo.stopStrike(len);
					applyViewStyle(holder.check, pencilStyle);
				} else {
					// One-shot: the row checked in itemClickListener animates its strike, and
					// clearing strikeRow stops a later rebind from replaying it.
					if (strikeRow == position) {
						strikeRow = -1;
						holder.memo.animateStrike(animationDuration, len, highlightColor);
					} else {
						holder.memo.setStrikeLength(len, highlightColor);
					}
					applyViewStyle(holder.check, eraserStyle);
				}
				// Mode 2 rows are leaves and get the leaf icon; any other mode gets the
				// middle-node icon.
				if (mode == 2) {
					holder.icon.setImageResource(R.drawable.leaf_node);
				} else {
					holder.icon.setImageResource(R.drawable.mid_node);
				}

				holder.cid.setText("");
			} else {
				// Calendar-event rows show their cid, never show a strike and have no check image.
				holder.icon.setImageResource(R.drawable.gcalendar_mgmt);
				holder.cid.setText("" + item.cid);
				holder.memo.setText(text);
				holder.memo.stopStrike(0);

				holder.check.setImageResource(0);
			}

			// Repainting on each rebind keeps the icon or check column highlighted for as long as
			// the matching drag mode stays active.
			if (dragListView.getDragType() == 1) {
				holder.icon.setBackgroundColor(0xccaaaaff);
				holder.check.setBackgroundColor(0x00000000);
			} else if (dragListView.getDragType() == 3) {
				holder.icon.setBackgroundColor(0x00000000);
				holder.check.setBackgroundColor(0xccaaffaa);
			} else {
				holder.icon.setBackgroundColor(0x00000000);
				holder.check.setBackgroundColor(0x00000000);
			}

			// Guards isSelected-based detail text against a position past the current count.
			if (tree.getSize() > position) {
				if (tree.isSelected(position)) {
					holder.detailed.setText(text);
					holder.detailed.setVisibility(View.VISIBLE);
				} else {
					holder.detailed.setVisibility(View.GONE);
				}
			}
			return v;
		}
	}

	// shows the pencil only while the strike animation runs
	AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			TextView pencil = (TextView) findViewById(R.id.trans_main_pencel);
			pencil.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			TextView pencil = (TextView) findViewById(R.id.trans_main_pencel);
			pencil.setVisibility(View.GONE);
		}
	};

	/**
	 * Used for the row's check image, so types 2 and 3 cast the view to ImageView, while type 1
	 * sets a background instead.
	 */
	private void applyViewStyle(View v, ButtonStyle style) {
		if (style.type == 1) {
			v.setBackgroundDrawable(style.paintDrawable);
		} else if (style.type == 2) {
			((ImageView) v).setImageResource(style.resId);
		} else if (style.type == 3) {
			((ImageView) v).setImageDrawable(style.imageDrawable);
		}
	}

}
