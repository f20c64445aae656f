/*
 * Shows the ringing screen for a fired alarm. On create it clears the alarm notification, shows
 * the current time and optional label, starts a looping alarm sound and a repeating vibration, and
 * picks one of four visuals based on orientation and which frame resources the current avatar has.
 * Stop and snooze both halt sound and vibration; if the avatar has the matching frame set they
 * play it first, and otherwise the activity finishes at once. Frame animations run on background
 * threads that decode bitmaps and post them to the main-thread handler, which shows each one and
 * recycles the previous one. The finishing flag makes only the first button press count, and
 * onDestroy repeats the teardown.
 */
package app.exe.pet;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 目覚まし 鳴動 → 停止（覚醒アニメ＋Exeのセリフ）→ 終了。
 */
public class AlarmActivity extends Activity {

    /**
     * Read from the launch intent; -1 means no id was passed, so the default chime is used and
     * snooze is still scheduled with that id.
     */
    private int alarmId = -1;
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Set only when the decoded raw image is animated; stopAllVisuals stops it.
     */
    private AnimatedImageDrawable anim;

    /**
     * Set when a stop or snooze animation starts, so later presses are ignored while it plays.
     */
    private boolean finishing = false;
    /**
     * Volatile because the poke thread polls it while the main thread clears it.
     */
    private volatile boolean pokeRunning = false;
    private Thread pokeThread;
    /**
     * Bitmap currently in alarmImg, written only inside main-thread posts; shared by both
     * animation paths, recycled when replaced or when either animation is stopped.
     */
    private Bitmap prevBitmap;

