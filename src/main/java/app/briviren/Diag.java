/*
 * Appends timestamped lines to diag.log in the app's files directory, deleting the file first
 * whenever it exceeds 200,000 bytes.
 */
package app.briviren;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Persistent diagnostics log in the app's files dir; started over once it grows past 200 KB. */
class Diag {
  static void log(Context c, String msg){
    try{
      Context a=c.getApplicationContext();
      File f=new File(a.getFilesDir(),"diag.log");
      // The size check runs before writing, so the file may pass the limit by one line before the
      // next call restarts it.
      if(f.exists()&&f.length()>200_000) f.delete();
      // Timestamps carry no year and use the device's default time zone.
      SimpleDateFormat fmt=new SimpleDateFormat("MM-dd HH:mm:ss",Locale.US);
      try(FileOutputStream os=new FileOutputStream(f,true)){
        os.write((fmt.format(new Date())+" "+msg+"\n").getBytes("UTF-8"));
      }
    }catch(Exception ignored){}
  }
}
