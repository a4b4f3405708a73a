package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PlayService's queue rules: preempt, audio focus, the prepare watchdog, stopNow; and Voice's file rule. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.briviren") // the watchdogs read System.currentTimeMillis: the looper's clock here
public class PlaybackTest {
  @Before public void setUp() { Host.reset(); }

  static Intent play(boolean preempt, String... clips) {
    return new Intent(Host.app(), PlayService.class).putStringArrayListExtra("clips", new ArrayList<>(Arrays.asList(clips)))
        .putExtra("preempt", preempt);
  }

  @Test public void preemptReplacesTheQueueWhileOthersWaitTheirTurn() {
    PlayService s = Host.startService(PlayService.class, play(false, "v-tsb", "v-tmd"));
    s.onStartCommand(play(false, "v-kbr"), 0, 2);
    Host.idleFor(2500);
    assertTrue(PlayService.isPlaying()); // the third clip of the queue
    s.onStartCommand(play(true, "adhan"), 0, 3);
    Host.idleFor(1100);
    assertFalse(PlayService.isPlaying());
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void focusLossPausesAndItsReturnResumesButALossForGoodEndsTheQueue() {
    PlayService s = Host.startService(PlayService.class, play(false, "v-tsb"));
    AudioManager am = Host.app().getSystemService(AudioManager.class);
    AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(PlayService.isPlaying());
    s.onStartCommand(play(false, "v-tmd"), 0, 2); // a reminder during the call waits behind the paused clip
    assertFalse(PlayService.isPlaying());
    Host.idleFor(20_000); // paused: no watchdog skips the clip
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(PlayService.isPlaying());
    Host.idleFor(1100);
    assertTrue(PlayService.isPlaying()); // the reminder that waited
    Host.idleFor(1100);
    assertFalse(PlayService.isPlaying());

    PlayService t = Host.startService(PlayService.class, play(false, "v-tsb", "v-tmd"));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another app takes the sound for good
    assertFalse(PlayService.isPlaying());
    assertTrue(shadowOf(t).isStoppedBySelf());
  }

  @Test public void watchdogsSkipAClipThatNeverPreparesOrStalls() throws Exception {
    File log = new File(Host.app().getFilesDir(), "diag.log");
    java.nio.file.Files.write(log.toPath(), new byte[200_001]); // past its limit: the next line starts it over
    java.util.Map<Object, ShadowMediaPlayer.MediaInfo> infos = new java.util.HashMap<>();
    ShadowMediaPlayer.setMediaInfoProvider(ds -> infos.computeIfAbsent(ds, d -> {
      if (infos.isEmpty()) return new ShadowMediaPlayer.MediaInfo(1000, -1); // never prepares
      if (infos.size() > 1) return new ShadowMediaPlayer.MediaInfo(1000, 0);
      ShadowMediaPlayer.MediaInfo stall = new ShadowMediaPlayer.MediaInfo(60_000, 0);
      stall.scheduleBufferUnderrunAtOffset(2000, 60_000); // stuck at 2 s
      return stall;
    }));
    PlayService s = Host.startService(PlayService.class, play(false, "v-tsb", "v-tmd", "no-such-clip", "v-kbr"));
    Host.idleFor(15_000);
    assertTrue(PlayService.isPlaying());
    Host.idleFor(1_000); // the prepare timeout, 16 s after preparing began: the stalling clip
    Host.idleFor(15_000);
    assertTrue(PlayService.isPlaying());
    Host.idleFor(1_000); // its position stood still for three 4 s ticks: the missing clip, then the last
    Host.idleFor(1_100);
    assertFalse(PlayService.isPlaying());
    assertTrue(shadowOf(s).isStoppedBySelf());
    String diag = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(diag.contains(" prepare timeout, skipping clip\n"));
    assertTrue(diag.contains(" audio stalled at 2000ms, skipping\n"));
    assertTrue(log.length() < 1000);
  }

  @Test public void stopNowEndsTheQueue() {
    PlayService s = Host.startService(PlayService.class, play(false, "v-tsb", "v-tmd"));
    PlayService.guard = true;
    PlayService.stopNow();
    assertFalse(PlayService.isPlaying());
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertTrue(PlayService.guardEnd > 0);
  }

  @Test public void atNamesStayInsideTheAudioFolder() {
    assertEquals(new File(Host.app().getFilesDir(), "audio/x.mp3").getAbsolutePath(), Voice.playFile(Host.app(), "@x").getAbsolutePath());
    assertNull(Voice.playFile(Host.app(), "@../../shared_prefs/ist"));
  }
}
