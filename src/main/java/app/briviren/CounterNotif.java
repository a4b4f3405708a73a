/*
 * Shows or removes the ongoing low-importance counter notification, depending on IstStore.cnotif;
 * its text is today's count from IstStore, and its action sends a broadcast to TapReceiver.
 */
package app.briviren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Persistent tap-counter notification: an ongoing, quiet notification showing
 * today's count with a "+1" action.
 */
class CounterNotif {
  /**
   * A fixed id makes each update replace the same notification and lets cancel remove it.
   */
  static final int ID=7004;

  static void update(Context c){
    if(!IstStore.cnotif(c)){cancel(c);return;}
    NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    // Called on every update; a channel that already exists with this id is kept, so its
    // importance does not change.
    nm.createNotificationChannel(new NotificationChannel("counter","عدّاد الاستغفار",NotificationManager.IMPORTANCE_LOW));
    // Request codes 15 and 14 keep the open and tap PendingIntents distinct.
    PendingIntent pOpen=PendingIntent.getActivity(c,15,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    // +1 tap: a broadcast PendingIntent handled by TapReceiver.
    PendingIntent pTap=PendingIntent.getBroadcast(c,14,new Intent(c,TapReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    Notification n=new Notification.Builder(c,"counter")
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle("عدّاد الاستغفار")
        .setContentText("اليوم: "+IstStore.ar(IstStore.today(c)))
        .setContentIntent(pOpen)
        .setOngoing(true).setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .addAction(new Notification.Action.Builder(null,"+١",pTap).build())
        .build();
    nm.notify(ID,n);
  }

  static void cancel(Context c){
    // Failures are swallowed, so cancelling with nothing shown is silent.
    try{((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);}catch(Exception e){}
  }
}
