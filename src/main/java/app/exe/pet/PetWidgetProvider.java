/*
 * Draws the home-screen widget as the first frame of the pet's current prefix and wires up its
 * taps. A tap on the image sends ACTION_CYCLE back to this provider. The provider then either runs
 * a tap reaction or steps the pattern and calls Lines.react, and afterwards tries to start
 * WidgetAnimService. Updates and enabling also schedule Watchdog, and removing the last widget
 * stops the animation service.
 */
package app.exe.pet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class PetWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_CYCLE = "app.exe.pet.CYCLE_PATTERN";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom action is handled and returned before super, so AppWidgetProvider never
        // dispatches it.
        if (intent != null && ACTION_CYCLE.equals(intent.getAction())) {
            // When a tap-reaction pool exists, the pattern is left alone.
            if (TapReactions.hasPool(context)) {
                TapReactions.onTap(context);
            } else {
                Patterns.cycle(context);
                Lines.react(context);
            }
            tryStartAnim(context);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager awm, int[] widgetIds) {
        pushCurrentFrame(context, awm, widgetIds);
        tryStartAnim(context);
        Watchdog.schedule(context);
    }

    static void pushCurrentFrame(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, PetWidgetProvider.class);
        int[] widgetIds = awm.getAppWidgetIds(cn);
        // Skips the work when no widgets are placed.
        if (widgetIds.length > 0) pushCurrentFrame(context, awm, widgetIds);
    }

    private static void pushCurrentFrame(Context context, AppWidgetManager awm, int[] widgetIds) {
        String prefix = Patterns.effectivePrefix(context);
        String resName = prefix + "001";
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        // A prefix without a "001" drawable falls back to ex_001.
        if (resId == 0) resId = R.drawable.ex_001;
        for (int widgetId : widgetIds) {
            // Each widget gets a fresh RemoteViews carrying the image, both click targets, the
            // bubble and the calendar, because updateAppWidget replaces the whole view.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pet);
            views.setImageViewResource(R.id.widgetImg, resId);
            views.setOnClickPendingIntent(R.id.widgetImg, cycleIntent(context));
            views.setOnClickPendingIntent(R.id.clockBadge, openAppIntent(context));
            if (Lines.isBubbleEnabled(context)) {
                views.setViewVisibility(R.id.bubbleText, View.VISIBLE);
                views.setTextViewText(R.id.bubbleText, Lines.bubbleLine(context));
            } else {
                views.setViewVisibility(R.id.bubbleText, View.GONE);
            }
            WidgetCalendar.applyTo(views, context);
            awm.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        tryStartAnim(context);
        Watchdog.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, WidgetAnimService.class));
    }

    static PendingIntent openAppIntent(Context c) {
        Intent it = new Intent(c, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent cycleIntent(Context c) {
        Intent it = new Intent(c, PetWidgetProvider.class);
        it.setAction(ACTION_CYCLE);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per request code and action, so every
        // widget shares this one.
        return PendingIntent.getBroadcast(c, 7, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void tryStartAnim(Context context) {
        // Skips the start when the service already reports that it is running.
        if (WidgetAnimService.isRunning()) return;
        // Any failure is ignored, such as a refused background start of a foreground service on
        // newer Android releases, so the widget update still completes.
        try { context.startForegroundService(new Intent(context, WidgetAnimService.class)); }
        catch (Exception e) { }
    }
}
