/*
 * The counter notification's "+١": one tap through Ist.tap.
 */
package app.briviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TapReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) { Ist.tap(c); }
}
