/*
 * Runs the main memo screen: a five-tab header, a drag-and-drop list of memo and calendar rows
 * read from MemoStore, and the dialogs and activities that add, edit, move, copy, share or set
 * alarms on those rows. Touch handlers record the last touch X and action, and the click listeners
 * use that X to decide which column of a row was hit. Entering a row pushes the current level and
 * header title onto static stacks, and the back key pops them. The list adapter is rebuilt in
 * every onResume, so the store, list and tabs set up in onCreate must exist before any listener
 * fires.
 */
package com.galvetro.easymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Stack;

/**
 * Implements the callbacks of the copy, row-menu and move dialogs. Each of them acts on
 * selectedPosition and the attributes cached when the row was long-pressed.
 */
public class GalvetroMemoActivity extends Activity implements CopyMemoDialog.OnCopyConfirmListener,
                                      MemoMenuDialog.MemoMenuListener,
                                      MoveMemoDialog.DateListener
{
	
	/**
	 * Set by the first back press at the top level and cleared by almost any other interaction, so
	 * only two back presses in a row close the activity.
	 */
	private boolean backPressed = false;
	
	private TabHost tabHost;	
	Dialog progressDialog;
	Dialog explainDialog;
	private DNDListView listView;
	TranslateAnimation pencilAnimation;
	/**
	 * Duration of the last pencil animation, passed to the row that draws the animated strike so
	 * the line and the pencil finish together.
	 */
	private static int pencilDuration;
	/**
	 * Level ids saved as strings when a row is entered; the back key parses the popped value back
	 * into currentLevel. Static, and replaced with a new stack in each onCreate.
	 */
	private static Stack<String> levelStack;
	/**
	 * Header titles saved alongside levelStack, one push per level entered; only popped when the
	 * restored level is not 1.
	 */
	private static Stack<String> titleStack;
	/**
	 * True between onCreate or onResume and onDestroy, readable by other classes in the package.
	 */
	static boolean isActive = false;
	/**
	 * Action of the last touch seen by touchListener; item clicks only act when it is ACTION_UP.
	 */
	private static int touchAction = MotionEvent.ACTION_DOWN;
	private static float touchX = 0;
	/**
	 * Level whose children the list shows; 1 is the top level, and every tab change resets it to
	 * 1.
	 */
	private static int currentLevel = 1;
	/**
	 * Index of the selected tab, reapplied in onResume; 3 means the schedule tab and 0 the undated
	 * memo tab.
	 */
	private static int currentTab = 1;
	/**
	 * Indicator views of the five tabs, indexed the same as the string tab ids given in addTab.
	 */
	private View[] tabViews = null;
	int year, month, day;
	/**
	 * Row that must play the animated strike on its next draw; getView consumes it and sets it
	 * back to -1.
	 */
	private static int strikeRow = -1;
	/**
	 * Date key of the shown list, copied from MemoStore.getDateKey() after each date change; the
	 * value "9999-12-31" is sent to the add and edit screens as a single space.
	 */
	private static String currentDate;
	
	private MemoStore memoStore;
	private MemoAdapter adapter;
	
	Toast toast;
	private int selectedPosition;
	private String selectedText;
	private String levelTitle;
	/**
	 * Inflates one tab indicator from the tabs_bg layout and puts the tag into its first text
	 * view.
	 */
	private static class TabsBg
	{
		View tabsBgView;

		public TabsBg(Context context, String tag) {
			tabsBgView = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
			TextView date = (TextView) tabsBgView.findViewById(R.id.tabsText1);
			date.setText(tag);
		}
		public View get() { return tabsBgView; }
		
		public static View create(Context context, String tag) {
			TabsBg tabsBg = new TabsBg(context, tag);
			return tabsBg.get();
		}
	}
	
	// 항목의 속성 읽기
	private int deleteBlocked;
	private int itemKind;
	private int itemPid;
	private long itemId;
	private int itemState;
	private int itemColor;
	/**
	 * Caches the attributes of a long-pressed row in fields, because the menu dialog calls back
	 * later with no position and modify, delete and alarm read them from here.
	 */
	private void readItemAttributes(int position) {
		// blocked;
		deleteBlocked = memoStore.getMode(position);
		// kind
		itemKind = memoStore.getType(position);
		// pid
		itemPid = memoStore.getPid(position);
		// item id
		itemId = memoStore.getId(position);
		// state
		itemState = memoStore.getState(position);
		// color
		itemColor = memoStore.getColor(position);
	}
	
	
	/**
	 * The tab spec's tag is the index as a string, which is why tabChangeListener can parseInt the
	 * tab id. Each content is an empty TextView, since the list lives outside the TabHost.
	 */
	private void addTab(final View content, String tag, int idx) {
		View stabsbg = TabsBg.create(tabHost.getContext(), tag);
		tabViews[idx] = stabsbg;
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(Integer.toString(idx));
		TabHost.TabContentFactory tcf = new TabHost.TabContentFactory() {
            public View createTabContent(String tag)
            {
                  return content;
            }
		};
		tabSpec.setIndicator(stabsbg).setContent(tcf);
		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Builds tabs 0 to 4 in order and sets their labels and backgrounds. Tabs 3 and 4 also get
	 * click listeners on their indicators, so tapping them opens the calendar or the options menu
	 * directly.
	 */
	private void setupTabs() {
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabViews = new View[5];
		addTab(new TextView(this), "", 0);
		addTab(new TextView(this), "", 1);
		addTab(new TextView(this), "", 2);
		addTab(new TextView(this), "", 3);
		addTab(new TextView(this), "", 4);

		// Set up listener
		tabHost.setOnTabChangedListener(tabChangeListener);
		// These click listeners sit on the indicator views, so the calendar tab reaches
		// CalendarActivity through calendarClickListener and not through the tab-change path.
		tabViews[3].setOnClickListener(calendarClickListener);
		tabViews[4].setOnClickListener(menuClickListener);
		
		// 기본 탭의 이름을 지정한다 
		Calendar cal = Calendar.getInstance();
		// Tab 1 shows today and tab 2 tomorrow, both formatted as yyyy-MM-dd; cal.add rolls month
		// and year, so Dec 31 yields Jan 1 of the next year.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatter.setCalendar(cal);
		currentDate = dateFormatter.format(cal.getTime());
		cal.add(Calendar.DATE, 1);
		String tomorrowStr = dateFormatter.format(cal.getTime());
		((TextView)tabViews[1].findViewById(R.id.tabsText2)).setText(currentDate);
		((TextView)tabViews[2].findViewById(R.id.tabsText2)).setText(tomorrowStr);
		((TextView)tabViews[0].findViewById(R.id.tabsText2)).setText(getResources().getString(R.string.label_memo));
		((TextView)tabViews[3].findViewById(R.id.tabsText2)).setText(getResources().getString(R.string.label_schedule));
		((TextView)tabViews[4].findViewById(R.id.tabsText2)).setText(getResources().getString(R.string.label_calendar_setup));
		
		((TextView)tabViews[1].findViewById(R.id.tabsText1)).setBackgroundResource(R.drawable.tab2_image);
		((TextView)tabViews[2].findViewById(R.id.tabsText1)).setBackgroundResource(R.drawable.tab3_image);
		((TextView)tabViews[0].findViewById(R.id.tabsText1)).setBackgroundResource(R.drawable.tab1_image);
		((TextView)tabViews[3].findViewById(R.id.tabsText1)).setBackgroundResource(R.drawable.tab4_image);
		((TextView)tabViews[4].findViewById(R.id.tabsText1)).setBackgroundResource(R.drawable.setup_button);
	}

	/**
	 * Slides the pencil image across the memo text of the tapped row along its baseline, and
	 * stores the duration in pencilDuration for the strike animation.
	 */
	private void playPencilAnimation(View view, EMTextView memoView) {
		int startx = memoView.getLeft();
		int endx = startx + memoView.getWidth();
		final int NORMAL_LENGTH = 3000;
		final int MIN_PERIOD = 500;
		// Integer math: with a list 720 px wide, 3000 / 720 = 4, so a 400 px memo gives 1600 ms.
		// Anything under 500 ms is raised to 500.
		int duration = (endx - startx) * (NORMAL_LENGTH / listView.getMeasuredWidth());
		if ( duration < MIN_PERIOD )
			duration = MIN_PERIOD;
		// The Y offset is negative, measured up from the list's bottom edge to the text baseline,
		// so the pencil image sits below the list in the layout.
		int starty = -(listView.getMeasuredHeight() - view.getTop() - memoView.baseY);
		int endy = starty;
		GalvetroMemoActivity.pencilDuration = duration; 
		pencilAnimation = new TranslateAnimation(startx, endx, starty, endy);
		pencilAnimation.setDuration(duration);
		pencilAnimation.reset();
		pencilAnimation.setAnimationListener(animationListener);
		TextView pencelImage = (TextView) findViewById(R.id.main_pencel);
		pencelImage.clearAnimation();
		pencelImage.startAnimation(pencilAnimation);
	}

	/**
	 * Shows the pencil only while the animation runs and hides it again when it ends.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

	    public void onAnimationEnd(Animation arg0) {
	        TextView pencelImage = (TextView) findViewById(R.id.main_pencel);
	        pencelImage.setVisibility(View.GONE);
	    }

	    public void onAnimationRepeat(Animation arg0) {
	    }

	    public void onAnimationStart(Animation arg0) {
	        TextView pencelImage = (TextView) findViewById(R.id.main_pencel);
	        pencelImage.setVisibility(View.VISIBLE);
	    }
	};
	
	/**
	 * Returns false so the list still handles the touch; it only records X and action, because
	 * item click callbacks receive no coordinates.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			backPressed = false;
			touchX = event.getX();
			touchAction = event.getAction();
			return false;
		}
	};
	
	/**
	 * Adapter backed by MemoStore and not by ArrayAdapter's own list. getCount and getView both
	 * read the store, so notifyDataSetChanged after a store change is enough to redraw.
	 */
	private class MemoAdapter extends ArrayAdapter<MemoItem>
	{

		private int layoutResId;
		MemoStore data;
		Context context;

		MemoAdapter(Context context, int layoutResourceId, MemoStore data)
		{
			super(context, layoutResourceId);
			this.data = data;
			this.context = context;
			this.layoutResId = layoutResourceId;
		}

		@Override
		public int getCount()
		{
			// The count comes from the store, so items never added to the ArrayAdapter are still
			// shown.
			return data.getSize();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MemoItem item = null;
			View row = convertView;
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when convertView is null.
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder();
				
				holder.iconView = (ImageView)row.findViewById(R.id.row_icon);
				holder.idView = (TextView)row.findViewById(R.id.row_cid);
				holder.memoView = (EMTextView)row.findViewById(R.id.row_memo);
				holder.detailView = (TextView)row.findViewById(R.id.row_detailed);
				holder.checkView = (ImageView)row.findViewById(R.id.mainrow_check);
				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) row.getTag();
			}

			item = data.getMemo(position);
			int state = item.state;
			int mode = item.mode;
			String text = item.text;
			// Type 1 rows are memos with a strike, check and node icon; any other type is a
			// calendar event row that shows its cid and has no strike or check.
			if ( item.type == 1 ) {

			// 알람이 설정되어 있으면 뒤에 알람시간,날짜 표시하기
			if ( ( state & 0x100 ) == 256 ) {
				SpannableStringBuilder builder = ThemeApplier.alarmTitle(context, text);
				holder.memoView.setText(builder);
			}else {
				holder.memoView.setText(text);
			}
						
			// 텍스트 폭은 표시 가능한 폭을 넘지 않게
			int textLen = text.length();
			// The strike is limited to the text width estimated as length times text size. For
			// example, 10 characters at 30 px give 300; with 250 px free between the icon and
			// check, it is cut to 250.
			int maxWidth = parent.getMeasuredWidth() - holder.checkView.getMeasuredWidth() - holder.iconView.getMeasuredWidth();
			int x1 = (int)(textLen * holder.memoView.getTextSize());
			if ( x1 > maxWidth )
				x1 = maxWidth;
			
			// The low two bits of state hold the check state. The value 2 draws no strike and shows
			// the pencil; any other value draws the strike and shows the eraser.
			if ( (state & 3) == 2 ) {
				holder.memoView.stopStrike(x1);
				holder.checkView.setImageResource(R.drawable.moving_pencel);
			} else {
				// Only the row just checked through the check column animates its strike, once;
				// every other struck row draws it statically.
				if ( strikeRow == position ) {
					strikeRow = -1;
					holder.memoView.startAnimatedStrike(pencilDuration, x1);
				} else
					holder.memoView.setStrike(x1);
				holder.checkView.setImageResource(R.drawable.moving_erazer);
			}
			
			// Mode 2 rows get the leaf icon; any other mode gets the middle-node icon.
			if ( mode == 2 )
				holder.iconView.setImageResource(R.drawable.leaf_node);
			else
				holder.iconView.setImageResource(R.drawable.mid_node);
			holder.idView.setText("");
				
			} else {
				holder.iconView.setImageResource(R.drawable.gcalendar_mgmt);
				holder.idView.setText("" + item.cid );
				holder.memoView.setText(text);
				holder.memoView.stopStrike(0);
				holder.checkView.setImageResource(0);
			}

			// Drag type 1 tints the icon column and type 3 the check column, so every row shows
			// which drag mode is active.
			if (listView.getDragType() == 1) {
				holder.iconView.setBackgroundColor(0xccaaaaff);
				holder.checkView.setBackgroundColor(0);
			}
			else if (listView.getDragType() == 3) {
				holder.iconView.setBackgroundColor(0);
				holder.checkView.setBackgroundColor(0xccaaffaa);
			}
			else {
				holder.iconView.setBackgroundColor(0);
				holder.checkView.setBackgroundColor(0);
			}

			// isSelected is asked only for positions still inside the store's count.
			if ( data.getSize() > position ) {

			if (data.isSelected(position)) {
				holder.detailView.setText(text);
				holder.detailView.setVisibility(View.VISIBLE);
			}else
				holder.detailView.setVisibility(View.GONE);
			}
			return row;
		}
		private class ViewHolder {
			ImageView iconView;
			TextView idView;
			EMTextView memoView;
			TextView detailView;
			ImageView checkView;

		}
	}

	/**
	 * A click is routed by the X of the last touch: the icon column enters the row's level, the
	 * text toggles its expanded detail, and the check column toggles done or open. Nothing happens
	 * while a drag mode is on.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> adv, View view, int position, long id)
		{
			backPressed = false;
			if (listView.getDragType() == 0)
			{
				TextView memoView = (TextView)view.findViewById(R.id.row_memo);
				ImageView iconView = (ImageView)view.findViewById(R.id.row_icon);
				ImageView checkView = (ImageView)view.findViewById(R.id.mainrow_check);
				// Clicks that did not end in ACTION_UP, for example those produced by a key, are
				// ignored.
				if (touchAction == MotionEvent.ACTION_UP)
				{
					// currentLevel becomes the row's pid, so that pid is the level id the store
					// filters by when setLevel is called.
					if ((iconView.getLeft() < touchX) && (touchX < iconView.getRight()))
					{
						// Only kind 1 rows can be entered. A folded node (mode 2) is unfolded
						// first. The current level and header title are pushed so the back key can
						// restore them.
						if ( memoStore.getMemo(position).type == 1 ) {
							if ( memoStore.getMemo(position).mode == 2 ) {
								memoStore.markAsParent(position);
							}
							
							levelStack.push(Integer.toString(currentLevel));
							currentLevel = memoStore.getMemo(position).pid;
							TextView levelView = (TextView)findViewById(R.id.main_levelView);
							titleStack.push(levelView.getText().toString());
							String title = memoStore.getMemo(position).text;
							levelView.setText(title);
							
							memoStore.setLevel(currentLevel);
							adapter.notifyDataSetChanged();
						}
					}
					else if ((memoView.getLeft() < touchX) && (touchX < checkView.getLeft())) 
					{
						// Only one row is expanded at a time: the previously selected row is
						// cleared before this one is toggled.
						int otherItem = memoStore.getSelectedPosition();
						if ( otherItem != -1 && otherItem != position )
							memoStore.setSelectedAt(otherItem, false);
						memoStore.setSelectedPosition(position);
						memoStore.toggleSelected(position);
						adapter.notifyDataSetChanged();
					}
					else if ((checkView.getLeft() < touchX) && (touchX < checkView.getRight()))
					{
						if ( memoStore.getMemo(position).type == 1 ) {
							if ( memoStore.getMemo(position).mode == 2 ){
								// Whatever isOpen returns true for is passed to markDoneAt() and
								// animated; otherwise markOpenAt() is called. Both branches need
								// mode 2, and other modes only get a toast.
								if ( memoStore.isOpen(position) ) {
									memoStore.markDoneAt(position);
									strikeRow = position;
									playPencilAnimation(view, (EMTextView) memoView);
								}else {
									strikeRow = -1;
									memoStore.markOpenAt(position);
								}
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getBaseContext(), 
				                  	getResources().getString(R.string.main_label_done_text), 3000).show();
							}
						} else {
							Toast.makeText(getBaseContext(), 
					                  	getResources().getString(R.string.main_label_not_applicable), 3000).show();
						}
					}
				}
			}
		}
	};

	/**
	 * A long press on the left of the text starts reparent drag (type 1), one on the text opens
	 * the row menu, and one on the check column starts move drag (type 3). It always returns true,
	 * so no plain click follows.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> adv, View view, int position, long id)
		{
			backPressed = false;
			if (listView.getDragType() == 0)
			{
				TextView memoView = (TextView)view.findViewById(R.id.row_memo);
				ImageView checkView = (ImageView)view.findViewById(R.id.mainrow_check);
				// touchX is the X recorded by touchListener for the press that became this long
				// click.
				if ( touchX < memoView.getLeft() )
				{
					listView.setDragType(1);
					Toast.makeText(GalvetroMemoActivity.this, R.string.memo_list_back, Toast.LENGTH_LONG).show();
				}
				else if ((memoView.getLeft() < touchX) && (touchX < checkView.getLeft())) 
				{
					selectedPosition = position;
					// 항목의 속성 읽기
					readItemAttributes(position);
					selectedText = memoStore.getMemoText(position);
					TextView levelView = (TextView)findViewById(R.id.main_levelView);
					levelTitle = levelView.getText().toString();
					new MemoMenuDialog(GalvetroMemoActivity.this, GalvetroMemoActivity.this, R.style.DialogNoTitle,
						selectedText, itemKind).show();
					// The menu dialog is shown before the drag type is reset to 0; the dialog's
					// callbacks then run with the cached attributes.
					listView.setDragType(0);
				}
				else if ((checkView.getLeft() < touchX) && (touchX < checkView.getRight()))
				{
					Toast.makeText(GalvetroMemoActivity.this, R.string.memo_list_back, Toast.LENGTH_LONG).show();
					listView.setDragType(3);
				}
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	};

	/**
	 * Only type 1 rows can be dragged; event rows are refused in onDrop. Drag type 1 reparents the
	 * row and type 3 reorders it.
	 */
	private DNDListView.DragListener dragListener = new DNDListView.DragListener()
	{
		int dragColor = 0xccaaaaff;
		int dropColor = 0xccaaffaa;
		int resetColor = 0;
 
		@Override
		public void onDragStart(int dragType, View view)
		{
			// The dragged row view is hidden, presumably while the list draws its own floating
			// copy, and onDragStop shows it again and clears its tint.
			view.setVisibility(View.INVISIBLE);
			
			if (dragType == 1)
				view.setBackgroundColor(dragColor);
			else if (dragType == 3)
				view.setBackgroundColor(dropColor);
		}
		
		@Override
		public void onDragStop(int dragType, View view)
		{
			view.setVisibility(View.VISIBLE);
			view.setBackgroundColor(resetColor);
		}

		@Override
		public void onDrop(int dragType, int from, int to)
		{
			// An event row as the source ends the drop with no change and no redraw.
			if ( memoStore.getMemo(from).type != 1 ) return;
			
			if (dragType == 1)
			{
				// Reparenting accepts a target of -1 or any type 1 row other than the source, and
				// passes -1 through unchanged to reparentMemo.
				if ((to == -1 || memoStore.getMemo(to).type == 1)  && from != to )
					memoStore.reparentMemo(from, to);
			} else if (dragType == 3) {
				// Taken together, the checks only move the row when the target is a real type 1
				// row that differs from the source; a target of -1 does nothing.
				if ((to == -1 || memoStore.getMemo(to).type == 1) 
					&& to != -1 && from != to )
					memoStore.moveMemo(from, to);
		    } else
				return;
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onDrag(int dragType, int from, int to, ListView listView)
		{

		}
	};

	/**
	 * Tapping the level header renumbers every memo in the store and redraws; the toast is shown
	 * before the work starts.
	 */
	View.OnClickListener levelClickListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			
			backPressed = false;
			int duration = 2000; // ms (2 second)
			Toast.makeText(getBaseContext(),
				getResources().getString(R.string.main_label_wait_text),
				duration).show();

			memoStore.renumberAll();
			adapter.notifyDataSetChanged();
		}		
	};

	/**
	 * Opens TransAddActivity with request code 1 and an id of 0 for a new type 1 memo;
	 * onActivityResult saves whatever comes back.
	 */
	View.OnClickListener addClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			backPressed = false;
			listView.setDragType(0);
			TextView levelView = (TextView)findViewById(R.id.main_levelView);

			Intent addIntent = new Intent(GalvetroMemoActivity.this, TransAddActivity.class);
			addIntent.putExtra(MemoKeys.memoIdKey, 0);  
			addIntent.putExtra(MemoKeys.memoTypeKey, 1);
			// The "9999-12-31" key is sent as a single space instead of as a date.
			if ( GalvetroMemoActivity.currentDate.equals("9999-12-31") )
				addIntent.putExtra(MemoKeys.memoDateKey, " ");
			else 
				addIntent.putExtra(MemoKeys.memoDateKey, GalvetroMemoActivity.currentDate);
			
			// The day extra is 0 only for the undated memo tab and 1 for all dated tabs.
			if ( GalvetroMemoActivity.currentTab == 0 )
				addIntent.putExtra(MemoKeys.memoDayKey, 0);
			else
				addIntent.putExtra(MemoKeys.memoDayKey, 1);
			
			addIntent.putExtra(MemoKeys.memoLevelKey, levelView.getText().toString());
			startActivityForResult(addIntent, 1);	
			
			// The flag is written right after the add screen is launched, while onCreate resets it
			// to false.
			SharedPreferences prefs = getSharedPreferences("Pref_GalvetroMemo", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("addMemoFlag", true);
			editor.commit();
			
		}
	};

	/**
	 * Switches to tab 3, drops back to the top level and opens CalendarActivity with request code
	 * 3; the chosen date arrives in onActivityResult.
	 */
	View.OnClickListener calendarClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent calendarIntent = new Intent(GalvetroMemoActivity.this, CalendarActivity.class);
			// FROM_TODAY is false only when the schedule tab was already shown, so the calendar
			// can start from the previous choice.
			if (currentTab == 3)
				calendarIntent.putExtra("FROM_TODAY", false);
			else
				calendarIntent.putExtra("FROM_TODAY", true);
			// The progress dialog stays up until onStop or onResume dismisses it.
			progressDialog.show();
			currentTab = 3;
			tabHost.setCurrentTab(currentTab);
			currentLevel = 1;
			// Both stacks are cleared along with currentLevel = 1, so back cannot climb into a
			// level of the previous date.
			levelStack.clear();
			titleStack.clear();
			TextView levelView = (TextView)findViewById(R.id.main_levelView);
			levelView.setText(" ");
			calendarIntent.putExtra("nabakmain",100);
			startActivityForResult(calendarIntent, 3);
			backPressed = false;
		}
	};
	
	View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			backPressed = false;
			openOptionsMenu();
		}
		
	};

	// 옵션메뉴 만들기
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The item ids here must match the branches of onOptionsItemSelected; the third argument
		// only sets the display order.
		menu.add(0, 12, 0, R.string.main_label_showall);
		menu.add(0, 19, 1, R.string.main_label_backup);
		menu.add(0,  11, 2, R.string.main_label_mgmt);
		menu.add(0, 13, 3, R.string.main_label_gcmgmt);
		menu.add(0, 17, 4 , R.string.main_label_all_custom);
		menu.add(0, 18, 5, R.string.main_label_explain);
		menu.add(0, 20, 6, R.string.main_label_policy);

		backPressed = false;
		return true;
	}
	

	// 옵션메뉴 서브메뉴 동작정의
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each known id opens one screen and returns true; an unknown id returns false so the
		// system can handle it.
		if( item.getItemId() == 12) {  
			startActivity( new Intent(this, ShowAllActivity.class));

		}else if ( item.getItemId() == 19 ) {
			startActivity( new Intent(this, BackupActivity.class));
						
		}else if ( item.getItemId() == 11 ) {
			startActivity( new Intent(this, MgmtActivity.class));
		}
                  else if (item.getItemId() == 13) {
                	  startActivity( new Intent(this, GCalendarMgmtActivity.class));
                  } else if( item.getItemId() == 17) {
                	  // The list order must match the which indexes below, since the dialog
                	  // reports only the index of the tapped label.
                	  CharSequence[] custom = {
                			      getResources().getString(R.string.custom_label_memo_customizing),
                			      getResources().getString(R.string.custom_label_addmemo_customizing), 
                			      getResources().getString(R.string.custom_label_widget22_customizing),
                			      getResources().getString(R.string.custom_label_widget42_customizing),
                			      getResources().getString(R.string.custom_label_cal33_customizing),
                			      getResources().getString(R.string.custom_label_calfull_customizing),
                			      getResources().getString(R.string.custom_label_cal54_customizing),
                			      getResources().getString(R.string.custom_label_cal55_customizing)
                			     };
                		AlertDialog.Builder customDialog = new AlertDialog.Builder(this)
                		.setTitle(getResources().getString(R.string.custom_label_customizing))
                		.setItems(custom, new DialogInterface.OnClickListener()
                	  	{
                			public void onClick(DialogInterface dialog, int which)
                		{
                				Intent intent = new Intent(GalvetroMemoActivity.this, CustomActivity.class);
                				// The CUSTOM codes are not in list order; for example, index 2
                				// sends 9 and index 4 sends 6.
                				if ( which == 0 ) { // Memo custom
                					intent.putExtra("CUSTOM", 4);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_memo_customizing));
                				} else if ( which == 1 ) { // Addmemo custom
                					intent.putExtra("CUSTOM", 5);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_addmemo_customizing));
                				} else if ( which == 2 ) { // Widget 22 custom
                					intent.putExtra("CUSTOM", 9);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_widget22_customizing));
                				} else if ( which == 3 ) { // Widget 42 custom
                					intent.putExtra("CUSTOM", 10);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_widget42_customizing));
                				} else if ( which == 4 ) { // Cal-33 custom
                					intent.putExtra("CUSTOM", 6);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_cal33_customizing));	
                				} else if ( which == 5 ) { // CalFull custom
                					intent.putExtra("CUSTOM", 7);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_calfull_customizing));
                				} else if ( which == 6 ) { // Cal54 custom
                					intent.putExtra("CUSTOM", 11);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_cal54_customizing));

                				} else if ( which == 7 ) { // Cal55 custom
                					intent.putExtra("CUSTOM", 8);
                					intent.putExtra("title", getResources().getString(R.string.custom_label_cal55_customizing));
                				}
                				GalvetroMemoActivity.this.startActivity(intent);
                			}
                		});
                		customDialog.show();		
                	}else if( item.getItemId() == 18) {
               			startActivity( new Intent(this, ExplanationActivity.class));
            	 } else if ( item.getItemId() == 20 ) {
                 	 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/privacy-policy"));
                 	 startActivity(i); 
    	       } else {
    	    	   return false;
    	       }
                	
		return true;
	}	

	/**
	 * A tab change resets the level, sets the store's date for tabs 0 to 2 and redraws. Tab 3 only
	 * records its date and tab 4 opens the menu, and both return early without redrawing.
	 */
	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
	{
		public void onTabChanged(String tabId)
		{
			backPressed = false;
			listView.setDragType(0);
			// The tab id is the index string given in addTab.
			int tabcn = Integer.parseInt(tabId);
			
			// Every tab change returns to the top level and empties both stacks, so back presses
			// never span dates.
			currentLevel = 1;
			levelStack.clear();
			titleStack.clear();
			TextView levelView = (TextView)findViewById(R.id.main_levelView);
			levelView.setText(" ");
			
			// Tab 3 shows the picked date only while it is selected; leaving it restores the
			// schedule label.
			if ( tabcn != 3)
				// 일정탭이 아니면, 탭을 "일정"으로 재설정
				((TextView)tabViews[3].findViewById(R.id.tabsText2)).setText(getResources().getString(R.string.label_schedule));

			Calendar now = Calendar.getInstance();
			if (tabcn == 1) {
				currentTab = 1;
				memoStore.setDate(
					now.get(Calendar.YEAR),
					now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH));   
				((TextView)tabViews[1].findViewById(R.id.tabsText2)).setText(memoStore.getDateKey()+
				"\n" + "    (Today)");
				currentDate = memoStore.getDateKey();
			} else if (tabcn == 2) {
				currentTab = 2;
 				now.add(Calendar.DAY_OF_MONTH, 1);
				memoStore.setDate(now.get(Calendar.YEAR),
				                   now.get(Calendar.MONTH),
				                   now.get(Calendar.DAY_OF_MONTH));
				((TextView)tabViews[2].findViewById(R.id.tabsText2)).setText(memoStore.getDateKey()+
				"\n" + "(Tomorrow)");
				currentDate = memoStore.getDateKey();
			} else if (tabcn == 0) {
				currentTab = 0;
				// The tab 1 and tab 2 labels are rebuilt from the store's date key on each visit,
				// so they follow the current day.
				memoStore.setDate(0, 0, 0);  // 0, 0 ,0: 항상 메모표시
				currentDate = memoStore.getDateKey();
			} else if (tabcn == 3) {
				currentTab = 3;
				currentDate = memoStore.getDateKey();
				// Returns without setDate, so the schedule tab keeps whatever date the calendar
				// result set.
				return;
			}   else if (tabcn == 4) {
				openOptionsMenu();
				return;
		   } else {
				currentDate = memoStore.getDateKey();
				return;
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Copies the row saved at long-press and reloads before redrawing, since the copy changes the
	 * store's rows.
	 */
	@Override
	public void onConfirm() {
		memoStore.copyMemo(selectedPosition);
		memoStore.reload();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Applies the date picked in MoveMemoDialog to the long-pressed row; the reload drops it from
	 * the list if it no longer matches the shown date.
	 */
	@Override
	public void onDateSelected(int year, int month, int day) {
		memoStore.updateDate(selectedPosition, year, month, day);
		memoStore.reload();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens TransAddActivity with request code 2. Memos take their fields from the cached
	 * attributes; event rows first read the linked event through readEvent.
	 */
	@Override
	public void modify() {
		Intent intent = new Intent(GalvetroMemoActivity.this, TransAddActivity.class);
		if ( GalvetroMemoActivity.currentDate.equals("9999-12-31") )
			intent.putExtra(MemoKeys.memoDateKey, " ");
		else 
			intent.putExtra(MemoKeys.memoDateKey, GalvetroMemoActivity.currentDate);
		intent.putExtra(MemoKeys.memoTypeKey, itemKind);
		// A type 1 memo passes its id, text, state, colour and header title so the editor starts
		// with the current values.
		if ( itemKind == 1 ) {
			intent.putExtra(MemoKeys.memoIdKey, itemId);
			intent.putExtra(MemoKeys.memoTextKey, selectedText);
			intent.putExtra(MemoKeys.memoStateKey, itemState);
			intent.putExtra(MemoKeys.memoColorKey, itemColor);
			intent.putExtra(MemoKeys.memoLevelKey, levelTitle);

			startActivityForResult(intent, 2);
		} else {
			// readEvent fills res in place; on failure a toast is shown and no editor opens.
			int cid = memoStore.getCid(selectedPosition);
			int eventId = memoStore.getLinkedEventId(selectedPosition);
			String[] res = new String[3];
			// readEvent fills res with title, memo and detail. The editor opens only when it
			// succeeds.
			if ( memoStore.readEvent(cid, eventId, res) ) {
				intent.putExtra(MemoKeys.memoCidKey, cid);
				intent.putExtra(MemoKeys.memoTitleKey, res[0]);
				intent.putExtra(MemoKeys.memoLocKey, res[1]);
				intent.putExtra(MemoKeys.memoDescKey, res[2]);
				startActivityForResult(intent, 2);
			} else Toast.makeText(getBaseContext(), 
				"Can not modify", 2000).show();
		}	
	}
	
	/**
	 * A row whose mode was 1 at long-press is refused with a warning; otherwise it is deleted and
	 * the list reloaded.
	 */
	@Override
	public void delete() {
		if (deleteBlocked == 1) {
			Toast.makeText(getBaseContext(), 
			getResources().getString(R.string.main_label_warning_text2), 3000).show();
		}else {
			memoStore.deleteMemo(selectedPosition);
			memoStore.reload();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens the date picker for the long-pressed row; the choice comes back through
	 * onDateSelected.
	 */
	@Override
	public void move() {
		new MoveMemoDialog(GalvetroMemoActivity.this, GalvetroMemoActivity.this,
			R.style.MyDialog1, selectedText).show();
	}
 
	/**
	 * Shares the row text as plain text through the system chooser.
	 */
	@Override
	public void transfer() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
		sharingIntent.setType("text/plain");
		
		startActivity(Intent.createChooser(sharingIntent,
				getResources().getString(R.string.label_sendmemo)));
	}
	
	/**
	 * Sends the text, the cached pid and the shown date to AlarmSettingActivity; no result is read
	 * back.
	 */
	@Override
	public void alarm() {
		Intent iAlarm = new Intent(GalvetroMemoActivity.this, AlarmSettingActivity.class);
		iAlarm.putExtra(MemoKeys.memoTextKey, selectedText);
		iAlarm.putExtra(MemoKeys.memoPidKey, itemPid);
		iAlarm.putExtra(MemoKeys.memoDateKey, GalvetroMemoActivity.currentDate);
		startActivity(iAlarm);
	}
	
	/**
	 * The dialog gets the row kind and calls onConfirm when the user accepts.
	 */
	@Override
	public void copy() {
		new CopyMemoDialog(this, GalvetroMemoActivity.this,
				R.style.MyDialog1, selectedText, itemKind).show();
	}

	/**
	 * Handles three request codes: 1 for add, 2 for modify and 3 for the calendar. Any other code
	 * goes to the superclass. Add and modify read data.getExtras() only when the result is
	 * RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	    if (requestCode == 1) {   // add item 
	    		if (resultCode == RESULT_OK)
	    		{
	    			Bundle extras = data.getExtras();
	    			int kind = extras.getInt(MemoKeys.memoTypeKey);
	    			if ( kind == 1 ) {
	    				String title = extras.getString(MemoKeys.memoTextKey);
	    				int color = extras.getInt(MemoKeys.memoColorKey);
  				    // An empty memo title is not saved, but the list still reloads.
  				    if (title.length() != 0 ) 
	    					memoStore.saveMemo(title, color);
	    			} else {
	    				String title = extras.getString(MemoKeys.memoTitleKey);
	    				String location = extras.getString(MemoKeys.memoLocKey);
	    				String detail = extras.getString(MemoKeys.memoDescKey);
	    				int cid = extras.getInt(MemoKeys.memoCidKey);
	    				memoStore.addEvent(title, location, detail, cid);
	    			}
	    			memoStore.reload();
	    			adapter.notifyDataSetChanged();
	    		}
	    } else if (requestCode == 2) {   // modify memo

	    		if (resultCode == RESULT_OK)
	    		{
	    			Bundle extras = data.getExtras();
	    			int kind = extras.getInt(MemoKeys.memoTypeKey);
	    			if ( kind == 1 ) {
	    				String title = extras.getString(MemoKeys.memoTextKey);
	    				int color = extras.getInt(MemoKeys.memoColorKey);
	    				// Modify updates the row saved at long-press, so selectedPosition must
	    				// still point at it. An empty title leaves the memo unchanged.
	    				if (title.length() > 0 ) {
	    					memoStore.updateMemoText(selectedPosition, title, color);
	    					memoStore.reload();
	    					adapter.notifyDataSetChanged();
	    				}	    				
	    			} else {
	    				String title = extras.getString(MemoKeys.memoTitleKey);
	    				String location = extras.getString(MemoKeys.memoLocKey);
	    				String detail = extras.getString(MemoKeys.memoDescKey);
	    				// The event branch updates the store without a reload or redraw.
	    				memoStore.updateEventText(selectedPosition, title, location, detail);
	    			}
	    		}
		} else if (requestCode == 3) {  // calendar
			if (resultCode == RESULT_OK)
			{
				// The defaults are used only when the calendar returns without that extra.
				int year = data.getIntExtra(MemoKeys.calYearKey, 2012);
				int month = data.getIntExtra(MemoKeys.calMonthKey, 1);
				int day = data.getIntExtra(MemoKeys.calDayKey, 1);
				// The calendar sends a 1-based month and MemoStore.setDate uses Calendar's 0-based
				// months, so March (3) becomes 2.
				month--;
				memoStore.setDate(year, month, day);
				adapter.notifyDataSetChanged();
				currentDate = memoStore.getDateKey();
				((TextView)tabViews[3].findViewById(R.id.tabsText2)).setText(currentDate);
			}else {
				// A cancelled calendar returns to today's tab and puts the schedule label back.
				Calendar now = Calendar.getInstance();
				memoStore.setDate(
					now.get(Calendar.YEAR),
					now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH));
				adapter.notifyDataSetChanged();
				currentDate = memoStore.getDateKey();
				currentTab = 1;   // today
				tabHost.setCurrentTab(currentTab);
				((TextView)tabViews[3].findViewById(R.id.tabsText2)).setText(getResources().getString(R.string.label_schedule));
			}
		} else 
	    		super.onActivityResult(requestCode, resultCode, data);
	}
            
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Shows the first-run explanation dialogs, builds the tabs and progress dialog, creates
	 * MemoStore for today, and wires the list, add button and level header. The adapter is made in
	 * onResume instead.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Any touch inside this dialog dismisses it.
		explainDialog = new Dialog(this, R.style.CustomDialogTheme)
		{
			public boolean onTouchEvent(MotionEvent event)

			{

				// If the user touched anywhere on the dialog box, dismiss it.

				dismiss();
				return true;
			}
		};
		explainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		explainDialog.setCancelable(true);

	    /** used to show the about dialogue even the first time */
		SharedPreferences settings = getSharedPreferences("nabakmemo.explan",0);
		// A count of 0 shows the update explanation once and stores 1. At 1, a second preference
		// set to 2 on first sight means no change, while a value of 1 resets both counters to 0.
		int explanNum = settings.getInt("setting.explanNum", 0);
		if ( explanNum == 0 ) {
			 explainDialog.setContentView(R.layout.explain_dialog_update);
			 explainDialog.show();
			 SharedPreferences.Editor editor = settings.edit();
		     editor.putInt("setting.explanNum", 1);
		     editor.commit();
		} else if (explanNum == 1) {
			// This branch only reads and writes the second preference file; nothing is shown here.
			settings = getSharedPreferences("nabakmemo.explan01",0);
			int explanNum01 = settings.getInt("setting.explanNum01", 0);
			if ( explanNum01 == 0 ) {
				SharedPreferences.Editor editor = settings.edit();
			    editor.putInt("setting.explanNum01", 2);
			    editor.commit();
			} else if (explanNum01 == 1) {
				 // Both counters go back to 0, so the update explanation shows again on the next
				 // start.
				 SharedPreferences.Editor editor = getSharedPreferences("nabakmemo.explan",0).edit();
			     editor.putInt("setting.explanNum", 0);
			     editor.commit();
				 editor = getSharedPreferences("nabakmemo.explan01",0).edit();
			     editor.putInt("setting.explanNum01", 0);
			     editor.commit();
			}
		}
		
		// The main-screen explanation appears only on the first start, after which the stored 1
		// suppresses it.
		settings = getSharedPreferences("nabakmemo.explan02",0);
		explanNum = settings.getInt("setting.explanNum02", 0);
		if ( explanNum == 0 ) {
			Dialog mainExplainDialog = new Dialog(this, R.style.CustomDialogTheme)
			{
				public boolean onTouchEvent(MotionEvent event)

				{

					// If the user touched anywhere on the dialog box, dismiss it.

					dismiss();
					return true;
				}
			};
			 mainExplainDialog.setContentView(R.layout.explain_dialog_main);
			 mainExplainDialog.show();
			 SharedPreferences.Editor editor = settings.edit();
		     editor.putInt("setting.explanNum02", 1);
		     editor.commit();
		}
	    
		// Same show-once pattern for the widget explanation; it can also be cancelled by touching
		// outside.
		settings = getSharedPreferences("nabakmemo.explan06",0);
		explanNum = settings.getInt("setting.explanNum06", 0);
		if ( explanNum == 0 ) {
			Dialog explainDialog1 = new Dialog(this, R.style.CustomDialogTheme)
			{
				public boolean onTouchEvent(MotionEvent event)
	    		{
	    			// If the user touched anywhere on the dialog box, dismiss it.
	    			dismiss();
	    			return true;    
	    		}
	    	};
	    	explainDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    	explainDialog1.setCancelable(true);
			
			explainDialog1.setContentView(R.layout.explain_dialog_widget);
			explainDialog1.show();
			explainDialog1.setCanceledOnTouchOutside(true);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("setting.explanNum06", 1);
			editor.commit();
		}

		// The tabs must exist before the store and listeners, because tab changes and results
		// write into tabViews.
		setupTabs();
		// Shown on every start; onResume dismisses it once the list is loaded.
		progressDialog = new Dialog(this, R.style.CustomDialogTheme);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		progressDialog.setCancelable(true);
		progressDialog.setContentView(R.layout.progress_dialog);
		progressDialog.show();
		
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR); month = now.get(Calendar.MONTH); day = now.get(Calendar.DATE);
		// The store starts on today's date; currentDate is then taken from its key, replacing the
		// one setupTabs formatted.
		memoStore = new MemoStore(this, year, month, day);
		
		currentDate = memoStore.getDateKey();
		
		listView = (DNDListView)findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnTouchListener(touchListener);

		Button addItemBtn = (Button)findViewById(R.id.addItemBtn);
		addItemBtn.setOnClickListener(addClickListener);
		
		TextView levelView = (TextView)findViewById(R.id.main_levelView);
		levelView.setOnClickListener(levelClickListener);

		// The stacks are static, so each onCreate replaces them and drops any levels held from a
		// previous instance.
		levelStack = new Stack<String>();
		levelStack.clear();
		titleStack = new Stack<String>();
		titleStack.clear();
		
		// Resets the saved list position and the add flag at every creation; onPause stores the
		// position again.
		SharedPreferences prefs = getSharedPreferences("Pref_GalvetroMemo", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("listPosition", 0);
		editor.putBoolean("addMemoFlag", false);
		editor.commit();
		
		// Loads a banner ad into the layout's AdView with a default request.
		AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd( adRequest );
        
        isActive = true;
	}

	protected void onStart()
	{
		super.onStart();
		memoStore.closeDb();
	}
	
	/**
	 * Saves the last visible list position into listPosition each time the screen is left.
	 */
	protected void onPause( ) {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("Pref_GalvetroMemo", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("listPosition", listView.getLastVisiblePosition() );
		editor.commit();
	}
	
	protected void onStop() {
		super.onStop(); 
		// Closes the progress dialog in case the screen stops before onResume has dismissed it.
		progressDialog.dismiss();
	}
	
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Resyncs the store to today, reloads, and rebuilds the adapter and drag listener each time
	 * the screen returns, then reselects the saved tab, so results from other screens appear.
	 */
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		memoStore.syncToday();
		memoStore.reload();
		
		// The adapter is first created here, so anything that uses it before the first onResume
		// has no adapter.
		adapter = new MemoAdapter(listView.getContext(), R.layout.main_row, memoStore);
		listView.setDragListener(dragListener, 40, 40);
		listView.setAdapter(adapter);	 
		// Reselecting the saved tab runs tabChangeListener when the tab differs, which resets the
		// level and date for that tab.
		tabHost.setCurrentTab(currentTab);
		currentDate = memoStore.getDateKey();
		progressDialog.dismiss();
		backPressed = false;
	}

	/**
	 * Closes the store's database before the superclass teardown and clears isActive.
	 */
	protected void onDestroy()
	{
		memoStore.closeDb();

		super.onDestroy();
		isActive = false;
	}

	/**
	 * Only the back key is handled here and always consumed; other keys clear backPressed and go
	 * to the superclass.
	 */
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back leaves drag mode first. Next it climbs one level. The level it leaves becomes a
			// leaf if no children are left, is marked done when all are done, open when one is open.
			// Only at the top does it need two presses within reach of backPressed to finish.
			if ( listView.getDragType() != 0 ) {
				listView.setDragType(0);	
				adapter.notifyDataSetChanged();
				backPressed = false;
			} else if ( !levelStack.empty() ) {
				int level = currentLevel;
				memoStore.markLeafIfEmpty(level);
				// 연결이 끊긴 하위메모 삭제하기
				int completionState = memoStore.getCompletionState(level);
				if ( completionState == 2 ) {
					; // no children
				} else if ( completionState == 1 ) {
					memoStore.markDone(level); // all children done
				}
				if ( completionState == 0 )
					memoStore.markOpen(level); // a child is open
					
				// Pops the parent level pushed when this level was entered; the state update above
				// used the level being left.
				currentLevel = Integer.parseInt(levelStack.pop().toString());
				memoStore.setLevel(currentLevel);

				adapter.notifyDataSetChanged();
				TextView levelv = (TextView)findViewById(R.id.main_levelView);
				// At level 1 the header is blanked instead, and the title pushed on entry stays on
				// the stack until the next tab change clears it.
				if ( currentLevel == 1 ) {
					levelv.setText(" ");
				} else {
					levelv.setText(titleStack.pop());
				}
				backPressed = false;
				return true;
			} else {
				// The first press at the top only arms backPressed and shows a centered toast; a
				// second back with no other action in between cancels it and finishes.
				if (backPressed) {
					if  ( toast != null ) toast.cancel();
					finish();
				} else {
					backPressed = true;
					toast = Toast.makeText(getApplicationContext(), "뒤로 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}
			}
			return true;
		}
		// Any other key release breaks the double-back sequence.
		backPressed = false;
		return super.onKeyUp(keyCode, event);
	}

}
