package jp.co.nordatra.hakuoki.tokitsuge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/**
 * Resets the app's statics, which Robolectric keeps between tests, starts AppActivity from the
 * manifest with every permission granted, sets the host's clock to NOW and loads the holidays as the
 * engine does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The host's clock in every test: Thursday 2026-12-17 07:30:00, local time. */
    static final long NOW = at(2026, 12, 17, 7, 30);
    static final int EVERY_DAY = 127;

    static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    Application app;
    ActivityController<AppActivity> controller;

    @Before
    public void resetAndStart() {
        ReflectionHelpers.setStaticField(HKTokitsugeApplication.class, "MainActivity", null);
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "resumed", 0);
        ReflectionHelpers.setStaticField(AlarmDialogActivity.class, "dlg_show_flag", false);
        PermissionActivity.uses_permissions.clear();
        AppNativePurchaseAndroid.product_map.clear();
        AppNativePurchaseAndroid.subs_product_map.clear();
        BillingClient.reset();
        Engine.calls.clear();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        SystemClock.setCurrentTimeMillis(NOW);
        AppNativeAlarmAndroid.initAppCall("holiday.json");
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** An alarm of the given type as the engine sets it: 5 min snooze, default voice at 80. */
    static boolean set(int type, int hour, int minute, int weeks) {
        return AppNativeAlarmAndroid.setAlarm(type, hour, minute, 5, null, 80, weeks, false, false, false, 2);
    }
}
