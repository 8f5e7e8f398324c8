/*
 * Robolectric tests of an alarm going off. fire schedules alarm type 0 for 8:00 every day, moves
 * the system clock to its trigger time, fires it, runs the main looper and returns the intent the
 * alarm carried. The first three tests check what AlarmReceiver does with and without a resumed
 * activity. showAlarmScreen instead starts AlarmDialogActivity from that intent's extras, with
 * MediaPlayer replaced by shadows collected in players. The remaining tests check the delayed
 * voice, the rescheduling, both buttons and vibrate mode.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The alarm fires: AlarmReceiver, then the alarm screen. */
public class AlarmRingTest extends AppTestBase {
    private static final String MORNING = "起床時間になりました";

    private Intent fire() {
        set(0, 8, 0, EVERY_DAY);
        ScheduledAlarm alarm = alarms().get(0);
        SystemClock.setCurrentTimeMillis(alarm.getAlarmClockInfo().getTriggerTime());
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling the main looper lets the delivered broadcast, and any work it posts, run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private void assertRepeatsInAMinute(Intent fired) {
        // After fire the clock stands at the 8:00 trigger, so the repeat is expected at 8:01, give
        // or take a second.
        long now = at(2026, 12, 17, 8, 0);
        List<ScheduledAlarm> next = alarms();
        assertEquals(1, next.size());
        assertEquals(now + 60000, next.get(0).getAlarmClockInfo().getTriggerTime(), 1000);
        // filterEquals compares everything but the extras, so this checks that the repeat targets
        // the same receiver with the same kind of intent.
        assertTrue(fired.filterEquals(shadowOf(next.get(0).operation).getSavedIntent()));
    }

    @Test
    public void inTheForegroundTheEngineGetsTheAlarm() {
        Intent fired = fire();
        // The engine sees the resume callback first, then the alarm with its type, the message of
        // type 0 and a false flag.
        assertEquals(Arrays.asList("onReceiveResumeAlarmCallback()", "onAlarmCallback(0, " + MORNING + ", false)"), Engine.calls);
        assertRepeatsInAMinute(fired);
        // AppActivity's window also gets FLAG_DISMISS_KEYGUARD, which lets it show over the lock
        // screen.
        int dismiss = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        assertEquals(dismiss, controller.get().getWindow().getAttributes().flags & dismiss);
    }

    @Test
    public void inTheForegroundWithoutAppActivityTheEngineStillGetsTheAlarm() {
        // Clearing the static activity reference shows that the engine is reached without an
        // AppActivity instance.
        ReflectionHelpers.setStaticField(AppActivity.class, "_myActivity", null);
        Intent fired = fire();
        assertEquals(2, Engine.calls.size());
        assertRepeatsInAMinute(fired);
    }

    @Test
    public void inTheBackgroundTheAppIsStarted() {
        // With no activity resumed, the receiver starts AppActivity instead of calling the engine.
        controller.pause().stop();
        Intent fired = fire();
        assertTrue(Engine.calls.isEmpty());
        assertRepeatsInAMinute(fired);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-activity
        // context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Starts the alarm screen with the extras of the alarm that fired, as the OS hands them on. */
    private ActivityController<AlarmDialogActivity> showAlarmScreen() {
        // Every media source reports a 3000 ms length and no preparation delay, so the players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        set(0, 8, 0, EVERY_DAY);
        Intent extras = shadowOf(alarms().get(0).operation).getSavedIntent();
        Intent intent = new Intent(app, AlarmDialogActivity.class).putExtras(extras);
        ActivityController<AlarmDialogActivity> screen = Robolectric.buildActivity(AlarmDialogActivity.class, intent).setup();
        // Showing the screen cancels the pending alarm it was started for.
        assertTrue(alarms().isEmpty());
        return screen;
    }

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MORNING, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void theAlarmScreenPlaysTheVoiceAfterASecondAndOpensTheApp() {
        ActivityController<AlarmDialogActivity> screen = showAlarmScreen();
        ShadowMediaPlayer voice = players.get(0);
        assertFalse(voice.isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(voice.isReallyPlaying());
        assertEquals(0.8f, voice.getLeftVolume(), 0.001f);
        // 61000 is the one-second delay plus the minute-long repeat, counted from NOW because here
        // the clock was not moved.
        assertEquals(NOW + 61000, alarms().get(0).getAlarmClockInfo().getTriggerTime(), 100);

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWithinTheFirstSecondStartsNothingUntilTheScreenIsBack() {
        ActivityController<AlarmDialogActivity> screen = showAlarmScreen();
        // Leaving before the delay ends keeps the voice and the dialog off even two seconds later;
        // coming back starts the one-second wait again.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(players.get(0).isReallyPlaying());
        assertFalse(AlarmDialogActivity.isShowAlarmDialog());

        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(players.get(0).isReallyPlaying());
        assertTrue(AlarmDialogActivity.isShowAlarmDialog());
    }

    /** The host's vibrate setting, which Robolectric's audio service leaves off, set to on. */
    @Implements(AudioManager.class)
    public static class VibrateSettingOn extends ShadowAudioManager {
        @Implementation
        protected int getVibrateSetting(int vibrateType) {
            return AudioManager.VIBRATE_SETTING_ON;
        }
    }

    @Test
    @Config(shadows = VibrateSettingOn.class)
    public void inMannerModeItVibratesAndClosesWithoutTheApp() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // In vibrate ringer mode the voice stays silent, and the vibrator gets an 11-entry pattern
        // instead.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ActivityController<AlarmDialogActivity> screen = showAlarmScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(players.get(0).isReallyPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(11, shadowOf(vibrator).getPattern().length);

        // Earlier starts are cleared so that the null check sees only what the negative button
        // starts.
        shadowOf(app).clearNextStartedActivities();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
