/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. A widget is placed,
 * then updated by broadcast, tapped or driven by WidgetAnimService, and the views it shows are
 * read back. The image is compared with the first frame drawable of a pose prefix, and the bubble
 * with Lines or the avatar's tap lines, so the widget must agree with Patterns, TapReactions and
 * Lines. Other tests cover the watchdog alarm that restarts the animation and the settings changed
 * in MainActivity. Weather is turned off before each test.
 */
package app.exe.pet;

import static app.exe.pet.Support.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

    @Before
    public void noForecastFetch() { Weather.setEnabled(app, false); }

    /**
     * Creates a widget bound to PetWidgetProvider with the widget_pet layout and returns its id;
     * widget(id) reads its current views back through the shadow.
     */
    private int place() { return shadowOf(awm).createWidget(PetWidgetProvider.class, R.layout.widget_pet); }

    private View widget(int id) { return shadowOf(awm).getViewFor(id); }

    /**
     * ImageView has no public getter for the resource passed to setImageResource, so its private
     * mResource field, which holds that id, is read.
     */
    private static int shownImage(View w) { return ReflectionHelpers.getField(w.findViewById(R.id.widgetImg), "mResource"); }

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    /**
     * Frames are drawables named prefix plus "001" onward, so "eb_" gives eb_001; getIdentifier
     * returns 0 when no such drawable exists.
     */
    private int firstFrame(String prefix) {
        return app.getResources().getIdentifier(prefix + "001", "drawable", app.getPackageName());
    }

    @Test
    public void updateShowsFirstFrameOfPoseWithBubbleAndCalendar() {
        int id = place();
        // setPackage keeps the broadcast inside this app, and the ids extra says which widgets to
        // update.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        View w = widget(id);
        assertEquals(firstFrame(Patterns.effectivePrefix(app)), shownImage(w));
        assertEquals(Lines.bubbleLine(app), text(w, R.id.bubbleText));
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so the calendar text must begin with the year and the
        // month counted from 1.
        assertTrue(text(w, R.id.calendarText).startsWith(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"));
        // An update must also book the watchdog alarm.
        assertNotNull(Support.alarmFor(app, WatchdogReceiver.class));
    }

    @Test
    public void widgetTapStartsTapPoseThatTheAnimationPushes() throws Exception {
        int id = place();
        // The tap goes through the widget's click handling; idle delivers it before the tap prefix
        // is read.
        widget(id).findViewById(R.id.widgetImg).performClick();
        idle();
        String tap = TapReactions.activePrefix(app);
        Avatars.Avatar exe = Avatars.current(app);
        // tapPrefixes and tapLines are parallel arrays, so the index k of the chosen prefix picks
        // the line the bubble must show.
        int k = Arrays.asList(exe.tapPrefixes).indexOf(tap);
        assertTrue(tap, k >= 0);

        // Creating the service and idling lets it show its first frame; destroy stops it before
        // the test ends.
        ServiceController<WidgetAnimService> anim = Robolectric.buildService(WidgetAnimService.class).create();
        idle();
        assertEquals(firstFrame(tap), shownImage(widget(id)));
        assertEquals(exe.tapLines[k], text(widget(id), R.id.bubbleText));
        anim.destroy();
    }

    @Test
    public void animationStaysStoppedWhileAnotherAppKeepsTheForeground() throws Exception {
        int id = place();
        // Usage access is granted and a home app with another package is registered, so
        // "other.app" counts as a foreground app that is not the launcher.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "home.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                "other.app", System.currentTimeMillis() - 14_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        int shown = shownImage(widget(id));

        ServiceController<WidgetAnimService> anim = Robolectric.buildService(WidgetAnimService.class).create();
        idle();
        Thread.sleep(1500);   // the other app came to the front over 15 s ago and is still there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, shownImage(widget(id)));
        anim.destroy();
    }

    @Test
    public void watchdogRestartsStaleAnimationOnlyWhileWidgetIsPlaced() {
        // With no widget placed, the check must start nothing.
        Watchdog.check(app);
        assertNull(shadowOf(app).getNextStartedService());

        place();
        // Services started while placing are cleared, so the next started service must come from
        // the watchdog alarm.
        shadowOf(app).clearStartedServices();
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).fireAlarm(Support.alarmFor(app, WatchdogReceiver.class));
        idle();
        assertEquals(WidgetAnimService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull("the next round is booked", Support.alarmFor(app, WatchdogReceiver.class));

        // The current time is stored as the heartbeat. The earlier getNextStartedService call
        // removed the watchdog's start, so a null here means this check started nothing.
        app.getSharedPreferences("pet", 0).edit().putLong(Watchdog.KEY_HEARTBEAT, System.currentTimeMillis()).apply();
        Watchdog.check(app);
        assertNull("a fresh heartbeat is left alone", shadowOf(app).getNextStartedService());
    }

    @Test
    public void bubbleSwitchHidesTheBubble() {
        int id = place();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No idle is needed: the bubble must be hidden right after the click.
        main.findViewById(R.id.swBubble).performClick();
        assertEquals(View.GONE, widget(id).findViewById(R.id.bubbleText).getVisibility());
    }

    @Test
    public void birthdayTodayGivesBirthdayLineAndPose() {
        int id = place();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnBirthday).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // DatePicker months count from 0, as Calendar.MONTH does, so today's fields pass
        // unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("誕生日か。……おめでとう", text(widget(id), R.id.bubbleText));
        assertEquals(firstFrame("eb_"), shownImage(widget(id)));
    }
}
