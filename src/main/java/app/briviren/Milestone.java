/*
 * Schedules up to five daily alarms (08:00, 21:00 and up to three stored extra times). When one
 * fires, it fetches a JSON total from URL_PUB and posts at most one notification per slot per day.
 * It also plays bundled voice clips on request. schedule reads isOn and minutes for every slot and
 * arms or cancels one PendingIntent per slot; MilestoneReceiver then calls check, which tests the
 * switch, a per-slot day marker and quiet hours before the network call, and hands the sums to
 * show. Settings and markers all live in the "briviren" preferences file, which Msg also uses, while
 * curMp holds the single clip player.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/** إشعار إجمالي الذكر: وقتان ثابتان 08:00 و21:00 + حتى 3 أوقات إضافية.
 *  يفحص لحظة التنبيه فقط. */
class Milestone {
  static final String URL_PUB = "https://stats-counter.example/pub";

  private static SharedPreferences p(Context c){ return c.getSharedPreferences("briviren", Context.MODE_PRIVATE); }
  static boolean isOn(Context c){ return p(c).getBoolean("ms_on", true); }
  /**
   * Any toggle reschedules at once, so turning off cancels all five slot alarms and turning on
   * rearms them.
   */
  static void set(Context c, boolean on){ p(c).edit().putBoolean("ms_on", on).apply(); schedule(c); }

