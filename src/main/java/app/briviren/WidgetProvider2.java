/*
 * Supplies kind 2 to the shared render path; tapping its image opens the app.
 */
package app.briviren;

/** Widget variant rendered with face kind 2. */
public class WidgetProvider2 extends WidgetProvider {
  @Override int kind() { return WidgetFace.K2; }
}
