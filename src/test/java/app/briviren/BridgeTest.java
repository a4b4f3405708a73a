/*
 * Drives the page's calls through the very Bridge that MainActivity registered on its WebView,
 * then lets the Robolectric looper, alarms and services run to check what the app did. The static
 * state of HfService, IstStore and the preferences carries across calls, so each test first resets
 * the Host and opens a fresh activity. Started services are not run by themselves: a test takes
 * the intents from Host.started and feeds them to the service by hand, so the order of those
 * deliveries is part of what is checked.
 */
package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.telecom.TelecomManager;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The page's calls, through the object MainActivity registered on its WebView, then as Android goes on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  MainActivity activity;
  Bridge page;

  /**
   * The package's own launch intent has no "u" extra, so the page loads WidgetProvider.APP_URL;
   * the Bridge is taken back from the WebView's shadow under "Android", the name the page reaches
   * it by.
   */
  @Before public void open() {
    Host.reset();
    Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    page = (Bridge) shadowOf(activity.web).getJavascriptInterface("Android");
  }

  @Test public void savingSettingsArmsTheReminders() throws Exception {
    // Scheduler.schedule arms its alarm at ev.get(0).t of Core.events over now to now + AHEAD, so
    // recomputing that first event over the same window must give the alarm's trigger time
    // exactly.
    JSONObject cfg = Host.dhuhrAt(System.currentTimeMillis() + 3600_000L);
    page.saveSettings(cfg.toString());
    assertEquals(cfg.toString(), Scheduler.cfg(Host.app()).toString());
    long first = Core.events(cfg, System.currentTimeMillis(), System.currentTimeMillis() + Scheduler.AHEAD).get(0).t;
    assertEquals(first, Host.alarm(AlarmReceiver.class).triggerAtTime);
    // dayTimes returns "null" when Core.dayTimes has nothing for the saved "s" block, so an array
    // here shows the saved place and method reached it.
    assertTrue(page.dayTimes(System.currentTimeMillis()).startsWith("["));
  }

  @Test public void readerPlaysTheScopesCardsAndCountsEach() throws Exception {
    page.hf("START", "sabah", -1);
    List<Intent> st = Host.started();
    // The last started intent is the START that Bridge.hf sent; starting the service with it runs
    // onStartCommand.
    HfService s = Host.startService(HfService.class, st.get(st.size() - 1));
    assertTrue(new JSONObject(page.hfState()).getBoolean("active"));
    assertEquals("sabah", new JSONObject(page.hfState()).getString("scope"));
    // The clock moves in fixed steps: 1100 ms covers one play of card 0, then 2500 ms for the gap
    // and another 1100 ms for card 1.
    Host.idleFor(1100); // card 0 ("n":1) played once
    assertEquals(1, new JSONObject(page.hfCounts()).getInt("sabah-0"));
    Host.idleFor(2500 + 1100); // the gap, then card 1 once
    assertEquals(1, Hf.count(Host.app(), "sabah-1"));
    assertEquals(1, new JSONObject(page.hfState()).getInt("idx"));

    // a call pauses it for audio focus; the user resumes, then pauses, and focus coming back keeps that pause
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(Host.app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    // The focus change only sends an intent to the service, so it takes effect once deliver hands
    // it over.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    deliver(s);
    assertTrue(HfService.paused);
    send(s, "RESUME");
    assertFalse(HfService.paused);
    send(s, "PAUSE");
    // A pause made by the user must outlast a focus gain; only a pause that came from the focus
    // loss is undone by it.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    deliver(s);
    assertTrue(HfService.paused);
    // The service holds its wake lock only while it plays, so the lock is released during this
    // pause and taken again when NEXT plays on.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // skip ahead from the pause: it plays on, holding the wake lock; step back (which clears that card's count), stop
    send(s, "NEXT");
    assertEquals(2, HfService.idx);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    send(s, "PREV");
    assertEquals(1, HfService.idx);
    assertEquals(0, Hf.count(Host.app(), "sabah-1"));

    // the page's ticks merge only upward, and only today's
    String today = Hf.today();
    // With merge on, a count only rises: "sabah-0" at 0 leaves the 1 that was already played, and
    // "sabah-1" at 3 replaces 1; an entry dated other than Hf.today is dropped whole.
    page.hfFromPage("{\"date\":\"" + today + "\",\"counts\":{\"sabah-0\":0,\"sabah-1\":3}}", true);
    page.hfFromPage("{\"date\":\"2000-01-01\",\"counts\":{\"masaa-0\":5}}", true);
    JSONObject counts = new JSONObject(page.hfCounts());
    assertEquals(1, counts.getInt("sabah-0"));
    assertEquals(3, counts.getInt("sabah-1"));
    assertFalse(counts.has("masaa-0"));

    send(s, "STOP");
    assertFalse(HfService.active);
    assertTrue(shadowOf(s).isStoppedBySelf());

    // a start for a scope with no cards still goes foreground, as Android demands, before it stops
    HfService none = Host.startService(HfService.class, new Intent(Host.app(), HfService.class).setAction("START").putExtra("scope", "none"));
    // Notification id 10 shows startForeground ran before stopSelf, which a service started with
    // startForegroundService needs even when it has nothing to play.
    assertEquals(10, shadowOf(none).getLastForegroundNotificationId());
    assertTrue(shadowOf(none).isStoppedBySelf());
  }

  private void send(HfService s, String action) {
    // A null scope and a from of -1 suit every action but START; the service acts on the running
    // session.
    page.hf(action, null, -1);
    deliver(s);
  }

  /**
   * Each intent in Host.started goes to onStartCommand, in place of Android's delivery, with start
   * id 2.
   */
  private static void deliver(HfService s) { for (Intent i : Host.started()) s.onStartCommand(i, 0, 2); }

  /**
   * A date add days from today in the device's zone, written yyyy-MM-dd with US digits, the form
   * Msg.set is given its day in.
   */
  static String day(int add) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, add);
    return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
  }

  @Test public void dailyMessageOfTodayIsPostedAndShown() {
    page.msg(true, 20, 0, "خلّي بالك من صلاتك", day(0));
    // Host.fire runs the receiver whatever the time, so the 20:00 set here doesn't matter; the
    // date of the message alone decides whether it is posted.
    Host.fire(MsgReceiver.class);
    Notification n = Host.note(9102);
    assertEquals("خلّي بالك من صلاتك", Host.text(n));
    assertNotNull(Host.alarm(MsgReceiver.class)); // tomorrow's
    // Opening the notice's content intent runs MainActivity.handle, which shows the text saved
    // under "msg_txt" once the intent has a "msg" extra.
    Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
    assertEquals("خلّي بالك من صلاتك", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void dailyMessageOfALaterDayWaitsAndOneLeftFromAnEarlierDayIsSwitchedOff() {
    // A message for tomorrow stays on and keeps its alarm; one for yesterday can never come due,
    // so it is switched off and its alarm is cancelled.
    page.msg(true, 20, 0, "رسالة بكرة", day(1));
    Host.fire(MsgReceiver.class);
    assertNull(Host.note(9102));
    assertTrue(Host.app().getSharedPreferences("briviren", 0).getBoolean("msg_on", false));
    assertNotNull(Host.alarm(MsgReceiver.class));

    page.msg(true, 20, 0, "رسالة امبارح", day(-1));
    Host.fire(MsgReceiver.class);
    assertNull(Host.note(9102));
    assertFalse(Host.app().getSharedPreferences("briviren", 0).getBoolean("msg_on", true));
    assertNull(Host.alarm(MsgReceiver.class));
  }

  @Test public void fajrCheckInAlarmPostsItsNotice() {
    page.fajrChk(true);
    Host.fire(FajrChkReceiver.class);
    assertNotNull(Host.note(9103));
    assertNotNull(Host.alarm(FajrChkReceiver.class));
  }

  @Test public void fajrCallPlacesTheCallOrPostsTheNotice() throws Exception {
    // Bridge.fajrCall asks for CALL_PHONE when FajrCall.perm is false; the number's spaces are
    // gone in the "tel:01001234567" dialled below.
    page.fajrCall(true, "0100 123 4567");
    assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
    assertTrue(new JSONObject(page.fajrCallState()).getBoolean("perm"));
    Host.fire(FajrCallReceiver.class);
    TelecomManager tm = Host.app().getSystemService(TelecomManager.class);
    assertEquals("tel:01001234567", shadowOf(tm).getOnlyOutgoingCall().address.toString());
    assertNull(Host.note(FajrCall.NID));

    // With no number the receiver posts the notice, with no actions, in place of a call; the one
    // outgoing call is still the first.
    page.fajrCall(true, "");
    Host.fire(FajrCallReceiver.class);
    Notification n = Host.note(FajrCall.NID);
    assertEquals("مكالمة الفجر", n.extras.getString(Notification.EXTRA_TITLE));
    assertNull(n.actions);
    assertEquals(1, shadowOf(tm).getAllOutgoingCalls().size());
  }

  @Test public void bluetoothCounterOnStartsItsServiceAndAsksForThePermission() {
    page.bt(true);
    // Bridge.bt asks for BLUETOOTH_SCAN first only when SDK_INT is 31 or more; below that it asks
    // for ACCESS_FINE_LOCATION.
    assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(BtCount.on(Host.app()));
    assertEquals(BtService.class.getName(), Host.started().get(0).getComponent().getClassName());
    page.bt(false);
    assertFalse(BtCount.on(Host.app()));
  }

  @Test public void bubbleWithoutTheOverlayPermissionOpensItsSetting() {
    page.bubble(true);
    assertFalse(IstStore.bubble(Host.app()));
    // Without the overlay permission, bubble only opens the overlay permission setting and
    // returns, so the "bubble" preference stays false and no service starts.
    assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    page.bubble(true);
    assertTrue(IstStore.bubble(Host.app()));
    // The first call started nothing, so index 0 is the start made by the second call.
    assertEquals(BubbleService.class.getName(), Host.started().get(0).getComponent().getClassName());
  }
}