  // ── مقاطع صوتية (assets/audio/ms/ms-<band>.mp3) — تحترم وضع الصامت وعدم الإزعاج ──
  private static MediaPlayer curMp;
  static boolean voiceOn(Context c){ return p(c).getBoolean("ms_voice", true); }
  static void setVoice(Context c, boolean on){ p(c).edit().putBoolean("ms_voice", on).apply(); }
  /**
   * Returns a status word instead of throwing: "bad" for a null or malformed name, then "off",
   * "silent", "dnd", "busy", "ok", or "err" for any exception such as a missing asset.
   */
  static String play(Context c, String clip){
    if (clip == null) return "bad";
    try {
      // Only names like "ms-1000" or "ms-lo", as MsClip.name produces, pass, so the asset path is
      // always audio/ms/ followed by lowercase letters and digits.
      if (!clip.matches("ms-[a-z0-9]+")) return "bad";
      if (!voiceOn(c)) return "off"; // الصوت مفعّل افتراضياً
      AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
      if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return "silent";
      // وضع عدم الإزعاج الفعلي
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return "dnd";
      if (Wird.audioBusy()) return "busy"; // صوت آخر قيد التشغيل الآن
      // Releases any clip still playing so at most one player is held at a time.
      stop();
      AssetFileDescriptor afd = c.getAssets().openFd("audio/ms/"+clip+".mp3");
      final MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      try (afd) { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ public void onCompletion(MediaPlayer m){ try{m.release();}catch(Exception e){} if(curMp==m)curMp=null; }});
      // عند الخطأ لا تُستدعى onCompletion؛ نحرّر المشغّل هنا
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){ public boolean onError(MediaPlayer m,int w,int x){ try{m.release();}catch(Exception e){} if(curMp==m)curMp=null; return true; }});
      // prepare runs synchronously and curMp is assigned only after it returns, so a prepare
      // failure reaches the "err" return with curMp still null.
      mp.prepare(); curMp = mp; mp.start();
      return "ok";
    } catch (Exception e) { return "err"; }
  }
  /**
   * With nothing playing it only leaves curMp null; the listeners compare curMp with their own
   * player, so a finished old clip never clears a newer one.
   */
  static void stop(){ try { if (curMp != null) curMp.release(); } catch (Exception e) {} curMp = null; }

  // حتى 3 أوقات إضافية بين 08:00 و21:30 (بالدقائق)، بلا تكرار ولا الوقتين الثابتين
  static final int MAX_EXTRAS = 3;
  /**
   * Parses the comma-separated "ms_x" string and keeps, in input order, the first three valid
   * minute values. For example "600,480,abc,1300,600,700,800,900" gives [600,700,800]: 480 is
   * fixed, "abc" fails parsing and is skipped, 1300 is past 1290, the second 600 is a duplicate,
   * and 900 arrives after three are kept. An empty string yields an empty array.
   */
  static int[] extras(Context c) {
    String s = p(c).getString("ms_x", "");
    int[] tmp = new int[MAX_EXTRAS]; int n = 0;
    for (String x : s.split(",")) {
      try { int m = Integer.parseInt(x.trim());
        if (m >= 480 && m <= 1290 && n < MAX_EXTRAS) {
          boolean d = (m == 480 || m == 1260); // 08:00 و21:00 ثابتة
          for (int i = 0; i < n; i++) if (tmp[i] == m) d = true;
          if (!d) tmp[n++] = m;
        }
      } catch (Exception e) {}
    }
    int[] r = new int[n]; System.arraycopy(tmp, 0, r, 0, n); return r;
  }
  // مصدر الحقيقة لأوقات slot 0..4: صباح(480) / مساء(1260) / إضافيات
  static int minutes(Context c, int slot) {
    if (slot == 0) return 8 * 60;
    if (slot == 1) return 21 * 60;
    // Slots 2..4 map to extras in stored order. A slot past the stored count returns -1, which
    // schedule treats as disabled; with one extra, slot 3 gives -1.
    int[] xs = extras(c);
    return (slot - 2) < xs.length ? xs[slot - 2] : -1;
  }
  // التفعيل + الأوقات الإضافية معاً، مع إعادة جدولة
  static void setCfg(Context c, boolean on, String extras) {
    // The extras string is stored unvalidated; extras filters it on every read, so bad entries are
    // ignored when scheduling.
    p(c).edit().putBoolean("ms_on", on).putString("ms_x", extras == null ? "" : extras).apply();
    schedule(c);
  }

  /**
   * Each slot gets its own request code (41 to 45), so the five alarms stay distinct and updating
   * one never replaces another.
   */
  private static PendingIntent slotIntent(Context c, int s) {
    // رمز الطلب 41+slot
    return PendingIntent.getBroadcast(c, 41 + s,
        new Intent(c, MilestoneReceiver.class).putExtra("slot", s),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  /**
   * Must run after any setting change and after each alarm fires, because every slot alarm is
   * one-shot and set only for its next occurrence.
   */
  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    for (int i = 0; i < 5; i++) {
      PendingIntent pi = slotIntent(c, i);
      int mins = minutes(c, i);
      // Off, or a missing extra, cancels that slot's earlier alarm, so removing an extra time also
      // removes its pending alarm.
      if (!isOn(c) || mins < 0) { am.cancel(pi); continue; } // شريحة مُعطَّلة
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, mins / 60); cal.set(Calendar.MINUTE, mins % 60);
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
    // A time less than a minute ahead is pushed to tomorrow; rescheduling at 07:59:30 sets slot 0
    // to 08:00 the next day, which also keeps a just-fired alarm from being rearmed for the same
    // minute.
    if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60_000) cal.add(Calendar.DAY_OF_YEAR, 1);
    // setAlarmClock fires at the exact time even when the device is idle, and its show intent
    // opens MainActivity; if it throws, an inexact RTC alarm allowed while idle is set instead.
    try { am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(),
        PendingIntent.getActivity(c, 41 + i, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)), pi);
    } catch (Exception e) { try { am.setAndAllowWhileIdle(AlarmManager.RTC, cal.getTimeInMillis(), pi); } catch (Exception e2) {} }
    }
  }

  /** لا إشعار بين 10م و8ص */
  static boolean quietNow(){
    // Quiet from 22:00 through 07:59, so 21:00 and extras up to 21:30 pass, but an alarm delivered
    // after 22:00 is dropped.
    int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    return h >= 22 || h < 8;
  }
  /**
   * Unpadded year-month-day string, only ever compared for equality with the per-slot marker, so
   * it just has to be stable within a day.
   */
  static String today(){ Calendar c = Calendar.getInstance(); return c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH); }

  static void check(Context c, int slot) {
    try {
      if (!isOn(c)) return;
      // Each slot has its own marker key ("ms_d0".."ms_d4"), so morning and evening can both
      // notify on the same day.
      SharedPreferences s = p(c); String dayKey = "ms_d"+slot;
      if (today().equals(s.getString(dayKey, ""))) return; // إشعار هذه الشريحة أُرسل اليوم
      // Checked before any network call; a skipped slot writes no marker.
      if (quietNow()) return; // وقت النوم — لا إشعار (ولا يُحسب كمُرسَل)

      HttpURLConnection conn = (HttpURLConnection) new URL(URL_PUB).openConnection();
      conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
      conn.setRequestProperty("Accept", "application/json");
      // A non-200 status, like any exception below, returns without writing the marker or ms_last.
      if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
      StringBuilder sb = new StringBuilder();
      // Stops appending once at least 20000 characters are held; the last line read may push the
      // buffer past that limit.
      try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        for (String ln; (ln = r.readLine()) != null && sb.length() < 20000; ) sb.append(ln);
      }
      JSONObject cats = new JSONObject(sb.toString()).getJSONObject("cats");
      long t = 0, d = 0;
      // Sums "t" and "d" over the four categories and skips absent ones; morning t=100,d=5 plus
      // tasbih t=50 gives t=150, d=5.
      for (String k : new String[]{"morning","evening","other","tasbih"}) { JSONObject cat = cats.optJSONObject(k); if (cat != null) { t += cat.optLong("t",0); d += cat.optLong("d",0); } }
      // ms_last is shared by all slots, so a total unchanged since any earlier notification shows
      // nothing and leaves this slot unmarked.
      if (t <= 0 || t == s.getLong("ms_last", -1)) return;
      // Both values are saved before show, so a failure inside show still counts the slot as sent
      // today.
      s.edit().putLong("ms_last", t).putString(dayKey, today()).apply();
      show(c, t, d, slot);
    } catch (Exception e) {}
  }

  static void show(Context c, long total, long todayTotal, int slot) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
        // Creating a channel that already exists does not reset the user's settings for it, so
        // both are created on every call.
        nm.createNotificationChannel(new NotificationChannel("ms_snd", "تشجيع (إجمالي الذكر)", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("ms_enc", "تشجيع (صامت أثناء الصوت)", NotificationManager.IMPORTANCE_LOW));
      }
      // Carries the clip name for this total, e.g. 1234 gives "ms-1000", a name play accepts.
      PendingIntent open = PendingIntent.getActivity(c, 32, new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("ms_clip", MsClip.name(total)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // قناة صامتة إن كان صوت آخر يعمل
      Notification.Builder b = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(c, Wird.audioBusy() ? "ms_enc" : "ms_snd")
          : new Notification.Builder(c);
      // Counts are formatted with the Arabic (Egypt) locale.
      NumberFormat nf = NumberFormat.getInstance(new Locale("ar", "EG"));
      String msg = "الناس قالت " + nf.format(total) + " ذكر في التطبيق لحد دلوقتي"
          + (todayTotal > 0 ? "، منهم " + nf.format(todayTotal) + " النهارده" : "") + ". تقبّل الله من الجميع.";
      // Slot 0 and slot 1 get their own titles; every extra slot shares the generic one.
      String title = slot == 0 ? "🤍 صباح الخير، إجمالي الذكر" : slot == 1 ? "🤍 إجمالي الذكر اليوم" : "🤍 إجمالي الذكر";
      b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
        .setContentText(msg).setContentIntent(open).setAutoCancel(true);
      // Id 9102 is also used by Msg.fire, so each new notification from either one replaces the
      // previous one.
      nm.notify(9102, b.build());
    } catch (Exception e) {}
  }
}
