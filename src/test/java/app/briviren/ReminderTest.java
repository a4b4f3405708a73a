/*
 * Drives the reminder path the way Android would: settings are saved through Host.save, then
 * Scheduler.schedule, Scheduler.fire or an AlarmReceiver broadcast runs, and the test reads back
 * the service start commands Host.started collects, the armed alarms and the posted notifications.
 * Host.dhuhrAt picks a longitude that puts today's dhuhr adhan at a chosen moment, so every time
 * here is set relative to now. The tests that fire more than once remove the "fired" key between
 * fires so each fire is handled as a first one.
 */
package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * Host.reset clears the static flags PlayService and HfService keep between tests and makes
   * every clip a 1 s playable clip, which the idleFor steps below are sized to.
   */
  @Before public void setUp() { Host.reset(); }

  @Test public void dueAdhanPlaysThroughPlayServiceAndArmsTheNext() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject cfg = Host.dhuhrAt(now - 20_000).put("mute", now - 25_000); // the "pre" half a minute before stays muted
    Host.save(cfg);
    Scheduler.schedule(Host.app());
    // Host.fire finds the alarm Scheduler.schedule armed for AlarmReceiver, delivers its broadcast
    // and idles the main looper so the receiver's work is done before the asserts.
    Host.fire(AlarmReceiver.class);
    List<Intent> st = Host.started();
    // Exactly one start command, holding the adhan and its du'a in a single queue and marked
    // preempt so it replaces whatever PlayService had queued.
    assertEquals(1, st.size());
    assertEquals(Arrays.asList("adhan", "dua-adhan"), st.get(0).getStringArrayListExtra("clips"));
    assertTrue(st.get(0).getBooleanExtra("preempt", false));
    // The fire path sets PlayService.guard before the service is even started here.
    assertTrue(PlayService.guard);
    ScheduledAlarm next = Host.alarm(AlarmReceiver.class);
    // After handling the due adhan, the receiver has already armed itself for a later event.
    assertTrue(next.triggerAtTime > now);
    // the service plays the adhan, then the du'a, then stops itself and marks when that sound ended
    PlayService ps = Host.startService(PlayService.class, st.get(0));
    assertTrue(PlayService.isPlaying());
    assertTrue(Wird.audioBusy());
    // With 1 s clips, 1.5 s in, the adhan has ended and the du'a is playing; by 3 s both have
    // ended.
    Host.idleFor(1500);
    assertTrue(PlayService.isPlaying());
    Host.idleFor(1500);
    assertFalse(PlayService.isPlaying());
    assertTrue(shadowOf(ps).isStoppedBySelf());
    assertTrue(PlayService.guardEnd > 0);
  }

  /**
   * Settings with dhuhr at the given moment, the named repetition switched on, qhFrom and qhTo
   * both 0, and 1 stored for that key under "ints", the interval the everyMinute name refers to.
   */
  private static JSONObject everyMinute(String rep, long dhuhr) throws Exception {
    JSONObject cfg = Host.dhuhrAt(dhuhr);
    cfg.getJSONObject("s").put(rep, true).put("qhFrom", 0).put("qhTo", 0);
    return cfg.put("ints", new JSONObject().put(rep, 1));
  }

  @Test public void repIsHeldBackWhilePlayServicePlaysOrAfterAPrayerTime() throws Exception {
    long now = System.currentTimeMillis();
    // Dhuhr 5 minutes ago with the mute mark 4 minutes ago keeps the fire inside dhuhr's window,
    // so no repetition starts.
    Host.save(everyMinute("istg", now - 5 * 60_000L).put("mute", now - 4 * 60_000L)); // in dhuhr's window
    new AlarmReceiver().onReceive(Host.app(), new Intent());
    assertTrue(Host.started().isEmpty());
    // Removing "fired" makes the next onReceive count as a first fire again, which the last fire
    // below relies on.
    Host.app().getSharedPreferences("briviren", 0).edit().remove("fired").apply();
    Host.save(everyMinute("istg", now + 6 * 3600_000L)); // no prayer near now
    // Settings with no prayer near now leave only PlayService.busy to hold the repetition back.
    PlayService.busy = true;
    new AlarmReceiver().onReceive(Host.app(), new Intent());
    assertTrue(Host.started().isEmpty());
    PlayService.busy = false;
    Host.app().getSharedPreferences("briviren", 0).edit().remove("fired").apply();
    new AlarmReceiver().onReceive(Host.app(), new Intent()); // a first fire reaches ten minutes of reps back
    List<Intent> st = Host.started();
    assertEquals(1, st.size());
    assertEquals(new ArrayList<>(Arrays.asList("v-istg")), st.get(0).getStringArrayListExtra("clips"));
    // The default passed is true, so this holds only if the intent carries preempt=false
    // explicitly: a repetition queues behind other sound and does not cut it off.
    assertFalse(st.get(0).getBooleanExtra("preempt", true));
  }

  @Test public void refusedStartFallsBackToANotification() throws Exception {
    // an adhan while Android refuses a background start: the clips wait behind a notification tap
    long now = System.currentTimeMillis();
    Host.save(Host.dhuhrAt(now - 20_000).put("mute", now - 25_000));
    // The wrapper throws from startForegroundService as Android does for a disallowed background
    // start; Scheduler.fire returns normally and posts notification 9110 instead.
    Scheduler.fire(new android.content.ContextWrapper(Host.app()) {
      @Override public android.content.ComponentName startForegroundService(Intent i) { throw new IllegalStateException("background"); }
    });
    assertNotNull(Host.note(9110));
    // The tap's saved intent carries the same clip list, so tapping the notification plays what
    // the refused start would have played.
    Intent svc = shadowOf(Host.note(9110).contentIntent).getSavedIntent();
    assertEquals(Arrays.asList("adhan", "dua-adhan"), svc.getStringArrayListExtra("clips"));
  }

  @Test public void hfEventStartsTheAutoReaderUnlessTheCardWasTouched() throws Exception {
    // asr's voice moment ten minutes ago puts the "masaa" reader's event five minutes ago
    long now = System.currentTimeMillis();
    JSONObject cfg = Host.dhuhrAt(now);
    long asr = 0;
    // With dhuhr at now, asr minus now is the dhuhr-to-asr gap at this place.
    for (Core.Ev e : Core.events(cfg, now - 86400_000L, now + 86400_000L)) if ("adhan".equals(e.kind) && "asr".equals(e.key)) asr = e.t;
    // Moving dhuhr back by that gap plus 10 minutes puts asr 10 minutes ago; e.g. a 3 h gap puts
    // dhuhr at now − 3 h − 10 min. The mute mark 6 minutes ago lies before the reader's event 5
    // minutes ago.
    Host.save(Host.dhuhrAt(now - (asr - now) - 10 * 60_000L).put("mute", now - 6 * 60_000L));
    // A touch 20 minutes ago comes before asr's moment, so it does not count as the card being
    // opened.
    Host.app().getSharedPreferences("briviren_hf", 0).edit().putLong("touch_masaa", now - 20 * 60_000L).apply();
    Scheduler.fire(Host.app());
    List<Intent> st = Host.started();
    Intent hf = null;
    // The last HfService start wins; with none, hf stays null and the next line fails.
    for (Intent i : st) if (i.getComponent().getClassName().equals(HfService.class.getName())) hf = i;
    assertEquals("START", hf.getAction());
    assertEquals("masaa", hf.getStringExtra("scope"));
    assertTrue(hf.getBooleanExtra("auto", false));
    // the automatic session alerts first (notice and tone), then reads the cards
    Host.startService(HfService.class, hf);
    assertNotNull(Host.note(11));
    assertTrue(HfService.alerting);
    // Stepping past the alert phase turns alerting off and lets the reader count card "masaa-0"
    // once.
    Host.idleFor(1000 + 4000 + 1100);
    assertFalse(HfService.alerting);
    assertEquals(1, Hf.count(Host.app(), "masaa-0"));

    // the page opened the card after the voice moment: nothing to remind of
    Host.app().getSharedPreferences("briviren", 0).edit().remove("fired").apply();
    // An "open" touch now lies after the voice moment, so the next fire starts no HfService.
    Hf.touch(Host.app(), "masaa", "open");
    Scheduler.fire(Host.app());
    for (Intent i : Host.started()) assertFalse(i.getComponent().getClassName().equals(HfService.class.getName()));
  }

  @Test public void prayerTimesStepOneDayAcrossMonthEnds() {
    // at 50° north maghrib moves by minutes a day: a month's first day is one day's step from each neighbour
    for (java.time.LocalDate d = java.time.LocalDate.of(2024, 1, 1); d.getYear() == 2024; d = d.plusMonths(1))
      assertEquals(d.toString(), maghrib(d.plusDays(1)) - maghrib(d), maghrib(d) - maghrib(d.minusDays(1)), 0.005);
  }

  /**
   * Latitude 50, longitude 0 and third value 0 with method "eg"; index 3 of Core.calc's array is
   * what this helper takes as maghrib.
   */
  private static double maghrib(java.time.LocalDate d) { return Core.calc(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 50, 0, 0, "eg")[3]; }

  @Test public void disabledSettingsArmNothing() throws Exception {
    JSONObject cfg = Host.dhuhrAt(System.currentTimeMillis() + 3600_000L);
    Host.save(cfg);
    // Scheduling enabled settings arms AlarmReceiver; scheduling again once "enabled" is false
    // removes that alarm, so schedule disarms as well as arms.
    Scheduler.schedule(Host.app());
    assertNotNull(Host.alarm(AlarmReceiver.class));
    cfg.getJSONObject("s").put("enabled", false);
    Host.save(cfg);
    Scheduler.schedule(Host.app());
    assertNull(Host.alarm(AlarmReceiver.class));
  }

  /**
   * Boot with the fajrcall_on, msg_on and btcount_on flags in "briviren", the bubble flag in
   * IstStore's prefs and the overlay permission granted; after one idle, five receivers have
   * alarms and BtService and BubbleService have start commands.
   */
  @Test public void bootReArmsEveryAlarmAndRestartsTheCountersThatAreOn() throws Exception {
    Host.save(Host.dhuhrAt(System.currentTimeMillis() + 3600_000L));
    Host.app().getSharedPreferences("briviren", 0).edit().putBoolean("fajrcall_on", true)
        .putBoolean("msg_on", true).putBoolean("btcount_on", true).apply();
    IstStore.p(Host.app()).edit().putBoolean("bubble", true).apply();
    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    // setPackage keeps the boot broadcast to this app's own receivers.
    Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app().getPackageName()));
    Host.idle();
    for (Class<?> r : new Class<?>[]{AlarmReceiver.class, MilestoneReceiver.class, MsgReceiver.class, FajrChkReceiver.class, FajrCallReceiver.class})
      assertNotNull(r.getSimpleName(), Host.alarm(r));
    List<String> st = new ArrayList<>();
    for (Intent i : Host.started()) st.add(i.getComponent().getClassName());
    assertTrue(st.contains(BtService.class.getName()));
    assertTrue(st.contains(BubbleService.class.getName()));
  }
}
