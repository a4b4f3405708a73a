/*
 * Checks the istighfar counter from each place a count comes in: bubble touches, the counter
 * notification's "+١" action, a bluetooth button, and the queue that sends counts to the stats
 * server. Touches are dispatched straight to the bubble view, and GATT callbacks are invoked by
 * hand on the shadow gatt. A shadow that lets a link take only one request at a time checks the
 * order of requests the bluetooth service makes. Clock advances through Host decide which delayed
 * work has run before each assertion.
 */
package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CounterTest {
  @Before public void setUp() { Host.reset(); }

  private static void touch(BubbleService s, int action, float x, float y) {
    // The event times are both 0 and the coordinates are given in pixels; at mdpi these equal dp.
    s.bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private static BubbleService bubble() {
    // The preference goes on first, since the service is started directly here rather than through
    // Bridge.bubble.
    IstStore.p(Host.app()).edit().putBoolean("bubble", true).apply();
    BubbleService s = Host.startService(BubbleService.class, new Intent(Host.app(), BubbleService.class));
    s.bubble.layout(0, 0, 100, 100); // as the window manager lays out the 100 dp bubble at mdpi
    return s;
  }

  @Test public void bubbleTapCountsAndRedraws() {
    BubbleService s = bubble();
    touch(s, MotionEvent.ACTION_DOWN, 50, 250);
    touch(s, MotionEvent.ACTION_UP, 50, 250);
    assertEquals(1, IstStore.today(Host.app()));
    assertEquals(1, IstStore.total(Host.app()));
    // The count is shown in Arabic-Indic digits, so one tap reads "١".
    assertEquals("١", s.bubble.num);
  }

  @Test public void dragOntoTheTargetTurnsTheBubbleOff() {
    BubbleService s = bubble();
    touch(s, MotionEvent.ACTION_DOWN, 50, 250);
    // the bubble's centre onto the target's, mid-screen 40 dp above the bottom (320x470 dp screen)
    touch(s, MotionEvent.ACTION_MOVE, 160, 430);
    assertTrue(s.target.hot);
    touch(s, MotionEvent.ACTION_UP, 160, 430);
    // The dismissal completes 400 ms of clock after the drop; the bubble is gone and the drag
    // added no count to today.
    Host.idleFor(400);
    assertFalse(IstStore.bubble(Host.app()));
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals(0, IstStore.today(Host.app()));
  }

  @Test public void dragElsewhereSnapsToTheNearerEdgeAndKeepsTheBubble() {
    BubbleService s = bubble();
    touch(s, MotionEvent.ACTION_DOWN, 50, 250);
    // Taken as the bubble's centre, the drop at x 250 lies right of mid-screen, so x snaps to 320
    // − 100 = 220, and y stays at 150 − 50 = 100.
    touch(s, MotionEvent.ACTION_MOVE, 250, 150);
    assertFalse(s.target.hot);
    touch(s, MotionEvent.ACTION_UP, 250, 150);
    assertEquals(220, IstStore.p(Host.app()).getInt("bx", -1)); // 320 wide screen less the 100 px bubble
    assertEquals(100, IstStore.p(Host.app()).getInt("by", -1));
    assertTrue(IstStore.bubble(Host.app()));
    // A drop away from the target takes the target view away again.
    assertEquals(null, s.target);
  }

  @Test public void longPressAndTheNotificationStopTurnTheBubbleOff() {
    BubbleService s = bubble();
    touch(s, MotionEvent.ACTION_DOWN, 50, 250);
    // The finger stays down without moving or lifting for 1600 ms of clock, long enough to count
    // as a long press.
    Host.idleFor(1600);
    assertFalse(IstStore.bubble(Host.app()));
    assertTrue(shadowOf(s).isStoppedBySelf());

    BubbleService t = bubble();
    // The foreground notification's first action carries the stop intent; starting the service
    // with it turns the bubble off the same way the long press does.
    Intent stop = shadowOf(shadowOf(t).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
    BubbleService u = Host.startService(BubbleService.class, stop);
    assertFalse(IstStore.bubble(Host.app()));
    assertTrue(shadowOf(u).isStoppedBySelf());
  }

  @Test public void counterNotificationPlusOneCountsBesideTheBluetoothNotice() throws Exception {
    BtCount.set(Host.app(), true);
    BtService bt = Host.startService(BtService.class, new Intent(Host.app(), BtService.class));
    IstStore.p(Host.app()).edit().putBoolean("cnotif", true).apply();
    CounterNotif.update(Host.app());
    assertEquals("اليوم: ٠", Host.text(Host.note(CounterNotif.ID)));
    int btId = shadowOf(bt).getLastForegroundNotificationId();
    assertEquals("عدّاد البلوتوث شغّال", Host.note(btId).extras.getString(android.app.Notification.EXTRA_TITLE));
    // The "+١" action's PendingIntent reaches TapReceiver, which calls Ist.tap; Host.idle lets
    // that broadcast run before the count is read.
    Host.note(CounterNotif.ID).actions[0].actionIntent.send();
    Host.idle();
    assertEquals(1, IstStore.today(Host.app()));
    assertEquals("اليوم: ١", Host.text(Host.note(CounterNotif.ID)));
  }

  /** A link takes one request at a time: the descriptor write completes later, and a read before that is refused. */
  @Implements(BluetoothGatt.class)
  public static class OneRequestGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt real;
    boolean writing;

    /**
     * The descriptor write completes only on a later main-looper post, and a read issued before
     * then is refused, so the service has to wait for onDescriptorWrite before it reads the device
     * total.
     */
    @Implementation protected boolean writeDescriptor(BluetoothGattDescriptor d) {
      writing = true;
      new Handler(Looper.getMainLooper()).post(() -> { writing = false; getGattCallback().onDescriptorWrite(real, d, 0); });
      return true;
    }

    @Implementation protected boolean readCharacteristic(BluetoothGattCharacteristic c) { return !writing && super.readCharacteristic(c); }
  }

  @Config(shadows = OneRequestGatt.class)
  @Test public void bluetoothPressesCountAndTheDeviceTotalBanksTheGap() throws Exception {
    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    shadowOf(ad).setEnabled(true);
    shadowOf(Host.app()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
    BtCount.set(Host.app(), true);
    Host.startService(BtService.class, new Intent(Host.app(), BtService.class));
    BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:AA:BB");
    BluetoothGattCharacteristic press = new BluetoothGattCharacteristic(BtCount.PRESS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    press.addDescriptor(new BluetoothGattDescriptor(BtCount.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    BluetoothGattCharacteristic total = new BluetoothGattCharacteristic(BtCount.TOTAL, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    BluetoothGattService svc = new BluetoothGattService(BtCount.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    svc.addCharacteristic(press); svc.addCharacteristic(total);
    // The scan result carries the device at RSSI -60; its record bytes are passed as they stand.
    ScanResult found = new ScanResult(dev, ScanRecord.parseFromBytes(new byte[]{3, 3, 0x01, (byte) 0xad}), -60, 0);

    // first link: a press of 3 before the device total is read counts 3; the total is then the baseline
    BluetoothGatt g = link(ad, dev, found, svc, total, 100);
    press.setValue(new byte[]{3});
    shadowOf(g).getGattCallback().onCharacteristicChanged(g, press); // the button notifies a press
    Host.idle(); // the subscription is written, and only then the total read
    // The press counted 3 at once, and the total read followed the subscription write only after
    // the looper ran.
    assertEquals(3, IstStore.today(Host.app()));
    shadowOf(g).getGattCallback().onCharacteristicChanged(g, press);
    assertEquals(6, IstStore.today(Host.app()));
    shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
    assertFalse(BtCount.connected());

    // out of range, the device counted 7 more: the next link banks them
    Host.idleFor(31_000);
    // The second link reads 110; 6 already counted plus the 7 the device counted out of range
    // makes 13.
    link(ad, dev, found, svc, total, 110);
    Host.idle();
    assertEquals(13, IstStore.today(Host.app()));
    assertTrue(BtCount.state(Host.app()).contains("\"total\":110"));
  }

  /**
   * Connects one device: a scan result from the service's registered callback, then a connection
   * whose services, press subscription and total read the service handles itself.
   */
  private static BluetoothGatt link(BluetoothAdapter ad, BluetoothDevice dev, ScanResult found,
                                    BluetoothGattService svc, BluetoothGattCharacteristic total, int deviceTotal) {
    // The next line takes a scan callback, so the service must have started its scan once this
    // second of clock has passed.
    Host.idleFor(1000);
    shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, found);
    assertTrue(BtCount.connected());
    java.util.List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
    // Each link opens a new gatt, so the newest one is this link's.
    BluetoothGatt g = gs.get(gs.size() - 1);
    shadowOf(g).addDiscoverableService(svc);
    // The device total goes in as four bytes with the value in the first, so a total up to 127
    // fits here.
    total.setValue(new byte[]{(byte) deviceTotal, 0, 0, 0});
    // connected: the services are discovered, presses subscribed to and the device total read
    shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
    return g;
  }

  @Test public void countsReachTheStatsServerAndWaitWhileItIsDown() throws Exception {
    Ist.tap(Host.app());
    // With now set, flush sends on this thread, so the pending count can be read straight after; a
    // failed send keeps it.
    Sender.flush(Host.app(), true); // the server is down: the tap stays pending
    assertEquals(1, Sender.p(Host.app()).getInt("ist_taps", 0));
    StandIn server = new StandIn(new File("src/main/assets/audio"), new File("stubs/widget.json")).start(443);
    try {
      Ist.tap(Host.app());
      // Two taps are now pending; once the server accepts them, both are taken off.
      Sender.flush(Host.app(), true);
      assertEquals(0, Sender.p(Host.app()).getInt("ist_taps", 0));
      // The pub URL then reports both taps under "tasbih".
      assertTrue(Host.get(Milestone.URL_PUB).contains("\"tasbih\":{\"t\":2,\"d\":2}"));
    } finally { server.stop(); }
  }
}
