/*
 * Static helpers shared by memo views and widgets: rounded-corner bitmaps and backgrounds chosen
 * by a row's type column, date strings, SharedPreferences values, and alarm scheduling. Bit 0x100
 * of a memo's state column is kept in step with the alarm table by setAlarmFlag and
 * clearAlarmFlag. scheduleAlarms first deletes alarms that are already past and clears their
 * flags. It then cancels the pending alarm and registers one for the first remaining alarm row.
 * removeMemoAlarm reschedules only after it deletes a row.
 */
package com.galvetro.easymemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ThemeApplier {
  
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static Bitmap roundCorners(float density, Bitmap source,
      float topLeftX, float topRightX,
      float bottomRightX, float bottomLeftX) {

    int width = source.getWidth();
    int height = source.getHeight();

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();

    paint.setAntiAlias(true);
    paint.setColor(0xFFFFFFFF);

    // Starts from a fully transparent canvas, so areas outside the mask stay transparent.
    canvas.drawARGB(0, 0, 0, 0);

    canvas.drawOval(new RectF(0, 0, 2*topLeftX, 2*topLeftX*density), paint);
    canvas.drawOval(new RectF(width - 2*topRightX, 0, width, 2*topRightX*density), paint);
    canvas.drawOval(new RectF(width - 2*bottomRightX, height - 2*bottomRightX*density, width, height), paint);
    canvas.drawOval(new RectF(0, height - 2*bottomLeftX*density, 2*bottomLeftX, height), paint);

    RectF topRc = new RectF(topLeftX, 0, width - topRightX, height/2);
    RectF rightRc = new RectF(width/2, topRightX*density, width, height - bottomRightX*density);
    RectF bottomRc = new RectF(bottomLeftX, height/2, width - bottomRightX, height);
    RectF leftRc = new RectF(0, topLeftX*density, width/2, height - bottomLeftX*density);

    canvas.drawRect(topRc, paint);
    canvas.drawRect(rightRc, paint);
    canvas.drawRect(bottomRc, paint);
    canvas.drawRect(leftRc, paint);
    
    Rect all = new Rect(0, 0, width, height);

    // The AvoidXfermode is keyed on white in TARGET mode, so the source is drawn against the white
    // mask painted above.
    paint.setXfermode(new AvoidXfermode(Color.WHITE, 0xFF, AvoidXfermode.Mode.TARGET));
    canvas.drawBitmap(source, all, all, paint);

    return bitmap;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static SpannableStringBuilder alarmTitle(Context context, String title) {
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    Drawable drawable = context.getResources().getDrawable(R.drawable.memo_alarm);
    drawable.setBounds(0, 0, 32, 32);
    ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    ssb.append("   "+title);
    ssb.setSpan(imgSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return ssb;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static String newImagePath() {
    String storagePath = null;
    if( isStorageMounted() ) {
      String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
      File directory = new File(Environment.getExternalStorageDirectory(), "GalvetroMemo");
      if( !directory.exists() ) {
        directory.mkdir();
      }
      storagePath = directory.getPath() + "/" + fileName;
    }
    return storagePath;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static String formatLongDate(int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(year, month, day);
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
    sdf.setCalendar(cal);
    return sdf.format(cal.getTime());
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void setAlarmFlag(Context context, int pid) {
    MemoDatabase mdb = new MemoDatabase(context);
    mdb.open();
    Cursor c = mdb.queryMemoByPid(pid);
    if( c.getCount() > 0 ) {
      c.moveToFirst();
      int state = c.getInt(c.getColumnIndex("state"));
      // Bit 0x100 of state is the alarm flag. Other bits are kept.
      mdb.updateState(pid, state | 0x100);
    }
    c.close();
    mdb.close();
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void updateWidgetImage(Context context, Cursor c, RemoteViews views, int iv,
      int position, float density, int w, int h, int tl, int tr, int br, int bl) {
    c.moveToPosition(position);

    int mode =  c.getInt(c.getColumnIndex("type"));
    if( mode == 1 ) {
      int bgColor = c.getInt(c.getColumnIndex("color"));
      PaintDrawable drawable = new PaintDrawable(bgColor);
      drawable.setPadding(7, 7, 7, 7);
      // Corner radii come as x,y pairs, clockwise from top-left.
      drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
      View bitmapView = new View(context);
      // A detached View is measured and laid out at w by h so its drawing cache holds the
      // background as a bitmap that can be rounded.
      bitmapView.measure(w, h);
      bitmapView.layout(0, 0, w, h);
      bitmapView.setDrawingCacheEnabled(true);
      bitmapView.setBackgroundDrawable(drawable);
      views.setImageViewBitmap(iv,
          roundCorners(density, bitmapView.getDrawingCache(), tl, tr, br, bl));
    } else if( mode == 2 ) {
      views.setInt(iv, "setImageResource", c.getInt(c.getColumnIndex("icon")));
    } else if( mode == 3 ) {
      String imagePath = c.getString(c.getColumnIndex("image"));
      // An empty path skips the update. So does a file that fails to decode, because decodeFile
      // then returns null.
      if( !imagePath.equals("") ) {
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        if( bm != null ) {
          BitmapDrawable drawable = new BitmapDrawable(bm);
          View bitmapView = new View(context);
          bitmapView.measure(w, h);
          bitmapView.layout(0, 0, w, h);
          bitmapView.setDrawingCacheEnabled(true);
          bitmapView.setBackgroundDrawable(drawable);
          views.setImageViewBitmap(iv,
              roundCorners(density, bitmapView.getDrawingCache(), tl, tr, br, bl));
        }
      }
    }
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void saveOffset(Context context, String prefString, int offset) {
    SharedPreferences prefs = context.getSharedPreferences(prefString, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("Offset", offset);
    editor.commit();
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void applyBackground(Cursor c, View v,
      int position, int mode, int bgColor, float density) {
    if( c.getCount() > 0 ) {
      c.moveToPosition(position);
      mode =  c.getInt(c.getColumnIndex("type"));
    }

    if( mode == 1 ) {
      int color = c.getCount() > 0 ? c.getInt(c.getColumnIndex("color")) : bgColor;
      PaintDrawable drawable = new PaintDrawable(color);
      drawable.setPadding(7, 7, 7, 7);
      drawable.setCornerRadius(10);
      v.setBackgroundDrawable(drawable);
    } else if( mode == 2 ) {
      // With an empty cursor, bgColor is used as a resource id here, not as a color.
      v.setBackgroundResource(c.getCount() > 0 ?
          c.getInt(c.getColumnIndex("icon")) : bgColor);
    } else if( mode == 3 ) {
      // An empty cursor gives an empty path, so mode 3 then leaves the background unchanged.
      String imagePath = c.getCount() > 0 ? c.getString(c.getColumnIndex("image")) : "";
      if( !imagePath.equals("") ) {
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        if( bm != null ) {
          Bitmap bitmap = roundCorners(density, bm, 10, 10, 10, 10);
          v.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
      }
    }
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static boolean isKorean(Context context) {

    Locale locale = context.getResources().getConfiguration().locale;
    String language = locale.getLanguage();
    if( language.equals("ko") )
      return true;
    return false;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static int loadOffset(Context context, String prefName) {
    SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    // Returns 0 when nothing has been saved.
    return prefs.getInt("Offset", 0);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static String formatDate(int year, int month, int day) {
    String s;
    if( year == 0 && month == 0 && day == 0 ) {
      s = "9999-12-31";
    } else {
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      sdf.setCalendar(cal);
      cal.set(year, month, day);
      s = sdf.format(cal.getTime());
    }
    return s;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void scheduleAlarms(Context context) {
    Calendar cal = Calendar.getInstance();
    Date today = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    sdf.setCalendar(cal);
    // yyyy-MM-dd strings sort in date order, so compareTo on them orders days correctly.
    String todayStr = sdf.format(cal.getTime());
    
    MemoDatabase mdb = new MemoDatabase(context);
    if( mdb != null ) {
      mdb.open();
  
      int cnt;
      Cursor c2 = mdb.queryAlarms();

      //
      // Clean up expired alarms : before today OR before now
      //
      c2.moveToFirst();
      cnt = c2.getCount();
      // The loop stops at the first alarm that is not yet past, so a row is checked only if every
      // earlier row was deleted. Example at 14:30: a same-day alarm at 14:20 is deleted because 30
      // > 20, while one at 14:45 stops the loop.
      for(int i = 0; i < cnt; i++) {
        int pid = c2.getInt(c2.getColumnIndex("pid"));
        String apDay = c2.getString(c2.getColumnIndex("apday"));
        int apHour = c2.getInt(c2.getColumnIndex("hour"));
        int apMinute = c2.getInt(c2.getColumnIndex("minute"));
        if( todayStr.compareTo(apDay) > 0 ) {
          mdb.deleteAlarm(pid);
          clearAlarmFlag(context, pid);
        } else if( todayStr.compareTo(apDay) == 0 ) {
          if( cal.get(Calendar.HOUR_OF_DAY) > apHour ) {
            mdb.deleteAlarm(pid);
            clearAlarmFlag(context, pid);
          } else if( cal.get(Calendar.HOUR_OF_DAY) == apHour ) {
            if( cal.get(Calendar.MINUTE) > apMinute ) {
              mdb.deleteAlarm(pid);
              clearAlarmFlag(context, pid);
            } else break;
          } else break;
        } else break;
        c2.moveToNext();
      }
    
      //
      // Set the alarm for the nearest memo
      //
      int id = 12345;
      
      // The cancel only matches because the same request id and an equivalent intent are rebuilt
      // here.
      Intent intent = new Intent(context, AlarmReceiver.class);
      PendingIntent pendingIntent = PendingIntent.getActivity
          (context, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Cancel the old one
      am.cancel(pendingIntent);
      c2.close();
      // Queries again so that the alarms deleted above are gone and the first row is the one to
      // schedule.
      c2 = mdb.queryAlarms();
      if( c2.getCount() != 0 ) {
    
        c2.moveToFirst();
        int pid = c2.getInt(c2.getColumnIndex("pid"));
        String apDay = c2.getString(c2.getColumnIndex("apday"));
        int apHour = c2.getInt(c2.getColumnIndex("hour"));
        int apMinute = c2.getInt(c2.getColumnIndex("minute"));
        int vibrate = c2.getInt(c2.getColumnIndex("vibrate"));
        String ring = c2.getString(c2.getColumnIndex("ring"));
        
        try { 
          // If parsing fails, cal keeps the current date, and only the time fields below are set.
          cal.setTime(sdf.parse(apDay));
        } catch (ParseException e) {
        }
        cal.set(Calendar.HOUR_OF_DAY, apHour);
        cal.set(Calendar.MINUTE, apMinute);
        cal.set(Calendar.SECOND, 0);
    
        intent.putExtra("pid", pid);
        intent.putExtra("ring", ring);
        intent.putExtra("vibrate", vibrate);
        pendingIntent = PendingIntent.getActivity(context, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // RTC_WAKEUP fires at the wall-clock time even if the device is asleep. The extras tell
        // the receiver which memo it is for and how to ring.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
      }
      c2.close();
      mdb.close();
    }
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void clearAlarmFlag(Context context, int pid) {
    MemoDatabase mdb = new MemoDatabase(context);
    mdb.open();
    Cursor c = mdb.queryMemoByPid(pid);
    if( c.getCount() > 0 ) {
      c.moveToFirst();
      int state = c.getInt(c.getColumnIndex("state"));
      // Clears only bit 0x100 and keeps the other state bits.
      mdb.updateState(pid, state & ~0x100);
    }
    c.close();
    mdb.close();
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void saveDayKind(Context context, String filename, int dayKind) {
    SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("apDay", dayKind);
    editor.commit();
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static boolean isStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static int loadDayKind(Context context, String filename) {
    SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    return prefs.getInt("apDay", 0);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  public static void removeMemoAlarm(Context context, int pid) {
    MemoDatabase mdb = new MemoDatabase(context);
    mdb.open();
    // Reschedules only when an alarm row existed, because the alarm deleted here may be the one
    // currently registered with AlarmManager.
    Cursor c = mdb.queryAlarmByPid(pid);
    if( c.getCount() > 0 ) {
      mdb.deleteAlarm(pid);
      scheduleAlarms(context);
    }
    c.close();
    mdb.close();
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////////
}
