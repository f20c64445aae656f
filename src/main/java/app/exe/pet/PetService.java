/*
 * Runs as a foreground service that puts an animated pet image in an overlay window above other
 * apps; the user can drag it, and a short tap makes it hop. onCreate loads a portrait and a
 * landscape drawable, adds the view, registers a screen on/off receiver and starts a check that
 * repeats on the main looper every 700 ms. Each check swaps the drawable when the orientation
 * changes. It shows the pet only inside the active time window and, when usage access is granted,
 * only while the home launcher is in front. The animation runs only while petVisible and screenOn
 * are both true, and onDestroy undoes each setup step.
 */
package app.exe.pet;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;

public class PetService extends Service {

    /**
     * Static so other components can ask whether an instance exists; it is set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean running = false;
    private WindowManager wm;
    private ImageView petView;
    private WindowManager.LayoutParams params;
    /**
     * anim always points at whichever of portraitAnim or landAnim is shown, and is null when that
     * image does not animate.
     */
    private AnimatedImageDrawable anim, portraitAnim, landAnim;
    private Drawable portraitD, landD;
    private boolean landscape;
    private int sizeDp = 150;
    private boolean screenOn = true;

    private boolean petVisible = true;
    private String launcherPackage;
    private Handler handler;
    private final Runnable visibilityCheck = new Runnable() {
        public void run() {
            updateVisibility();
            // Reposts itself, so the loop runs until onDestroy removes the callback.
            handler.postDelayed(this, 700);
        }
    };

    public static boolean isRunning() { return running; }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;

