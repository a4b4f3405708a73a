/*
 * Checks the audio clips against the files server at most once a day: AudioSync.refresh runs when
 * the last good check is more than a day old. The Runnable always runs, at once when no check is
 * due, since AlarmReceiver keeps its broadcast open until then.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;

class UpdateCheck {
  static final long DAY = 24L * 3600_000L;

  static void maybe(Context c, final Runnable done) {
    final SharedPreferences p = c.getSharedPreferences("briviren", Context.MODE_PRIVATE);
    if (System.currentTimeMillis() - p.getLong("upd_at", 0) <= DAY) { done.run(); return; }
    AudioSync.refresh(c, new AudioSync.Done() { @Override public void done(int ok) {
      // -1: the server was not reached, so the next alarm tries again
      if (ok != -1) p.edit().putLong("upd_at", System.currentTimeMillis()).apply();
      done.run();
    }});
  }
}
