/*
 * Runs the scheduled alarm work on each broadcast, then uses goAsync to keep the broadcast open
 * until the update check calls back.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
        Scheduler.fire(context);
        // async update check; keep the receiver alive until it reports back.
        final PendingResult pr = goAsync();
        UpdateCheck.maybe(context.getApplicationContext(), new Runnable() {
            @Override public void run() { try { pr.finish(); } catch (Exception e) {} }
        });
    }
}
