/*
 * Queues counter events for the stats server. pend adds to a name's pending count in the "sender"
 * preferences, so nothing is lost before it is sent; flush posts the pending counts as JSON to the
 * server beside Milestone.URL_PUB and takes off what it accepted, while a failure keeps them for
 * the next flush.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

class Sender {
  static final String URL_COUNT = Milestone.URL_PUB.replace("/pub", "/count");

  static SharedPreferences p(Context c) {
    return c.getApplicationContext().getSharedPreferences("sender", Context.MODE_PRIVATE);
  }

  static synchronized void pend(Context c, String name, int n) {
    p(c).edit().putInt(name, p(c).getInt(name, 0) + n).apply();
  }

  /** Sends the pending counts; on this thread when now is set, else on a background thread. */
  static void flush(final Context c, boolean now) {
    if (now) { send(c); return; }
    new Thread(new Runnable() { public void run() { send(c); } }).start();
  }

  /** One send at a time, so the same pending counts never go out twice. */
  private static final Object SENDING = new Object();

  private static void send(Context c) { synchronized (SENDING) { sendNow(c); } }

  private static void sendNow(Context c) {
    JSONObject body = new JSONObject();
    HttpURLConnection conn = null;
    try {
      synchronized (Sender.class) {
        for (Map.Entry<String, ?> e : p(c).getAll().entrySet())
          if (e.getValue() instanceof Integer && (Integer) e.getValue() > 0) body.put(e.getKey(), e.getValue());
      }
      if (body.length() == 0) return;
      conn = (HttpURLConnection) new URL(URL_COUNT).openConnection();
      conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      OutputStream os = conn.getOutputStream();
      os.write(body.toString().getBytes("UTF-8")); os.close();
      if (conn.getResponseCode() != 200) return;
      synchronized (Sender.class) {
        SharedPreferences.Editor ed = p(c).edit();
        for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) {
          String name = k.next();
          ed.putInt(name, Math.max(0, p(c).getInt(name, 0) - body.getInt(name)));
        }
        ed.apply();
      }
    } catch (Exception e) {
      Diag.log(c, "send failed: " + e);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
