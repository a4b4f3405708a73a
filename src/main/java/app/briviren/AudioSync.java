/*
 * Builds one list of clip names from NAMES plus every name under each manifest card's "c" arrays,
 * then fetches each clip in turn on a background thread. Per-clip ETags in the briviren_audio
 * preferences drive conditional requests. A temp file and rename keep partial downloads away from
 * the target. The running flag turns away a refresh that starts while another is in progress. The
 * optional Done callback gets the number of files actually replaced, or -1 when no request came
 * back 200 or 304.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** downloads the fixed audio clips plus every clip referenced by the manifest's
 *  cards into the app's "audio" directory. each clip is re-fetched only when
 *  its ETag changes. */
class AudioSync {
    static final String[] NAMES = {"adhan","adhan-fajr","adhan-asr","adhan-maghrib","adhan-isha","pre-fajr","pre-dhuhr","pre-asr","pre-maghrib","pre-isha","hf-alert",
        "dua-adhan","v-salah","v-tsb","v-tmd","v-tlil","v-kbr","v-istg","v-sabah","v-masaa","v-sleep"};

    /**
     * Receives 0 at once when a refresh is already running; otherwise it gets the downloaded count
     * or -1 from the worker thread.
     */
    interface Done { void done(int ok); }
    /**
     * Set for the whole life of one worker thread and cleared in its finally block, so an error
     * never leaves later refreshes blocked.
     */
    static volatile boolean running = false;

    static void refresh(Context c) { refresh(c, null); }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator stops a sibling such as
     * "audio2" from matching "audio"; a name "../x" resolves outside the directory and is skipped.
     */
    static boolean inside(File base, File f) throws java.io.IOException {
        String b = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    static void refresh(final Context c, final Done done) {
        if (running) { if (done != null) done.done(0); return; }
        running = true;
        // Kept in an array so the anonymous Runnable can update the counts.
        final int[] ok = {0, 0}; // [downloaded, reachable]
        // network work runs on its own thread, off the caller's.
        new Thread(new Runnable() { @Override public void run() {
            try {
                SharedPreferences p = c.getSharedPreferences("briviren_audio", 0);
                File d = new File(c.getFilesDir(), "audio");
                d.mkdirs();
                java.util.ArrayList<String> names = new java.util.ArrayList<String>(java.util.Arrays.asList(NAMES));
                // Any manifest or JSON failure stops only this step, so the fixed names and any
                // names already added still download; names seen before are skipped, so a clip
                // shared by several cards is fetched once.
                try { // add every clip referenced by the manifest's cards
                    JSONObject man = Hf.manifest(c);
                    JSONObject cards = man.getJSONObject("cards");
                    java.util.Iterator<String> k = cards.keys();
                    while (k.hasNext()) {
                        JSONArray arr = cards.getJSONArray(k.next());
                        for (int i = 0; i < arr.length(); i++) {
                            JSONArray cl = arr.getJSONObject(i).getJSONArray("c");
                            for (int j = 0; j < cl.length(); j++) {
                                String nm = cl.getString(j);
                                if (!names.contains(nm)) names.add(nm);
                            }
                        }
                    }
                } catch (Exception e) {}
                for (int i = 0; i < names.size(); i++) {
                    try {
                        File target = new File(d, names.get(i) + ".mp3");
                        if (!inside(d, target)) continue;
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                            new java.net.URL("https://files.example/audio/" + names.get(i) + ".mp3").openConnection();
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(20000);
                        String etag = p.getString(names.get(i), null);
                        target.getParentFile().mkdirs(); // names may contain '/'
                        // The tag is sent only while the file also exists, so a deleted clip is
                        // fetched in full even with a tag stored.
                        if (etag != null && target.exists()) conn.setRequestProperty("If-None-Match", etag);
                        int code = conn.getResponseCode();
                        // A 304 counts as reachable but not downloaded, so an all-current refresh
                        // reports 0, not -1.
                        if (code == 200 || code == 304) ok[1]++;
                        if (code == 200) {
                            String newEtag = conn.getHeaderField("ETag");
                            // Flattening '/' keeps the temp file directly inside d, whatever
                            // subdirectory the target uses.
                            File tmp = new File(d, names.get(i).replace("/", "_") + ".tmp");
                            try (java.io.InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                                byte[] buf = new byte[16384]; int n;
                                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            }
                            // Bodies of 1000 bytes or fewer are deleted and the stored tag is left
                            // as it was.
                            if (tmp.length() > 1000) { // only activate complete files
                                tmp.renameTo(target);
                                ok[0]++;
                                // The tag is saved only after the rename, so no tag is recorded
                                // for content that never reached the target.
                                if (newEtag != null) p.edit().putString(names.get(i), newEtag).apply();
                            } else tmp.delete();
                        }
                        conn.disconnect();
                    } catch (Exception e) {}
                }
            } finally {
                running = false;
                // Example: every request throws, so ok[1] is 0 and -1 is reported; three 304s and
                // one 200 give 1.
                if (done != null) done.done(ok[1] == 0 ? -1 : ok[0]); // -1 = server unreachable
            }
        }}).start();
    }
}
