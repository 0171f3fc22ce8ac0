/*
 * Keeps calendar widgets refreshing about once a minute while any exist. ensure() registers a
 * runtime receiver for clock ticks, screen-on and time or timezone changes, and sets a one-shot
 * alarm for the next minute boundary. Every broadcast this class receives calls
 * CalendarWidget.refresh. With no widgets, ensure() cancels the alarm and unregisters.
 */
package com.lorrario.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class WidgetClock extends BroadcastReceiver{
  /**
   * Static, so the receiver is registered at most once per process.
   */
  private static BroadcastReceiver awakeReceiver;
  public void onReceive(Context c,Intent i){CalendarWidget.refresh(c);}
  static void ensure(Context context){
    Context app=context.getApplicationContext();
    // A fixed request code, action and FLAG_UPDATE_CURRENT make repeated calls reuse one
    // PendingIntent, so a new alarm replaces the old one.
    AlarmManager am=app.getSystemService(AlarmManager.class);PendingIntent pi=PendingIntent.getBroadcast(app,7801,new Intent(app,WidgetClock.class).setAction("com.lorrario.calendar.WIDGET_CLOCK"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    AppWidgetManager m=AppWidgetManager.getInstance(app);int[]ids=m.getAppWidgetIds(new ComponentName(app,CalendarWidget.class));
    if(ids.length>0){
      if(awakeReceiver==null){
        awakeReceiver=new WidgetClock();
        IntentFilter filter=new IntentFilter();filter.addAction(Intent.ACTION_TIME_TICK);filter.addAction(Intent.ACTION_SCREEN_ON);filter.addAction(Intent.ACTION_TIME_CHANGED);filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // On API 33 and up the receiver is registered as not exported.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)app.registerReceiver(awakeReceiver,filter,Context.RECEIVER_NOT_EXPORTED);else app.registerReceiver(awakeReceiver,filter);
      }
      // Fire at the start of the next minute.
      long next=(System.currentTimeMillis()/60000+1)*60000;
      // Exact alarms are used only when allowed, otherwise inexact; a SecurityException also falls
      // back to inexact.
      try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!am.canScheduleExactAlarms())am.set(AlarmManager.RTC,next,pi);else am.setExact(AlarmManager.RTC,next,pi);}
      catch(SecurityException e){am.set(AlarmManager.RTC,next,pi);}
    }else{am.cancel(pi);if(awakeReceiver!=null){app.unregisterReceiver(awakeReceiver);awakeReceiver=null;}}
  }
}