        NotificationChannel ch = new NotificationChannel("pet", "Exeと一緒ッ！", NotificationManager.IMPORTANCE_MIN);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "pet")
                .setContentTitle("Exe表示中").setContentText("タップで設定を開きます")
                .setSmallIcon(R.drawable.ic_pet).setContentIntent(pi).build();
        // On API 34 and later a foreground service type must be passed here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }

        // Resolved once, so a change of default launcher is seen only after the service restarts.
        launcherPackage = resolveLauncherPackage();

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        petView = new ImageView(this);
        petView.setAdjustViewBounds(true);
        // If either image fails to decode, the service stops before the overlay, the receiver or
        // the handler exist; onDestroy copes with that through its null checks and try blocks.
        try {
            portraitD = loadPet(R.raw.pet);
            if (portraitD instanceof AnimatedImageDrawable) {
                portraitAnim = (AnimatedImageDrawable) portraitD;
                // Animated images loop forever; a still image leaves its anim field null.
                portraitAnim.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            }
            landD = loadPet(R.raw.pet_land);
            if (landD instanceof AnimatedImageDrawable) {
                landAnim = (AnimatedImageDrawable) landD;
                landAnim.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            }
        } catch (IOException e) { stopSelf(); return; }

        landscape = isLandscape();
        petView.setImageDrawable(landscape ? landD : portraitD);
        anim = landscape ? landAnim : portraitAnim;

        // Landscape ignores this size and uses a fixed width of 340 dp.
        sizeDp = getSharedPreferences("pet", MODE_PRIVATE).getInt("size_dp", 150);
        int wpx = dp(petWidthDp());

        // Not focusable, so key input keeps going to the app underneath; the height follows the
        // image.
        params = new WindowManager.LayoutParams(wpx, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y plain offsets from the top-left corner, starting at 24
        // dp and 120 dp.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = dp(24); params.y = dp(120);

        petView.setOnTouchListener(new View.OnTouchListener() {
            int sx, sy; float tx, ty; long dt; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Dragging works from the window position and raw touch point captured
                        // here, not from deltas between moves.
                        sx = params.x; sy = params.y; tx = e.getRawX(); ty = e.getRawY();
                        dt = System.currentTimeMillis(); moved = false; return true;
                    case MotionEvent.ACTION_UP:
                        // A short tap without dragging makes the pet hop.
                        if (!moved && (System.currentTimeMillis() - dt) < 300) {
                            petView.animate().translationY(-dp(26)).setDuration(140)
                                    .withEndAction(() -> petView.animate().translationY(0f)
                                            .setDuration(180).start())
                                    .start();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - tx), dy = (int) (e.getRawY() - ty);
                        // Movement over 12 px, summed across both axes, marks a drag: dx 8 and dy
                        // 5 give 13 and cancel the hop. The window still follows smaller moves.
                        if (Math.abs(dx) + Math.abs(dy) > 12) moved = true;
                        params.x = sx + dx; params.y = sy + dy;
                        wm.updateViewLayout(petView, params); return true;
                }
                return false;
            }
        });
        // Adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission, and
        // addView throws without it.
        wm.addView(petView, params);
        if (anim != null) anim.start();

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        // From API 33 a receiver registered at runtime must state whether it is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, f);
        }

        handler = new Handler(Looper.getMainLooper());
        handler.post(visibilityCheck);
    }

    private Drawable loadPet(int raw) throws IOException {
        ImageDecoder.Source src = ImageDecoder.createSource(getResources(), raw);
        return ImageDecoder.decodeDrawable(src);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    private int petWidthDp() {
        return landscape ? 340 : sizeDp;
    }

    private void updateVisibility() {
        // Guards against a check that runs when no view was created.
        if (petView == null) return;

        boolean land = isLandscape();
        // On rotation the old animation stops and the other drawable and width are applied.
        // Playback resumes only if the pet is visible and the screen is on.
        if (land != landscape) {
            landscape = land;
            if (anim != null) anim.stop();
            petView.setImageDrawable(landscape ? landD : portraitD);
            anim = landscape ? landAnim : portraitAnim;
            params.width = dp(petWidthDp());
            // Layout errors are ignored so the polling keeps running.
            try { wm.updateViewLayout(petView, params); } catch (Exception e) {}
            if (anim != null && petVisible && screenOn) anim.start();
        }

        boolean shouldBeVisible;
        // Outside the active time window the pet is hidden, whatever else holds.
        if (!TimeWindow.isActive(this)) {
            shouldBeVisible = false;
        } else if (!hasUsageAccess() || launcherPackage == null) {
            // Without usage access or a known launcher the foreground app can't be compared, so
            // the pet stays shown.
            shouldBeVisible = true;
        } else {
            String fg = foregroundPackage();
            // With no recent resume event the current state is kept.
            if (fg == null) shouldBeVisible = petVisible;
            else shouldBeVisible = fg.equals(launcherPackage);
        }

        // Only a change touches the view and the animation, so a poll where nothing changed does
        // no work.
        if (shouldBeVisible != petVisible) {
            petVisible = shouldBeVisible;
            petView.setVisibility(petVisible ? View.VISIBLE : View.GONE);
            if (anim != null) {
                if (petVisible && screenOn) anim.start(); else anim.stop();
            }
        }
    }

    private String foregroundPackage() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        if (usm == null) return null;
        long now = System.currentTimeMillis();
        // Only the last 15 seconds are read; if the user stays in one app longer, no event appears
        // and the caller keeps its state.
        UsageEvents ev = usm.queryEvents(now - 15000, now);
        UsageEvents.Event e = new UsageEvents.Event();
        String last = null; long lastTs = 0;
        while (ev.hasNextEvent()) {
            // One Event object is reused for every read.
            ev.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED
                    && e.getTimeStamp() >= lastTs) {
                // The >= test lets a later event with an equal timestamp replace an earlier one,
                // so the last resume in the stream wins.
                lastTs = e.getTimeStamp(); last = e.getPackageName();
            }
        }
        return last;
    }

    private String resolveLauncherPackage() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // Null when no home activity resolves, which turns off launcher-only visibility.
        return (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : null;
    }

    private boolean hasUsageAccess() {
        AppOpsManager aom = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; a default or ignored mode is treated as no access.
        return aom.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn = false;
                if (anim != null) anim.stop();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
                // Restarts only when the pet is visible, so a hidden pet stays still after the
                // screen wakes.
                if (anim != null && petVisible) anim.start();
            }
        }
    };

    /**
     * Converts dp to pixels, rounded to nearest: 150 dp at density 2.625 is 393.75, plus 0.5, cast
     * down to 394.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }

    @Override public void onDestroy() {
        running = false;
        // Stops the polling first so no check runs on a view that is being removed.
        if (handler != null) handler.removeCallbacks(visibilityCheck);
        // Unregistering throws if onCreate stopped before registering, hence the catch.
        try { unregisterReceiver(screenReceiver); } catch (Exception e) {}
        if (anim != null) anim.stop();
        if (petView != null) {
            try { if (wm != null) wm.removeView(petView); } catch (Exception e) {}
        }
        super.onDestroy();
    }
}
