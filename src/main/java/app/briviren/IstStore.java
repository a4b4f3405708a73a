/*
 * Stores the counter in the private "ist" preferences as a count per day under "d_"+date key and a
 * running total, along with the bubble and counter-notification switches. ar() renders numbers in
 * Arabic-Indic digits.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

class IstStore {
    static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("ist", Context.MODE_PRIVATE);
    }
    static String key(Calendar cal) {
        // Calendar months are zero-based, so 1 is added, and no zero padding is applied: month
        // index 2 and day 5 give "...-3-5".
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
    static String today() { return key(Calendar.getInstance()); }
    static int day(Context c, String k) { return p(c).getInt("d_" + k, 0); }
    static int today(Context c) { return day(c, today()); }
    static int total(Context c) { return p(c).getInt("total", 0); }
    static boolean bubble(Context c) { return p(c).getBoolean("bubble", false); }
    static boolean cnotif(Context c) { return p(c).getBoolean("cnotif", false); }
    static void add(Context c, int delta) {
        String dk = "d_" + today();
        SharedPreferences p = p(c);
        // Both values are clamped at zero, so a stored 2 with a delta of -5 saves 0; the day and
        // total values are written in one apply.
        int daily = Math.max(0, p.getInt(dk, 0) + delta);
        int totl = Math.max(0, p.getInt("total", 0) + delta);
        p.edit().putInt(dk, daily).putInt("total", totl).apply();
    }
    static String ar(int n) {
        StringBuilder sb = new StringBuilder();
        for (char ch : String.valueOf(n).toCharArray()) {
            // Each ASCII digit is shifted by its offset from '0' onto '٠', so 305 becomes "٣٠٥",
            // while a minus sign is kept as it is.
            sb.append(Character.isDigit(ch) ? (char) (ch - '0' + '٠') : ch);
        }
        return sb.toString();
    }
}
