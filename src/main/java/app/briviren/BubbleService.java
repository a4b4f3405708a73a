/*
 * Runs a foreground service that places a draggable counter bubble over other apps as
 * WindowManager overlay views. onStartCommand posts the notification the service needs, then
 * build() adds the bubble once and sets its touch listener. A tap calls Ist.tap, and a 1.5-second
 * hold turns the bubble off. A drag moves the bubble and shows a dismiss target near the bottom of
 * the screen. Releasing over the target plays a short slide-down and stops the service, while
 * releasing elsewhere snaps the bubble to the nearer side edge and saves its position; every way
 * of turning it off clears the "bubble" preference before stopSelf.
 */
package app.briviren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** عدّاد عائم فوق الشاشة، مع هدف "سحب للإغلاق". */
public class BubbleService extends Service {
    /**
     * Set in build and cleared in onDestroy, so it is non-null only while a bubble view exists.
     */
    static BubbleService inst;
    WindowManager windowManager;
    BubbleView bubble;
    TargetView target;
    /**
     * Shared by the touch listener, overTarget and startDismiss; x and y are the bubble's top-left
     * offset in pixels from the top-left of the screen.
     */
    WindowManager.LayoutParams layoutParams;
    WindowManager.LayoutParams targetLayoutParams;
    Handler handler = new Handler();
    /**
     * Set once when the dismiss animation starts and never cleared, so every later touch is
     * swallowed until the service dies.
     */
    boolean dismissing;

