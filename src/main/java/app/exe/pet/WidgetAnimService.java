/*
 * Runs as a foreground service that drives the widget animation from a self-reposting Runnable on
 * the main looper. Each tick calls step, which checks widget presence, screen state, TimeWindow,
 * the foreground app and orientation before pushing a frame. step returns the delay to the next
 * tick: 50 ms while animating, longer while idle. Frame lists come from numbered drawables and are
 * swapped when the avatar, pattern prefix or tap reaction changes. Watchdog reads the static
 * running flag.
 */
package app.exe.pet;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * アニメーション用のフォアグラウンドサービス。
 * 画面ONかつ時間窓の内側で、ホーム画面（ランチャー）が前面のときだけ
 * 50msごとにフレームを切り替えてウィジェットへpushする。
 * 他アプリが前面かどうかは UsageStats で判定する。
 * ウィジェットが全て外されると自動終了。
 */
public class WidgetAnimService extends Service {

    /**
     * Static so Watchdog can read it without a service instance; set in onCreate, cleared in
     * onDestroy.
     */
    private static boolean running = false;
    public static boolean isRunning() { return running; }

    private Handler handler;
    private String landAvatarId; private int[] landFrameIds;
    private String curPrefix; private int[] curFrames; private boolean curIsTap = false;
    private int frameIndex = 0;
    // ホーム前面判定のキャッシュ
    private boolean homeForeground = true; private long lastHomeCheck = 0;
    private String launcherPackage;
    // 最後に前面に来たと分かっているパッケージ（15秒の窓に何も無いときに使う）
    private String lastForeground;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // 番犬（Watchdog）への生存刻み。このループが回っている限り進む
            Watchdog.beat(WidgetAnimService.this);
            long delay = step();
            // Reposting with step's delay keeps the loop running until onDestroy removes the
            // callback.
            handler.postDelayed(this, delay);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("pet", "Exeと一緒ッ！", NotificationManager.IMPORTANCE_MIN));
        Notification n = new Notification.Builder(this, "pet")
                .setContentTitle("ウィジェットのアニメーション動作中")
                .setContentText("画面オフのときは止まります")
                .setSmallIcon(R.drawable.ic_pet)
                .setContentIntent(PetWidgetProvider.openAppIntent(this))
                .build();
        // On API 34 and later the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(2, n);
        }
        Avatars.Avatar av = Avatars.current(this);
        // Landscape frames are loaded once here and reloaded in step only when the avatar id
        // changes.
        landAvatarId = av.id; landFrameIds = loadFrames(av.landPrefix);
        launcherPackage = resolveLauncherPackage();
        handler = new Handler(Looper.getMainLooper());
        handler.post(tick);
    }

    /** 次の描画までのディレイを返す（画面OFF等の非アクティブ時は長めに間引く） */
    private long step() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(this, PetWidgetProvider.class));
        // With no widgets left the service stops itself; onDestroy then removes the tick posted
        // after this return.
        if (ids.length == 0) { stopSelf(); return 1000; }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // All work is skipped and polling slows to 600 ms.
        if (pm == null || !pm.isInteractive() || !TimeWindow.isActive(this)) return 600;  // 画面OFF／時間窓外は更新しない

        // 表情の自動切替の判定は Patterns に任せる
        Patterns.maybeAutoAdvance(this);

        // ホーム画面が前面のときだけアニメーションする（判定は700msごと）
        long now = System.currentTimeMillis();
        if (now - lastHomeCheck > 700) { lastHomeCheck = now; homeForeground = computeHomeForeground(); }
        if (!homeForeground) return 300;

        Avatars.Avatar av = Avatars.current(this);
        // Clearing curPrefix forces the portrait frames to reload on the next portrait tick as
        // well.
        if (!av.id.equals(landAvatarId)) {
            landAvatarId = av.id; landFrameIds = loadFrames(av.landPrefix); curPrefix = null;
        }
        boolean land = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int[] frames;
        if (land) {
            // 横向きでは専用フレームを再生
            frames = landFrameIds;
        } else {
            String key = Patterns.effectivePrefix(this);
            boolean tapNow = TapReactions.isActive(this)
                    && key.equals(TapReactions.activePrefix(this));
            // frameIndex is reset only when a tap pose starts or ends, so the pose plays from its
            // first frame and the normal loop restarts after it. Other prefix changes keep the
            // running index, taken modulo the new length.
            if (!key.equals(curPrefix)) {
                curPrefix = key; curFrames = loadFrames(key);
                // リアクションポーズの開始・終了時はフレームを頭から再生
                if (tapNow || curIsTap) frameIndex = 0;
            }
            curIsTap = tapNow;
            frames = curFrames;
        }
        // An empty list, e.g. a prefix with no drawables, leaves the widget unchanged and retries
        // after 600 ms.
        if (frames == null || frames.length == 0) return 600;

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_pet);
        // The modulo makes any index valid for any frame count: with 12 frames, index 25 shows the
        // second drawable.
        views.setImageViewResource(R.id.widgetImg, frames[frameIndex % frames.length]);
        views.setOnClickPendingIntent(R.id.widgetImg, PetWidgetProvider.cycleIntent(this));
        views.setOnClickPendingIntent(R.id.clockBadge, PetWidgetProvider.openAppIntent(this));
        if (Lines.isBubbleEnabled(this)) {
            views.setViewVisibility(R.id.bubbleText, android.view.View.VISIBLE);
            views.setTextViewText(R.id.bubbleText, Lines.bubbleLine(this));
        } else {
            views.setViewVisibility(R.id.bubbleText, android.view.View.GONE);
        }
        WidgetCalendar.applyTo(views, this);
        Weather.maybeFetch(getApplicationContext());
        // One RemoteViews instance goes to every placed widget, so all of them show the same
        // frame.
        for (int id : ids) mgr.updateAppWidget(id, views);

        frameIndex++;
        // Wrapping keeps the counter far from int overflow; the jump to 0 shifts the loop position
        // only once.
        if (frameIndex > 1000000) frameIndex = 0;
        return 50;
    }

    /**
     * Collects drawable ids for prefix001 up to prefix200, stopping at the first missing number,
     * as TapReactions.frameCount does.
     */
    private int[] loadFrames(String prefix) {
        ArrayList<Integer> list = new ArrayList<>();
        Resources res = getResources();
        for (int i = 1; i <= 200; i++) {
            int id = res.getIdentifier(String.format(prefix + "%03d", i), "drawable", getPackageName());
            if (id == 0) break;
            list.add(id);
        }
        int[] arr = new int[list.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = list.get(i);
        return arr;
    }

    /** 直近15秒で最後に前面に来たパッケージがホーム（ランチャー）か */
    private boolean computeHomeForeground() {
        // Without usage access or a known launcher, this check never blocks the animation.
        if (!hasUsageAccess() || launcherPackage == null) return true; // 権限なし→止めない
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return true;
        long now = System.currentTimeMillis();
        UsageEvents ev = usm.queryEvents(now - 15000, now);
        UsageEvents.Event e = new UsageEvents.Event();
        String last = lastForeground; long lastTs = 0;
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            // Keeps the latest MOVE_TO_FOREGROUND event. If no app came to the foreground in the
            // last 15 s, last stays the package seen before; with none seen yet the animation
            // continues.
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && e.getTimeStamp() >= lastTs) {
                lastTs = e.getTimeStamp(); last = e.getPackageName();
            }
        }
        lastForeground = last;
        return last == null || last.equals(launcherPackage);
    }

    private String resolveLauncherPackage() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // Resolves the default home activity; a null result disables the foreground check.
        return (ri == null || ri.activityInfo == null) ? null : ri.activityInfo.packageName;
    }

    private boolean hasUsageAccess() {
        AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    @Override public void onDestroy() {
        running = false;
        if (handler != null) handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
