package app.briviren;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Canvas shadow that keeps the texts drawn, so a test can read what a widget bitmap shows. */
@Implements(Canvas.class)
public class TextCanvas extends ShadowLegacyCanvas {
  static final List<String> drawn = java.util.Collections.synchronizedList(new ArrayList<>());

  @Implementation @Override protected void drawText(String text, float x, float y, Paint paint) {
    drawn.add(text);
    super.drawText(text, x, y, paint);
  }
}