    static void start(Context c) {
        Intent i = new Intent(c, BubbleService.class);
        // From API 26 a background start must go through startForegroundService, which obliges
        // onStartCommand to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    }

    static void stop(Context c) { c.stopService(new Intent(c, BubbleService.class)); }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        // The notification's stop action arrives here; it returns before any notification or view
        // is made. A null intent, as on a sticky restart, falls through to a normal start.
        if (i != null && "stop".equals(i.getAction())) {
            IstStore.p(this).edit().putBoolean("bubble", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same id has no effect, so repeating this
        // on every start is harmless.
        nm.createNotificationChannel(new NotificationChannel("bubble", "عدّاد الاستغفار العائم", NotificationManager.IMPORTANCE_MIN));
        // Request codes 21 and 22 keep the stop and open PendingIntents distinct.
        PendingIntent stopPi = PendingIntent.getService(this, 21,
                new Intent(this, BubbleService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 22, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "bubble")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("عدّاد الاستغفار العائم شغّال")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stopPi).build())
                .build();
        // API 34 requires the foreground service type to be passed; the fixed id 7002 makes each
        // repeat start replace the same notification.
        if (Build.VERSION.SDK_INT >= 34) startForeground(7002, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(7002, n);
        // onStartCommand runs on every start call, so this keeps a second bubble from being added.
        if (bubble == null) build();
        return START_STICKY;
    }

    void build() {
        inst = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        float d = getResources().getDisplayMetrics().density;
        // 100 dp in pixels, e.g. density 2.75 gives 275 px for both sides.
        int s = (int) (100 * d);
        bubble = new BubbleView(this);
        bubble.setAlpha(0.95f);
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and touches outside the bubble reach the app
        // beneath; LAYOUT_NO_LIMITS lets the window move past the screen edge, which the dismiss
        // slide relies on.
        layoutParams = new WindowManager.LayoutParams(s, s,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = IstStore.p(this).getInt("bx", 0);
        layoutParams.y = IstStore.p(this).getInt("by", (int) (200 * d));

        final Runnable longPress = new Runnable() { @Override public void run() {
            // ضغطة مطوّلة: نطفي العداد العائم
            IstStore.p(BubbleService.this).edit().putBoolean("bubble", false).apply();
            stopSelf();
        } };
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // sx and sy are the raw finger position at down, ox and oy the window position at
            // down; moved stays true until the next down.
            float sx, sy; int ox, oy; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (dismissing) return true;
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY(); ox = layoutParams.x; oy = layoutParams.y; moved = false;
                        handler.postDelayed(longPress, 1500);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A 12 px slop separates a tap from a drag; passing it also cancels the
                        // pending long press.
                        if (Math.abs(e.getRawX() - sx) > 12 || Math.abs(e.getRawY() - sy) > 12) {
                            moved = true;
                            handler.removeCallbacks(longPress);
                        }
                        if (moved) {
                            // Raw coordinates are used because the window moves under the finger.
                            // Example: down at (300,500) with the window at (0,400), finger now at
                            // (350,620), gives a window at (50,520).
                            layoutParams.x = ox + (int) (e.getRawX() - sx);
                            layoutParams.y = oy + (int) (e.getRawY() - sy);
                            try { windowManager.updateViewLayout(bubble, layoutParams); } catch (Exception ex) {}
                            // Only the first call adds the target; later calls return at once.
                            showTarget();
                            boolean over = overTarget();
                            // The target is redrawn only when its hot state changes, not on every
                            // move.
                            if (target != null && target.hot != over) { target.hot = over; target.invalidate(); }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPress);
                        if (!moved) {
                            Ist.tap(BubbleService.this);   // الضغطة المباشرة
                        } else if (overTarget()) {
                            startDismiss();
                        } else {
                            int w = getResources().getDisplayMetrics().widthPixels;
                            // Compares the bubble's centre with the screen's middle. Example:
                            // w=1080, width 275, x=300 gives centre 437 < 540, so x=0; x=500 gives
                            // centre 637, so x=805.
                            layoutParams.x = (layoutParams.x + bubble.getWidth() / 2 < w / 2) ? 0 : w - bubble.getWidth();
                            try { windowManager.updateViewLayout(bubble, layoutParams); } catch (Exception ex) {}
                            // The position is saved only on this branch, so taps and dismissals
                            // keep the previously saved spot.
                            IstStore.p(BubbleService.this).edit().putInt("bx", layoutParams.x).putInt("by", layoutParams.y).apply();
                        }
                        hideTarget();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPress);
                        hideTarget();
                        return true;
                }
                return false;
            }
        });
        windowManager.addView(bubble, layoutParams);
        redraw();
    }

    void showTarget() {
        if (target != null) return;
        float d = getResources().getDisplayMetrics().density;
        int ts = (int) (88 * d);
        target = new TargetView(this);
        targetLayoutParams = new WindowManager.LayoutParams(ts, ts,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        targetLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        targetLayoutParams.y = (int) (40 * d);
        // If adding fails, target stays null, so overTarget returns false and the next move tries
        // again.
        try { windowManager.addView(target, targetLayoutParams); } catch (Exception e) { target = null; }
    }

    void hideTarget() {
        if (target != null) {
            try { windowManager.removeView(target); } catch (Exception e) {}
            target = null;
        }
    }

    /**
     * Hit test between centres: the target's centre is mid-screen horizontally and its bottom
     * offset plus half its height above the screen bottom. Example: a 275 px bubble and 242 px
     * target give a threshold of 137 + 72.6 = 209.6 px.
     */
    boolean overTarget() {
        if (target == null || targetLayoutParams == null) return false;
        int bx = layoutParams.x + bubble.getWidth() / 2, by = layoutParams.y + bubble.getHeight() / 2;
        int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
        int tx = sw / 2, ty = sh - targetLayoutParams.y - target.getHeight() / 2;
        return Math.hypot(bx - tx, by - ty) < bubble.getWidth() / 2 + target.getWidth() * 0.3f;
    }

    /**
     * Over 220 ms, slides the bubble down to the screen height and fades it out, then clears the
     * preference and stops the service.
     */
    void startDismiss() {
        dismissing = true;
        final int startY = layoutParams.y;
        final int sh = getResources().getDisplayMetrics().heightPixels;
        final float startAlpha = bubble.getAlpha();
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(220);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator an) {
                float t = (float) an.getAnimatedValue();
                // Example: startY 1800, sh 2200, t 0.5 gives y 2000 and alpha 0.475 from 0.95.
                layoutParams.y = startY + (int) ((sh - startY) * t);
                bubble.setAlpha(startAlpha * (1f - t));
                try { windowManager.updateViewLayout(bubble, layoutParams); } catch (Exception e) {}
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) {
                IstStore.p(BubbleService.this).edit().putBoolean("bubble", false).apply();
                // stopSelf leads to onDestroy, which removes the faded bubble.
                stopSelf();
            }
        });
        a.start();
    }

    /**
     * Does nothing before build or after onDestroy, when bubble is null.
     */
    void redraw() { if (bubble != null) bubble.setNum(IstStore.ar(IstStore.today(this))); }
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * Removes the target first, then the bubble; clearing inst signals that no bubble is showing.
     */
    @Override public void onDestroy() {
        hideTarget();
        try { if (bubble != null) windowManager.removeView(bubble); } catch (Exception e) {}
        bubble = null; inst = null; super.onDestroy();
    }
}
