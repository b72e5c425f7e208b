/*
 * Draws one month as a 7-column grid with Sunday in column 0, fills the cells around it with
 * previous- and next-month days, and highlights a selected day. Day d of the month sits in cell
 * firstWeekday - 2 + d, where firstWeekday is the Calendar DAY_OF_WEEK of the 1st; setMonth
 * derives that value and the row count, and onSizeChanged splits the view into cells and lays out
 * text. Until setDayData supplies per-cell memo data, only day numbers are drawn; after that, each
 * day also shows a text line and coloured memo title bars. A touch records the cell, and the click
 * that follows selects it and notifies OnDaySelectListener.
 */
package com.galvetro.easymemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class MonthView extends View {
    /**
     * Fixed id given to every MonthView so the pager controller can look the grid up with
     * findViewById.
     */
    public static int VIEW_ID = 12345;
    private float cellWidth;
    private float cellHeight;
    private int columns = 7;
    private int rows = 6;
    /**
     * Calendar DAY_OF_WEEK of the month's 1st, 1 for Sunday through 7 for Saturday; it offsets
     * every day-to-cell mapping.
     */
    private int firstWeekday;
    private int daysInMonth;
    private int year, month;
    private final Rect selectionRect = new Rect();
    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint weekdayPaint;
    private Paint sundayPaint;
    private Paint saturdayPaint;
    private Paint holidayPaint;
    private Paint outDayPaint;
    private Paint lunarPaint;
    private Paint memoTextPaint;
    private Paint selectionPaint;
    /**
     * False until setDayData, and onDraw skips all dayMemos access while it is false.
     */
    private boolean dataLoaded = false;
    private OnDaySelectListener listener;
    private DayInfo lunarDate;
    private int selectedDay;
    private int daysInPrevMonth;
    private Paint memoColorPaint;
    private Path textPath;
    /**
     * Per-cell data indexed by grid cell, previous-month cells included, so day d is entry
     * firstWeekday - 2 + d.
     */
    private MonthCalendar.DayCell[] dayMemos;
    private Paint memoBarPaint;
    private float memoLineSpacing;
    private int selectedColumn;
    private int selectedRow;
    private float textOffsetX;
    private float textOffsetY;
    private float textStartX;
    private float dayTextY;
    private float memoBarTop;
    private float lunarX;
    private float lunarY;
    private float memoMaxWidth;
    private int maxMemoLines;

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Example: with cellWidth 100, x 250 gives column 2; touches past an edge are clamped
            // into columns 0..6 and rows 0..rows-1.
            selectedColumn =  Math.min(Math.max((int) (event.getX() / cellWidth), 0), columns - 1);
            selectedRow = Math.min(Math.max((int) (event.getY() / cellHeight), 0), rows - 1);
            // Returning false lets the view's own touch handling go on and fire clickListener,
            // which then selects the cell recorded here.
            return false;
        }
    };

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            selectDay(selectedColumn, selectedRow);
        }
    };

    public MonthView(Context context, int year, int month, int selectedDay, OnDaySelectListener listener) {
        super(context);
        this.listener = listener;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setId(VIEW_ID);

        // Initialize the fields we will need to handle drawing, etc.
        // later in processing.
        this.year = year;
        this.month = month;
        this.selectedDay = selectedDay;
        // setMonth must run before the selection below, which uses firstWeekday.
        setMonth(this.year, this.month);
        backgroundPaint = new Paint(); // background
        gridPaint = new Paint(); // grid line
        weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for weekdays
        sundayPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for sundays
        saturdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for saturdays
        outDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for out days
        lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for lunar dates
        holidayPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for holidays
        memoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for memo texts
        memoColorPaint = new Paint(); // for colored memo bars
        memoBarPaint = new Paint(); // for the day text bar
        selectionPaint = new Paint(); // for focus highlight
        textPath = new Path(); // path used for drawing memo texts
        backgroundPaint.setColor(getResources().getColor(R.color.calendar_background));
        gridPaint.setColor(getResources().getColor(R.color.calendar_light));
        gridPaint.setStrokeWidth(1);
        weekdayPaint.setColor(getResources().getColor(R.color.calendar_weekday));
        weekdayPaint.setStyle(Paint.Style.FILL);
        weekdayPaint.setTextScaleX(1.0f);
        weekdayPaint.setTextAlign(Paint.Align.LEFT);
        sundayPaint.setColor(getResources().getColor(R.color.calendar_sunday));
        sundayPaint.setStyle(Paint.Style.FILL);
        sundayPaint.setTextScaleX(1.0f);
        sundayPaint.setTextAlign(Paint.Align.LEFT);
        saturdayPaint.setColor(getResources().getColor(R.color.calendar_satday));
        saturdayPaint.setStyle(Paint.Style.FILL);
        saturdayPaint.setTextScaleX(1.0f);
        saturdayPaint.setTextAlign(Paint.Align.LEFT);
        holidayPaint.setColor(getResources().getColor(R.color.calendar_sunday));
        holidayPaint.setStyle(Paint.Style.FILL);
        holidayPaint.setTextScaleX(1.0f);
        holidayPaint.setTextAlign(Paint.Align.LEFT);
        outDayPaint.setColor(getResources().getColor(R.color.calendar_outday));
        outDayPaint.setStyle(Paint.Style.FILL);
        outDayPaint.setTextScaleX(1.0f);
        outDayPaint.setTextAlign(Paint.Align.LEFT);
        lunarPaint.setColor(getResources().getColor(R.color.calendar_lunar));
        lunarPaint.setStyle(Paint.Style.FILL);
        lunarPaint.setTextScaleX(1.0f);
        lunarPaint.setTextAlign(Paint.Align.LEFT);
        memoTextPaint.setColor(getResources().getColor(R.color.calendar_memo_text));
        memoTextPaint.setStyle(Paint.Style.FILL);
        memoTextPaint.setTextScaleX(1.0f);
        memoTextPaint.setStrokeWidth(0);
        // cellWidth is still 0 here, so the sizes derived from it only become real after
        // onSizeChanged and computeLayout.
        memoTextPaint.setTextSize(cellWidth*0.18f);
        memoColorPaint.setColor(getResources().getColor(ColorPickerDialog.backgroundColors[0]));
        memoColorPaint.setStyle(Paint.Style.STROKE);
        memoColorPaint.setStrokeWidth(cellWidth*0.24f - 1);
        memoBarPaint.setColor(getResources().getColor(ColorPickerDialog.backgroundColors[2]));
        memoBarPaint.setStyle(Paint.Style.STROKE);
        memoBarPaint.setStrokeWidth(cellWidth*0.24f - 1);
        textStartX = 5;
        dayTextY = cellWidth*0.24f;
        memoBarTop = dayTextY/1.5f;
        memoLineSpacing = cellWidth*0.24f;
        lunarX = cellWidth*0.5f;
        lunarY = dayTextY/1.4f;
        memoMaxWidth = cellWidth - 2;
        selectionPaint.setColor(getResources().getColor(R.color.calendar_selected));
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(5);
        // Example: with the 1st on a Wednesday (4) and day 10, the cell is 4 - 2 + 10 = 12, which
        // is column 5 and row 1.
        selectedColumn = (firstWeekday - 2 + this.selectedDay) % columns;
        selectedRow = (firstWeekday - 2 + this.selectedDay) / columns;
        setOnTouchListener(touchListener);
        setOnClickListener(clickListener);
        requestFocus();
        this.dataLoaded = false;
    }

    private void computeLayout() {
        textStartX = 5;
        dayTextY = cellWidth*0.22f;
        memoBarTop = dayTextY/1.5f;
        memoLineSpacing = cellWidth*0.24f;
        lunarX = cellWidth*0.5f;
        lunarY = dayTextY/1.4f;
        memoMaxWidth = cellWidth;
        textOffsetY = cellWidth*0.059999987f;
        textOffsetX = 5;

        maxMemoLines = 0;
        float value = cellHeight - dayTextY;
        // Counts the memo lines that fit below the day number, each needing 5 pixels beyond its
        // spacing. Example: cellWidth 100 and cellHeight 120 give dayTextY 22 and spacing 24; the
        // remaining 98 fits lines at 98, 74 and 50, and stops at 26.
        while (value >= memoLineSpacing + 5) {
            maxMemoLines++;
            value -= memoLineSpacing;
        }
        // The leftover height is spread over maxMemoLines + 1 gaps; in the example, 26 / 4 adds
        // 6.5, for a spacing of 30.5.
        memoLineSpacing += value/(maxMemoLines + 1);
    }

    /**
     * Pixel rectangle of the cell at column x and row y, with edges truncated to whole pixels.
     */
    private void cellBounds (int x, int y, Rect out) {
        out.set((int) (x * cellWidth),  (int) (y * cellHeight),
                (int) (x * cellWidth + cellWidth),  (int) (y * cellHeight + cellHeight));
    }

    private void setMonth (int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        this.firstWeekday = cal.get(Calendar.DAY_OF_WEEK);
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.MONTH, -1);
        daysInPrevMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.MONTH, 1);
        // A 1st from Sunday through Thursday fits in 35 cells: a Thursday (5) uses 4 leading cells
        // plus up to 31 days. A Friday or Saturday start gets a sixth row.
        if (firstWeekday < 6) {
            rows = 5;
        } else {
            rows = 6;
        }
        // month is zero-based like Calendar.MONTH, so DayInfo gets month + 1.
        lunarDate = new DayInfo(year, month+1, 1);
    }

    /**
     * The inverse of the day-to-cell mapping. Cells outside the current month are ignored and keep
     * the selected day's cell.
     */
    public void selectDay (int x, int y) {
        int cell = (y * columns + x);
        // Example: with the 1st on a Wednesday (4), cell 1 gives day -1, so a tap in the leading
        // previous-month days puts the highlight back on selectedDay.
        int day = cell - firstWeekday + 2;
        if (day < 1 || day > daysInMonth) {
            selectedColumn = (firstWeekday - 2 + selectedDay) % columns;
            selectedRow = (firstWeekday - 2 + selectedDay) / columns;
            return;
        }
        selectedDay = day;
        selectedColumn = x;
        selectedRow = y;
        listener.onDaySelected(cell, selectedDay);
        // The old highlight rectangle is invalidated before it moves and the new one after, so
        // both cells get redrawn.
        invalidate(selectionRect);
        cellBounds(selectedColumn, selectedRow, selectionRect);
        invalidate(selectionRect);
    }

    /**
     * Unlike setFocusedDay, this also reports the selection to the listener, with the cell
     * recomputed from day.
     */
    public void setDayData (MonthCalendar.DayCell[] memos, int day) {
        selectedDay = day;
        selectedColumn = (firstWeekday - 2 + selectedDay) % columns;
        selectedRow = (firstWeekday - 2 + selectedDay) / columns;
        cellBounds(selectedColumn, selectedRow, selectionRect);
        dayMemos = memos;
        // From here on, onDraw reads dayMemos, which must cover every cell up to the month's last
        // day.
        dataLoaded = true;
        listener.onDaySelected(selectedRow * columns + selectedColumn, day);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // rows + 1 horizontal and columns + 1 vertical lines frame every cell.
        for (int y = 0; y <= rows; y++) {
            canvas.drawLine(0, y * cellHeight, getWidth(), y * cellHeight, gridPaint);
        }
        for (int x = 0; x <= columns; x++) {
            canvas.drawLine(x * cellWidth, 0, x * cellWidth, getHeight(), gridPaint);
        }
        int cell = 0;
        int xPos = 0;
        int yPos = 0;
        // The cells before the 1st take the last firstWeekday - 1 days of the previous month; with
        // 30 days in that month and firstWeekday 4, they show 28, 29 and 30.
        int cellCount = firstWeekday - 1;
        int outDay = daysInPrevMonth + 1;
        // Draw prev-month days
        while (cellCount > 0) {
            yPos = cell / columns;
            xPos = cell % columns;
            int dayIndex = outDay - cellCount;
            canvas.drawText(dayIndex + "", xPos * cellWidth + textStartX,
                    (yPos) * cellHeight + dayTextY, outDayPaint);
            cellCount--;
            cell++;
        }
        if (dataLoaded) {
            // Draw current-month days with memos
            for(int i = 1; i <= daysInMonth; i++) {
                yPos = cell / columns;
                xPos = cell % columns;
                // Column 0 is Sunday; in every other column, a cell with text also draws its day
                // number in sundayPaint.
                if (xPos % 7 == 0) {
                    canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, sundayPaint);
                } else if (xPos % 7 == 6) {
                    // Saturday
                    if (dayMemos[cell].hasText()) {
                        canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, sundayPaint);
                    } else {
                        canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, saturdayPaint);
                    }
                } else {
                    if (dayMemos[cell].hasText()) {
                        canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, sundayPaint);
                    } else {
                        canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, weekdayPaint);
                    }
                }
                // draw lunar dates on every 5th day
                if (i % 5 == 0) {
                    lunarDate.setDate(year, month + 1, i);
                    canvas.drawText(lunarDate.getLunarMonth() + "." + lunarDate.getLunarDay(), xPos * cellWidth + lunarX, yPos * cellHeight + lunarY, lunarPaint);
                }
                // Draw memos
                int availableLines = maxMemoLines;
                int lineNumber = 0;
                if (dayMemos[cell].hasText()) {
                    // Draw given text
                    String displayText = dayMemos[cell].getText();
                    // breakText counts the characters that fit in memoMaxWidth, and the substring
                    // below cuts the text there instead of wrapping it.
                    int numBreak = memoTextPaint.breakText(displayText, true, memoMaxWidth, null);
                    lineNumber++;
                    textPath.reset();
                    // lineNumber is raised first, so line n's bar is centred memoBarTop + n *
                    // memoLineSpacing below the cell top, and the text runs along it, textOffsetY
                    // below the path.
                    textPath.moveTo(xPos * cellWidth, yPos * cellHeight + memoBarTop + memoLineSpacing * lineNumber);
                    textPath.lineTo(xPos * cellWidth + cellWidth, yPos * cellHeight + memoBarTop + memoLineSpacing * lineNumber);
                    canvas.drawPath(textPath, memoBarPaint);
                    canvas.drawTextOnPath(displayText.substring(0, numBreak), textPath, textOffsetX, textOffsetY, memoTextPaint);
                    availableLines--;
                }
                if (dayMemos[cell].hasMemos()) {
                    // Draw chosen memo
                    int numLinesToDraw = Math.min(availableLines, dayMemos[cell].memoTitles.size());
                    for (int m = 0; m < numLinesToDraw; m++) {
                        String memoText = dayMemos[cell].memoTitles.get(m);
                        int numBreak = memoTextPaint.breakText(memoText, true, memoMaxWidth, null);
                        textPath.reset();
                        int color = 0;
                        // A colour index with no palette entry falls back to color 0.
                        try {
                            color = getResources().getColor(ColorPickerDialog.backgroundColors[dayMemos[cell].memoColors.get(m)]);
                        } catch (Exception e) {
                            color = getResources().getColor(ColorPickerDialog.backgroundColors[0]);
                        }
                        lineNumber++;
                        memoColorPaint.setColor(color);
                        textPath.moveTo(xPos * cellWidth, yPos * cellHeight + memoBarTop + memoLineSpacing * lineNumber);
                        textPath.lineTo(xPos * cellWidth + cellWidth, yPos * cellHeight + memoBarTop + memoLineSpacing * lineNumber);
                        canvas.drawPath(textPath, memoColorPaint);
                        canvas.drawTextOnPath(memoText.substring(0, numBreak), textPath, textOffsetX, textOffsetY, memoTextPaint);
                    }
                }
                cell++;
            }
        } else {
            // Draw current-month days without memos
            for(int i = 1; i <= daysInMonth; i++) {
                yPos = cell / columns;
                xPos = cell % columns;
                if (xPos % 7 == 0) {
                    canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, sundayPaint);
                } else if (xPos % 7 == 6) {
                    // Saturday
                    canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, saturdayPaint);
                } else {
                    canvas.drawText(i + "", xPos * cellWidth + textStartX, yPos * cellHeight + dayTextY, weekdayPaint);
                }
                cell++;
            }
        }
        // Draw next-month days
        cellCount = rows * columns - (daysInMonth + firstWeekday - 1);
        int day = 1;
        while (cellCount > 0) {
            yPos = cell / columns;
            xPos = cell % columns;
            canvas.drawText(day + "", xPos * cellWidth + textStartX,
                    (yPos) * cellHeight + dayTextY, outDayPaint);
            cellCount--;
            day++;
            cell++;
        }
        // Drawn last so the highlight sits on top of the cell contents.
        canvas.drawRect (
                selectionRect,
                selectionPaint
        );
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state is the Bundle built by onSaveInstanceState, with the superclass state nested
        // under viewState.
        Bundle bundle = (Bundle) state;
        // Goes through selectDay, so restoring also notifies the listener, and an out-of-month
        // cell falls back to selectedDay.
        selectDay(bundle.getInt("selX"), bundle.getInt("selY"));
        super.onRestoreInstanceState(bundle.getParcelable("viewState"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putInt("selX", selectedColumn);
        state.putInt("selY", selectedRow);
        state.putParcelable("viewState", superState);
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // rows comes from setMonth, so at the same view height, cells are taller in a 5-row month
        // than in a 6-row one.
        cellWidth = (float) w / columns;
        cellHeight = (float) h / rows;
        cellBounds(selectedColumn, selectedRow, selectionRect);
        computeLayout();
        weekdayPaint.setTextSize(cellWidth * 0.24f);
        sundayPaint.setTextSize(cellWidth * 0.24f);
        saturdayPaint.setTextSize(cellWidth * 0.24f);
        holidayPaint.setTextSize(cellWidth * 0.24f);
        outDayPaint.setTextSize(cellWidth * 0.2f);
        lunarPaint.setTextSize(cellWidth * 0.18f);
        memoTextPaint.setTextSize(cellWidth * 0.18f);
        // The bars are a pixel thinner than the line spacing, so stacked memo bars nearly touch
        // without overlapping.
        memoColorPaint.setStrokeWidth(memoLineSpacing - 1);
        memoBarPaint.setStrokeWidth(memoLineSpacing - 1);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Moves the highlight to day without notifying the listener, unlike setDayData and selectDay.
     */
    public void setFocusedDay (int day) {
        selectedDay = day;
        selectedColumn = (firstWeekday - 2 + selectedDay) % columns;
        selectedRow = (firstWeekday - 2 + selectedDay) / columns;
        cellBounds(selectedColumn, selectedRow, selectionRect);
        invalidate();
    }

    public interface OnDaySelectListener {
        public void onDaySelected (int cell, int day);
    }
}
