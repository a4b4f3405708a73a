/*
 * Plays a queue of named audio clips as a foreground service. onStartCommand posts the
 * notifications, takes a wake lock and audio focus, appends the intent's clips and starts the
 * chain with next() when nothing is playing. next() takes one name, finds a file or bundled asset
 * for it and prepares a fresh MediaPlayer asynchronously. Completion, a player error, a start
 * failure or either watchdog calls next() again, until an empty queue reaches finish(), which
 * tears everything down. Both timers share one main-thread Handler, so clearing it cancels them
 * together.
 */
package app.briviren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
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
import java.util.ArrayList;
import java.util.LinkedList;

public class PlayService extends Service {

    /**
     * Set in onCreate; the static helpers and the static focus listener reach the service through
     * it and do nothing while it is null.
     */
    static PlayService inst;

    /**
     * Clip names still waiting to play; every access locks on the list itself.
     */
    private final LinkedList<String> queue = new LinkedList<>();
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    /**
     * True from the moment next() takes a clip until finish() or a focus pause; onStartCommand
     * starts a new chain only while it and focusPaused are false, otherwise new clips are just
     * appended.
     */
    private boolean playing = false;
    /**
     * Static mirror of playing that can be read without an instance; isPlaying() reports true if
     * either flag is set.
     */
    static volatile boolean busy = false;
    // when set, finish() clears it and records the end time in guardEnd
    static volatile boolean guard = false;
    static volatile long guardEnd = 0;

    // safety net: if the player never reports prepared or an error, the current clip is skipped
    private long prepareDeadline = 0;
    /**
     * Shared by the prepare timeout and the stall watchdog; removeCallbacksAndMessages(null) in
     * startWatchdog, pauseForFocus and finish cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs once, 16s after preparing begins, which is 1s past the 15s deadline set in next(). If
     * onPrepared already ran, startWatchdog has zeroed the deadline and removed this task, so it
     * only fires for a player still stuck preparing.
     */
    private void armPrepareTimeout() {
        handler.postDelayed(new Runnable() { public void run() {
            try {
                if (prepareDeadline != 0 && System.currentTimeMillis() >= prepareDeadline
                        && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    Diag.log(PlayService.this, "prepare timeout, skipping clip");
                    prepareDeadline = 0;
                    next();
                }
            } catch (Exception ignored) {}
        } }, 16000);
    }

