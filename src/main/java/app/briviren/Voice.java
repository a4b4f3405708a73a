/*
 * Turns clip names into the clips to play. Nothing in the app's data maps a name to other names,
 * so each name stands for itself; playFile finds an "@name" clip under files/audio.
 */
package app.briviren;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

class Voice {
  static ArrayList<String> expandAll(Context c, ArrayList<String> names) {
    return new ArrayList<>(names);
  }

  static JSONArray expandJson(Context c, JSONArray names) {
    JSONArray out = new JSONArray();
    for (int i = 0; names != null && i < names.length(); i++) out.put(names.optString(i));
    return out;
  }

  /** The file of an "@name" clip, or null for a name that would leave files/audio. */
  static File playFile(Context c, String clip) {
    try {
      File d = new File(c.getFilesDir(), "audio");
      File f = new File(d, clip.substring(1) + ".mp3");
      return AudioSync.inside(d, f) ? f : null;
    } catch (Exception e) { return null; }
  }
}
