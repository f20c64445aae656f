package app.exe.pet;

import static app.exe.pet.Support.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The image views added to the window manager: the pet, not the settings screen's window. */
    private static List<View> overlays(PetService s) {
        List<View> views = new ArrayList<>(
                ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(WindowManager.class))).getViews());
        views.removeIf(v -> !(v instanceof ImageView));
        return views;
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void petSwitchStartsOverlayThatHopsOnTapAndFollowsDrag() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.swPet).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PetService.class.getName(), started.getComponent().getClassName());

        ServiceController<PetService> svc = Robolectric.buildService(PetService.class, started).create();
        assertTrue(PetService.isRunning());
        View pet = overlays(svc.get()).get(0);

        ShadowChoreographer.setPaused(true);   // frames follow the test's clock
        touch(pet, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pet, MotionEvent.ACTION_UP, 100, 100);
        for (int i = 0; i < 10; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue("hops up", pet.getTranslationY() < 0);

        int x0 = ((WindowManager.LayoutParams) pet.getLayoutParams()).x;
        touch(pet, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pet, MotionEvent.ACTION_MOVE, 160, 130);
        assertEquals(x0 + 60, ((WindowManager.LayoutParams) pet.getLayoutParams()).x);

        svc.destroy();
        assertTrue(overlays(svc.get()).isEmpty());
    }

    @Test
    public void withoutOverlayPermissionSwitchOpensPermissionScreenAndStaysOff() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch sw = main.findViewById(R.id.swPet);
        sw.performClick();
        assertFalse(sw.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void activeHoursThatExcludeNowHideThePet() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        TimeWindow.prefs(app).edit().putBoolean("window_enabled", true)
                .putInt("window_start", (now + 60) % 1440).putInt("window_end", (now + 120) % 1440).apply();
        ServiceController<PetService> svc = Robolectric.buildService(PetService.class).create();
        idle();
        assertEquals(View.GONE, overlays(svc.get()).get(0).getVisibility());
        svc.destroy();
    }
}
