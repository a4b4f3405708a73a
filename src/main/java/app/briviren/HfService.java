/*
 * Runs a foreground service that plays the audio clips of a JSON array of cards, repeating each
 * card until its stored count reaches the card's "n" target and then moving to the next. Control
 * arrives only as intents sent through send(): START, STOP, PAUSE, RESUME, NEXT, PREV and YIELD
 * are handled in onStartCommand, and audio-focus changes are routed through the same path. step()
 * drives the session by calling playList(), which chains one MediaPlayer per clip through
 * completion listeners. Every transition increments run, and each delayed or async callback
 * carries the run value it was created with, so callbacks from an older state return without
 * acting. Static volatile fields expose the session state to other code, and ver increments on
 * each visible change.
 */
package app.briviren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HfService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance; the
     * static focus listener reads it to get a Context.
     */
    static volatile HfService inst;
    /**
     * focusPaused marks a pause caused by audio focus, so regaining focus resumes only that kind
     * of pause and never one the user chose.
     */
    static volatile boolean active, paused, alerting, auto, focusPaused;
    /**
     * idx may equal cards.length(), which step treats as the end of the session; ver only ever
     * increases, so a reader can compare it with an earlier value to see whether anything changed.
     */
    static volatile int idx, ver;
    static volatile String msg = "", scope = "";
    /**
     * Set when the session pauses and when it finishes.
     */
    static volatile long endedAt;

    private MediaPlayer mp;
    private JSONArray cards;
    /**
     * Set once per START so that, in auto mode, the alert tone plays only once even though step is
     * re-entered many times.
     */
    private boolean alerted = false;
    private PowerManager.WakeLock wl;
    private AudioManager audioManager;
    // Bumped on every state change; callbacks carrying an older value are ignored.
    private int run = 0;

    /**
     * Static so that the same listener object is passed to both requestAudioFocus and
     * abandonAudioFocus; it sends intents instead of changing state directly, so every change goes
     * through onStartCommand.
     */
    private static final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        HfService s = inst;
        if (s == null || !active) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Only an unpaused session is marked focusPaused, so a pause the user already made is
            // never turned into one that focus gain would undo.
            if (!paused) { focusPaused = true; Diag.log(s, "hf paused for audio focus"); HfService.send(s, "PAUSE", null, -1, false); }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (focusPaused) { focusPaused = false; Diag.log(s, "hf resumed after audio focus"); HfService.send(s, "RESUME", null, -1, false); }
        }
    };
    /**
     * All delayed steps are posted here, which lets removeCallbacksAndMessages(null) cancel every
     * pending one in a single call.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
    }

    /**
     * START uses startForegroundService on API 26 and later because that branch calls
     * startForeground; other actions go to a service that is already running. Any exception from
     * starting is logged and swallowed, so callers never see it.
     */
    static void send(Context c, String action, String scope, int from, boolean auto) {
        Intent i = new Intent(c, HfService.class).setAction(action);
        if (scope != null) i.putExtra("scope", scope);
        i.putExtra("from", from).putExtra("auto", auto);
        try {
            if (Build.VERSION.SDK_INT >= 26 && "START".equals(action)) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) { Diag.log(c, "hf start refused: " + e.getClass().getSimpleName() + " " + action); }
    }

    /**
     * The request codes 11, 12 and 13 keep the three action PendingIntents apart, and
     * FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private PendingIntent act(String action, int rc) {
        return PendingIntent.getService(this, rc,
                new Intent(this, HfService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings("deprecation")
    private Notification note() {
        Notification.Builder b;
        int total = 0, target = 1, done = 0;
        try {
            if (Build.VERSION.SDK_INT >= 26)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("hf", "استمع وكرّر", NotificationManager.IMPORTANCE_LOW));
            b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "hf") : new Notification.Builder(this);

            // The card index is clamped to total-1 because idx can sit one past the last card; any
            // failure here, such as a missing card, falls back to showing a count of 0/1.
            total = cards == null ? 0 : cards.length();
            JSONObject cur = cards.optJSONObject(Math.min(idx, total - 1));
            target = cur.optInt("n", 1);
            done = Hf.count(this, scope + "-" + idx);
        } catch (Exception e) {
            b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "hf") : new Notification.Builder(this);
            target = 1;
            done = 0;
        }
        // With 5 cards and idx 5 the text shows card 5/5; a done value of 4 with a target of 3
        // shows 3/3. With no cards, max(-1,0)+1 shows 1/0.
        String text = "بطاقة " + (Math.min(idx, Math.max(total-1, 0)) + 1) + "/" + total
                + " · عدّ " + Math.min(done, target) + "/" + target
                + (auto ? " · تلقائي" : "") + (msg.length() > 0 ? " · " + msg : "");
        PendingIntent open = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle("استمع وكرّر").setContentText(text)
         .setOngoing(true).setContentIntent(open);
        Icon ic = Icon.createWithResource(this, R.drawable.ic_stat);
        // Only one of the pause and resume buttons is shown at a time, so both share request code
        // 11.
        b.addAction(new Notification.Action.Builder(ic, paused ? "كمّل" : "إيقاف مؤقت", act(paused?"RESUME":"PAUSE", 11)).build());
        b.addAction(new Notification.Action.Builder(ic, "التالي", act("NEXT", 12)).build());
        b.addAction(new Notification.Action.Builder(ic, "إيقاف", act("STOP", 13)).build());
        return b.build();
    }

    /**
     * Uses its own high-importance channel and notification id 11, separate from the ongoing
     * notification 10; finish() cancels it.
     */
    @SuppressWarnings("deprecation")
    private void postAlert() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel("hfalert", "تنبيه القراءة التلقائية", NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "hfalert") : new Notification.Builder(this);
            PendingIntent open = PendingIntent.getActivity(this, 5, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setSmallIcon(R.drawable.ic_stat).setContentTitle("الأذكار هتتقرأ دلوقتي تلقائياً")
             .setContentText("افتح القسم لو عايز تقرأها بنفسك")
             .setAutoCancel(true).setContentIntent(open);
            nm.notify(11, b.build());
        } catch (Exception ignored) {}
    }

    public void refreshNote() {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(10, note()); } catch (Exception ignored) {}
    }

    /**
     * Every path returns START_NOT_STICKY, so the system never restarts the service with a null
     * intent, and an intent without an action is ignored.
     */
    @Override public int onStartCommand(Intent i, int f, int s) {
        String action = i == null ? null : i.getAction();
        if (action == null) return START_NOT_STICKY;

        if ("START".equals(action)) {
            String sc = i.getStringExtra("scope");
            JSONArray arr = Hf.cards(this, sc);
            // A repeated START for the scope already playing and unpaused is ignored unless it is
            // auto or names a start card. A null card list also ends here, and the service stops
            // itself only if no session is running, after going foreground as its start requires.
            if (arr == null || (active && !paused && sc.equals(scope)
                    && !i.getBooleanExtra("auto", false) && i.getIntExtra("from", -1) < 0)) {
                if (!active) { startForeground(10, note()); stopSelf(); }
                return START_NOT_STICKY;
            }

            // Bumping run first makes any completion or error callback still in flight from the
            // old player return before the new session starts.
            run++; h.removeCallbacksAndMessages(null); releasePlayer();
            cards = arr; scope = sc; auto = i.getBooleanExtra("auto", false); msg = "";
            int from = i.getIntExtra("from", -1);
            idx = from >= 0 ? from : Hf.firstIncomplete(this, sc);
            // An index past the end, whether given or computed, restarts the session at card 0.
            if (idx >= cards.length()) idx = 0;
            active = true; paused = false; focusPaused = false; alerted = false; alerting = false; ver++;

            try {
                if (Build.VERSION.SDK_INT >= 29)
                    startForeground(10, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                else startForeground(10, note());
                acquireWl();
                if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                try {
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                } catch (Exception ignored) {}
                // Any failure while going foreground or starting playback calls finish(), so no
                // session is left marked active without a player.
                step(run);
            } catch (Exception e) { finish(); }
            return START_NOT_STICKY;
        }

        // Without an active session only STOP means anything; it stops an instance that has
        // nothing to play.
        if (!active) { if ("STOP".equals(action)) stopSelf(); return START_NOT_STICKY; }

        if ("STOP".equals(action)) finish();
        else if ("YIELD".equals(action)) {
            // Restarts the current card from its first clip without changing idx; alerted stays
            // set, so the auto alert does not replay.
            run++; h.removeCallbacksAndMessages(null); releasePlayer(); ver++; step(run);
        } else if ("PAUSE".equals(action)) {
            // Pausing releases the player and the wake lock but keeps the foreground notification.
            // RESUME later restarts the current card from its first clip.
            run++; paused = true; endedAt = System.currentTimeMillis();
            h.removeCallbacksAndMessages(null); releasePlayer();
            releaseWl(); ver++; refreshNote();
        } else if ("RESUME".equals(action) && paused) {
            paused = false; focusPaused = false; run++; acquireWl(); ver++; refreshNote(); step(run);
        } else if ("NEXT".equals(action)) {
            run++; h.removeCallbacksAndMessages(null); releasePlayer();
            // Capped at cards.length(), so skipping past the last card makes the next step finish
            // the session. The skipped card's count is not changed.
            idx = Math.min(idx + 1, cards.length()); paused = false; focusPaused = false; acquireWl(); ver++; step(run);
        } else if ("PREV".equals(action)) {
            run++; h.removeCallbacksAndMessages(null); releasePlayer();
            idx = Math.max(0, idx - 1);
            // Calls Hf.set with 0 under the key of the card moved back to before stepping to it.
            Hf.set(this, scope + "-" + idx, 0);
            paused = false; focusPaused = false; acquireWl(); ver++; step(run);
        }
        return START_NOT_STICKY;
    }

    public void step(final int r) {
        // Returns on a stale run, an inactive session or a pause, which is how cancelled chains
        // stop.
        if (r != run || !active || paused) return;
        // Polls every 3 seconds while PlayService.busy is true, showing a waiting message, and
        // starts nothing until it clears.
        if (PlayService.busy) {
            msg = "بانتظار الأذان"; refreshNote();
            h.postDelayed(() -> step(r), 3000); return;
        }
        if (auto && !alerted) {
            alerted = true; alerting = true; msg = "تنبيه قبل القراءة"; ver++; refreshNote();
            postAlert();
            JSONArray tone = new JSONArray(); tone.put("hf-alert");
            // Plays the single "hf-alert" clip, then waits 4 seconds after success or 8 seconds
            // after failure before stepping again.
            playList(tone, 0, r, afterAlert(r, 4000), afterAlert(r, 8000)); return;
        }
        msg = "";
        if (idx >= cards.length()) {
            msg = "خلصت الأذكار، تقبل الله"; finish(); return;
        }
        final JSONObject card = cards.optJSONObject(idx);
        final String key = scope + "-" + idx;
        int target = card.optInt("n", 1);
        // Cards already at their target are skipped by synchronous recursion; if cards 0 and 1 are
        // complete, two nested calls reach card 2.
        if (Hf.count(this, key) >= target) { idx++; ver++; step(r); return; }
        refreshNote();
        // After all of a card's clips play, Hf.inc is called with the card's key and the next step
        // waits Hf.gapMs. The same card replays until the count reaches n, so n=3 plays it three
        // times.
        playList(Voice.expandJson(this, card.optJSONArray("c")), 0, r, () -> {
            if (r != run) return;
            Hf.inc(this, key);
            ver++; refreshNote();
            h.postDelayed(() -> step(r), Hf.gapMs(this));
        }, () -> {
            if (r != run) return;
            msg = "صوت ناقص"; idx++; ver++; step(r);
        });
    }

    private Runnable afterAlert(int r, int delay) {
        return () -> { if (r != run) return; h.postDelayed(() -> {
            if (r != run) return;
            alerting = false; msg = ""; ver++; step(r);
        }, delay); };
    }

    /**
     * Plays list[i] and, on completion, calls itself with i+1. A null or empty list, or one
     * already past its end, runs onDone at once.
     */
    public void playList(final JSONArray list, final int i, final int r, final Runnable onDone, final Runnable onFail) {
        if (r != run) return;
        if (list == null || i >= list.length()) { onDone.run(); return; }
        String key = list.optString(i);
        try {
            releasePlayer();
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Keys starting with "@" come from Voice.playFile, and null counts as failure.
            // Otherwise a file under audio/ in the files directory is used if it exists and is
            // over 500 bytes; if not, the bundled asset at the same path is opened.
            File local = key.startsWith("@") ? Voice.playFile(this, key) : new File(getFilesDir(), "audio/" + key + ".mp3");
            if (local == null) { onFail.run(); return; }
            if (local.exists() && local.length() > 500) {
                try (FileInputStream fis = new FileInputStream(local)) { mp.setDataSource(fis.getFD()); }
            } else {
                try (android.content.res.AssetFileDescriptor afd = getAssets().openFd("audio/" + key + ".mp3")) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            mp.setOnCompletionListener(p -> playList(list, i + 1, r, onDone, onFail));
            // Returning true marks the error handled, so MediaPlayer does not also fire the
            // completion listener and advance the chain.
            mp.setOnErrorListener((p, w, e) -> { if (r != run) return true; onFail.run(); return true; });
            mp.prepare(); mp.start();
        } catch (Exception e) { onFail.run(); }
    }

    private void acquireWl() {
        try {
            if (wl == null) wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "briviren:hf");
            // The 3-hour timeout releases the lock even if no pause or finish ever runs.
            if (!wl.isHeld()) wl.acquire(3 * 60 * 60 * 1000L);
        } catch (Exception ignored) {}
    }
    private void releaseWl() {
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
    }
    private void releasePlayer() {
        // The completion listener is cleared before release so that a late completion cannot
        // advance an abandoned chain.
        try { if (mp != null) { mp.setOnCompletionListener(null); mp.release(); } } catch (Exception ignored) {}
        mp = null;
    }

    /**
     * Bumps run and clears the handler first so no queued step revives the session, then clears
     * the shared state and gives up focus, the wake lock and the foreground state.
     */
    private void finish() {
        run++; h.removeCallbacksAndMessages(null); releasePlayer();
        alerting = false;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(11);
        } catch (Exception ignored) {}
        active = false; paused = false; ver++; endedAt = System.currentTimeMillis();
        try { if (audioManager != null) audioManager.abandonAudioFocus(audioFocusListener); } catch (Exception ignored) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        wl = null;
        // stopForeground(true) also removes the ongoing notification 10.
        stopForeground(true); stopSelf();
    }

    @Override public void onDestroy() {
        if (inst == this) inst = null;
        // Marks the session inactive and frees the player and wake lock even when the service is
        // destroyed without finish().
        active = false; releasePlayer();
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
