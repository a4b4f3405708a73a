/*
 * Stores a message text for one day with an hour and minute and arms a single daily alarm at that
 * time. When MsgReceiver fires, the text is posted only if its stored day equals today; past it,
 * the feature is switched off. fire always calls schedule afterwards, which rearms for the next
 * day or cancels once "msg_on" is false.
 */
package app.briviren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/* ======== رسالة اليوم: إشعار نصي واحد ======== */
class Msg {
  /**
   * day is compared with today() in yyyy-MM-dd form; null text or day is stored as empty, which
   * fire treats as nothing to show.
   */
  static void set(Context c, boolean on, int h, int m, String text, String day){
    c.getSharedPreferences("briviren",Context.MODE_PRIVATE).edit()
      .putBoolean("msg_on",on).putInt("msg_h",h).putInt("msg_m",m)
      .putString("msg_txt",text==null?"":text).putString("msg_day",day==null?"":day).apply();
    schedule(c);
  }
  private static PendingIntent pi(Context c){
    return PendingIntent.getBroadcast(c, 31, new Intent(c, MsgReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
  }
  static void schedule(Context c){
    AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
    SharedPreferences s=c.getSharedPreferences("briviren",Context.MODE_PRIVATE);
    PendingIntent p=pi(c);
    // When disabled, this cancels the broadcast alarm with request code 31 and returns.
    if(!s.getBoolean("msg_on",false)){ try{am.cancel(p);}catch(Exception e){} return; }
    Calendar cal=Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY,s.getInt("msg_h",20));
    cal.set(Calendar.MINUTE,s.getInt("msg_m",0));
    cal.set(Calendar.SECOND,0); cal.set(Calendar.MILLISECOND,0);
    // Unset time defaults to 20:00. A time not at least 5 s ahead moves to tomorrow, so the
    // reschedule from fire, made within the alarm's own minute, lands on the next day.
    if(cal.getTimeInMillis()<=System.currentTimeMillis()+5000) cal.add(Calendar.DAY_OF_YEAR,1);
    try{
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(),
        PendingIntent.getActivity(c,32,new Intent(c,MainActivity.class),
          PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)),p);
    }catch(Exception e){}
  }
  private static String today(){ return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date()); }
  static void fire(Context c){
    try{
      SharedPreferences s=c.getSharedPreferences("briviren",Context.MODE_PRIVATE);
      String text=s.getString("msg_txt",""); String day=s.getString("msg_day","");
      // A non-empty text whose day is earlier than today falls to the else branch and is
      // cleared; one for a later day waits for it.
      if(text.length()>0 && day.equals(today())){
        NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=26) nm.createNotificationChannel(new NotificationChannel("msg","رسالة اليوم",NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open=PendingIntent.getActivity(c,33,new Intent(c,MainActivity.class).putExtra("msg",1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,"msg"):new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle("🌟 رسالة اليوم").setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true).setContentIntent(open);
        // Same id as Milestone.show, so this replaces a pending milestone notification.
        nm.notify(9102,b.build());
      } else if(text.length()>0 && day.compareTo(today())<0){
        /* رسالة عالقة من يوم سابق → إطفاء وتنظيف */
        s.edit().putBoolean("msg_on",false).putString("msg_txt","").putString("msg_day","").apply();
      }
    }catch(Exception e){}
    // Runs even after an exception; after clearing, it cancels the alarm because msg_on is now
    // false.
    schedule(c); /* إعادة جدولة التنبيه التالي */
  }
}
