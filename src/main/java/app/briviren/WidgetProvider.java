/*
 * Renders the briviren home-screen widgets as one bitmap per instance, built from today's prayer
 * times, a countdown to the next prayer and a rotating phrase. onUpdate, size changes and the flip
 * and refresh broadcasts all lead into render, which computes times through Core.calc, formats
 * them with hm, ar and rest, and hands everything to WidgetFace.build. The only state shared
 * between calls is the "idx" phrase position in the PREF preferences file, written by onReceive
 * and read by render. The two subclasses only change the kind that render receives.
 */
package app.briviren;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Briviren widget: the card is rendered to a bitmap and shown in an ImageView.
 * Tapping the page of the flip-book kind sends a broadcast to onReceive, which
 * advances the position index (kept in SharedPreferences) and re-renders.
 *
 * Phrases and labels come from WidgetCfg, with string resources as fallbacks.
 */
public class WidgetProvider extends AppWidgetProvider {

  /**
   * Preferences file holding "idx", which the flip broadcast increments in onReceive and render
   * reads to pick the phrase.
   */
  static final String PREF = "wg";
  static final String A_FLIP = "app.briviren.WG_FLIP";

  static final String APP_URL = "https://briviren.example/?app=android";
  /**
   * Distinct request codes keep the menu and image activity PendingIntents separate even though
   * both wrap the same intent.
   */
  static final int REQ_OPEN = 222, REQ_MENU = 223, REQ_FLIP = 221;

