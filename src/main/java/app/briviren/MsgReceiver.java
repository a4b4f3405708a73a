/*
 * Forwards the daily message alarm to Msg.fire, which also reschedules it.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* منبّه رسالة اليوم */
public class MsgReceiver extends BroadcastReceiver{
  @Override public void onReceive(Context c, Intent i){ Msg.fire(c); }
}
