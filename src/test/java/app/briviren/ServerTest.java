/*
 * Runs the app's network paths against a StandIn server on port 443 that serves clips from a
 * temporary audio folder and a temporary widget.json, both new for each test. waitFor alternates
 * looper idles with 20 ms sleeps until a condition holds, for work that does not finish within one
 * looper step. localHour moves the default time zone so the local hour is the one a test needs,
 * and down restores the zone captured when the test object was built.
 */
package app.briviren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StandIn;

/**
 * TextCanvas records each drawn text, so the widget test can read what the rendered bitmap shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextCanvas.class)
public class ServerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File served, widgetJson;
  StandIn server;
  final TimeZone zone = TimeZone.getDefault();

  @Before public void up() throws Exception {
    Host.reset();
    served = tmp.newFolder("audio");
    widgetJson = tmp.newFile("widget.json");
    server = new StandIn(served, widgetJson).start(443);
  }

  @After public void down() { server.stop(); TimeZone.setDefault(zone); }

  static void waitFor(BooleanSupplier done) throws Exception {
    // Each round first checks the condition, then fails with "timed out" once 15 s of real time
    // have passed, then idles and sleeps 20 ms.
    for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Host.idle();
    }
  }

  @Test public void alarmUpdatesTheClipsAndKeepsTheUnchangedOnes() throws Exception {
    byte[] tone = Files.readAllBytes(new File("src/main/assets/audio/adhan.mp3").toPath());
    Files.write(new File(served, "adhan.mp3").toPath(), tone);
    // With no "upd_at" saved yet, the first broadcast runs the update check, which copies both
    // served clips byte for byte.
    Files.write(new File(served, "sabah-1.mp3").toPath(), tone); // a clip of one of hf.json's cards
    SharedPreferences p = Host.app().getSharedPreferences("briviren", 0);
    Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
    waitFor(() -> p.getLong("upd_at", 0) > 0);
    File adhan = new File(Host.app().getFilesDir(), "audio/adhan.mp3");
    assertArrayEquals(tone, Files.readAllBytes(adhan.toPath()));
    assertArrayEquals(tone, Files.readAllBytes(new File(Host.app().getFilesDir(), "audio/sabah-1.mp3").toPath()));

    // no check is due within the day
    Files.write(new File(served, "v-istg.mp3").toPath(), tone);
    Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
    Host.idle();
    // A second broadcast on the same day runs no check, so a clip served only now is not fetched.
    assertTrue(!new File(Host.app().getFilesDir(), "audio/v-istg.mp3").exists());

    // a day later: the unchanged clip answers 304 and stays as it is, the new one comes
    adhan.setLastModified(1_000_000L);
    // Putting the last check DAY plus one second back makes the next broadcast due for a check.
    p.edit().putLong("upd_at", System.currentTimeMillis() - UpdateCheck.DAY - 1000).apply();
    long before = p.getLong("upd_at", 0);
    Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
    waitFor(() -> p.getLong("upd_at", 0) > before);
    assertEquals(1_000_000L, adhan.lastModified());
    assertTrue(new File(Host.app().getFilesDir(), "audio/v-istg.mp3").exists());
  }

  @Test public void widgetUpdateFetchesTheChangedConfigAndRendersWithIt() throws Exception {
    Files.write(widgetJson.toPath(), "{\"phrases\":[\"سبحان الله وبحمده\"]}".getBytes("UTF-8"));
    int id = shadowOf(WidgetTest.m()).createWidget(WidgetProvider.class, R.layout.briviren_widget_face);
    WidgetTest.update(WidgetProvider.class, id);
    // The widget's render waits on the fetched config; once the phrase is drawn, the fetched JSON
    // is also stored under WidgetCfg.PREFS.
    waitFor(() -> TextCanvas.drawn.contains("سبحان الله وبحمده"));
    assertTrue(Host.app().getSharedPreferences(WidgetCfg.PREFS, 0).getString("json", "").contains("سبحان الله وبحمده"));
  }

  static void localHour(int h) {
    // The offset that makes the local hour h right now; e.g. UTC 20 with h 12 gives −8, UTC 3 with
    // h 23 gives 20, moved to −4.
    int off = h - java.time.LocalTime.now(ZoneOffset.UTC).getHour();
    // Wrapping keeps the offset between −12 and +14 hours, the range of real zone offsets.
    if (off > 14) off -= 24; else if (off < -12) off += 24;
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(off)));
  }

  /**
   * Two taps, then Sender.flush with true, give the total of two and today's two that the slot
   * notification reports.
   */
  static void twoTaps() {
    Ist.tap(Host.app());
    Ist.tap(Host.app());
    Sender.flush(Host.app(), true);
  }

  @Test public void slotAlarmPostsTheTotalsAndItsTapPlaysTheClip() throws Exception {
    localHour(12);
    twoTaps();
    // At local noon, Milestone.schedule arms MilestoneReceiver; firing it posts notification 9102
    // with the counts written in Egyptian Arabic digits.
    Milestone.schedule(Host.app());
    Host.fire(MilestoneReceiver.class);
    waitFor(() -> Host.note(9102) != null);
    Notification n = Host.note(9102);
    NumberFormat nf = NumberFormat.getInstance(new Locale("ar", "EG"));
    assertTrue(Host.text(n).contains(nf.format(2) + " ذكر"));
    assertTrue(Host.text(n).contains("منهم " + nf.format(2) + " النهارده"));

    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Every media player created from here on is recorded, so the last one is the one the opened
    // page started.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("ms-lo", open.getStringExtra("ms_clip"));
    Robolectric.buildActivity(MainActivity.class, open).setup();
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
  }

  @Test public void noTotalsAtNightNorWhenTheTotalHasNotMoved() throws Exception {
    twoTaps();
    localHour(23);
    // At 23:00 no notification is posted, and the noon check after it still posts, so the night
    // check did not use up the slot.
    Milestone.check(Host.app(), 0);
    assertNull(Host.note(9102));
    localHour(12);
    Milestone.check(Host.app(), 0); // the night didn't use up the slot
    assertTrue(Host.note(9102) != null);
    Host.app().getSystemService(android.app.NotificationManager.class).cancelAll();
    // The same totals checked again with 1 as the second argument post nothing.
    Milestone.check(Host.app(), 1);
    assertNull(Host.note(9102));
  }
}
