/*
 * start launches the service in the foreground (startForegroundService from API 26).
 * onStartCommand posts a low-importance notification with a stop action, then begins a repeating
 * tick. The tick retries BtCount.start every 30 seconds while disconnected and ends the service
 * once the setting is off. onDestroy cancels the tick and drops the bluetooth link. inst holds the
 * running instance from onStartCommand until onDestroy.
 */
package app.briviren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/** foreground service that keeps the bluetooth counter running. every 30s it
 *  restarts the scan while no device is connected, and it stops itself once
 *  the counter is turned off. */
public class BtService extends Service {
    static BtService inst;
    final Handler h = new Handler();
    final Runnable tick = new Runnable() { @Override public void run() {
        if (!BtCount.on(BtService.this)) { stopSelf(); return; }   // toggled off → stop the service
        if (!BtCount.connected()) { BtCount.stopScan(BtService.this); BtCount.start(BtService.this); } // restart the scan while disconnected
        h.postDelayed(this, 30000L);
    }};

    static void start(Context c) {
        Intent i = new Intent(c, BtService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    }
    static void stop(Context c) { c.stopService(new Intent(c, BtService.class)); }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's stop action turns the setting off first, so neither a reboot nor a
        // later tick restarts the counter.
        if (intent != null && "stop".equals(intent.getAction())) {
            BtCount.set(this, false); stopSelf(); return START_NOT_STICKY;
        }
        inst = this;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("btcount", "عدّاد البلوتوث", NotificationManager.IMPORTANCE_MIN));
            // Request codes 31 and 32 keep the two pending intents distinct.
            PendingIntent stopPi = PendingIntent.getService(this, 31,
                new Intent(this, BtService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent openPi = PendingIntent.getActivity(this, 32, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, "btcount")
                .setSmallIcon(R.drawable.ic_stat).setContentTitle("عدّاد البلوتوث شغّال")
                .setContentText("بيستنى زرار التسبيح").setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stopPi).build()).build();
            // From API 34 the foreground service type must be passed; connected-device type is
            // used here.
            if (Build.VERSION.SDK_INT >= 34) startForeground(7003, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(7003, n);
        } catch (Exception e) { Diag.log(this, "bt service notify failed: " + e.getClass().getSimpleName()); }

        // Removing first keeps repeated start commands from stacking several ticks.
        h.removeCallbacks(tick);
        h.postDelayed(tick, 800L); // first check shortly after start
        // With START_STICKY the system may recreate the service with a null intent, which the
        // check at the top lets through.
        return START_STICKY;
    }

    @Override public void onDestroy() { inst = null; h.removeCallbacks(tick); BtCount.stop(this); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
