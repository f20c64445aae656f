/*
 * Handles an alarm broadcast built by Alarms. It records the fire time, disables a one-time alarm
 * and registers the next trigger, and starts the sound once through its own MediaPlayer. It then
 * posts a high-importance, insistent full-screen notification that opens AlarmActivity, and also
 * tries to start AlarmActivity directly. AlarmActivity cancels NOTIF_ID once it opens.
 */
package app.exe.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.List;

/**
 * アラーム発火受信。
 * 音を直接再生し、フルスクリーンインテント通知を発行し、{@link AlarmActivity} も直接起動する。
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "alarm_ringing";
    public static final int NOTIF_ID = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing intent or extra gives -1, the same value as the test alarm's id, which skips
        // the lookup and reschedule and uses the default sound.
        int alarmId = intent != null ? intent.getIntExtra("alarm_id", -1) : -1;
        boolean snooze = intent != null && intent.getBooleanExtra("snooze", false);
        context.getSharedPreferences("pet", Context.MODE_PRIVATE).edit()
                .putLong("alarm_last_fired", System.currentTimeMillis()).apply();

        Alarms.Alarm a = null;
        Uri soundUri = null;
        if (alarmId >= 0) {
            a = Alarms.get(context, alarmId);
            if (a != null && a.soundUri != null && !a.soundUri.isEmpty()) {
                try { soundUri = Uri.parse(a.soundUri); } catch (Exception ignored) {}
            }
        }
        // 1回きりは発火後に無効化（スヌーズ発火では触らない）
        if (!snooze && a != null) {
            // The saved entry is disabled before scheduleOne runs, so its enabled check cancels
            // the trigger instead of setting a new one; repeating alarms get their next trigger
            // time.
            if (a.repeat == Alarms.REPEAT_ONCE) {
                List<Alarms.Alarm> all = Alarms.load(context);
                for (Alarms.Alarm x : all) if (x.id == a.id) x.enabled = false;
                Alarms.save(context, all);
                a.enabled = false;
            }
            Alarms.scheduleOne(context, a);   // 次回分を登録
        }

        // 音を直接開始
        playDirect(context, soundUri);

        Intent launch = new Intent(context, AlarmActivity.class);
        launch.putExtra("alarm_id", alarmId);
        launch.putExtra("snooze", snooze);
        if (a != null && a.label != null) launch.putExtra("label", a.label);
        // NEW_TASK is needed to start an activity from a receiver context.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // フルスクリーン通知（直接起動が弾かれても通知から出す）
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // With no custom sound the channel uses a resource URI inside this package.
        Uri nsound = soundUri != null ? soundUri
                : Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chime);
        // The channel id includes the alarm id and a hash of the sound URI because a channel's
        // sound is fixed once it is created; alarm 2 with the default sound uses
        // "alarm_ringing_2_def".
        String chId = CHANNEL_ID + "_" + alarmId + "_"
                + (soundUri == null ? "def" : Integer.toHexString(soundUri.toString().hashCode()));
        NotificationChannel ch = new NotificationChannel(chId, "目覚まし",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(nsound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);

        // Request code is alarmId + 300, with negative ids clamped so the test alarm uses 300; the
        // same intent serves as both the full-screen intent and the tap target.
        PendingIntent fi = PendingIntent.getActivity(context,
                Math.max(alarmId, 0) + 300, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = new Notification.Builder(context, chId)
                .setContentTitle("Exe目覚まし")
                .setContentText(a != null && a.label != null && !a.label.isEmpty()
                        ? a.label : "時間だよ！")
                .setSmallIcon(R.drawable.ic_pet)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(fi, true)
                .setContentIntent(fi)
                .build();
        // FLAG_INSISTENT keeps repeating the channel sound until the notification is cancelled.
        notif.flags |= Notification.FLAG_INSISTENT;
        nm.notify(NOTIF_ID, notif);

        // 直接起動（失敗しても通知から開ける）
        try { context.startActivity(launch); } catch (Exception ignored) {}
    }

    /**
     * Plays once without looping and releases the player on completion; it uses the chime when the
     * URI is null or create returns null, and releases the player on any exception.
     */
    private void playDirect(Context context, Uri soundUri) {
        MediaPlayer mp = null;
        try {
            if (soundUri != null) mp = MediaPlayer.create(context, soundUri);
            if (mp == null) mp = MediaPlayer.create(context, R.raw.chime);
            if (mp != null) {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                final MediaPlayer done = mp;
                mp.setOnCompletionListener(c -> done.release());
                mp.start();
            }
        } catch (Exception e) {
            if (mp != null) try { mp.release(); } catch (Exception ignored) {}
        }
    }
}
