/*
 * Drives a ViewPager of month grids in which each page position is a month index, year * 12 +
 * zero-based month, so index / 12 and index % 12 give back the year and month. The inner adapter
 * builds a MonthView for each position and tags its page with that position. bindPage finds the
 * current page by the tag, asks the MonthDataSource for its day cells and hands them to the grid.
 * Day selections flow back from MonthView through daySelectListener into selectedCell and
 * selectedDay and on to the data source. The pager starts at today's month, and the first bind is
 * deferred through a Handler.
 */
package com.galvetro.easymemo;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MonthPagerController {
    private int currentIndex = 0;
    private MonthDataSource dataSource;

    MonthCalendar.DayCell[] days;
    /**
     * Month index of the current month at construction; resetToToday returns here even if the date
     * has since moved on.
     */
    private int baseIndex;
    private ViewPager pager;
    private Context context;
    private int itemLayoutId;
    private int pageViewId;
    private Handler handler;
    private Runnable pendingRefresh;
    private int selectedDay = 1;
    /**
     * Grid cell of the selection; 10 holds only until a MonthView reports a selection or
     * resetToToday computes one.
     */
    private int selectedCell = 10;

    /**
     * Every MonthView the adapter creates reports to this listener, so the newest selection on any
     * page becomes the controller's selection.
     */
    private MonthView.OnDaySelectListener daySelectListener = new MonthView.OnDaySelectListener() {
        @Override
        public void onDaySelected(int cell, int day) {
            selectedCell = cell;
            selectedDay = day;
            dataSource.onSelectionChanged(cell, day);
        }
    };
    /**
     * Makes only the first onPageSelected schedule a deferred bind; later pages are bound when
     * scrolling settles.
     */
    private boolean initialLoad = true;

    public MonthPagerController(Context context, ViewPager pager, int itemLayoutId, int dayGridId, MonthDataSource source) {
        Calendar now = Calendar.getInstance();
        baseIndex = (now.get(Calendar.YEAR) * 12) + now.get(Calendar.MONTH);
        currentIndex = baseIndex;
        selectedDay = now.get(Calendar.DAY_OF_MONTH);
        this.context = context;
        this.pager = pager;
        this.itemLayoutId = itemLayoutId;
        pageViewId = dayGridId;
        dataSource = source;
        initialLoad = true;
        this.pager.setOnPageChangeListener(pageListener);
        this.pager.setAdapter(new MonthPagerAdapter(context, this.itemLayoutId, this.pageViewId));
        this.pager.setCurrentItem(baseIndex, true);
    }

    private void bindPage() {
        // Returns without binding while no page carries the tag, as when the pager has not yet
        // instantiated the current position.
        View view = pager.findViewWithTag(new Integer(currentIndex));
        if (view == null) return;
        // Example: index 24 * 12 + 11 = 299 splits into year 24 and month 11, and 300 into year 25
        // and month 0.
        days = dataSource.getMonthDays(currentIndex / 12, currentIndex % 12);
        MonthView monthGrid = (MonthView) view.findViewById(pageViewId).findViewById(MonthView.VIEW_ID);
        monthGrid.setDayData(days, selectedDay);
    }

    private void scheduleRefresh() {
        pendingRefresh = new Runnable() {
            @Override
            public void run() {
                bindPage();
                handler = null;
            }
        };
        // A new Handler binds to the calling thread's looper, so this must run on a looper thread
        // such as the UI thread; the 100 ms delay gives the pager time to create the page bindPage
        // looks for.
        handler = new Handler();
        handler.postDelayed(pendingRefresh, 100);
    }

    public void nextMonth() {
        pager.setCurrentItem(currentIndex + 1, true);
    }

    public void previousMonth() {
        pager.setCurrentItem(currentIndex - 1, true);
    }

    public void resetToToday() {
        currentIndex = baseIndex;
        Calendar now = Calendar.getInstance();
        selectedDay = now.get(Calendar.DAY_OF_MONTH);
        // Today's cell, as MonthView numbers it: the first weekday of the month - 2 + day.
        now.set(Calendar.DAY_OF_MONTH, 1);
        // Example: if the 1st falls on a Tuesday (DAY_OF_WEEK 3) and today is the 10th, the cell
        // is 3 - 2 + 10 = 11.
        selectedCell = now.get(Calendar.DAY_OF_WEEK) - 2 + selectedDay;
        // A fresh adapter makes the pager drop all pages and build new MonthViews with the new
        // selectedDay.
        MonthPagerAdapter adapter = new MonthPagerAdapter(
                context, itemLayoutId, pageViewId);
        pager.setAdapter(adapter);
        pager.setCurrentItem(baseIndex, true);
        scheduleRefresh();
    }

    public void refreshSelection() {
        bindPage();
        dataSource.onSelectionChanged(selectedCell, selectedDay);
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            if (initialLoad) {
                initialLoad = false;
                scheduleRefresh();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Binding waits until a swipe or animated move settles, so pages passed through
            // mid-scroll are not loaded.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                bindPage();
            }
        }
    };

    public class MonthPagerAdapter extends PagerAdapter {
        private int itemLayoutId;
        private Context context;
        private LayoutInflater inflater;
        private SparseArray<View> viewsByPosition = new SparseArray<View>();
        private List<View> recycledViews = new ArrayList<View>();
        private int pageViewId;

        public MonthPagerAdapter(Context context, int layoutId, int pageViewId) {
            this.context = context;
            itemLayoutId = layoutId;
            this.pageViewId = pageViewId;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Hands out the first spare page, or null when none is spare, in which case configureView
         * inflates a new one.
         */
        private View takeRecycledView() {
            Iterator<View> iterator = recycledViews.iterator();
            View view = null;
            if(iterator.hasNext()) {
                view = iterator.next();
            }
            if(view != null) {
                recycledViews.remove(view);
            }
            return view;
        }

        private void recycleView(View view) {
            if(!recycledViews.contains(view)) {
                recycledViews.add(view);
            }
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Either way, a new MonthView for the position's year and month replaces the page content,
         * built with the controller's selectedDay at that moment; only the inflated outer layout
         * is reused.
         */
        protected View configureView(ViewGroup container, View recycledView, int position) {
            View newView;
            MonthView monthView;
            if(recycledView == null) {
                newView = inflater.inflate(itemLayoutId, container, false);
                monthView = new MonthView(context, position / 12, position % 12, selectedDay, daySelectListener);
                RelativeLayout pageHolder = (RelativeLayout) newView.findViewById(pageViewId);
                pageHolder.addView(monthView);
            } else {
                monthView = new MonthView(context, position / 12, position % 12, selectedDay, daySelectListener);
                newView = recycledView;
                RelativeLayout pageHolder = (RelativeLayout) newView.findViewById(pageViewId);
                pageHolder.removeAllViews();
                pageHolder.addView(monthView);
            }
            // bindPage finds the page by this tag.
            newView.setTag(new Integer(position));
            return newView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View recycledView = takeRecycledView();
            View newView = configureView(container, recycledView, position);
            viewsByPosition.put(position, newView);
            container.addView(newView);
            return newView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            View oldView = viewsByPosition.get(position);
            recycleView(oldView);
            container.removeView(oldView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    interface MonthDataSource {
        MonthCalendar.DayCell[] getMonthDays(int year, int month);
        void onSelectionChanged(int cell, int day);
    }
}
