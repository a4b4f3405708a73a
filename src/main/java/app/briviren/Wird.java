/*
 * The recurring adhkar: their events come from Core.events and Scheduler arms them, so schedule
 * hands on to it. audioBusy tells whether another sound of this app is playing now.
 */
package app.briviren;

import android.content.Context;

class Wird {
  static void schedule(Context c) { Scheduler.schedule(c); }

  static boolean audioBusy() { return PlayService.isPlaying() || (HfService.active && !HfService.paused); }
}
