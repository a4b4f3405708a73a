/*
 * Supplies kind 1, so missing sizes default to 250×110 dp and its image opens the app.
 */
package app.briviren;

/** 4×2 widget variant rendered with face kind 1. */
public class WidgetProvider4x2 extends WidgetProvider {
  @Override int kind() { return WidgetFace.K4x2; }
}
