/*
 * Receives the watchdog alarm broadcast and runs the check, which also books the next alarm.
 */
package app.exe.pet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 番犬（{@link Watchdog}）のアラームの受け先。チェックはこの onReceive の中で行う。
 */
public class WatchdogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Watchdog.check(ctx);
    }
}
