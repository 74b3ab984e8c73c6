/*
 * Keeps a repeating tick on the main looper. Each tick builds a NotificationsHelper with the
 * current launch flag, runs it with the service's start time, keeps the flag the helper leaves,
 * and schedules itself again.
 */
package com.renlalin.vpnsdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs NotificationsHelper.process once a minute while started. The launch time and the launch
 * flag carry over from one run to the next.
 */
public class NotificationService extends Service {
    private static final long INTERVAL_MS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long launchTs;
    private boolean launch = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            NotificationsHelper helper = new NotificationsHelper(NotificationService.this, launch);
            helper.process(launchTs);
            launch = helper.isLaunch();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // In seconds, not milliseconds, and set once per service instance.
        launchTs = System.currentTimeMillis() / 1000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending tick first keeps a second start from running two ticking loops at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // START_STICKY asks the system to recreate the service after it is killed, which resets
        // launchTs and launch on the new instance.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
