/*
 * Home-screen widget that shows today's count from IstStore and adds to it. A tap on the plus
 * button broadcasts A_ADD back to this provider, where onReceive records it with Ist.tap and then
 * re-renders every instance via refresh; the count and label open MainActivity. Errors are logged
 * to Diag instead of escaping the broadcast.
 */
package app.briviren;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Istighfar counter as a home-screen app widget. Tapping "+١" records a tap
 * (Ist.tap), then re-renders the count; tapping the count or label opens the app.
 */
public class CounterWidget extends AppWidgetProvider {

  /**
   * Custom action marking a plus tap; only broadcasts carrying it trigger Ist.tap.
   */
  static final String A_ADD="app.briviren.WG_ADD";
  static final int REQ_ADD=301,REQ_OPEN=302;

  @Override
  public void onUpdate(Context c,AppWidgetManager m,int[] ids){
    for(int id:ids) render(c,m,id);
  }

  @Override
  public void onReceive(Context c,Intent in){
    // super dispatches standard widget broadcasts, such as updates, to onUpdate before the plus
    // check.
    super.onReceive(c,in);
    if(in!=null&&A_ADD.equals(in.getAction())) {
      try{ Ist.tap(c); }catch(Throwable t){ Diag.log(c,"wg add failed: "+t); }
    }
    refresh(c); // always re-render so the count reflects current state
  }

  static void refresh(Context c){
    try{
      AppWidgetManager m=AppWidgetManager.getInstance(c);
      int[] ids=m.getAppWidgetIds(new ComponentName(c,CounterWidget.class));
      for(int id:ids) render(c,m,id);
    }catch(Throwable t){}
  }

  static void render(Context c,AppWidgetManager m,int id){
    try{
      RemoteViews v=new RemoteViews(c.getPackageName(),R.layout.wg_counter);
      v.setTextViewText(R.id.wg_count,IstStore.ar(IstStore.today(c)));
      // Every instance gets the same request codes and intents, so one PendingIntent pair serves
      // all widget ids.
      PendingIntent add=PendingIntent.getBroadcast(c,REQ_ADD,new Intent(c,CounterWidget.class).setAction(A_ADD),
          PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      PendingIntent open=PendingIntent.getActivity(c,REQ_OPEN,new Intent(c,MainActivity.class),
          PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      v.setOnClickPendingIntent(R.id.wg_plus,add);
      v.setOnClickPendingIntent(R.id.wg_count,open);
      v.setOnClickPendingIntent(R.id.wg_lbl,open);
      m.updateAppWidget(id,v);
    }catch(Throwable t){ Diag.log(c,"widget render failed: "+t); }
  }
}
