/*
 * Packs the clip list, title and text into a PlayService intent and attaches it as the content
 * PendingIntent, so nothing plays until the notification is tapped.
 */
package app.briviren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

// إشعار بديل: الضغط عليه يشغّل المقاطع عبر PlayService
class Notif {
  static void playFallback(Context c, String title, String text, ArrayList<String> clips) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
        new NotificationChannel("events", "تنبيهات الأذان والأذكار", NotificationManager.IMPORTANCE_DEFAULT));
      Intent svc = new Intent(c, PlayService.class);
      svc.putStringArrayListExtra("clips", clips); svc.putExtra("title", title); svc.putExtra("text", text);
      // Fixed request code 61 with FLAG_UPDATE_CURRENT makes each call replace the extras, so the
      // service always receives the newest clip list.
      PendingIntent ppi = PendingIntent.getService(c, 61, svc, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "events") : new Notification.Builder(c);
      b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(ppi);
      // Fixed id 9110 keeps at most one such notification showing.
      nm.notify(9110, b.build());
    } catch (Exception e) {}
  }
}
