package app.briviren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts things the way Android does: alarms, broadcasts, service start commands. */
final class Host {
  static Application app() { return RuntimeEnvironment.getApplication(); }

  /** Clears the app's own static state that outlives one test, and makes every clip playable (1 s). */
  static void reset() {
    PlayService.inst = null; PlayService.busy = false; PlayService.focusPaused = false; PlayService.guard = false; PlayService.guardEnd = 0;
    HfService.inst = null; HfService.active = false; HfService.paused = false; HfService.focusPaused = false; BubbleService.inst = null;
    try {
      java.lang.reflect.Field mem = WidgetCfg.class.getDeclaredField("mem");
      mem.setAccessible(true);
      mem.set(null, null);
    } catch (Exception e) { throw new RuntimeException(e); }
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

  static AlarmManager am() { return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE); }

  /** The armed alarm whose broadcast goes to this receiver, or null. */
  static ScheduledAlarm alarm(Class<?> receiver) {
    for (ScheduledAlarm a : shadowOf(am()).getScheduledAlarms())
      if (a.operation != null && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
    return null;
  }

  /** Android delivers the alarm's broadcast. */
  static void fire(Class<?> receiver) {
    shadowOf(am()).fireAlarm(alarm(receiver));
    idle();
  }

  /** The service start commands sent since the last call, oldest first. */
  static List<Intent> started() {
    List<Intent> out = new ArrayList<>();
    for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) out.add(0, i);
    return out;
  }

  static <T extends Service> T startService(Class<T> cls, Intent i) {
    T s = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
    idle();
    return s;
  }

  static Notification note(int id) {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

  /** Saved settings whose place puts today's dhuhr adhan at the given moment (within a second). */
  static JSONObject dhuhrAt(long t) throws Exception {
    double lng = 0;
    JSONObject s = new JSONObject().put("enabled", true).put("lat", 25.0).put("method", "eg");
    JSONObject cfg = new JSONObject().put("s", s);
    for (int k = 0; k < 8; k++) {
      s.put("lng", lng);
      long best = Long.MAX_VALUE;
      for (Core.Ev e : Core.events(cfg, t - 86400_000L, t + 86400_000L))
        if ("adhan".equals(e.kind) && "dhuhr".equals(e.key) && Math.abs(e.t - t) < Math.abs(best - t)) best = e.t;
      lng += (best - t) / 240_000.0; // four minutes a degree
      if (lng > 180) lng -= 360; else if (lng < -180) lng += 360;
    }
    s.put("lng", lng);
    return cfg;
  }

  static void save(JSONObject cfg) throws Exception { Scheduler.save(app(), cfg.toString()); }

  static String get(String url) throws Exception {
    try (java.io.InputStream in = new java.net.URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
  }
}
