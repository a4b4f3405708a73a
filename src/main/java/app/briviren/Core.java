/*
 * Turns stored settings into prayer times and a time-sorted list of notification events. dayTimes
 * and events resolve the location (falling back to fixed default coordinates) and the method
 * through methodOf, then call calc, which runs compute twice and shifts the result into local
 * clock hours. events expands each day's five times into pre, adhan, voice and hf events, adds
 * minute-aligned recurring reps, and sorts the list by time and then by order. All methods are
 * static and share only constant arrays.
 */
package app.briviren;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Pure scheduling logic (no android.* imports).
 * Computes prayer times and builds the list of upcoming events.
 */
class Core {

  // ── Settings model ──────────────────────────────────────────────────
  // prayer keys, Arabic names (adhan notification titles), per-prayer rep keys
  static final String[] PN    = {"fajr","dhuhr","asr","maghrib","isha"};
  /**
   * PN, PN_AR and HF_SCOPE are indexed alike by prayer 0–4, so their order must stay fajr, dhuhr,
   * asr, maghrib, isha.
   */
  static final String[] PN_AR = {"الفجر","الظهر","العصر","المغرب","العشاء"};
  /**
   * REP, REP_CLIP, REP_TITLE and REP_TEXT are parallel arrays read with one index k in events;
   * each REP entry is both a settings switch key and an ints interval key.
   */
  static final String[] REP   = {"salah","tasbih","tmd","tlil","kbr","istg"};
  static final String[] REP_CLIP = {"v-salah","v-tsb","v-tmd","v-tlil","v-kbr","v-istg"};
  static final String[] REP_TITLE = {"الصلاة على النبي ﷺ","التسبيح","التسبيح","التسبيح","التسبيح","التسبيح"};
  static final String[] REP_TEXT  = {"صل\u0650\u0651 على رسول الله ﷺ 🌿","سبحان الله 🌿","الحمد لله 🌿","لا إله إلا الله 🌿","الله أكبر 🌿","أستغفر الله 🌿"};

  // ── Prayer-time calculation ─────────────────────────────────────────
  static final long SUPPRESS_MS = 2*60_000L, WIN = 20*60_000L, HF_DELAY = 5*60_000L;
  // index 0-4 = fajr,dhuhr,asr,maghrib,isha
  static final String[] HF_SCOPE = {"sabah", null,"masaa", null,"nawm"};

  /**
   * The d* helpers take degrees, so the solar formulas below can stay in degrees.
   */
  static double rad=Math.PI/180;
  static double dsin(double d){return Math.sin(d*rad);}
  static double dcos(double d){return Math.cos(d*rad);}
  static double dtan(double d){return Math.tan(d*rad);}

  // {fajr angle, isha angle}; a negative isha angle means isha = maghrib + 1.5h
  static double[] methodCfg(String m){
    // The negative isha entry is only a flag: compute checks cfg[1]<0 and never uses -1 as an
    // angle.
    if("uqq".equals(m))return new double[]{18.5,-1};
    if("mwl".equals(m)||"diy".equals(m))return new double[]{18,17};
    if("isna".equals(m))return new double[]{15,15};
    if("khi".equals(m))return new double[]{18,18};
    return new double[]{19.5,17.5};
  }
  // Resolve a settings method value to the actual method used
  // ("auto" picks one by coordinates; unknown values fall back to "eg").
  static String methodOf(JSONObject s){
    // A null settings object resolves to eg without reading any keys.
    String m=s==null?"eg":s.optString("method","eg");
    if("auto".equals(m)){
      double lat=s.has("lat")?s.optDouble("lat",30.0444):30.0444;
      double lng=s.has("lng")?s.optDouble("lng",31.2357):31.2357;
      return autoMethod(lat,lng);
    }
    return ("uqq".equals(m)||"mwl".equals(m)||"isna".equals(m)||"khi".equals(m)
         ||"diy".equals(m)||"eg".equals(m))?m:"eg";
  }
  // Region by latitude+longitude — eg / diy / uqq / isna / khi / mwl (fallback whole world).
  static String autoMethod(double lat,double lng){
    // Boxes are tested in order and some overlap, so the first match wins: lat 30, lng 35 lies in
    // both the eg and uqq boxes and returns eg.
    if(!(lat<22||lat>32||lng<24||lng>37))return "eg";
    if(lat>=36&&lat<=42.5&&lng>=25.5&&lng<=45)return "diy";
    if(lat>=12&&lat<=32.5&&lng>=34.5&&lng<=60)return "uqq";
    if(lat>=15&&lat<=72&&lng>=-170&&lng<=-50)return "isna";
    if(lat>=5&&lat<=38&&lng>=60&&lng<=98)return "khi";
    return "mwl";
  }
  /**
   * Java's % keeps the sign of the dividend, hence the adjustment: fixangle(-30) gives 330 and
   * fixhour(25.5) gives 1.5.
   */
  static double fixangle(double a){a=a%360;return a<0?a+360:a;}
  static double fixhour(double h){h=h%24;return h<0?h+24:h;}