    // 覚醒/停止アニメーション系
    private Avatars.Avatar avatar;
    /**
     * Also checked inside each posted frame, so frames that arrive after a stop are recycled
     * instead of shown.
     */
    private volatile boolean setRunning = false;
    private Thread setThread;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Checked by lineSwap so that a callback already queued does nothing after stopLineSwap.
     */
    private boolean lineSwapRunning = false;
    private boolean lineSwapFlip = false;
    /**
     * Alternates the caption between the two wake-loop lines every 6 s and reschedules itself
     * until stopped; the first flip shows wakeLoopLine2 because the initial text is wakeLoopLine.
     */
    private final Runnable lineSwap = new Runnable() {
        @Override public void run() {
            if (!lineSwapRunning || avatar == null) return;
            lineSwapFlip = !lineSwapFlip;
            TextView tv = findViewById(R.id.alarmLine);
            if (tv != null) tv.setText(lineSwapFlip ? avatar.wakeLoopLine2 : avatar.wakeLoopLine);
            ui.postDelayed(this, 6000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Lets the screen appear over the lock screen and wake the display, since AlarmReceiver
        // starts it with no user action.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm);

        // この Activity が開いた時点でアラーム通知は不要なので消す（音はMediaPlayer、振動はVibratorが担う）
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(AlarmReceiver.NOTIF_ID);

        // alarm_id and label are the extras AlarmReceiver puts on the launch intent.
        alarmId = getIntent().getIntExtra("alarm_id", -1);
        String label = getIntent().getStringExtra("label");

        // The time shown is the current clock, not the scheduled time, so a late or snoozed ring
        // shows when it actually rang.
        Calendar now = Calendar.getInstance();
        ((TextView) findViewById(R.id.alarmTime)).setText(
                String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        TextView lbl = findViewById(R.id.alarmLabel);
        if (label != null && !label.isEmpty()) { lbl.setText(label); lbl.setVisibility(View.VISIBLE); }

        avatar = Avatars.current(this);
        startSound();
        vibrator = getSystemService(Vibrator.class);
        // The pattern waits 0 ms, vibrates 400, pauses 200, vibrates 400, pauses 200, then
        // vibrates 800; repeat index 0 restarts it until stopAudio cancels the vibrator.
        if (vibrator != null)
            vibrator.vibrate(VibrationEffect.createWaveform(
                    new long[]{0, 400, 200, 400, 200, 800}, 0));

        startRingingVisual();
        findViewById(R.id.btnStop).setOnClickListener(v -> onStopPressed());
        findViewById(R.id.btnSnooze).setOnClickListener(v -> onSnoozePressed());
    }

    private void startRingingVisual() {
        boolean land = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Branch order: portrait with a wake-loop frame set loops it with its caption; else an
        // avatar without alarmPrefix shows a still frame; else portrait with FrameStore frames
        // runs the poke animation; else the raw animated image is decoded, using the landscape
        // variant when land.
        if (!land && avatar.wakeLoopPrefix != null && loadFrameIds(avatar.wakeLoopPrefix).length > 0) {
            startSetAnimation(avatar.wakeLoopPrefix, true, null);   // Exe のループ覚醒
            if (avatar.wakeLoopLine != null) {
                TextView tv = findViewById(R.id.alarmLine);
                tv.setText(avatar.wakeLoopLine);
                tv.setVisibility(View.VISIBLE);
                if (avatar.wakeLoopLine2 != null) {
                    lineSwapRunning = true;
                    ui.postDelayed(lineSwap, 6000);
                }
            }
        } else if (avatar.alarmPrefix == null) {                    // 先頭フレーム静止
            // getIdentifier returns 0 when the resource name is missing, which leaves the layout's
            // image as it is.
            int resId = getResources().getIdentifier(
                    avatar.cyclePrefixes[0] + "001", "drawable", getPackageName());
            if (resId != 0) ((ImageView) findViewById(R.id.alarmImg)).setImageResource(resId);
        } else if (!land && FrameStore.available(this, avatar.alarmPrefix)) {
            startPokeAnimation(avatar.alarmPrefix);                 // Exe ショートアニメ（縦）
        } else {                                                    // 横、またはフレームなし：アニメ画像
            try {
                // A drawable that is not animated is still shown, just static; on IOException
                // nothing is set.
                ImageDecoder.Source src = ImageDecoder.createSource(getResources(),
                        land ? R.raw.pet_land : R.raw.pet);
                Drawable d = ImageDecoder.decodeDrawable(src);
                if (d instanceof AnimatedImageDrawable) {
                    anim = (AnimatedImageDrawable) d;
                    anim.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    anim.start();
                }
                ((ImageView) findViewById(R.id.alarmImg)).setImageDrawable(d);
            } catch (IOException e) { /* 静止でも可 */ }
        }
    }

    // 停止：停止アニメを再生してから finish。停止アニメがなければ即終了。
    private void onStopPressed() {
        if (finishing) return;
        // The frame set is checked before finishing is set, so an avatar without stop frames goes
        // straight to cleanup and finish.
        if (avatar.wakeStopPrefix != null && loadFrameIds(avatar.wakeStopPrefix).length > 0) {
            finishing = true;
            stopAudio();
            stopLineSwap();
            setButtonsEnabled(false);
            TextView tv = findViewById(R.id.alarmLine);
            if (avatar.wakeStopLine != null) {
                tv.setText(avatar.wakeStopLine);
                tv.setVisibility(View.VISIBLE);
            } else tv.setVisibility(View.GONE);
            // スキップ可能：立ち絵タップで即終了
            findViewById(R.id.alarmImg).setOnClickListener(v -> finishNow());
            // Not looping: the animation thread posts finishNow after the last frame, so the
            // activity closes itself.
            startSetAnimation(avatar.wakeStopPrefix, false, this::finishNow);
        } else {
            cleanup();
            finish();
        }
    }

    // スヌーズ：就寝アニメを再生して finish。
    private void onSnoozePressed() {
        if (finishing) return;
        // Snooze is registered before the animation check, so it is scheduled whether or not sleep
        // frames exist.
        Alarms.scheduleSnooze(this, alarmId);
        if (avatar.sleepPrefix != null && loadFrameIds(avatar.sleepPrefix).length > 0) {
            finishing = true;
            stopAudio();
            stopLineSwap();
            setButtonsEnabled(false);
            findViewById(R.id.alarmLine).setVisibility(View.GONE);
            // Sleep frames loop, so the fixed 2800 ms delayed finishNow ends the activity rather
            // than the end of the animation.
            startSetAnimation(avatar.sleepPrefix, true, null);
            ui.postDelayed(this::finishNow, 2800);
        } else {
            cleanup();
            finish();
        }
    }

    private void setButtonsEnabled(boolean on) {
        findViewById(R.id.btnStop).setEnabled(on);
        findViewById(R.id.btnSnooze).setEnabled(on);
    }
    private void stopLineSwap() { lineSwapRunning = false; ui.removeCallbacks(lineSwap); }
    private void finishNow() { stopAllVisuals(); finish(); }

    /**
     * Tries the alarm's saved sound URI first. If there is no id, the URI is empty or unparseable,
     * or create returns null, it uses the bundled chime. An exception from create leaves player
     * null, so the screen still works silently. The sound loops until stopAudio.
     */
    private void startSound() {
        Uri uri = null;
        if (alarmId >= 0) {
            Alarms.Alarm a = Alarms.get(this, alarmId);
            if (a != null && a.soundUri != null && !a.soundUri.isEmpty()) {
                try { uri = Uri.parse(a.soundUri); } catch (Exception ignored) {}
            }
        }
        // The attributes go in through create, since they take effect only when set before prepare.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        try {
            int session = getSystemService(AudioManager.class).generateAudioSessionId();
            if (uri != null) player = MediaPlayer.create(this, uri, null, attrs, session);
            if (player == null) player = MediaPlayer.create(this, R.raw.chime, attrs, session);
        } catch (Exception e) { player = null; }
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    /** prefix001… の連番資源IDを列挙。 */
    private int[] loadFrameIds(String prefix) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= 200; i++) {
            int id = getResources().getIdentifier(String.format("%s%03d", prefix, i),
                    "drawable", getPackageName());
            if (id == 0) break;
            ids.add(id);
        }
        int[] a = new int[ids.size()];
        for (int i = 0; i < a.length; i++) a[i] = ids.get(i);
        return a;
    }

    /** prefix の連番を ~20fps で再生。loop=true でループ、false で末尾で止め onDone を呼ぶ。 */
    private void startSetAnimation(String prefix, boolean loop, Runnable onDone) {
        // Only one set or poke thread runs at a time; stopping the old one also recycles prevBitmap.
        stopPokeAnimation();
        stopSetAnimation();
        int[] ids = loadFrameIds(prefix);
        // With no frames, onDone runs at once on the caller's thread.
        if (ids.length == 0) { if (onDone != null) onDone.run(); return; }
        setRunning = true;
        setThread = new Thread(() -> {
            int idx = 0;
            while (setRunning) {
                long t0 = System.currentTimeMillis();
                Bitmap bmp;
                try {
                    // Looping wraps the index by modulo, while one-shot mode clamps it to the last
                    // frame.
                    int res = loop ? ids[idx % ids.length] : ids[Math.min(idx, ids.length - 1)];
                    bmp = BitmapFactory.decodeResource(getResources(), res);
                } catch (Exception e) { return; }
                idx++;
                if (bmp != null) {
                    ui.post(() -> {
                        if (!setRunning) { bmp.recycle(); return; }
                        ImageView img = findViewById(R.id.alarmImg);
                        if (img != null) img.setImageBitmap(bmp);
                        if (prevBitmap != null && prevBitmap != bmp) prevBitmap.recycle();
                        prevBitmap = bmp;
                    });
                }
                // In one-shot mode the thread posts the clearing of setRunning after the last frame,
                // so that frame is still shown, and then posts onDone to the main thread.
                if (!loop && idx >= ids.length) {
                    ui.post(() -> setRunning = false);
                    if (onDone != null) ui.post(onDone);
                    return;
                }
                // Targets 50 ms per frame (about 20 fps) minus decode time, never sleeping under 5
                // ms; a 38 ms decode sleeps 12 ms, a 60 ms decode sleeps 5.
                long wait = 50 - (System.currentTimeMillis() - t0);
                // stopSetAnimation's interrupt ends the thread here while it sleeps.
                try { Thread.sleep(wait < 5 ? 5 : wait); } catch (InterruptedException e) { return; }
            }
        }, "alarm-set-anim");
        setThread.start();
    }

    private void stopSetAnimation() {
        // The flag is cleared before the interrupt, so frames already posted recycle themselves
        // instead of being shown; the shown frame leaves the view before it is recycled.
        setRunning = false;
        if (setThread != null) { setThread.interrupt(); setThread = null; }
        if (prevBitmap != null) { ((ImageView) findViewById(R.id.alarmImg)).setImageDrawable(null); prevBitmap.recycle(); prevBitmap = null; }
    }

    /**
     * Frames come from FrameStore at index idx % ALARM_FRAME_COUNT, cycling through every slot with
     * the same 50 ms pacing; a null frame is skipped but the index still advances. It runs until
     * stopPokeAnimation.
     */
    private void startPokeAnimation(String pokePrefix) {
        pokeRunning = true;
        pokeThread = new Thread(() -> {
            int idx = 0;
            while (pokeRunning) {
                long t0 = System.currentTimeMillis();
                Bitmap bmp = FrameStore.frame(this, pokePrefix, idx % FrameStore.ALARM_FRAME_COUNT);
                idx++;
                if (bmp != null) {
                    ui.post(() -> {
                        if (!pokeRunning) { bmp.recycle(); return; }
                        ImageView img = findViewById(R.id.alarmImg);
                        if (img != null) img.setImageBitmap(bmp);
                        if (prevBitmap != null && prevBitmap != bmp) prevBitmap.recycle();
                        prevBitmap = bmp;
                    });
                }
                long wait = 50 - (System.currentTimeMillis() - t0);
                try { Thread.sleep(wait < 5 ? 5 : wait); } catch (InterruptedException e) { return; }
            }
        }, "poke-anim");
        pokeThread.start();
    }

    private void stopPokeAnimation() {
        pokeRunning = false;
        if (pokeThread != null) { pokeThread.interrupt(); pokeThread = null; }
        if (prevBitmap != null) { ((ImageView) findViewById(R.id.alarmImg)).setImageDrawable(null); prevBitmap.recycle(); prevBitmap = null; }
    }

    /**
     * Player is nulled after release, so repeated calls from stop, snooze and onDestroy do nothing
     * further; errors from stop are ignored so release still runs.
     */
    private void stopAudio() {
        // 音と一緒に振動と通知も止める
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(AlarmReceiver.NOTIF_ID);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
    }

    private void stopAllVisuals() {
        stopLineSwap();
        if (anim != null) anim.stop();
        stopPokeAnimation();
        stopSetAnimation();
    }

    private void cleanup() { stopAudio(); stopAllVisuals(); }

    /**
     * Repeats the teardown so leaving by any route, such as back or the system, stops sound,
     * vibration and animation threads.
     */
    @Override
    protected void onDestroy() {
        stopAudio();
        stopAllVisuals();
        super.onDestroy();
    }
}
