/*
 * Polls which package is in front, on the main thread's Handler once a second, and starts
 * PinScreen when a locked package comes up. onCreate loads the locked set from the
 * "sharedPreferences" store and posts checkForegroundApp, which re-posts itself until onDestroy
 * removes it. Each check first reloads the set if triggerLockedAppUpdate is raised, then acts only
 * when the front package changes. unlockApp, reached through LocalBinder, exempts one package
 * until a different outside app comes to the front. The static serviceRunning flag and stop() let
 * other screens see and end the running instance.
 */
package com.melravel.fullsecurity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the app in front and opens PinScreen (with PACKAGE_NAME) when a locked app comes to the
 * front. A right PIN unlocks that app through the bound service until another app comes to the
 * front. The locked apps are those ApplicationAdapter stores as true in "sharedPreferences".
 */
public class AppLockService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is true only between the two.
     */
    public static boolean serviceRunning = false;
    /**
     * Raised from outside when the locked set changes; the next check lowers it and reloads the
     * set.
     */
    public static boolean triggerLockedAppUpdate = false;
    /**
     * Milliseconds between checks; getForegroundApp also reads usage events from the last 10 ×
     * 1000 = 10 000 ms.
     */
    private static final long CHECK_INTERVAL = 1000;
    /**
     * Lets the static stop() reach the live instance; null before onCreate and after onDestroy.
     */
    private static AppLockService runningService;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler();
    private Set<String> lockedApps = new HashSet<String>();
    /**
     * The package seen in front at the last check; a check acts only when this changes, so a
     * locked app that stays in front prompts once, not every second.
     */
    private String foregroundApp;
    /**
     * The package let through after a right PIN; cleared once another outside app comes to the
     * front.
     */
    private String unlockedApp;

    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    // True while the app lacks usage access, which it needs to see the app in front
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requirePermissions(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Any mode but MODE_ALLOWED, MODE_DEFAULT included, counts as missing access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) != AppOpsManager.MODE_ALLOWED;
    }

    public static void stop() {
        // Does nothing when no instance runs; otherwise stopSelf leads to onDestroy, which clears
        // the static state.
        if (runningService != null) {
            runningService.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        serviceRunning = true;
        loadLockedApps();
        // The locked set is already loaded here, so the first check has it.
        handler.post(checkForegroundApp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service if it is killed; the start intent carries nothing the
        // service reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Without this the runnable would keep re-posting itself after the service has ended.
        handler.removeCallbacks(checkForegroundApp);
        serviceRunning = false;
        runningService = null;
        super.onDestroy();
    }

    public void unlockApp(String packageName) {
        // Read at the next check: the package then passes even if it comes to the front again, as
        // long as only this app's own screens came between.
        unlockedApp = packageName;
    }

    private void loadLockedApps() {
        // Rebuilt from scratch, so an app stored as false drops out; only values that are exactly
        // Boolean true count.
        lockedApps.clear();
        Map<String, ?> apps = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> app : apps.entrySet()) {
            if (Boolean.TRUE.equals(app.getValue())) {
                lockedApps.add(app.getKey());
            }
        }
    }

    private final Runnable checkForegroundApp = new Runnable() {
        @Override
        public void run() {
            if (triggerLockedAppUpdate) {
                triggerLockedAppUpdate = false;
                // Reloaded before looking at the front app, so an app ticked just now is locked on
                // this very check.
                loadLockedApps();
            }
            String app = getForegroundApp();
            // A null result, when no move to the front lies in the window, leaves every field as
            // it was.
            if (app != null && !app.equals(foregroundApp)) {
                foregroundApp = app;
                // This app's own screens (the PIN screen among them) neither lock nor end an unlock
                if (!app.equals(getPackageName()) && !app.equals(unlockedApp)) {
                    // Another outside app ends the unlock: bank unlocked, then chess in front,
                    // then bank again means bank asks for the PIN once more.
                    unlockedApp = null;
                    if (lockedApps.contains(app)) {
                        Log.i("AppLockService", "locked app in front: " + app);
                        Intent pinIntent = new Intent(AppLockService.this, PinScreen.class);
                        pinIntent.putExtra("PACKAGE_NAME", app);
                        // Needed because the activity is started from a service, outside any task.
                        pinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(pinIntent);
                    }
                }
            }
            // Re-posted on every path, so polling goes on until onDestroy removes the callback.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @SuppressWarnings("deprecation")
    private String getForegroundApp() {
        String app = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usageStats.queryEvents(now - 10 * CHECK_INTERVAL, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Other event types are skipped, so the result is the package of the latest move
                // to the front in the window.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    app = event.getPackageName();
                }
            }
        } else {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is asked for; an empty list leaves the result null.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                app = tasks.get(0).topActivity.getPackageName();
            }
        }
        return app;
    }
}
