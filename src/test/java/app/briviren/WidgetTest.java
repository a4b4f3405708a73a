/*
 * Checks the home-screen widgets as Android drives them: update builds an APPWIDGET_UPDATE for one
 * widget id, hands it straight to a new provider instance and returns the texts TextCanvas saw
 * drawn. The face widgets render one bitmap into wg_img, whose size and drawn texts are checked;
 * the counter widget shows today's IstStore count in Arabic-Indic digits and adds one on each plus
 * tap. setUp clears the shared drawn list along with Host.reset's static state.
 */
package app.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextCanvas.class, qualifiers = "xhdpi")
public class WidgetTest {
  @Before public void setUp() { Host.reset(); TextCanvas.drawn.clear(); }

  static AppWidgetManager m() { return AppWidgetManager.getInstance(Host.app()); }

  /** Android hands the launcher's APPWIDGET_UPDATE for one widget to its provider; what it then shows. */
  static List<String> update(Class<?> provider, int id) throws Exception {
    // Clearing first keeps only this update's texts; the list is shared by every canvas.
    TextCanvas.drawn.clear();
    ((android.content.BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(Host.app(),
        new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(Host.app(), provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    // A copy, so later clears of drawn do not empty the returned list.
    return new ArrayList<>(TextCanvas.drawn);
  }

  @Test public void eachKindRendersABitmapOfItsSize() throws Exception {
    Class<?>[] kinds = {WidgetProvider.class, WidgetProvider4x2.class, WidgetProvider2.class};
    int[][] sizes = {{500, 500}, {500, 220}, {220, 220}}; // the default sizes in dp, at xhdpi
    for (int k = 0; k < 3; k++) {
      @SuppressWarnings("unchecked")
      int id = shadowOf(m()).createWidget((Class<WidgetProvider>) kinds[k], R.layout.briviren_widget_face);
      List<String> texts = update(kinds[k], id);
      ImageView img = shadowOf(m()).getViewFor(id).findViewById(R.id.wg_img);
      Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
      assertEquals(sizes[k][0], b.getWidth());
      assertEquals(sizes[k][1], b.getHeight());
      assertTrue(texts.contains(Host.app().getString(R.string.wg_title)));
    }
  }

  @Test public void theSavedPlaceGivesItsOwnTimes() throws Exception {
    int id = shadowOf(m()).createWidget(WidgetProvider.class, R.layout.briviren_widget_face);
    // The first render runs on default settings; saving New York's place and isna method must
    // change the fajr time drawn.
    List<String> cairo = update(WidgetProvider.class, id);
    Host.save(new JSONObject().put("s", new JSONObject().put("enabled", true).put("lat", 40.71).put("lng", -74.0).put("method", "isna")));
    List<String> newYork = update(WidgetProvider.class, id);
    String fajr = Host.app().getString(R.string.wg_fajr);
    // the time drawn after the fajr label (each text is drawn twice: its halo, then its fill)
    assertNotEquals(cairo.get(cairo.indexOf(fajr) + 2), newYork.get(newYork.indexOf(fajr) + 2));
  }

  @Test public void aTapOnThePageFlipsToTheNextPhrase() throws Exception {
    int id = shadowOf(m()).createWidget(WidgetProvider.class, R.layout.briviren_widget_face);
    // Phrase 0 shows first, and one tap on the image renders phrase 1.
    assertTrue(update(WidgetProvider.class, id).contains(WidgetCfg.DEF_PHRASES[0]));
    TextCanvas.drawn.clear();
    shadowOf(m()).getViewFor(id).findViewById(R.id.wg_img).performClick();
    Host.idle();
    assertTrue(TextCanvas.drawn.contains(WidgetCfg.DEF_PHRASES[1]));
  }

  @Test public void counterWidgetShowsTodayAndPlusCounts() {
    IstStore.add(Host.app(), 4);
    int id = shadowOf(m()).createWidget(CounterWidget.class, R.layout.wg_counter);
    View v = shadowOf(m()).getViewFor(id);
    // IstStore.add of 4 is shown as the Arabic-Indic digit for four.
    assertEquals("٤", ((TextView) v.findViewById(R.id.wg_count)).getText().toString());
    v.findViewById(R.id.wg_plus).performClick();
    Host.idle();
    // The plus tap stores 5 for today and the re-rendered view shows it.
    assertEquals(5, IstStore.today(Host.app()));
    assertEquals("٥", ((TextView) shadowOf(m()).getViewFor(id).findViewById(R.id.wg_count)).getText().toString());
  }
}
