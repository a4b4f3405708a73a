/*
 * What the page that MainActivity shows calls, registered on its WebView as "Android". Each method
 * hands on to the app's own one: strings and numbers in, a string or JSON string out. Turning on
 * the bubble, the Fajr call or the bluetooth counter asks for the permission it lacks.
 */
package app.briviren;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

class Bridge {
  final MainActivity a;

  Bridge(MainActivity a) { this.a = a; }

  private void ask(final String... perms) {
    a.runOnUiThread(new Runnable() { public void run() { a.requestPermissions(perms, 2); } });
  }

  // ── settings and prayer times ──
  @JavascriptInterface public void saveSettings(String json) {
    try { Scheduler.save(a, json); } catch (Exception e) { Diag.log(a, "settings rejected: " + e); return; }
    Scheduler.schedule(a);
    WidgetProvider.refreshAll(a);
  }

  @JavascriptInterface public String dayTimes(long dayMs) {
    long[] t = Core.dayTimes(Scheduler.s(a), dayMs);
    if (t == null) return "null";
    JSONArray out = new JSONArray();
    for (long x : t) out.put(x);
    return out.toString();
  }

  // ── listen and repeat ──
  @JavascriptInterface public void hfFromPage(String json, boolean merge) { Hf.fromPage(a, json, merge); }
  @JavascriptInterface public void hfTouch(String cardId, String method) { Hf.touch(a, cardId, method); }
  @JavascriptInterface public void hfSetGap(float sec) { Hf.setGap(a, sec); }
  @JavascriptInterface public String hfCounts() { return Hf.counts(a).toString(); }
  /** START, PAUSE, RESUME, NEXT, PREV or STOP; from < 0 starts at the first card not done. */
  @JavascriptInterface public void hf(String action, String scope, int from) { HfService.send(a, action, scope, from, false); }

  @JavascriptInterface public String hfState() {
    try {
      return new JSONObject().put("active", HfService.active).put("paused", HfService.paused)
          .put("alerting", HfService.alerting).put("auto", HfService.auto).put("idx", HfService.idx)
          .put("ver", HfService.ver).put("msg", HfService.msg).put("scope", HfService.scope)
          .put("endedAt", HfService.endedAt).toString();
    } catch (Exception e) { return "{}"; }
  }

  // ── Fajr call and check-in ──
  @JavascriptInterface public void fajrCall(boolean on, String num) {
    FajrCall.set(a, on, num);
    if (on && !FajrCall.perm(a)) ask(Manifest.permission.CALL_PHONE);
  }
  @JavascriptInterface public String fajrCallState() { return FajrCall.state(a); }
  @JavascriptInterface public void fajrChk(boolean on) { FajrChk.set(a, on); }

  // ── bluetooth counter ──
  @JavascriptInterface public void bt(boolean on) {
    BtCount.set(a, on);
    if (!on) { BtService.stop(a); return; }
    if (!BtCount.perm(a)) {
      if (Build.VERSION.SDK_INT < 31) ask(Manifest.permission.ACCESS_FINE_LOCATION);
      else ask(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }
    BtService.start(a);
  }
  @JavascriptInterface public String btState() { return BtCount.state(a); }

  // ── daily message and totals notices ──
  @JavascriptInterface public void msg(boolean on, int h, int m, String text, String day) { Msg.set(a, on, h, m, text, day); }
  @JavascriptInterface public void milestone(boolean on, String extras) { Milestone.setCfg(a, on, extras); }
  @JavascriptInterface public void milestoneVoice(boolean on) { Milestone.setVoice(a, on); }
  @JavascriptInterface public String milestonePlay(String clip) { return Milestone.play(a, clip); }
  @JavascriptInterface public void milestoneStop() { Milestone.stop(); }

  // ── audio ──
  @JavascriptInterface public void audioRefresh() { AudioSync.refresh(a); }
  @JavascriptInterface public void stopAudio() { PlayService.stopNow(); }
  @JavascriptInterface public boolean isPlaying() { return PlayService.isPlaying(); }

  // ── istighfar counter ──
  @JavascriptInterface public void tap() { Ist.tap(a); }

  @JavascriptInterface public void bubble(boolean on) {
    if (on && !Settings.canDrawOverlays(a)) {
      a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName())));
      return;
    }
    IstStore.p(a).edit().putBoolean("bubble", on).apply();
    if (on) BubbleService.start(a); else BubbleService.stop(a);
  }

  @JavascriptInterface public void cnotif(boolean on) {
    IstStore.p(a).edit().putBoolean("cnotif", on).apply();
    CounterNotif.update(a);
  }
}