    // audio focus: pause on a passing loss, resume on gain, stop on a permanent loss
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // The listener is static so the same object goes to both requestAudioFocus and
        // abandonAudioFocus. A duckable loss is handled like a transient one: playback pauses
        // instead of lowering the volume. A permanent loss brings no gain back, so it ends the queue.
        PlayService s = inst;
        if (s == null) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            s.stopAll();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            s.pauseForFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            s.resumeFromFocus();
        }
    };
    /**
     * Set only by pauseForFocus, so a focus gain resumes nothing unless this service paused
     * itself.
     */
    static volatile boolean focusPaused = false;

    // stalled-stream watchdog: position must move, else the current clip is abandoned
    private int lastPos = -1, stallTicks = 0;
    /**
     * Clears all pending handler tasks, including the prepare timeout, and then polls every 4s.
     * The first tick compares against -1 and only records the position. If the position then stays
     * the same for three more ticks, for example 5200 ms at 4s, 8s, 12s and 16s, the clip is
     * skipped.
     */
    private void startWatchdog() {
        prepareDeadline = 0;
        lastPos = -1; stallTicks = 0;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() { public void run() {
            try {
                // Stops rescheduling once the player is gone or playback has been paused or
                // finished.
                if (mediaPlayer == null || !playing) return;
                int pos = mediaPlayer.getCurrentPosition();
                if (pos == lastPos) {
                    if (++stallTicks >= 3) {  // ~12s frozen
                        Diag.log(PlayService.this, "audio stalled at " + pos + "ms, skipping");
                        stallTicks = 0;
                        next();
                        return;
                    }
                } else { stallTicks = 0; lastPos = pos; }
                // Re-posts only on the normal path; an exception ends the watchdog for this clip.
                handler.postDelayed(this, 4000);
            } catch (Exception ignored) {}
        } }, 4000);
    }

    static boolean isPlaying() {
        PlayService s = inst;
        return busy || (s != null && s.playing);
    }

    static void stopNow() {
        PlayService s = inst;
        if (s != null) s.stopAll();
    }

    /**
     * Empties the queue and detaches the listeners, so no late callback from the current player
     * can call next() and start another clip before finish() releases it.
     */
    private void stopAll() {
        synchronized (queue) { queue.clear(); }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
            }
        } catch (Exception ignored) {}
        finish();
    }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
    }

    /**
     * Channels exist only from API 26 on. Re-creating an existing channel id just updates it, so
     * this can run on every start command.
     */
    private void channels() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("play", "تشغيل الصوت",
                    NotificationManager.IMPORTANCE_LOW));
            // event channel is silent — the service plays the audio itself
            NotificationChannel ev = new NotificationChannel("events", "تنبيهات الأذان والأذكار",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ev.setSound(null, null);
            nm.createNotificationChannel(ev);
        }
    }

    /**
     * Builders before API 26 take no channel id. Tapping either notification opens MainActivity,
     * and the PendingIntent is immutable as recent Android versions require.
     */
    private Notification.Builder builder(String channel) {
        return ((Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat)
                .setContentIntent(PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Each start command may carry a title, a text, a clip list and a preempt flag. A missing
     * title falls back to a fixed label and a missing text to an empty string.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        channels();
        String title = (intent != null && intent.getStringExtra("title") != null) ? intent.getStringExtra("title") : "أذكار";
        String text = (intent != null && intent.getStringExtra("text") != null) ? intent.getStringExtra("text") : "";
        // ongoing foreground notification
        Notification playNote = builder("play").setContentTitle(title).setContentText(text)
                .setOngoing(true).build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(1, playNote, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1, playNote);
            }
            // post the event notification (silent channel — this app plays the audio itself)
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.notify(2, builder("events").setContentTitle(title).setContentText(text)
                        .setAutoCancel(true).build());
            } catch (Exception ignored) {}

            // Taken only while the field is null, so repeated commands during one chain don't
            // stack locks. The lock releases itself after 8 × 60 × 1000 = 480000 ms even if
            // finish() never runs.
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "briviren:play");
                wakeLock.acquire(8 * 60 * 1000L);
            }
            if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            ArrayList<String> clips = intent == null ? null : intent.getStringArrayListExtra("clips");
            // preemptive request replaces the active queue + current clip
            boolean preempt = intent != null && intent.getBooleanExtra("preempt", false);
            // Preemption drops the queue and the current player without calling finish(), so the
            // foreground state, wake lock and focus stay held. Setting playing to false makes the
            // block below start the new clips at once.
            if (preempt) {
                synchronized (queue) { queue.clear(); }
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(null);
                        mediaPlayer.setOnErrorListener(null);
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (Exception ignored) {}
                playing = false;
            }
            if (clips != null) {
                // The names pass through Voice.expandAll and are queued behind any clips still
                // waiting.
                clips = Voice.expandAll(this, clips);
                synchronized (queue) { queue.addAll(clips); }
            }
            // Focus is requested only when a chain starts; during an active chain, or a pause for
            // focus, new clips simply wait in the queue.
            if (!playing && !focusPaused) {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                next();
            }
            return START_NOT_STICKY;
        } catch (Exception e) {
            // Any failure in the setup above stops the service, and the queue is left as it is.
            Diag.log(PlayService.this, "play service start failed: " + e);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Advances the chain by one clip, and an empty queue ends playback through finish(). A null
     * source, an exception while opening or configuring, a player error, a failed start or a
     * timeout all call next() again, so a bad clip is skipped instead of ending the chain.
     */
    public void next() {
        String clip;
        synchronized (queue) { clip = queue.poll(); }
        if (clip == null) { finish(); return; }
        playing = true;
        busy = true;
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            File src;
            if (clip.startsWith("@")) {
                // clips starting with "@" are resolved by Voice
                src = Voice.playFile(this, clip);
            } else {
                // A plain name maps into the files directory, so "x" becomes audio/x.mp3.
                src = new File(getFilesDir(), "audio/" + clip + ".mp3");
            }
            if (src == null) { next(); return; }
            // The file is used only if it exists and is larger than 1000 bytes; otherwise the same
            // audio path is opened from the bundled assets. A missing asset throws into the catch
            // below, which skips the clip.
            if (src.exists() && src.length() > 1000) {
                try (FileInputStream fis = new FileInputStream(src)) { mediaPlayer.setDataSource(fis.getFD()); }
            } else {
                try (AssetFileDescriptor afd = getAssets().openFd("audio/" + clip + ".mp3")) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer player) { next(); }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error as handled, so MediaPlayer does not also fire
                // onCompletion and call next() a second time.
                @Override public boolean onError(MediaPlayer player, int what, int extra) {
                    Diag.log(PlayService.this, "player error " + what + "/" + extra + " on " + clip);
                    next();   // skip clip, keep chain alive
                    return true;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer player) {
                    try {
                        player.start();
                        startWatchdog();
                    } catch (Exception e) {
                        Diag.log(PlayService.this, "start failed: " + e);
                        next();
                    }
                }
            });
            mediaPlayer.prepareAsync();   // never blocks main thread
            // The timeout posted next checks this deadline, and onPrepared through startWatchdog
            // zeroes it.
            prepareDeadline = System.currentTimeMillis() + 15000;
            armPrepareTimeout();
        } catch (Exception e) {
            next();   // broken file must not kill the whole chain
        }
    }

    /**
     * Pauses only a player that is actually running. Clearing playing makes any pending watchdog
     * tick exit, and emptying the handler keeps anything from skipping the paused clip.
     */
    private void pauseForFocus() {
        try {
            if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playing = busy = false;
                focusPaused = true;
                handler.removeCallbacksAndMessages(null);
                Diag.log(this, "paused for audio focus");
            }
        } catch (Exception ignored) {}
    }

    /**
     * If the paused player is gone or start() throws, playback moves on to the next queued clip.
     */
    private void resumeFromFocus() {
        if (!focusPaused) return;
        focusPaused = false;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                playing = busy = true;
                startWatchdog();
                Diag.log(this, "resumed after audio focus");
                return;
            }
        } catch (Exception ignored) {}
        try { next(); } catch (Exception ignored) {}
    }

    /**
     * Single teardown point, reached when the queue runs dry, through stopNow or on a permanent
     * focus loss. Each release is
     * wrapped on its own, so one failure doesn't skip the others; the foreground notification is
     * removed and the service stops.
     */
    private void finish() {
        playing = false;
        busy = false;
        focusPaused = false;
        prepareDeadline = 0;
        try { handler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        if (guard) { guard = false; guardEnd = System.currentTimeMillis(); }
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        } catch (Exception ignored) {}
        try { if (audioManager != null) audioManager.abandonAudioFocus(focusListener); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Clears inst only if it still points here, so a newer instance stays published.
        if (inst == this) inst = null;
        try { if (mediaPlayer != null) mediaPlayer.release(); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
