/*
 * Runs a daily check-in notification 40 minutes after Fajr. It is separate from FajrCall but reads
 * the same prayer-time events and the same "briviren" prefs file. set stores the toggle and always
 * calls schedule, which either cancels or arms one alarm clock. FajrChkReceiver calls fire, which
 * posts the notification and then schedules the following day.
 */
package app.briviren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Iterator;

/**
 * متابعة صلاة الفجر — a daily check-in: one notification ~40 minutes after the local Fajr adhan,
 * asking "هل صليت الفجر النهارده؟"; tapping it opens the app. It has its own on/off toggle.
 */
class FajrChk {

    private static final int PI_ALARM = 51;
    private static final int PI_OPEN = 52;
    private static final long AFTER_MS = 40 * 60_000L;
    private static final int NOTIF_ID = 9103;

    static boolean isOn(Context c) {
        // Defaults to on when never set, unlike the Fajr call flag, which defaults to off.
        return c.getSharedPreferences("briviren", 0).getBoolean("fajrchk_on", true);
    }

    static void set(Context c, boolean on) {
        c.getSharedPreferences("briviren", 0).edit().putBoolean("fajrchk_on", on).apply();
        // Called whatever the new value is, because schedule itself cancels when the toggle is
        // off.
        schedule(c);
    }

    private static PendingIntent alarmPi(Context c) {
        // Its request code differs from FajrCall's alarm code, so the two alarms never replace
        // each other.
        return PendingIntent.getBroadcast(c, PI_ALARM, new Intent(c, FajrChkReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openPi(Context c) {
        return PendingIntent.getActivity(c, PI_OPEN, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Next fire = the next Fajr adhan + AFTER_MS that is still more than a minute ahead,
     *  from the same prayer-time events the adhan engine uses. */
    private static long next(Context c) {
        long now = System.currentTimeMillis();
        try {
            Iterator<Core.Ev> it = Core.events(Scheduler.cfg(c), now - 3L * 3600000L, now + 30L * 3600000L).iterator();
            long best = 0;
            while (it.hasNext()) {
                Core.Ev e = it.next();
                if (!"adhan".equals(e.kind) || !"fajr".equals(e.key)) continue;
                // Example: a Fajr adhan at 04:30 gives a fire time of 05:10.
                long t = e.t + AFTER_MS;
                // The one-minute margin stops fire from picking the same moment again: at 05:10,
                // today's 05:10 is not ahead, so tomorrow's is taken.
                if (t > now + 60_000L && (best == 0 || t < best)) best = t;
            }
            if (best > 0) return best;
        } catch (Exception ignored) { }
        // Fallback: 06:00 today (or tomorrow) so the device never drifts unscheduled.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 6); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // Moves the fallback to tomorrow when 06:00 today is past or within a minute of now.
        if (cal.getTimeInMillis() <= now + 60_000L) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmPi(c);
        if (!isOn(c)) { try { am.cancel(pi); } catch (Exception ignored) { } return; }
        try {
            // Unlike FajrCall there is no second try; if setAlarmClock throws, nothing is armed
            // until schedule runs again.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(next(c), openPi(c)), pi);
        } catch (Exception ignored) { }
    }

    /** Called by FajrChkReceiver. Show the one check-in notification, then chain the next one. */
    static void fire(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // This channel uses a lower importance than FajrCall's high-importance fallback
            // channel.
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel("fajrchk", "متابعة صلاة الفجر",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, "fajrchk");
            else b = new Notification.Builder(c);
            b.setSmallIcon(R.drawable.ic_stat)
             .setContentTitle("🌅 الفجر")
             .setContentText("هل صليت الفجر النهارده؟ سجّلها في التطبيق.")
             .setContentIntent(openPi(c))
             .setAutoCancel(true);
            // NOTIF_ID differs from FajrCall's id, so the two notifications never replace each
            // other.
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) { }
        schedule(c); // always chain the next one, even if the notification failed
    }
}