  /** The display kind this provider renders. Overridden by the 2 subclasses. */
  int kind() { return WidgetFace.K4; }

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // The config fetch starts only after these renders, so they use whatever WidgetCfg already
    // holds.
    for (int id : ids) render(ctx, mgr, id, kind());
    WidgetCfg.fetchAsync(ctx); // refresh the remote widget config in the background
  }

  @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
    // Re-renders only the resized instance so its bitmap is rebuilt at the new size.
    render(c, m, id, kind());
  }

  /** Receives the page-flip tap (and config refresh), then re-renders everything. */
  @Override public void onReceive(Context ctx, Intent intent) {
    // Lets the base class dispatch the standard widget broadcasts, such as updates, before the
    // custom actions are checked.
    super.onReceive(ctx, intent);
    try {
      String a = intent.getAction();
      if (A_FLIP.equals(a)) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, 0);
        int idx = sp.getInt("idx", 0) + 1;
        // Wraps the position from 1000 back to 0; render then takes it modulo the phrase count.
        if (idx >= 1000) idx = 0;
        ctx.getSharedPreferences(PREF, 0).edit().putInt("idx", idx).apply();
      } else if (A_REFRESH.equals(a)) {
        // Refetch the remote config in the background.
        WidgetCfg.fetchAsync(ctx);
      }
    } catch (Throwable t) { Diag.log(ctx, "widget action failed: " + t); }
    // Runs for every received action, including ones the base class already handled, and
    // re-renders all instances of all three providers.
    refreshAll(ctx);
  }

  static final String A_REFRESH = "app.briviren.WG_REFRESH";

  static void refreshAll(Context ctx) {
    try {
      AppWidgetManager m = AppWidgetManager.getInstance(ctx);
      // These two arrays are parallel and must match each subclass's kind(); a new provider class
      // is refreshed here only if it is added to both.
      Class<?>[] cls = { WidgetProvider.class, WidgetProvider4x2.class, WidgetProvider2.class };
      int[] kinds = { WidgetFace.K4, WidgetFace.K4x2, WidgetFace.K2 };
      for (int i = 0; i < cls.length; i++) {
        int[] ids = m.getAppWidgetIds(new ComponentName(ctx, cls[i]));
        for (int id : ids) render(ctx, m, id, kinds[i]);
      }
    } catch (Throwable ignore) {}
  }

  /** Render one widget instance to a bitmap and show it in the image view. */
  static void render(Context ctx, AppWidgetManager mgr, int wid, int kind) {
    try {
      Bundle o = mgr.getAppWidgetOptions(wid);
      // Sizes are in dp; width uses the minimum, while height prefers the maximum and falls back
      // to the minimum.
      int wdp = o != null ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 0;
      int hdp = o != null ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) : 0;
      if (hdp <= 0 && o != null) hdp = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
      // Missing sizes get per-kind defaults: kind 2 is narrow and kind 0 is tall, so kind 1, for
      // example, defaults to 250×110 dp.
      if (wdp <= 0) wdp = kind == WidgetFace.K2 ? 110 : 250;
      if (hdp <= 0) hdp = kind == WidgetFace.K4 ? 250 : 110;

      float d = ctx.getResources().getDisplayMetrics().density;
      // Converts dp to pixels with a floor, e.g. 250 dp at density 2.0 gives 500 px, while 40 dp
      // at density 1.0 is raised to 120.
      int w = Math.max(120, Math.round(wdp * d));
      int h = Math.max(60, Math.round(hdp * d));

      // ── real prayer times for the whole prayer readout ──────────
      // The place and method sit in the settings' "s" block, where Core.events reads them too.
      JSONObject cfg = Scheduler.s(ctx);
      Calendar now = Calendar.getInstance();
      // Falls back to fixed coordinates when the stored config has no location.
      double lat = cfg.has("lat") ? cfg.optDouble("lat", 30.0444) : 30.0444;
      double lng = cfg.has("lng") ? cfg.optDouble("lng", 31.2357) : 31.2357;
      String method = Core.methodOf(cfg);

      int[] today = null, tomorrow = null;
      // Day 0 fills today and day 1 fills tomorrow, which only the after-Isha countdown
      // uses; either stays null if Core.calc returns null.
      for (int day = 0; day < 2; day++) {
        Calendar dt = (Calendar) now.clone();
        dt.add(Calendar.DAY_OF_YEAR, day);
        // The offset is taken for each day, so a daylight-saving change at midnight is respected;
        // e.g. 7,200,000 ms gives 2.0 hours.
        double tzHours = dt.getTimeZone().getOffset(dt.getTimeInMillis()) / 3.6E06;
        double[] hh = Core.calc(dt.get(Calendar.YEAR),
            dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH),
            lat, lng, tzHours, method);
        if (hh != null) {
          int[] mm = new int[5];
          // Converts fractional hours to minutes since midnight, e.g. 5.25 becomes 315.
          for (int i = 0; i < 5; i++) mm[i] = (int) Math.round(hh[i] * 60.0);
          if (day == 0) today = mm; else tomorrow = mm;
        }
      }

      String[] labels = {
          WidgetCfg.text(ctx, "labels.fajr",    ctx.getString(R.string.wg_fajr)),
          WidgetCfg.text(ctx, "labels.shuruq",  ctx.getString(R.string.wg_sunrise)),
          WidgetCfg.text(ctx, "labels.dhuhr",   ctx.getString(R.string.wg_dhuhr)),
          WidgetCfg.text(ctx, "labels.asr",     ctx.getString(R.string.wg_asr)),
          WidgetCfg.text(ctx, "labels.maghrib", ctx.getString(R.string.wg_maghrib)),
          WidgetCfg.text(ctx, "labels.isha",    ctx.getString(R.string.wg_isha)) };

      // Six display rows: Fajr, an estimated sunrise, then the remaining four times.
      String[] rows = new String[6];
      // Current minutes since midnight, compared directly with the prayer minutes.
      int nowm = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
      String soonLabel = labels[0];
      String countdown = "0:00";

      if (today != null) {
        int sunrise = today[1] - (today[3] - today[1]); // sunrise mirrored around noon: dhuhr - (maghrib - dhuhr)
        int[] ordered = { today[0], sunrise, today[1], today[2], today[3], today[4] };
        for (int i = 0; i < 6; i++) {
          int m = ordered[i];
          rows[i] = hm(m / 60, m % 60);
        }
        boolean found = false;
        // Picks the first of the five prayers strictly after now; e.g. at 13:00 (780) with Asr at
        // 930 the countdown is 150 minutes, shown as "2:30" in Arabic digits.
        for (int i = 0; i < 5; i++) {
          int p = today[i];
          if (p > nowm) {
            soonLabel = labels[i == 0 ? 0 : i + 1]; // prayer → its display row
            countdown = ar(rest(p - nowm));
            found = true;
            break;
          }
        }
        if (!found && tomorrow != null) {      // every prayer today is past → Fajr tomorrow
          soonLabel = labels[0];
          // Adds the rest of today to tomorrow's Fajr, e.g. at 22:00 (1320) with Fajr at 300 this
          // gives 420 minutes, shown as "7:00".
          countdown = ar(rest(1440 - nowm + tomorrow[0]));
        }
      } else {
        // Without computed times every row shows "--", and the label and countdown keep their Fajr
        // and "0:00" defaults.
        for (int i = 0; i < 6; i++) rows[i] = "--";
      }

      String[] phrases = WidgetCfg.phrases(ctx);
      int idx = ctx.getSharedPreferences(PREF, 0).getInt("idx", 0);
      // Math.abs and the modulo keep the index in range for any phrase count, e.g. idx 7 with 3
      // phrases picks phrases[1]; an empty list gives an empty phrase.
      String phrase = phrases.length == 0 ? "" : phrases[Math.abs(idx) % phrases.length];
      String brand = WidgetCfg.text(ctx, "labels.brand", ctx.getString(R.string.wg_title));
      String clock = hm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

      // WidgetFace.build receives the pixel size and kind along with every prepared string.
      Bitmap bmp = WidgetFace.build(ctx, w, h, kind, brand, clock, labels, rows, soonLabel, countdown, phrase);

      RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.briviren_widget_face);
      views.setImageViewBitmap(R.id.wg_img, bmp);
      // The menu always opens the app; the image does too except on the flip-book kind.
      Intent open = new Intent(ctx, MainActivity.class).putExtra("u", APP_URL);
      views.setOnClickPendingIntent(R.id.wg_menu,
          PendingIntent.getActivity(ctx, REQ_MENU, open,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      // The flip broadcast names WidgetProvider explicitly, so its onReceive handles the tap and
      // refreshAll then redraws every kind.
      if (kind == WidgetFace.K4) {
        // The page is the only flip control: tapping it advances to the next phrase and never
        // opens the app.
        views.setOnClickPendingIntent(R.id.wg_img,
            PendingIntent.getBroadcast(ctx, REQ_FLIP,
                new Intent(ctx, WidgetProvider.class).setAction(A_FLIP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      } else {
        views.setOnClickPendingIntent(R.id.wg_img,
            PendingIntent.getActivity(ctx, REQ_OPEN, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      }
      // Replaces the whole view for this instance, including the click targets set above.
      mgr.updateAppWidget(wid, views);
    } catch (Throwable t) { Diag.log(ctx, "widget render failed: " + t); }
  }

  /** 0..9 → ٠..٩ so the countdown matches the Arabic widget. */
  static String ar(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      // Only ASCII digits are shifted to their Arabic-Indic counterparts; colons, spaces and other
      // characters pass through unchanged.
      b.append(c >= '0' && c <= '9' ? (char) (c - '0' + '\u0660') : c);
    }
    return b.toString();
  }

  /** "h:mm ص/م" for a 24-hour clock time. */
  static String hm(int h24, int m) {
    // Maps 0 and 12 to 12 and hours below 12 get the morning marker, e.g. hm(0, 5) gives "12:05"
    // in Arabic digits with the morning marker, while hm(13, 30) gives "1:30" with the evening
    // one.
    int h12 = h24 % 12; if (h12 == 0) h12 = 12;
    String ap = h24 < 12 ? "ص" : "م";
    return ar(h12 + ":" + (m < 10 ? "0" : "") + m) + " " + ap;
  }

  /** "h:mm" of a remaining-minutes amount. */
  private static String rest(int minsLeft) {
    // Negative amounts are clamped to zero; e.g. 125 minutes becomes "2:05", still in ASCII digits
    // until the caller applies ar.
    if (minsLeft < 0) minsLeft = 0;
    return (minsLeft / 60) + ":" + (minsLeft % 60 < 10 ? "0" : "") + (minsLeft % 60);
  }
}
