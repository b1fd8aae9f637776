/*
 * Robolectric tests of the app lock: the list screen that ticks apps, its usage-access dialog, its
 * menu that turns the service off and on, and AppLockService's reaction to packages coming to the
 * front. toFront fakes a MOVE_TO_FOREGROUND usage event and idles the main looper past one check
 * interval, so the service's polling runs as on a device. Lock state is written to the same
 * "sharedPreferences" store the service reads. The static flags of AppLockService and MainScreen
 * are reset before each test because they outlive a single test.
 */
package com.melravel.fullsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melravel.fullsecurity.util.FileHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the app lock, from its screen (AppLockActivity) and its watching service. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Packages that exist only through the shadow package manager or as fake usage events.
     */
    private static final String BANK = "com.example.bank";
    private static final String CHESS = "com.example.chess";

    private Application app;
    private ServiceController<AppLockService> service;
    /**
     * Stamp of the latest fake event; toFront keeps it rising.
     */
    private long clock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics survive from test to test in one process, so each test starts from known values.
        AppLockService.serviceRunning = false;
        AppLockService.triggerLockedAppUpdate = false;
        MainScreen.pinValidated = false;
        MainScreen.isBackFlag = false;
        clock = 0;
    }

    @After
    public void tearDown() {
        // A test that already destroyed the service leaves serviceRunning false, so it is not
        // destroyed twice.
        if (service != null && AppLockService.serviceRunning) {
            service.destroy();
        }
    }

    @Test
    public void launchableAppsAreListedByNameAndTickingOneLocksIt() throws Exception {
        // Two packages get a launcher activity and one doesn't; only the first two should be
        // listed.
        installApp(BANK, "Bank App", true);
        installApp(CHESS, "Chess Game", true);
        installApp("com.example.sync", "Sync Helper", false);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        ListView list = loadedList(activity);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Bank App") && names.contains("Chess Game"));
        assertFalse(names.toString(), names.contains("Sync Helper"));

        // Rows are found by label because the test does not rely on the list's order.
        View bankRow = list.getChildAt(names.indexOf("Bank App"));
        ((CheckBox) bankRow.findViewById(R.id.checkbox_lock)).performClick();
        assertTrue(lockStore().getBoolean(BANK, false));
        // Ticking must also raise the flag the running service checks on its next poll.
        assertTrue(AppLockService.triggerLockedAppUpdate);

        // A press on the rest of a row toggles its box too
        AppLockService.triggerLockedAppUpdate = false;
        int chess = names.indexOf("Chess Game");
        list.performItemClick(list.getChildAt(chess), chess, chess);
        assertTrue(lockStore().getBoolean(CHESS, false));
        assertTrue(AppLockService.triggerLockedAppUpdate);
        // A second press on the same row unticks it, stored as false.
        list.performItemClick(list.getChildAt(chess), chess, chess);
        assertFalse(lockStore().getBoolean(CHESS, true));
    }

    @Test
    public void withoutUsageAccessTheDialogOpensItsSettingsAndWithItTheServiceStarts() {
        usageAccess(AppOpsManager.MODE_DEFAULT); // a fresh install's mode; Robolectric's is ALLOWED
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_lock_permissionDialogTitle), shadowOf(dialog).getTitle().toString());
        // The positive button must lead to the system's usage access settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With access granted, a new screen starts the service instead of showing the dialog.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        assertEquals(AppLockService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLockedAppInFrontOpensThePinScreenAndOthersDoNot() {
        lockStore().edit().putBoolean(BANK, true).putBoolean(CHESS, false).commit();
        startService();

        // Chess is stored as false, so it comes to the front without a PIN screen.
        toFront(CHESS);
        assertNull(shadowOf(app).getNextStartedActivity());

        toFront(BANK);
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(PinScreen.class.getName(), pin.getComponent().getClassName());
        assertEquals(BANK, pin.getStringExtra("PACKAGE_NAME"));
        // The service starts the activity from outside any task, which needs this flag.
        assertTrue((pin.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An app ticked while the service runs is locked from its next check on
        lockStore().edit().putBoolean(CHESS, true).commit();
        // The next check must consume the flag and reload before it looks at the front app.
        AppLockService.triggerLockedAppUpdate = true;
        toFront(CHESS);
        assertFalse(AppLockService.triggerLockedAppUpdate);
        assertEquals(CHESS, shadowOf(app).getNextStartedActivity().getStringExtra("PACKAGE_NAME"));
    }

    @Test
    public void theRightPinUnlocksTheAppUntilAnotherComesToTheFront() {
        new FileHelper(app).savePin("1357");
        lockStore().edit().putBoolean(BANK, true).commit();
        startService();
        // bindService then returns this service's binder, so the PIN screen reaches the instance
        // under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppLockService.class), service.get().onBind(null));

        toFront(BANK);
        PinScreen pinScreen = pinScreenFor(BANK);
        TestUtil.typePin(pinScreen, "1357");
        assertTrue(pinScreen.isFinishing());
        // Bank differs from the last seen package, the PIN screen's, but equals the unlocked app,
        // so nothing starts.
        toFront(BANK);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Chess in front clears the unlock, so bank asks for the PIN again.
        toFront(CHESS);
        toFront(BANK);
        pinScreen = pinScreenFor(BANK);
        // A wrong PIN keeps the screen open with the retry hint and leaves bank locked, so the
        // next move to the front asks again.
        TestUtil.typePin(pinScreen, "2468");
        assertFalse(pinScreen.isFinishing());
        assertEquals(pinScreen.getString(R.string.retryPin),
                ((TextView) pinScreen.findViewById(R.id.tvUserHint)).getText().toString());
        toFront(BANK);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theRightPinForALockedAppStillReturnsWhenTheServiceIsNotConnected() {
        new FileHelper(app).savePin("1357");
        // Binding fails here, and the right PIN must still finish the screen with RESULT_OK.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AppLockService.class));
        PinScreen pinScreen = Robolectric.buildActivity(PinScreen.class,
                new Intent(app, PinScreen.class).putExtra("PACKAGE_NAME", BANK)).setup().get();
        TestUtil.typePin(pinScreen, "1357");
        assertTrue(pinScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
    }

    @Test
    public void leavingTheScreenWhileTheAppsLoadClosesItsDialogAndDropsTheList() {
        PausedExecutorService background = new PausedExecutorService();
        // Background work waits in this executor until runAll, so the screen can be destroyed
        // while loading is pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<AppLockActivity> screen = Robolectric.buildActivity(AppLockActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        background.runAll();
        TestUtil.idle();
        // Work finishing after destroy must not fill the list.
        assertNull(((ListView) screen.get().findViewById(android.R.id.list)).getAdapter());
    }

    @Test
    public void theMenuTurnsTheServiceOffAndOn() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        startService();
        // Empties the screen's own starts so later checks see only starts from the menu.
        drainStartedServices(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_disable_service);
        // stop() only calls stopSelf; the controller's destroy then runs onDestroy, which clears
        // serviceRunning.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(AppLockService.serviceRunning);
        assertEquals(activity.getString(R.string.applock_off), ShadowToast.getTextOfLatestToast());
        // The choice is stored under app_lock_explicit_disabled in "appLockPreferences".
        assertTrue(activity.getSharedPreferences("appLockPreferences", Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.app_lock_explicit_disabled), false));

        // Turned off, the screen no longer starts it when opened again
        Robolectric.buildActivity(AppLockActivity.class).setup();
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(activity).clickMenuItem(R.id.menu_enable_service);
        assertEquals(AppLockService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.applock_running), ShadowToast.getTextOfLatestToast());

        // Up must set isBackFlag and lead to MainScreen as parent.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(MainScreen.isBackFlag);
        assertEquals(MainScreen.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    private void installApp(String packageName, String label, boolean launchable) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // Only packages with a MAIN and LAUNCHER filter count as launchable for the screen's list.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Waits for LoadApplications' background part, then lets the list lay out its rows. */
    private ListView loadedList(AppLockActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper each time so the loaded result
        // can set the adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            TestUtil.idle();
        }
        assertNotNull("apps not loaded", list.getAdapter());
        // A ListView makes child rows only after measure and layout; 1080 × 1920 leaves room for
        // the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private android.content.SharedPreferences lockStore() {
        // The store AppLockService reads its locked apps from.
        return app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode that AppLockService.requirePermissions checks.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), mode);
    }

    private void startService() {
        // create() runs onCreate, which loads the locks and posts the first check; no start
        // command is sent.
        service = Robolectric.buildService(AppLockService.class).create();
        assertTrue(AppLockService.serviceRunning);
    }

    private void drainStartedServices(AppLockActivity activity) {
        // Each call pops one recorded start, so the loop ends when none are left.
        while (shadowOf(activity).getNextStartedService() != null) {
            // the screen's own starts on create and resume
        }
    }

    /**
     * The package comes to the front; one check interval later the service has looked. In the
     * sandbox System.currentTimeMillis() is the real clock (idleFor moves only the looper's), so the
     * event is stamped just behind it, after the earlier ones.
     */
    private void toFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Stamps the event 1000 ms behind the real clock, inside the service's 10 000 ms window,
        // and at least 1 ms after the last one; two calls at real time T give T − 1000 and T −
        // 999, so the newer event is read last.
        clock = Math.max(clock + 1, System.currentTimeMillis() - 1000);
        shadowOf(usage).addEvent(packageName, clock, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 1100 ms is more than the 1000 ms check interval, so the re-posted check runs at least
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Opens the PIN screen the service started, which then comes to the front itself. */
    private PinScreen pinScreenFor(String packageName) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(packageName, next.getStringExtra("PACKAGE_NAME"));
        PinScreen pinScreen = Robolectric.buildActivity(PinScreen.class, next).setup().get();
        TestUtil.idle();
        // The app's own package then counts as in front, as it would on a device once the PIN
        // screen shows.
        toFront(app.getPackageName());
        return pinScreen;
    }
}
