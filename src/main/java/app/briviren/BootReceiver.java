/*
 * After a reboot, re-arms every scheduled alarm and refreshes the counter notification and widget.
 * It then restarts the bluetooth counter service and the bubble service when their settings are
 * on.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Scheduler.schedule(context);
        Wird.schedule(context);
        Milestone.schedule(context);
        Msg.schedule(context);
        FajrChk.schedule(context); // re-arm the fajr alarms after reboot
        FajrCall.schedule(context);
        CounterNotif.update(context);
        CounterWidget.refresh(context);
        // restart the bluetooth counter if it was on
        if (BtCount.on(context)) try { BtService.start(context); } catch (Exception e) {}
        // the bubble only starts with the overlay permission granted
        if (IstStore.bubble(context) && Settings.canDrawOverlays(context))
            try { BubbleService.start(context); } catch (Exception e) {}
    }
}
