/*
 * Handles a counter tap: it adds 1 to the stored counts, queues the same delta through Sender,
 * vibrates briefly and redraws every counter view before flushing. opened() queues a single
 * "ist_open" event per calendar day.
 */
package app.briviren;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

class Ist {
    static void tap(Context ctx) {
        IstStore.add(ctx, 1);
        Sender.pend(ctx, "ist_taps", 1);
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // An 18 ms one-shot vibration; a missing vibrator or any exception is ignored, so the
            // tap still counts.
            if (v != null) v.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {}
        refresh(ctx);
        Sender.flush(ctx, false);
    }
    static void refresh(Context ctx) {
        CounterNotif.update(ctx);
        CounterWidget.refresh(ctx);
        if (BubbleService.inst != null) BubbleService.inst.redraw();
    }
    static void opened(Context ctx) {
        String day = IstStore.today();
        // The stored "open_day" key is compared with today's key, so only the first open of each
        // day is queued.
        if (!day.equals(IstStore.p(ctx).getString("open_day", ""))) {
            IstStore.p(ctx).edit().putString("open_day", day).apply();
            Sender.pend(ctx, "ist_open", 1);
            Sender.flush(ctx, false);
        }
    }
}