  // returns {fajr,dhuhr,asr,maghrib,isha} as FRACTIONAL HOURS [0,24), or null.
  static double[] calc(int Y,int M,int D,double lat,double lng,double tz,String method){
    double K=(M-14)/12; // whole division: -1 for January and February, 0 for the rest
    long jd=(long)Math.floor((Y+4800+Math.floor(K))*1461/4.0)+(long)Math.floor((M-2-Math.floor(K)*12)*367/12.0)-(long)Math.floor(Math.floor((Y+4900+Math.floor(K))/100.0)*3/4.0)+D-32075;
    double[] cfg=methodCfg(method);
    double[] t=compute(jd,0.5,lat,cfg);               // noon estimates
    for(double x:t)if(Double.isNaN(x))return null;    // some time could not be computed
    double[] out=new double[5];
    for(int i=0;i<5;i++){
      // Second pass: each time is recomputed with the sun's position at its own estimated hour,
      // and only element i of that result is kept.
      double[] tt=compute(jd,t[i]/24.0,lat,cfg);
      // compute works in hours relative to longitude 0, so tz adds the zone offset and lng/15
      // removes the longitude lead: with tz 2 and lng 31.2357 the shift is 2 − 2.0824 = −0.0824 h,
      // about 5 minutes earlier.
      out[i]=fixhour(tt[i]+tz-lng/15.0);
    }
    return out;
  }

  // returns {fajr,dhuhr,asr,maghrib,isha} in fractional hours (before timezone / longitude correction)
  static double[] compute(long jd,double frac,double lat,double[] cfg){
    // D counts days from the J2000 reference (JD 2451545.0), which the mean-anomaly and
    // mean-longitude rates below expect.
    double D=jd+frac-2451545.0;
    double g=fixangle(357.529+0.98560028*D);                 // mean anomaly
    double q=fixangle(280.459+0.98564736*D);                 // mean longitude
    double L=fixangle(q+1.915*dsin(g)+0.020*dsin(2*g));      // lambda
    double e=23.439-3.6e-7*D;
    double RA=Math.atan2(dcos(e)*dsin(L),dcos(L))/rad/15.0;  // right ascension
    double decl=Math.asin(dsin(e)*dsin(L))/rad;
    // Solar noon comes from the gap between mean longitude and right ascension, expressed in
    // hours.
    double noon=fixhour(12-(q/15.0-fixhour(RA)));
    // The negative result is passed to angleTime, whose -dsin(angle) turns it into a positive sun
    // altitude.
    double asr=-Math.atan(1/(1+dtan(Math.abs(lat-decl))))/rad; // Shafi'i (1); Hanafi=2
    // Sunrise is needed only for the high-latitude fallback; sunset doubles as maghrib.
    double sunrise=angleTime(0.833,true,noon,decl,lat);
    double sunset=angleTime(0.833,false,noon,decl,lat);
    double fajr=angleTime(cfg[0],true,noon,decl,lat);
    // With a negative isha angle, isha is a fixed 1.5 h after sunset and stays NaN when there is
    // no sunset.
    double isha=cfg[1]<0?(Double.isNaN(sunset)?Double.NaN:fixhour(sunset+1.5)):angleTime(cfg[1],false,noon,decl,lat);
    // high-latitude midnight fallback: derive missing Fajr/Isha from the night length
    // instead of leaving them NaN. Only when both sunrise and sunset exist.
    if((Double.isNaN(fajr)||Double.isNaN(isha))&&!Double.isNaN(sunrise)&&!Double.isNaN(sunset)){
      // Adding 24 keeps the night length positive: sunrise 4.0 and sunset 21.0 give night 7, so a
      // missing fajr becomes 0.5 and a missing isha becomes 24.5, wrapped to 0.5.
      double night=fixhour(24+sunrise-sunset);
      if(Double.isNaN(fajr)) fajr=fixhour(sunrise-night/2);
      if(Double.isNaN(isha)) isha=fixhour(sunset+night/2);
    }
    return new double[]{fajr,noon,angleTime(asr,false,noon,decl,lat),sunset,isha};
  }

