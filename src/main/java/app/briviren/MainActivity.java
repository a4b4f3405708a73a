/*
 * The app's start: a WebView made in code that shows the app's web page (the intent's "u" extra,
 * else WidgetProvider.APP_URL), with the Bridge registered for it as "Android". Every open calls
 * Ist.opened; an "ms_clip" extra (a totals notice) plays that clip and a "msg" extra (the daily
 * message) shows the day's message. Msg and Milestone open it with SINGLE_TOP, so onNewIntent
 * handles the same extras.
 */
package app.briviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(this), "Android");
        setContentView(web);
        String u = getIntent().getStringExtra("u");
        web.loadUrl(u != null ? u : WidgetProvider.APP_URL);
        // notifications need the user's yes from Android 13 on
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (i.getStringExtra("u") != null) web.loadUrl(i.getStringExtra("u"));
        handle(i);
    }

    private void handle(Intent i) {
        Ist.opened(this);
        String clip = i.getStringExtra("ms_clip");
        if (clip != null) Milestone.play(this, clip);
        if (i.hasExtra("msg")) {
            String text = getSharedPreferences("briviren", MODE_PRIVATE).getString("msg_txt", "");
            if (text.length() > 0) new AlertDialog.Builder(this).setTitle("🌟 رسالة اليوم")
                .setMessage(text).setPositiveButton("تمام", null).show();
        }
    }
}
