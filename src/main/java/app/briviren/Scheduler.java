/*
 * Keeps the saved settings ({"s":{...},"ints":{...},"mute":ms}) in the "briviren" preferences and
 * drives the adhan and adhkar reminders from them. schedule arms one alarm clock to AlarmReceiver
 * at the next event Core.events gives; fire handles every event that fell due since the last fire,
 * then arms the next one.
 */
package app.briviren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class Scheduler {
  /** Events are looked for this far ahead; the prayer events of Core.events reach three days. */
  static final long AHEAD = 2L * 24 * 3600_000L;
  /** A fire never reaches further back than this, so a late alarm doesn't replay a whole day. */
  static final long LATE = 10 * 60_000L;

  static SharedPreferences p(Context c) { return c.getSharedPreferences("briviren", Context.MODE_PRIVATE); }

  /** The saved settings object; empty when none is saved, never null. */
  static JSONObject cfg(Context c) {
    try { return new JSONObject(p(c).getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); }
  }

  /** The settings' "s" block, where the place and method are; empty when none is saved. */
  static JSONObject s(Context c) {
    JSONObject s = cfg(c).optJSONObject("s");
    return s == null ? new JSONObject() : s;
  }

  static void save(Context c, String json) throws org.json.JSONException {
    p(c).edit().putString("cfg", new JSONObject(json).toString()).apply();
  }

  private static PendingIntent pi(Context c) {
    return PendingIntent.getBroadcast(c, 70, new Intent(c, AlarmReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    long now = System.currentTimeMillis();
    List<Core.Ev> ev = Core.events(cfg(c), now, now + AHEAD);
    if (ev.isEmpty()) { am.cancel(pi(c)); return; }
    try {
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(ev.get(0).t,
          PendingIntent.getActivity(c, 71, new Intent(c, MainActivity.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)), pi(c));
    } catch (Exception e) { Diag.log(c, "alarm failed: " + e); }
  }

  static void fire(Context c) {
    long now = System.currentTimeMillis();
    long from = Math.max(p(c).getLong("fired", 0), now - LATE);
    p(c).edit().putLong("fired", now).apply();
    JSONObject cfg = cfg(c);
    int mode = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).getMode();
    boolean call = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    boolean sounded = false, repped = false;
    for (Core.Ev e : Core.events(cfg, from, now)) {
      if ("hf".equals(e.kind)) {
        // the reader was opened after the voice moment: nothing to remind of
        if (Hf.touched(c, e.key) < e.base) HfService.send(c, "START", e.key, -1, true);
      } else if ("rep".equals(e.kind)) {
        if (Core.suppressReps(sounded || repped || PlayService.isPlaying(), call, HfService.active, now, PlayService.guardEnd)
            || Core.windowEnd(cfg, now) > 0) continue;
        play(c, e, false);
        repped = true;
      } else {
        // the first sound of this fire takes over; the others of the same moment queue behind it
        PlayService.guard = true;
        play(c, e, !sounded);
        sounded = true;
      }
    }
    schedule(c);
  }

  private static void play(Context c, Core.Ev e, boolean preempt) {
    ArrayList<String> clips = new ArrayList<>();
    clips.add(e.clip);
    if ("adhan".equals(e.kind)) clips.add("dua-adhan");
    Intent i = new Intent(c, PlayService.class).putStringArrayListExtra("clips", clips)
        .putExtra("title", e.title).putExtra("text", e.text).putExtra("preempt", preempt);
    try { c.startForegroundService(i); }
    catch (Exception ex) { Notif.playFallback(c, e.title, e.text, clips); }
  }
}