  static double angleTime(double angle,boolean rising,double noon,double decl,double lat){
    // c is the cosine of the hour angle at which the sun sits angle degrees below the horizon;
    // rising subtracts that hour angle from noon and setting adds it.
    double c=(-dsin(angle)-dsin(decl)*dsin(lat))/(dcos(decl)*dcos(lat));
    if(c>1||c<-1)return Double.NaN;         // sun never reaches this angle today
    double t=Math.acos(c)/rad/15.0;
    return noon+(rising?-t:t);
  }

  // ── quiet hours ─────────────────────────────────────────────────────
  static boolean quiet(JSONObject s,int h){
    // When from is greater than to, the span wraps midnight: the defaults 23 and 6 make hours 23
    // and 0–5 quiet, and from equal to to makes no hour quiet.
    int f=s.optInt("qhFrom",23),t=s.optInt("qhTo",6);
    return f>t?(h>=f||h<t):(h>=f&&h<t);
  }
  // Highly-Focus window: configured from/to must both be set (>=0) and differ;
  // when unset/equal it applies at all hours.
  static boolean hfWindow(JSONObject s,int h){
    // Example: hfFrom 20 and hfTo 2 allow hours 20–23 and 0–1; the end hour itself is excluded.
    int f=s.optInt("hfFrom",-1),t=s.optInt("hfTo",-1);
    if(f<0||t<0||f==t)return true;
    return f>t?(h>=f||h<t):(h>=f&&h<t);
  }

