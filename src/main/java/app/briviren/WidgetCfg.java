/*
 * Downloads a JSON widget config, keeps it in shared preferences and in a static in-memory object,
 * and answers typed lookups by dotted path that fall back to the caller's default on any miss. The
 * cache is loaded lazily from preferences once by all(). After that only store() replaces it,
 * writing the preference and the in-memory object together under the class lock. fetchAsync runs
 * on its own thread, hands the response body to store(), and compares the serialized config before
 * and after to decide whether to log and ask the widgets to refresh.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote configuration for the home-screen widgets.
 *
 * The JSON payload is cached in shared preferences and parsed defensively:
 * any key that is missing or malformed falls back to the caller's default.
 */
final class WidgetCfg {

    static final String URL = "https://widget-config.example/widget.json";
    static final String PREFS = "wgcfg";

    /** Fallback phrases used when the config carries no usable "phrases" array. */
    static final String[] DEF_PHRASES = {"لا إله إلا الله", "لا حول ولا قوة إلا بالله"};

    /**
     * Process-wide cache; null until the first all() call, after which all() never re-reads
     * preferences and only store() replaces it.
     */
    private static JSONObject mem;

    private WidgetCfg() {}

    static synchronized JSONObject all(Context c) {
        if (mem != null) return mem;
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            mem = new JSONObject(p.getString("json", "{}"));
        } catch (Throwable t) {
            // A corrupt stored value leaves an empty object, so every accessor then returns its
            // default.
            mem = new JSONObject();
        }
        return mem;
    }

    static synchronized void store(Context c, String body) {
        try {
            JSONObject o = new JSONObject(body);
            // An empty object such as "{}" is ignored, so a blank response cannot wipe a good
            // cached config; unparsable text lands in the catch and the old config stays.
            if (o.length() == 0) return;
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("json", o.toString()).apply();
            mem = o;
        } catch (Throwable t) {
            Diag.log(c, "widget cfg rejected: " + t);
        }
    }

    /** Pull the remote config off-thread and re-render if anything changed. */
    static void fetchAsync(Context c) {
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            HttpURLConnection h = null;
            try {
                // Minute-coarse cache bust.
                long bust = System.currentTimeMillis() / 60000L;
                // The bust value is the same within a minute, e.g. 125000 ms and 170000 ms both
                // give 2, so repeated fetches in that minute send the same URL.
                h = (HttpURLConnection) new URL(URL + "?t=" + bust).openConnection();
                h.setConnectTimeout(8000);
                h.setReadTimeout(8000);
                h.setRequestProperty("Accept", "application/json");
                // Non-200 responses end the fetch silently; the finally block still disconnects.
                if (h.getResponseCode() != 200) return;
                InputStream in = h.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                in.close();
                // The snapshot is taken before store() so that a rejected or identical body leaves
                // the text unchanged and triggers no refresh.
                String before = all(app).toString();
                store(app, new String(out.toByteArray(), "UTF-8"));
                if (!before.equals(all(app).toString())) {
                    Diag.log(app, "widget cfg updated");
                    WidgetProvider.refreshAll(app);
                }
            } catch (Throwable t) {
                Diag.log(app, "widget cfg fetch failed: " + t);
            } finally {
                if (h != null) h.disconnect();
            }
        } }).start();
    }

    // ---- typed accessors, all dotted-path, all default-safe -------------

    static int col(Context c, String path, String dflt) {
        String s = walk(c, path, dflt);
        // An unparsable configured colour falls back to parsing the default, and if that also
        // fails, to opaque white.
        try { return Color.parseColor(s); }
        catch (Throwable t) { try { return Color.parseColor(dflt); } catch (Throwable u) { return 0xFFFFFFFF; } }
    }

    static boolean flag(Context c, String path, boolean dflt) {
        try {
            String[] k = path.split("\\.");
            JSONObject o = all(c);
            // Every segment but the last must name a nested object, e.g. "show.s" reads object
            // "show" then key "s"; a missing level returns the default.
            for (int i = 0; i < k.length - 1; i++) { o = o.optJSONObject(k[i]); if (o == null) return dflt; }
            return o.optBoolean(k[k.length - 1], dflt);
        } catch (Throwable t) { return dflt; }
    }

    static float num(Context c, String path, float dflt) {
        try {
            String[] k = path.split("\\.");
            JSONObject o = all(c);
            for (int i = 0; i < k.length - 1; i++) { o = o.optJSONObject(k[i]); if (o == null) return dflt; }
            double d = o.optDouble(k[k.length - 1], dflt);
            // Only values strictly between 0.5 and 60 are accepted, e.g. 4.2 passes while 0.5 or
            // 60 gives the default.
            return (d > 0.5 && d < 60) ? (float) d : dflt;
        } catch (Throwable t) { return dflt; }
    }

    static String text(Context c, String path, String dflt) { return walk(c, path, dflt); }

    private static String walk(Context c, String path, String dflt) {
        try {
            JSONObject o = all(c);
            String[] k = path.split("\\.");
            for (int i = 0; i < k.length - 1; i++) { o = o.optJSONObject(k[i]); if (o == null) return dflt; }
            String s = o.optString(k[k.length - 1], dflt);
            // An empty string counts as missing, so text() and col() never return "" from the
            // config.
            return (s == null || s.length() == 0) ? dflt : s;
        } catch (Throwable t) { return dflt; }
    }

    static String[] phrases(Context c) {
        try {
            JSONArray a = all(c).optJSONArray("phrases");
            if (a == null || a.length() == 0) return DEF_PHRASES;
            String[] out = new String[a.length()];
            int n = 0;
            for (int i = 0; i < a.length(); i++) {
                // Entries are trimmed and blank ones dropped, then the survivors are compacted,
                // e.g. ["a", " ", "b"] becomes ["a", "b"]; if none survive, the defaults are
                // returned.
                String s = a.optString(i, "").trim();
                if (s.length() > 0) out[n++] = s;
            }
            if (n == 0) return DEF_PHRASES;
            String[] r = new String[n];
            System.arraycopy(out, 0, r, 0, n);
            return r;
        } catch (Throwable t) { return DEF_PHRASES; }
    }
}
