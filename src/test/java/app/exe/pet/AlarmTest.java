package app.exe.pet;

import static app.exe.pet.Support.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    @Before
    public void soundsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The registered trigger for an alarm id (snooze or not). */
    private ScheduledAlarm ring(int alarmId, boolean snooze) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(AlarmReceiver.class.getName())
                    && i.getIntExtra("alarm_id", -9) == alarmId && i.getBooleanExtra("snooze", false) == snooze) return a;
        }
        return null;
    }

    private static ViewGroup row(MainActivity m, int i) {
        return (ViewGroup) ((ViewGroup) m.findViewById(R.id.alarmListBox)).getChildAt(i);
    }

    private AlarmActivity ringingScreen(String label) {
        Alarms.Alarm a = Alarms.load(app).get(0);
        a.label = label;
        a.enabled = true;
        Alarms.save(app, Arrays.asList(a));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("alarm_id", a.id));
        idle();
        return Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void addedAlarmEditedAndSwitchedOnRingsWithItsLabel() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAddAlarm).performClick();
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.alarmListBox)).getChildCount());

        row(main, 1).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText label = findEdit(editor.getWindow().getDecorView());
        label.setText("起床");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(main, 1).getChildAt(1).performClick();   // its switch

        Alarms.Alarm saved = Alarms.get(app, 1);
        assertTrue(saved.enabled);
        ScheduledAlarm clock = ring(1, false);
        assertNotNull(clock.getAlarmClockInfo());
        assertEquals(Alarms.nextTrigger(saved, System.currentTimeMillis()), clock.triggerAtTime);

        alarms.fireAlarm(clock);
        idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmReceiver.NOTIF_ID);
        assertNotNull(n.fullScreenIntent);
        assertEquals("起床", n.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());

        String before = clock();
        AlarmActivity ringing = Robolectric.buildActivity(AlarmActivity.class, opened).setup().get();
        TextView lbl = ringing.findViewById(R.id.alarmLabel);
        assertEquals(View.VISIBLE, lbl.getVisibility());
        assertEquals("起床", lbl.getText().toString());
        String shown = ((TextView) ringing.findViewById(R.id.alarmTime)).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(clock()));
        assertEquals(Avatars.current(app).wakeLoopLine, ((TextView) ringing.findViewById(R.id.alarmLine)).getText().toString());
        assertNotNull(ringing.findViewById(R.id.btnStop));
        assertNotNull(ringing.findViewById(R.id.btnSnooze));
        assertNotNull(ringing.findViewById(R.id.alarmImg));
    }

    private static String clock() {
        Calendar c = Calendar.getInstance();
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void stopPlaysStopFramesThenClosesWithSoundAndVibrationOff() throws Exception {
        AlarmActivity a = ringingScreen("");
        Vibrator vib = app.getSystemService(Vibrator.class);
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(shadowOf(vib).isVibrating());
        for (int i = 0; i < 100 && !(((ImageView) a.findViewById(R.id.alarmImg)).getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }

        a.findViewById(R.id.btnStop).performClick();
        assertFalse("the wake loop's frame is recycled while shown", showsRecycled(a));
        assertFalse(shadowOf(vib).isVibrating());
        assertEquals(Avatars.current(app).wakeStopLine, ((TextView) a.findViewById(R.id.alarmLine)).getText().toString());
        boolean framesShown = false;
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
            framesShown |= ((ImageView) a.findViewById(R.id.alarmImg)).getDrawable() instanceof BitmapDrawable;
        }
        assertTrue(framesShown);
        assertTrue(a.isFinishing());
        assertFalse("the last frame is recycled while shown", showsRecycled(a));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    private static boolean showsRecycled(AlarmActivity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.alarmImg)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().isRecycled();
    }

    @Test
    public void snoozeRegistersRingNineMinutesLaterAndCloses() {
        AlarmActivity a = ringingScreen("");
        long before = System.currentTimeMillis();
        a.findViewById(R.id.btnSnooze).performClick();
        ScheduledAlarm s = ring(0, true);
        assertTrue(Math.abs(s.triggerAtTime - (before + 9 * 60_000L)) < 5000);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertTrue(a.isFinishing());
    }

    @Test
    public void testButtonRegistersRingInOneMinute() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long before = System.currentTimeMillis();
        main.findViewById(R.id.btnAlarmTest).performClick();
        ScheduledAlarm t = ring(Alarms.TEST_ID, false);
        assertTrue(Math.abs(t.triggerAtTime - (before + 60_000L)) < 5000);
        assertEquals("1分後にテストで鳴らします", ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    private static long at(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    @Test
    public void nextTriggerFollowsDayMaskAndSkipsTimesAlreadyPast() {
        long wed10 = at(2026, 12, 16, 10, 0);   // a Wednesday
        Alarms.Alarm a = new Alarms.Alarm();
        a.hour = 7;
        assertEquals(at(2026, 12, 17, 7, 0), Alarms.nextTrigger(a, wed10));
        a.hour = 12;
        assertEquals(at(2026, 12, 16, 12, 0), Alarms.nextTrigger(a, wed10));
        a.hour = 7;
        a.repeat = Alarms.REPEAT_WEEKDAYS;
        a.daysMask = 1 << 1;   // Monday
        assertEquals(at(2026, 12, 21, 7, 0), Alarms.nextTrigger(a, wed10));
        a.daysMask = 0;
        assertEquals(-1, Alarms.nextTrigger(a, wed10));
    }

    @Test
    public void oneTimeAlarmTurnsOffAfterRingingWhileDailyOneIsRegisteredAgain() {
        Alarms.Alarm once = new Alarms.Alarm(), daily = new Alarms.Alarm();
        once.id = 0;
        once.repeat = Alarms.REPEAT_ONCE;
        once.enabled = true;
        daily.id = 1;
        daily.enabled = true;
        Alarms.save(app, Arrays.asList(once, daily));
        AlarmHelper.schedule(app);
        alarms.fireAlarm(ring(0, false));
        alarms.fireAlarm(ring(1, false));
        idle();
        assertFalse(Alarms.get(app, 0).enabled);
        assertNull(ring(0, false));
        assertTrue(Alarms.get(app, 1).enabled);
        assertEquals(Alarms.nextTrigger(daily, System.currentTimeMillis()), ring(1, false).triggerAtTime);
        assertTrue(app.getSharedPreferences("pet", 0).getLong("alarm_last_fired", 0) > 0);
    }

    @Test
    public void loadGivesDefaultWhenNothingSavedAndEmptyListForUnreadableJson() {
        List<Alarms.Alarm> def = Alarms.load(app);
        assertEquals(1, def.size());
        assertEquals("目覚まし", def.get(0).label);
        assertEquals(7, def.get(0).hour);
        assertFalse(def.get(0).enabled);
        app.getSharedPreferences("pet", 0).edit().putString("alarms_json", "{not json").apply();
        assertTrue(Alarms.load(app).isEmpty());
    }

    @Test
    public void repeatTextNamesMaskedDaysOrNone() {
        Alarms.Alarm a = new Alarms.Alarm();
        a.repeat = Alarms.REPEAT_WEEKDAYS;
        a.daysMask = 0b0111110;
        assertEquals("月火水木金曜日", a.repeatText());
        a.daysMask = 0;
        assertEquals("曜日なし", a.repeatText());
    }
}
