/*
 * Broadcast entry point for the check-in alarm; FajrChk.fire posts the notification and arms the
 * next day.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for the daily Fajr check-in alarm → asks "هل صليت الفجر؟" once. */
public class FajrChkReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        FajrChk.fire(c);
    }
}