  // prayer times of the calendar day containing dayMs as epoch ms, or null
  static long[] dayTimes(JSONObject s,long dayMs){
    double lat=s.has("lat")?s.optDouble("lat",30.0444):30.0444;
    double lng=s.has("lng")?s.optDouble("lng",31.2357):31.2357;
    // The default time zone is used, and the calendar is pinned to noon so the offset read below
    // is that date's mid-day offset.
    Calendar c=Calendar.getInstance();
    c.setTimeInMillis(dayMs); c.set(Calendar.HOUR_OF_DAY,12);
    c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
    java.util.TimeZone tzz=c.getTimeZone();
    double tz=tzz.getOffset(c.getTimeInMillis())/3600000.0;   // DST/TZ at that date
    double[] hrs=calc(c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),lat,lng,tz,methodOf(s));
    if(hrs==null)return null;
    // Epoch of that calendar date at 00:00
    Calendar mid=(Calendar)c.clone();
    mid.set(Calendar.HOUR_OF_DAY,0);
    long dayStart=mid.getTimeInMillis();
    long[] out=new long[5];
    for(int i=0;i<5;i++){
      // round to the nearest second
      long sec=Math.round(hrs[i]*3600.0);
      // Example: 5.25 h rounds to 18900 s, giving midnight plus 05:15:00.
      out[i]=dayStart+sec*1000L;
    }
    return out;
  }

  /**
   * End of the WIN-long window after a prayer time (yesterday's or today's) that
   * contains now; the latest such end, or 0 when now is in no window.
   */
  static long windowEnd(JSONObject settings,long now){
    // Settings nest under key s; a null or missing object is replaced by an empty one, so dayTimes
    // runs on the default location and method.
    JSONObject s=settings==null?null:settings.optJSONObject("s");
    if(s==null)s=new JSONObject();
    long end=0;
    // Yesterday is included because a late prayer's window can run past midnight, e.g. isha at
    // 23:50 covers until 00:10.
    for(int di=-1;di<=0;di++){
      long[] h=dayTimes(s,now+di*24L*3600*1000);
      if(h==null)continue;
      // Example: dhuhr at 12:00 and now 12:10 give 12:20; at 12:20 now is outside, since the
      // window end is exclusive.
      for(int i=0;i<5;i++) if(now>=h[i] && now<h[i]+WIN) end=Math.max(end,h[i]+WIN);
    }
    return end;
  }

  // ── event list builder ──────────────────────────────────────────────
  static class Ev{long t;String kind,key,title,text,clip;int order;long base;} // base = voice moment for a hf event
  /**
   * settings must be non-null; prayer-based events come only from yesterday through three days
   * after from's date, and every event is kept only within (from, to] and at or after mute.
   */
  static List<Ev> events(JSONObject settings,long from,long to){
    ArrayList<Ev> ev=new ArrayList<>();
    JSONObject s=settings.optJSONObject("s");
    // A missing or disabled settings block yields an empty list, with no rep events either.
    if(s==null||!s.optBoolean("enabled"))return ev;
    // mute is an epoch-ms floor: any event of any kind earlier than it is dropped.
    long mute=settings.optLong("mute",0);
    double lat=s.has("lat")?s.optDouble("lat",30.0444):30.0444;
    double lng=s.has("lng")?s.optDouble("lng",31.2357):31.2357;
    Calendar hc=Calendar.getInstance();
    for(int di=-1;di<=3;di++){                          // yesterday through three days ahead
      Calendar d=Calendar.getInstance();
      d.setTimeInMillis(from); d.add(Calendar.DAY_OF_YEAR,di); d.set(Calendar.HOUR_OF_DAY,12);
      d.set(Calendar.MINUTE,0); d.set(Calendar.SECOND,0); d.set(Calendar.MILLISECOND,0);
      double tz=d.getTimeZone().getOffset(d.getTimeInMillis())/3600000.0;
      double[] h=calc(d.get(Calendar.YEAR),d.get(Calendar.MONTH)+1,d.get(Calendar.DAY_OF_MONTH),lat,lng,tz,methodOf(s));
      if(h==null)continue;
      for(int i=0;i<5;i++){
        // Fractional hours become wall-clock fields, e.g. 13.5 gives 48600 s = 13:30:00; a value
        // rounding to 86400 sets HOUR_OF_DAY 24, which the lenient default Calendar rolls into the
        // next midnight.
        int sec=(int)Math.round(h[i]*3600.0);
        Calendar dd=(Calendar)d.clone();
        dd.set(Calendar.HOUR_OF_DAY,sec/3600); dd.set(Calendar.MINUTE,(sec%3600)/60);
        dd.set(Calendar.SECOND,sec%60); dd.set(Calendar.MILLISECOND,0);
        long t=dd.getTimeInMillis();
        // "Get ready" reminder half a minute BEFORE the prayer, under the same adhan switch.
        if(s.optBoolean("adhan",true)){
          long pre=t-30_000L;
          if(pre>from&&pre<=to&&pre>=mute){
            Ev e=new Ev();
            e.t=pre;e.kind="pre";e.key=PN[i];e.order=0;
            e.title="صلاة "+PN_AR[i]+" بعد نصف دقيقة";e.text="تجهّز للصلاة 🕌";e.clip="pre-"+PN[i];
            ev.add(e);
          }
        }

        // voice briviren: sabah=fajr, masaa=asr, sleep=isha; optional lead-time (rto_*)
        String voiceKey=(i==0)?"sabah":(i==2)?"masaa":(i==4)?"sleep":null;
        int rto=(voiceKey==null)?0:s.optInt("rto_"+voiceKey,0);
        // Only 5, 10, 15 or 20 minutes are honoured; any other stored value means no lead time.
        if(rto!=5&&rto!=10&&rto!=15&&rto!=20)rto=0;
        long base=t+rto*60_000L;                  // the moment briviren are read — the hf event follows it
        // Highly-Focus: an extra focused dhikr a few minutes AFTER this voice moment.
        if(HF_SCOPE[i]!=null&&s.optBoolean("hfauto",true)&&s.optBoolean("hfa_"+HF_SCOPE[i],true)){
          int hfd=s.optInt("hfd_"+HF_SCOPE[i],5);
          if(hfd!=5&&hfd!=10&&hfd!=15&&hfd!=20)hfd=5;
          // Example: fajr at 05:00 with rto_sabah 10 puts base at 05:10, and hfd_sabah 5 puts the
          // hf event at 05:15.
          long ht=base+hfd*60_000L;
          hc.setTimeInMillis(ht);
          // hfWindow is checked on the local hour of the hf time, not of the prayer.
          if(ht>from&&ht<=to&&ht>=mute&&hfWindow(s,hc.get(Calendar.HOUR_OF_DAY))){
            Ev e=new Ev();
            e.t=ht;e.kind="hf";e.key=HF_SCOPE[i];e.order=9;e.base=base;e.title="استمع وكرّر";e.text="";e.clip="";
            ev.add(e);
          }
        }
        if(voiceKey!=null&&s.optBoolean(voiceKey,true)&&base>from&&base<=to&&base>=mute){
          Ev e=new Ev();
          e.t=base;e.kind="voice";e.key=voiceKey;e.order=1;
          e.title=(i==0)?"أذكار الصباح":(i==2)?"أذكار المساء":"أذكار النوم";
          e.text="وقت "+e.title+" دلوقتي، تقبل الله 🌙";e.clip="v-"+voiceKey;
          ev.add(e);
        }
        if(t>from&&t<=to&&t>=mute&& s.optBoolean("adhan",true)){
          Ev e=new Ev();
          // Dhuhr uses clip key adhan; the other prayers use adhan- plus their key.
          e.t=t;e.kind="adhan";e.key=PN[i];e.order=0;e.title="أذان "+PN_AR[i];e.text="حان الآن وقت صلاة "+PN_AR[i]+" 🕌";e.clip=(i==1)?"adhan":"adhan-"+PN[i];
          ev.add(e);
        }
      }
    }
    // Recurring dhikr: each enabled rep fires every `every` minutes of the day (default 15),
    // outside quiet hours.
    JSONObject ints=settings.optJSONObject("ints");
    Calendar cc=Calendar.getInstance();
    // Example: from 10:07:30 or exactly 10:07:00 both start at 10:08:00, keeping the lower bound
    // strict; the loop runs once per minute up to to.
    for(long m=(from/60000L+1)*60000L;m<=to;m+=60_000L){   // strictly AFTER `from`, minute-aligned
      if(m<mute) continue;
      cc.setTimeInMillis(m);
      int hr=cc.get(Calendar.HOUR_OF_DAY),mn=cc.get(Calendar.MINUTE);
      // Quiet hours and rep switches come from the s block, while intervals come from the separate
      // top-level ints object.
      if(quiet(s,hr))continue;
      for(int k=0;k<REP.length;k++){
        if(!s.optBoolean(REP[k],false))continue;
        // Intervals below 1 fall back to 15, which also avoids a modulo by zero.
        int every=ints==null?15:ints.optInt(REP[k],15); if(every<1)every=15;
        // Matching is on minute of day from local midnight: every 15 fires at :00, :15, :30 and
        // :45, while every 7 fires at 23:55 (minute 1435) and again at 00:00.
        if((hr*60+mn)%every!=0)continue;
        Ev e=new Ev();
        // order k+2 gives reps 2–7, after pre and adhan (0) and voice (1) and before hf (9) at the
        // same instant.
        e.t=m;e.kind="rep";e.key=REP[k];e.order=k+2;e.title=REP_TITLE[k];e.text=REP_TEXT[k];e.clip=REP_CLIP[k];
        ev.add(e);
      }
    }
    // Time ties are broken by order; pairs equal on both keep insertion order because
    // Collections.sort is stable.
    Collections.sort(ev,new Comparator<Ev>(){public int compare(Ev a,Ev b){return a.t!=b.t?Long.compare(a.t,b.t):Integer.compare(a.order,b.order);}});
    return ev;
  }

  // Repeated reminders are held back while any flag is set or within SUPPRESS_MS after the last event.
  static boolean suppressReps(boolean audioActive,boolean callActive,boolean hfActive,long now,long lastEvent){
    // && binds tighter than ||, so the time test applies only when lastEvent is positive:
    // lastEvent 0 never suppresses, and an event 90 s ago suppresses until 120 s have passed.
    return audioActive||callActive||hfActive||lastEvent>0L&&now-lastEvent<SUPPRESS_MS;
  }

}
