package jp.co.nordatra.hakuoki.tokitsuge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;

import java.util.Calendar;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Resets the app's statics, which Robolectric keeps between tests, sets the host's clock and starts
 * AppActivity from the manifest with every permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The host's clock in every test: Thursday 2026-12-17 07:30:00, local time. */
    static final long NOW = at(2026, 12, 17, 7, 30);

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
        PermissionActivity.uses_permissions.clear();
        AppNativePurchaseAndroid.product_map.clear();
        AppNativePurchaseAndroid.subs_product_map.clear();
        BillingClient.reset();
        Engine.calls.clear();

        SystemClock.setCurrentTimeMillis(NOW);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }
}
