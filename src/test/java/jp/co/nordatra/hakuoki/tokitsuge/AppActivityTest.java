/*
 * Robolectric tests of AppActivity's start-up: its notification channel, the permission sequence
 * it drives through PermissionActivity and the settings screens, the static permission check, the
 * single-instance rule and the lock-screen flag. resumeWithoutNotifications, answer and click play
 * the user's part. The first triggers the permission screen, the second answers the system request
 * inside it and returns its result, and the third presses a dialog button and lets the looper run.
 * Engine.calls shows whether the app reached the engine.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

public class AppActivityTest extends AppTestBase {
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void startCreatesTheNotificationChannelInItsGroup() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(app.getString(R.string.notification_channel_id));
        assertEquals(app.getString(R.string.notification_channel_name), channel.getName());
        assertEquals(app.getString(R.string.notification_group_id), channel.getGroup());
        assertEquals(app.getString(R.string.notification_group_name),
                manager.getNotificationChannelGroup(channel.getGroup()).getName());
        // The channel has high importance, and creating it does not call the engine.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(Engine.calls.isEmpty());
    }

    /** Resumes AppActivity without the notification permission; returns the permission screen it asked for. */
    private Intent resumeWithoutNotifications() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is checked on resume, so a pause and resume after denying it is what
        // starts PermissionActivity.
        controller.pause().resume();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE, request.requestCode);
        assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    /** Runs the permission screen with the user's answer and hands its result back to AppActivity. */
    private void answer(Intent request, int grant) {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // PermissionActivity makes the system request under its own
        // REQ_CODE_RET_REQUEST_MAIN_SCENE.
        assertEquals(PermissionActivity.REQ_CODE_RET_REQUEST_MAIN_SCENE, asked.requestCode);
        assertEquals(NOTIFICATIONS[0], asked.requestedPermissions[0]);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {grant});
        assertTrue(screen.isFinishing());
        // AppActivity gets the screen's result as RESULT_CANCELED with no data, whatever the user
        // chose.
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
    }

    private void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click closes the dialog, which clears PermissionActivity's shown flag.
        assertFalse(PermissionActivity.isShowDialog());
    }

    @Test
    public void grantingEverythingStepByStepReachesTheEngineOnce() {
        // The overlay and exact-alarm permissions start off, so after notifications each one needs
        // its own dialog and trip to settings, in that order.
        ShadowSettings.setCanDrawOverlays(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Intent request = resumeWithoutNotifications();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.emptyList(), PermissionActivity.getPermissionDeniedList());

        // overlay dialog: 設定 opens the overlay settings for 211
        assertTrue(PermissionActivity.isShowDialog());
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MANAGE_OVERLAY, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The settings screen is opened for this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(controller.get()).receiveResult(overlay.intent, Activity.RESULT_OK, null);

        // exact-alarm dialog: 設定 opens its settings for 212
        assertTrue(PermissionActivity.isShowDialog());
        // The engine is not reached while any permission is still missing.
        assertTrue(Engine.calls.isEmpty());
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult exact = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(HKTokitsugeApplication.REQ_CODE_RET_REQUEST_EXACT_ALARM, exact.requestCode);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.intent.getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(controller.get()).receiveResult(exact.intent, Activity.RESULT_OK, null);

        // Only the next resume, with everything granted, calls onPermissionGranted, and it does so
        // once.
        controller.pause().resume();
        assertEquals(Collections.singletonList("onPermissionGranted()"), Engine.calls);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aDenialShowsTheLimitDialog() {
        answer(resumeWithoutNotifications(), PackageManager.PERMISSION_DENIED);
        // A denial puts the permission on the denied list and shows the launch-limit dialog.
        assertEquals(Collections.singletonList(NOTIFICATIONS[0]), PermissionActivity.getPermissionDeniedList());
        assertTrue(PermissionActivity.isShowDialog());
        // 終了 finishes the app
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        shadowOf(app).clearNextStartedActivities();

        // 設定 opens the app's details page
        PermissionActivity.showLaunchLimitDialog(controller.get());
        click(DialogInterface.BUTTON_NEGATIVE);
        // The details page is a plain start, not a start for a result.
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void checkPermittedAllNeedsOverlayAndExactAlarms() {
        // Both special permissions are granted at the start of these tests, and withdrawing either
        // one makes the check fail.
        assertTrue(AppActivity.checkPermittedAll(app));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(AppActivity.checkPermittedAll(app));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(AppActivity.checkPermittedAll(app));
    }

    @Test
    public void aSecondInstanceAboveTheRootFinishes() {
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        // A second AppActivity that is not its task's root finishes in onCreate, and the static
        // instance stays on the first one.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        assertSame(controller.get(), AppActivity.getMyActivity());
    }

    @Test
    public void unlockScreenLastsUntilTheNextResume() {
        AppActivity activity = AppActivity.getMyActivity();
        int dismiss = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        assertEquals(0, activity.getWindow().getAttributes().flags & dismiss);
        // unlockScreen adds FLAG_DISMISS_KEYGUARD and enableLockScreen removes it; a pause and
        // resume removes it as well.
        activity.unlockScreen();
        assertEquals(dismiss, activity.getWindow().getAttributes().flags & dismiss);
        activity.enableLockScreen();
        assertEquals(0, activity.getWindow().getAttributes().flags & dismiss);
        activity.unlockScreen();
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & dismiss);
    }
}
