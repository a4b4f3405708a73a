/*
 * All state is static, so every caller shares one scanner, one callback pair and one GATT link.
 * start runs a filtered low-power scan, and the first result stops the scan and connects. On
 * connection, services are discovered, press notifications are enabled and the total is read once.
 * Both presses and the total read feed addCount. The bt_total preference holds the last known
 * device total, so taps made while disconnected are banked once on reconnect. A lost connection
 * clears gatt so the next start can scan again.
 */
package app.briviren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/** bluetooth tasbih counter.
 *  scans (filtered by the service uuid) for the counter device, connects over
 *  LE and counts its button presses as ist_taps. scanning only happens while
 *  no device is connected.
 */
class BtCount {
    /**
     * SVC is both the scan filter and the service looked up after discovery; PRESS carries
     * notifications, and TOTAL is read once per connection.
     */
    static final java.util.UUID SVC   = java.util.UUID.fromString("0000ad01-0000-1000-8000-00805f9b34fb");
    static final java.util.UUID PRESS = java.util.UUID.fromString("0000ad02-0000-1000-8000-00805f9b34fb");
    static final java.util.UUID TOTAL = java.util.UUID.fromString("0000ad03-0000-1000-8000-00805f9b34fb");
    static final java.util.UUID CCCD  = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static android.bluetooth.le.BluetoothLeScanner scanner;
    /**
     * Built once, so stopScan hands the platform the same callback instance that startScan
     * registered.
     */
    private static android.bluetooth.le.ScanCallback scanCb;
    private static android.bluetooth.BluetoothGattCallback gattCb; // shared, like scanCb — one instance, not one per connect
    private static android.bluetooth.BluetoothGatt gatt;
    /**
     * Set just before startScan; cleared by stopScan, by onScanFailed, and when startScan throws.
     */
    private static boolean scanning;
    private static int lastRssi;
    /**
     * Wall-clock millis of the last press notification, 0 until one arrives; only state() reports
     * it.
     */
    private static long lastPacketAt;
    private static String lastErr = "";     // last scan/connect failure, reported by state()

