package jp.co.nordatra.hakuoki.tokitsuge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

/**
 * The app's start, run alone by the README's start command: Android launches AppActivity from the
 * manifest, the user grants everything on the permission screen it opens, and the result goes back
 * to AppActivity. It prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("AppActivity asks for: " + PermissionActivity.getExtraRequestPermission(request));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        screen.onRequestPermissionsResult(PermissionActivity.getExtraRequestCode(request),
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        System.out.println("AppActivity running: " + !activity.isFinishing());
        System.out.println("engine callbacks: " + Engine.calls);
    }
}
