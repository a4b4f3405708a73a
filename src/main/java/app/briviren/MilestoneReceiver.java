/*
 * Runs when a slot alarm fires: goAsync keeps the broadcast open while a background thread runs
 * Milestone.check, and the finally block always reschedules all slots and calls finish, even if
 * check throws. A missing slot extra counts as slot 0.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** منبّه أوقات الإجمالي → فحص وإشعار في خيط خلفي ثم إعادة الجدولة. */
public class MilestoneReceiver extends BroadcastReceiver {
  @Override public void onReceive(final Context c, Intent i) {
    // goAsync لإبقاء المستقبِل حياً أثناء طلب الشبكة
    final PendingResult pr = goAsync();
    final int slot = i != null ? i.getIntExtra("slot", 0) : 0;
    new Thread(new Runnable() { public void run() {
      try { Milestone.check(c, slot); } finally { try { Milestone.schedule(c); } catch (Exception ignore) {} pr.finish(); }
    }}).start();
  }
}