    /**
     * btcount_on and bt_total both live in this shared "briviren" file.
     */
    static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences("briviren", 0); }

    static boolean on(Context c) { return sp(c).getBoolean("btcount_on", false); }
    static void set(Context c, boolean v) { sp(c).edit().putBoolean("btcount_on", v).apply(); }

    /**
     * A missing adapter or any exception reads as off.
     */
    static boolean btOn() {
        try { android.bluetooth.BluetoothAdapter a = android.bluetooth.BluetoothAdapter.getDefaultAdapter(); return a != null && a.isEnabled(); } catch (Exception e) { return false; }
    }
    /**
     * Below API 31 a BLE scan needs fine location; from 31 both the scan and connect permissions
     * must be granted.
     */
    static boolean perm(Context c) {
        try {
            if (Build.VERSION.SDK_INT < 31) return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            return c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }
    /**
     * True from connectGatt until disconnect or stop, even before services are discovered.
     */
    static boolean connected() { return gatt != null; }

    private static android.bluetooth.le.BluetoothLeScanner scanner(Context c) {
        try {
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            android.bluetooth.BluetoothAdapter a = bm == null ? null : bm.getAdapter();
            return a == null ? null : a.getBluetoothLeScanner();
        } catch (Exception e) { return null; }
    }

    /** idempotent: scan only while not connected. guards keep it cheap. */
    static void start(Context c) {
        // These guards return silently without setting lastErr; only scanner trouble records an
        // error.
        if (!on(c) || !btOn() || !perm(c)) return;
        if (gatt != null) return;             // already holding the link
        if (scanning) return;
        try {
            scanner = scanner(c);
            if (scanner == null) { lastErr = "no-scanner"; return; }
            java.util.List<android.bluetooth.le.ScanFilter> f = new java.util.ArrayList<android.bluetooth.le.ScanFilter>();
            f.add(new android.bluetooth.le.ScanFilter.Builder().setServiceUuid(new android.os.ParcelUuid(SVC)).build());
            android.bluetooth.le.ScanSettings ss = new android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER).build();
            // If startScan throws, the catch resets the flag so a later start can retry.
            scanning = true;
            scanner.startScan(f, ss, scanCallback(c));
            Diag.log(c, "bt scan start");
        } catch (Exception e) { scanning = false; lastErr = e.getClass().getSimpleName(); Diag.log(c, "bt scan failed: " + lastErr); }
    }

    static void stopScan(Context c) {
        try { if (scanning && scanner != null) scanner.stopScan(scanCallback(c)); } catch (Exception e) {}
        // The flag is cleared even when stopScan throws.
        scanning = false;
    }

    static void stop(Context c) {
        stopScan(c);
        // gatt is nulled whatever happens, so connected() turns false at once and the next start
        // may scan.
        try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception e) {}
        gatt = null;
    }

    private static android.bluetooth.le.ScanCallback scanCallback(final Context c) {
        // The callback keeps the context from the first call that created it, for all later scans.
        if (scanCb == null) scanCb = new android.bluetooth.le.ScanCallback() {
            @Override public void onScanResult(int t, android.bluetooth.le.ScanResult r) {
                // one match is enough — stop scanning, then connect.
                try {
                    lastRssi = r.getRssi();
                    android.bluetooth.BluetoothDevice d = r.getDevice();
                    // Stopping first keeps further results from the same scan from starting
                    // another connectGatt.
                    stopScan(c);
                    // TRANSPORT_LE: force an LE link so the ad01 service is reachable.
                    gatt = d.connectGatt(c, false, gattCallback(c), android.bluetooth.BluetoothDevice.TRANSPORT_LE);
                    Diag.log(c, "bt found, connecting");
                } catch (Exception e) { lastErr = e.getClass().getSimpleName(); Diag.log(c, "bt connect failed: " + lastErr); }
            }
            @Override public void onScanFailed(int code) { scanning = false; lastErr = "scan-" + code; Diag.log(c, "bt scan failed code " + code); }
        };
        return scanCb;
    }

    /** bank new taps, send them right away and refresh the shown count. */
    private static void addCount(Context c, int n) {
        // Zero or negative counts change nothing.
        if (n <= 0) return;
        IstStore.add(c, n);
        // IstStore.add has already run, so the local count survives a Sender failure.
        try { Sender.pend(c, "ist_taps", n); Sender.flush(c, false); } catch (Exception e) {}
        Ist.refresh(c);
    }

    private static android.bluetooth.BluetoothGattCallback gattCallback(final Context c) {
        if (gattCb == null) gattCb = new android.bluetooth.BluetoothGattCallback() {
            @Override public void onConnectionStateChange(android.bluetooth.BluetoothGatt g, int status, int newState) {
                if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    Diag.log(c, "bt connected");
                    // Subscribing and reading wait for onServicesDiscovered.
                    try { g.discoverServices(); } catch (Exception e) {}
                } else {
                    Diag.log(c, "bt disconnected " + status);
                    // fully release & clear so the next scan can reconnect.
                    try { g.close(); } catch (Exception e) {}
                    // Only the current link is cleared, so a late callback from an older gatt
                    // cannot drop a newer connection.
                    if (gatt == g) gatt = null;
                }
            }
            @Override public void onServicesDiscovered(android.bluetooth.BluetoothGatt g, int status) {
                try {
                    android.bluetooth.BluetoothGattService s = g.getService(SVC);
                    // Without the service the link stays open but never counts.
                    if (s == null) { Diag.log(c, "bt service missing"); return; }
                    android.bluetooth.BluetoothGattCharacteristic press = s.getCharacteristic(PRESS);
                    // subscribe to press notifications via the CCCD.
                    if (press != null) {
                        g.setCharacteristicNotification(press, true);
                        android.bluetooth.BluetoothGattDescriptor d = press.getDescriptor(CCCD);
                        if (d != null) {
                            d.setValue(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // A link takes one request at a time: the total is read in
                            // onDescriptorWrite, once this write has completed.
                            if (g.writeDescriptor(d)) return;
                        }
                    }
                    // now read the cumulative count to diff against our base.
                    android.bluetooth.BluetoothGattCharacteristic total = s.getCharacteristic(TOTAL);
                    // The value arrives in onCharacteristicRead, where it is diffed against
                    // bt_total.
                    if (total != null) g.readCharacteristic(total);
                } catch (Exception e) { Diag.log(c, "bt setup failed: " + e.getClass().getSimpleName()); }
            }
            @Override public void onDescriptorWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
                try {
                    android.bluetooth.BluetoothGattCharacteristic total = g.getService(SVC).getCharacteristic(TOTAL);
                    if (total != null) g.readCharacteristic(total);
                } catch (Exception e) { Diag.log(c, "bt setup failed: " + e.getClass().getSimpleName()); }
            }
            // A button press notification; the first payload byte is the tap count.
            @Override public void onCharacteristicChanged(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic ch) {
                try {
                    // Notifications from any other characteristic are ignored.
                    if (!PRESS.equals(ch.getUuid())) return;
                    byte[] v = ch.getValue();
                    // missing or out-of-range payload counts as a single tap
                    int n = (v == null || v.length == 0) ? 1 : (v[0] & 0xFF);
                    // The byte is read unsigned. Examples: [3] gives 3, [0] gives 1, [200] gives
                    // 1, and an empty payload gives 1.
                    if (n <= 0 || n > 50) n = 1;
                    // keep the stored device total in step with live presses
                    lastPacketAt = System.currentTimeMillis();
                    // Advancing the base by the same n keeps the next total read from counting
                    // these taps again. Example: base 100, a press of 3 stores 103, and a later
                    // read of 103 gives d = 0. Before any read there is no base to advance.
                    int base = sp(c).getInt("bt_total", -1);
                    if (base >= 0) sp(c).edit().putInt("bt_total", base + n).apply();
                    addCount(c, n);
                } catch (Exception e) {}
            }
            // Cumulative device total (little-endian int), diffed against the stored base.
            @Override public void onCharacteristicRead(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic ch, int status) {
                try {
                    if (!TOTAL.equals(ch.getUuid()) || status != 0) return;
                    byte[] v = ch.getValue();
                    if (v == null || v.length < 4) return;
                    // Example: bytes 0x10,0x02,0x00,0x00 give 0x0210 = 528.
                    int cur = (v[0]&0xff) | ((v[1]&0xff)<<8) | ((v[2]&0xff)<<16) | ((v[3]&0xff)<<24);
                    int last = sp(c).getInt("bt_total", -1);
                    if (last < 0) { sp(c).edit().putInt("bt_total", cur).apply(); return; } // first sight = baseline, past taps unknown
                    // Example with base 120: a device total of 135 banks 15 and stores 135; 900
                    // gives d = 780, which is ignored and leaves 120; 5 rebaselines to 5; 120 does
                    // nothing.
                    int d = cur - last;
                    // jumps above 500 are ignored and leave the base untouched
                    if (d > 0 && d <= 500) { addCount(c, d); sp(c).edit().putInt("bt_total", cur).apply(); } // missed while out of range — bank the gap
                    else if (d < 0) sp(c).edit().putInt("bt_total", cur).apply(); // device reset — rebaseline, no bogus jump
                } catch (Exception e) {}
            }
        };
        return gattCb;
    }

    /** JSON status snapshot of the counter. */
    static String state(Context c) {
        // err holds only exception class names or short fixed codes, inserted into the JSON as
        // they are.
        return "{\"on\":" + on(c) + ",\"bt\":" + btOn() + ",\"perm\":" + perm(c)
            + ",\"conn\":" + connected() + ",\"rssi\":" + lastRssi
            + ",\"total\":" + sp(c).getInt("bt_total", 0)
            + ",\"at\":" + lastPacketAt + ",\"err\":\"" + lastErr + "\"}";
    }
}
