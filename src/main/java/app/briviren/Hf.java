/*
 * Stores per-day recitation counts and per-card touch times in the "briviren_hf" prefs, and reads
 * card definitions from the bundled hf.json. Counts are one JSON object keyed "<card>-<slot>" and
 * stamped with the local date. A read on a different date returns an empty object, so a new day
 * starts at zero without any reset step. Native writes and page writes all go through put, which
 * restamps today's date. firstIncomplete joins the manifest's per-slot "n" targets with these
 * counts.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What's been done today and when each card was last touched, kept in the "briviren_hf" prefs file.
 * The counts are one small JSON (date + counts): {"date":"YYYY-MM-DD","counts":{"<card>-<slot>":n,...}}.
 * The page reads and feeds this too.
 */
class Hf {

    /**
     * Cache for manifest; it stays null after a failed read or parse, so the next call tries
     * again.
     */
    static JSONObject man;

    /** The bundled manifest (assets/hf.json), parsed once. */
    static synchronized JSONObject manifest(Context c) {
        if (man != null) return man;
        try {
            InputStream in = c.getAssets().open("hf.json");
            byte[] buf = new byte[in.available()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            in.close();
            man = new JSONObject(new String(buf, "UTF-8"));
        } catch (Exception e) { man = null; }
        return man;
    }

    static JSONArray cards(Context c, String id) {
        JSONObject m = manifest(c);
        JSONObject cards = m == null ? null : m.optJSONObject("cards");
        return cards == null ? null : cards.optJSONArray(id);
    }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("briviren_hf", Context.MODE_PRIVATE);
    }

    /** Today's date as YYYY-MM-DD (local). */
    static String today() {
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps ASCII digits whatever the device locale; Calendar months start at 0,
        // hence the +1.
        return String.format(Locale.US, "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    static synchronized JSONObject counts(Context c) {
        try {
            String today = today();
            // Old counts are not erased here; they stay in prefs until the next put overwrites
            // them under today's date.
            if (!today.equals(sp(c).getString("date", "")))
                return new JSONObject(); // stale day → fresh slate
            return new JSONObject(sp(c).getString("counts", "{}"));
        } catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void put(Context c, JSONObject counts) {
        sp(c).edit()
            .putString("date", today())
            .putString("counts", counts.toString())
            .apply();
    }

    static int count(Context c, String slotKey) {
        return counts(c).optInt(slotKey, 0);
    }

    static synchronized void set(Context c, String slotKey, int n) {
        try {
            // counts and put take the same class lock, which synchronized methods can re-enter, so
            // this read-modify-write runs as one step.
            JSONObject o = counts(c);
            o.put(slotKey, n);
            put(c, o);
        } catch (Exception ignored) { }
    }

    /** تمام — one more recitation of this slot. Persisted immediately. */
    static synchronized void inc(Context c, String slotKey) {
        set(c, slotKey, count(c, slotKey) + 1);
    }

    /** Feed from the page's checklist ticks: {"date":..,"counts":{...}} — only if same day. */
    static synchronized void fromPage(Context c, String json, boolean merge) {
        try {
            JSONObject o = new JSONObject(json);
            String today = today();
            if (!today.equals(o.optString("date"))) return; // never let a stale page overwrite today
            JSONObject in = o.optJSONObject("counts");
            if (in == null) return;
            if (merge) {
                // merging: counts only move up
                JSONObject mine = counts(c);
                Iterator<String> keys = in.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Takes the larger value per key, and keys present only in storage are kept.
                    // Example: stored {"a-0":3} merged with page {"a-0":2,"b-1":1} gives
                    // {"a-0":3,"b-1":1}.
                    if (in.optInt(k, 0) > mine.optInt(k, 0)) mine.put(k, in.optInt(k, 0));
                }
                put(c, mine);
            } else {
                put(c, in); // the page's own ticks replace today's counts
            }
        } catch (Exception ignored) { }
    }

    /** Record a touch on a card; may stop the active reminder. */
    static void touch(Context c, String cardId, String method) {
        if (cardId == null || cardId.length() == 0) return;
        // The timestamp is saved under "touch_" plus the card id, which is the key touched reads
        // back.
        sp(c).edit().putLong("touch_" + cardId, System.currentTimeMillis()).apply();
        // "tap" always stops the active reminder; "open" only while it runs automatically and is alerting.
        if (HfService.active && ("tap".equals(method)
            || ("open".equals(method) && HfService.auto && HfService.alerting)))
            HfService.send(c, "STOP", null, -1, false);
    }

    /** Time (epoch ms) this card was last touched (0 = never). */
    static long touched(Context c, String cardId) {
        return sp(c).getLong("touch_" + cardId, 0);
    }

    /** Pause between steps in ms; stored as seconds (float, 0.2–15s). Default 2.5s. */
    static int gapMs(Context c) {
        // The value is stored as seconds; for example, 2.5 gives 2500 ms.
        return Math.round(sp(c).getFloat("gap", 2.5f) * 1000f);
    }

    static void setGap(Context c, float sec) {
        // Out-of-range values are ignored silently, leaving the previous gap in place.
        if (sec < 0.2f || sec > 15f) return;
        sp(c).edit().putFloat("gap", sec).apply();
    }

    /** First incomplete slot index of a card (0 when nothing done; cards.length when all done). */
    static int firstIncomplete(Context c, String cardId) {
        JSONArray arr = cards(c, cardId);
        if (arr == null) return 0;
        JSONObject cnts = counts(c);
        for (int i = 0; i < arr.length(); i++)
            if (cnts.optInt(cardId + "-" + i, 0) < arr.optJSONObject(i).optInt("n", 1)) return i;
        return arr.length();
    }
}
