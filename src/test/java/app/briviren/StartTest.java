/*
 * Starts the app as the launcher does, with StandIn serving the app's own asset clips and
 * stubs/widget.json on port 443. The launch intent must resolve to MainActivity, whose WebView
 * loads WidgetProvider.APP_URL with a Bridge registered as "Android", and opening the page records
 * today as "open_day". Each broadcast receiver must be declared in the manifest.
 */
package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

/** The app as the launcher starts it, with the stand-in servers up: the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandIn server;

    @Before public void up() throws Exception {
        server = new StandIn(new File("src/main/assets/audio"), new File("stubs/widget.json")).start(443);
    }

    @After public void down() { server.stop(); }

    @Test public void launcherOpensTheAppPage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(WidgetProvider.APP_URL, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(shadowOf(a.web).getJavascriptInterface("Android") instanceof Bridge);
        assertEquals(IstStore.today(), IstStore.p(c).getString("open_day", "")); // Ist.opened
        for (Class<?> r : new Class<?>[]{AlarmReceiver.class, BootReceiver.class, MsgReceiver.class, MilestoneReceiver.class,
                FajrCallReceiver.class, FajrChkReceiver.class, TapReceiver.class, CounterWidget.class}) {
            // getReceiverInfo throws PackageManager.NameNotFoundException for a receiver the
            // manifest lacks, which fails the test.
            c.getPackageManager().getReceiverInfo(new ComponentName(c, r), 0);
        }
    }
}
