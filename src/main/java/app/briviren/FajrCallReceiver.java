/*
 * Broadcast entry point for the alarm set by FajrCall.schedule; all work, including rearming,
 * happens in FajrCall.fire.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the scheduled Fajr alarm and hands it to {@link FajrCall} to place the call. */
public class FajrCallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        FajrCall.fire(c);
    }
}
