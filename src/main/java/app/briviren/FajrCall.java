/*
 * Keeps one self-rearming alarm clock for the next Fajr adhan. When it fires, it tries to phone
 * the saved number and falls back to a notification if it can't. The on flag and the cleaned
 * number live in the shared "briviren" prefs. set writes them and then schedules or cancels, and
 * schedule takes its time from next and registers alarmPi. FajrCallReceiver calls fire, which
 * reschedules before anything else so the daily chain never breaks. Every failure step ends in
 * say, which posts a notification under one fixed id.
 */
package app.briviren;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * مكالمة الفجر — the app SCHEDULES a system alarm clock for the next Fajr adhan, and when it fires it
 * PLACES a phone call to the number the user saved. If it can't (no valid number / no permission /
 * airplane mode / the call attempts fail) it FALLS BACK to a notification, with a one-tap "call now"
 * action whenever a number is known.
 */
class FajrCall {

    /**
     * Notification channel id that say creates and posts to on API 26 and later.
     */
    static final String CH = "fajrcall";
    static final int NID = 9104;
    static final int RQ = 61;        // the alarm itself
    static final int RQ_OPEN = 62;   // "open the app" when the user taps the alarm page

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("briviren", Context.MODE_PRIVATE);
    }

    static boolean on(Context c) { return sp(c).getBoolean("fajrcall_on", false); }
    /**
     * Empty string when nothing was saved, which valid rejects because it has no digits.
     */
    static String num(Context c) { return sp(c).getString("fajrcall_num", ""); }

    static void set(Context c, boolean on, String raw) {
        // The number is cleaned before saving, so num always returns the normalised form;
        // scheduling comes after the write so schedule reads the new on flag.
        sp(c).edit().putBoolean("fajrcall_on", on).putString("fajrcall_num", clean(raw)).apply();
        if (on) schedule(c); else cancel(c);
    }

    /** Keep digits and a single leading '+'; normalise 00-prefixed international forms. */
    static String clean(String raw) {
        if (raw == null) return "";
        // Keeps only ASCII digits, plus a '+' only while nothing has been appended yet; every
        // other character is dropped. Example: "00 20 100-123-4567" becomes "00201001234567", then
        // the 00 rule turns it into "+201001234567".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') b.append(ch);
            else if (ch == '+' && b.length() == 0) b.append(ch);
        }
        String s = b.toString();
        if (s.startsWith("00")) s = "+" + s.substring(2);
        return s;
    }

    /** 8–15 digits = a dialable number (E.164 upper bound). */
    static boolean valid(String n) {
        int d = 0;
        // Only digits are counted, so a leading '+' does not count toward the 8–15 range, and an
        // empty string has 0 digits and fails.
        for (int i = 0; i < n.length(); i++) if (Character.isDigit(n.charAt(i))) d++;
        return d >= 8 && d <= 15;
    }

    static boolean perm(Context c) {
        try {
            // Any exception from the check is treated as not granted.
            return c.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    static boolean airplane(Context c) {
        try {
            // A missing setting reads as 0, which means not in airplane mode, and any exception
            // also gives false.
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } catch (Exception e) { return false; }
    }

    /** Next Fajr-adhan time from the prayer-time events (3 h back to 30 h ahead). Returns epoch millis. */
    static long next(Context c) {
        long now = System.currentTimeMillis();
        try {
            // The window reaches 30 h ahead, so at least the following day's Fajr is always among
            // the events whatever the time now.
            Iterator<Core.Ev> it = Core.events(Scheduler.cfg(c), now - 3L * 3600000L, now + 30L * 3600000L).iterator();
            long best = 0;
            while (it.hasNext()) {
                Core.Ev e = it.next();
                if (!"adhan".equals(e.kind) || !"fajr".equals(e.key)) continue;
                // Keeps the earliest Fajr adhan more than 5 s in the future. When fire reschedules
                // at the adhan moment itself, that event is not past the margin, so the next day's
                // is chosen. Example: at 04:30:01, with Fajr at 04:30:00 today and 04:29 tomorrow,
                // the result is tomorrow's 04:29.
                if (e.t > now + 5000L && (best == 0 || e.t < best)) best = e.t;
            }
            if (best > 0) return best;
        } catch (Exception ignored) { }
        // Fallback: 05:00 local if prayer times can't be computed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 5); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // If 05:00 today is already past or within 5 s of now, the fallback moves to 05:00
        // tomorrow.
        if (cal.getTimeInMillis() <= now + 5000L) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    private static PendingIntent alarmPi(Context c) {
        // The same request code, target and FLAG_UPDATE_CURRENT give an equal PendingIntent on
        // every call, so a new alarm replaces the pending one instead of adding a second.
        return PendingIntent.getBroadcast(c, RQ, new Intent(c, FajrCallReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openPi(Context c) {
        // The system shows this as the alarm's detail page; tapping it, or the body of a fallback
        // notification, opens MainActivity.
        return PendingIntent.getActivity(c, RQ_OPEN,
            new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)schedule the next fire: a REAL alarm via setAlarmClock (shows in next-alarm slot). */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmPi(c);
        // When the feature is off, any pending alarm is cleared and nothing new is set.
        if (!on(c)) { try { am.cancel(pi); } catch (Exception ignored) { } return; }
        long t = next(c);
        try {
            // setAlarmClock is the alarm-app API: it is exempt from Doze and wakes the device.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, openPi(c)), pi);
        } catch (Exception e) {
            Diag.log(c, "fajr call alarm failed: " + e.getClass().getSimpleName());
            // Degraded path when setAlarmClock throws.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); } catch (Exception ignored) { }
        }
    }

    static void cancel(Context c) {
        // Cancelling works because alarmPi builds an equal PendingIntent, which is what
        // AlarmManager matches on.
        try { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmPi(c)); }
        catch (Exception ignored) { }
    }

    /** The alarm fired: chain the next one, then place the call (or fall back to a notification). */
    static void fire(Context c) {
        // Rescheduling first keeps the daily chain alive even when a check below returns early or
        // a call attempt fails.
        schedule(c); // the next one first
        if (!on(c)) return;
        String n = num(c);
        if (!valid(n)) {
            // No callNum is passed here, so this notification has no call button.
            say(c, "مكالمة الفجر", "مفيش رقم مظبوط محفوظ. افتح التطبيق واكتب رقمك في «مكالمة الفجر».", null);
            return;
        }
        if (!perm(c)) {
            say(c, "محتاج إذن الاتصال", "افتح التطبيق ووافق على إذن الاتصال عشان أقدر أرن عليك في الفجر.", n);
            return;
        }
        // Checked after the number and the permission, so airplane mode is only reported when a
        // call could otherwise be placed.
        if (airplane(c)) {
            say(c, "وضع الطيران شغال", "الطيران شغال على الموبايل، فمش هينفع أرن. اقفله وأنا هرن في الفجر.", n);
            return;
        }
        Uri tel = Uri.fromParts("tel", n, null);
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            // A null TelecomManager falls through to the ACTION_CALL attempt below, as does any
            // throwable from placeCall.
            if (tm != null) {
                tm.placeCall(tel, new Bundle());
                Diag.log(c, "fajr call placed");
                return;
            }
        } catch (Throwable t) {
            Diag.log(c, "fajr placeCall failed: " + t);
        }
        try { // last automatic attempt before the manual button
            Intent it = new Intent(Intent.ACTION_CALL, tel);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The manual "call now" notification appears only when this also throws; a call that
            // starts here gets no other confirmation.
            c.startActivity(it);
            Diag.log(c, "fajr call via ACTION_CALL");
        } catch (Throwable t) {
            Diag.log(c, "fajr ACTION_CALL failed: " + t);
            say(c, "مكالمة الفجر", "دوس «اتصل الآن» عشان أرن على رقم الفجر.", n);
        }
    }

    /** Fallback notification, with an explicit ACTION_CALL to tap when a number is given. */
    static void say(Context c, String title, String text, String callNum) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Runs on every call; creating a channel whose id already exists does not add a second
            // one.
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel(CH, "مكالمة الفجر",
                    NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH) : new Notification.Builder(c);
            b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
             .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true).setContentIntent(openPi(c));
            // Without a number the notification only opens the app.
            if (callNum != null && callNum.length() > 0) {
                Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", callNum, null));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                b.addAction(new Notification.Action.Builder(null, "اتصل الآن",
                    PendingIntent.getActivity(c, RQ_OPEN + 1, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            }
            // The fixed id means each new message replaces the previous one.
            nm.notify(NID, b.build());
        } catch (Exception ignored) { }
    }

    /** Current settings, permission and next fire time as JSON. */
    static String state(Context c) {
        try {
            JSONObject o = new JSONObject();
            o.put("on", on(c));
            o.put("num", num(c));
            o.put("valid", valid(num(c)));
            o.put("perm", perm(c));
            // next runs the full prayer-time lookup each time state is built; any failure in it or
            // in JSON building yields "{}".
            o.put("next", next(c));
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }
}
