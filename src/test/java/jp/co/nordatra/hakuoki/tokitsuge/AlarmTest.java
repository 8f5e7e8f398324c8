/*
 * Robolectric tests of AppNativeAlarmAndroid's static alarm API. They cover the holiday table read
 * from an asset, weekday numbers, and the seconds until the next fire under weekday bits and three
 * flags. They also cover setting, saving and cancelling the three alarm types and their snoozes,
 * and how past alarms are reported. The assertions put the clock, NOW, at 7:30 on Thursday
 * 2026-12-17: a five-minute snooze is due at 7:35, and an 8:00 alarm fires that same day.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppTestBase {
    /**
     * Weekday masks use bit n for weekday number n as getDateToWeekNo counts it, with Sunday as 0,
     * so Monday is bit 1.
     */
    static final int MONDAY = 1 << 1;

    @Test
    public void holidayCalendarFromTheAsset() {
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2027, 1, 1));     // fixed date
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2027, 1, 11));    // 2nd Monday of January
        assertFalse(AppNativeAlarmAndroid.isPublicHoliday(2027, 1, 4));   // 1st Monday
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2026, 9, 21));    // 3rd Monday of September
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2027, 3, 21));    // that year's spring equinox
        assertFalse(AppNativeAlarmAndroid.isPublicHoliday(2027, 3, 20));
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2031, 3, 20));    // the fallback equinox row
        assertFalse(AppNativeAlarmAndroid.isPublicHoliday(2026, 12, 16));  // a plain Wednesday
        assertTrue(AppNativeAlarmAndroid.isPublicHoliday(2026, 5, 6));     // substitute day in the clock's year
        // Weekday numbers start at Sunday 0, so 2026-12-17, a Thursday, is 4 and 2027-01-10, a
        // Sunday, is 0.
        assertEquals(4, AppNativeAlarmAndroid.getDateToWeekNo(2026, 12, 17));
        assertEquals(0, AppNativeAlarmAndroid.getDateToWeekNo(2027, 1, 10));
    }

    @Test
    public void nextFireTimeFollowsWeekdaysAndHolidayFlags() {
        long now = at(2027, 1, 10, 7, 30);  // Sunday; Monday the 11th is a holiday
        SystemClock.setCurrentTimeMillis(now);
        // With no flag set, the holiday Monday on the 11th is skipped, so the next Monday alarm is
        // on the 18th.
        assertEquals(at(2027, 1, 18, 7, 0), now + 1000L * AppNativeAlarmAndroid.getAlarmHowManySeconds(7, 0, MONDAY, false, false, false));
        // The first flag lets the holiday Monday fire, giving the 11th; setting the second flag as
        // well skips it again and gives the 18th.
        assertEquals(at(2027, 1, 11, 7, 0), now + 1000L * AppNativeAlarmAndroid.getAlarmHowManySeconds(7, 0, MONDAY, true, false, false));
        assertEquals(at(2027, 1, 18, 7, 0), now + 1000L * AppNativeAlarmAndroid.getAlarmHowManySeconds(7, 0, MONDAY, true, true, false));
        // With no weekday bits and the third flag set, the alarm takes the next 7:00, which after
        // 7:30 on Sunday is Monday the 11th.
        assertEquals(at(2027, 1, 11, 7, 0), now + 1000L * AppNativeAlarmAndroid.getAlarmHowManySeconds(7, 0, 0, false, false, true));
        // An every-day 8:00 alarm still falls on the same Sunday, half an hour later.
        assertEquals(at(2027, 1, 10, 8, 0), now + 1000L * AppNativeAlarmAndroid.getAlarmHowManySeconds(8, 0, EVERY_DAY, false, false, false));
        // The date string holds year, month counted from 1, day, hour, minute and second, unpadded
        // and joined with slashes.
        assertEquals("2027/1/18/7/0/0", AppNativeAlarmAndroid.getAlarmHowManyDate(7, 0, MONDAY, false, false, false));
        // no weekday and no holiday that fires: no day ever qualifies
        assertFalse(AppNativeAlarmAndroid.setAlarm(0, 7, 0, 5, null, 80, 0, true, true, false, 2));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void setAlarmRegistersTheAlarmClockAndStoresItsState() {
        // The arguments are type 0, 7:00, snooze 5, no voice, volume 80, Monday, the three flags
        // and a last value of 2. From Thursday the 17th, the next Monday is the 21st.
        assertTrue(AppNativeAlarmAndroid.setAlarm(0, 7, 0, 5, null, 80, MONDAY, true, false, false, 2));
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(at(2026, 12, 21, 7, 0), alarm.getAlarmClockInfo().getTriggerTime());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The receiver's intent carries the alarm's type and the message of type 0 as extras.
        assertEquals(0, fired.getIntExtra(AppNativeAlarmAndroid.INTENT_ALARM_TYPE, -1));
        assertEquals("起床時間になりました", fired.getStringExtra(AppNativeAlarmAndroid.INTENT_ALARM_MESSAGE));

        assertTrue(AppNativeAlarmAndroid.isSetAlarm(0));
        assertEquals(2026, AppNativeAlarmAndroid.getAlarmYear(0));
        assertEquals(12, AppNativeAlarmAndroid.getAlarmMonth(0));
        assertEquals(21, AppNativeAlarmAndroid.getAlarmDay(0));
        assertEquals(7, AppNativeAlarmAndroid.getAlarmHour(0));
        assertEquals(0, AppNativeAlarmAndroid.getAlarmMinute(0));
        assertEquals(5, AppNativeAlarmAndroid.getAlarmSnooze(0));
        // A null voice is stored as NOTICE_DEFAULT_VOICE.
        assertEquals(AppNativeAlarmAndroid.NOTICE_DEFAULT_VOICE, AppNativeAlarmAndroid.getAlarmVoice(0));
        assertEquals(80, AppNativeAlarmAndroid.getAlarmVoiceVolume(0));
        // getAlarmWeeks and isAlarmPublicHoliday take no type, so each holds one value shared by
        // all types.
        assertEquals(MONDAY, AppNativeAlarmAndroid.getAlarmWeeks());
        assertTrue(AppNativeAlarmAndroid.isAlarmPublicHoliday());

        // a future alarm of the same type is not set twice; an unknown type is refused
        assertFalse(set(0, 8, 0, EVERY_DAY));
        assertFalse(set(3, 8, 0, EVERY_DAY));
        assertEquals(1, alarms().size());
    }

    @Test
    public void withoutNotificationsSetAlarmOnlyStoresTheSettings() {
        // With notifications off, setAlarm returns false and schedules nothing, yet the hour,
        // minute and weeks are still saved.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(set(1, 9, 15, MONDAY));
        assertFalse(AppNativeAlarmAndroid.isSetAlarm(1));
        assertEquals(9, AppNativeAlarmAndroid.getAlarmHour(1));
        assertEquals(15, AppNativeAlarmAndroid.getAlarmMinute(1));
        assertEquals(MONDAY, AppNativeAlarmAndroid.getAlarmWeeks());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void snoozeIsSetPastAndCancelled() {
        // The check returns 0 when no snooze is set, -1 while the snooze is still ahead and 1 once
        // its time has passed.
        assertEquals(0, AppNativeAlarmAndroid.checkPastDateSnooze(0));
        assertTrue(AppNativeAlarmAndroid.setSnoozeAlarm(0, 5));
        assertTrue(AppNativeAlarmAndroid.isSetSnoozeAlarm(0));
        assertEquals(7, AppNativeAlarmAndroid.getSnoozeAlarmHour(0));
        // A five-minute snooze from 7:30 is stored as 7:35.
        assertEquals(35, AppNativeAlarmAndroid.getSnoozeAlarmMinute(0));
        assertEquals(NOW + 5 * 60000L, alarms().get(0).getAlarmClockInfo().getTriggerTime());
        assertEquals(-1, AppNativeAlarmAndroid.checkPastDateSnooze(0));
        SystemClock.setCurrentTimeMillis(NOW + 6 * 60000L);
        assertEquals(1, AppNativeAlarmAndroid.checkPastDateSnooze(0));

        AppNativeAlarmAndroid.cancelSnoozeAlarm(0);
        assertFalse(AppNativeAlarmAndroid.isSetSnoozeAlarm(0));
        assertTrue(alarms().isEmpty());
        // Type 5 is outside the accepted types, so no snooze is set.
        assertFalse(AppNativeAlarmAndroid.setSnoozeAlarm(5, 5));
    }

    @Test
    public void saveAlarmStoresSettingsOnly() {
        // saveAlarm stores settings without scheduling. The second call overwrites the first,
        // except that its snooze of 0 leaves the last snooze at 10.
        AppNativeAlarmAndroid.saveAlarm(2, 22, 30, 10, EVERY_DAY, true, false, true);
        AppNativeAlarmAndroid.saveAlarm(2, 23, 45, 0, MONDAY, false, true, false);
        assertEquals(23, AppNativeAlarmAndroid.getAlarmHour(2));
        assertEquals(45, AppNativeAlarmAndroid.getAlarmMinute(2));
        assertEquals(0, AppNativeAlarmAndroid.getAlarmSnooze(2));
        assertEquals(10, AppNativeAlarmAndroid.getAlarmLastSnooze(2));
        assertEquals(MONDAY, AppNativeAlarmAndroid.getAlarmWeeks());
        assertFalse(AppNativeAlarmAndroid.isAlarmPublicHoliday());
        assertTrue(AppNativeAlarmAndroid.isAlarmPublicHolidayOff());
        assertFalse(AppNativeAlarmAndroid.isAlarmNotRepeat());
        assertFalse(AppNativeAlarmAndroid.isSetAlarm(2));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void cancellingAlarms() {
        set(0, 8, 0, EVERY_DAY);
        set(1, 8, 0, EVERY_DAY);
        set(2, 6, 0, EVERY_DAY);
        AppNativeAlarmAndroid.cancelSameDate();     // 0 and 1 are due in the same minute: 1 goes
        assertTrue(AppNativeAlarmAndroid.isSetPending(0, 0));
        assertFalse(AppNativeAlarmAndroid.isSetPending(1, 2));
        // The dropped duplicate is removed from AlarmManager too, leaving types 0 and 2.
        assertEquals(2, alarms().size());

        // Alarm 2 is set for 6:00, which had passed by 7:30, so it is due on the 18th.
        AppNativeAlarmAndroid.cancelAlarmFromNow(2); // due tomorrow: stays
        assertTrue(AppNativeAlarmAndroid.isSetPending(2, 4));
        AppNativeAlarmAndroid.cancelAlarmFromNow(0); // due today: goes
        assertFalse(AppNativeAlarmAndroid.isSetPending(0, 0));

        // cancelAlarm clears the stored set state as well as the scheduled alarm.
        AppNativeAlarmAndroid.cancelAlarm(2, false);
        assertFalse(AppNativeAlarmAndroid.isSetAlarm(2));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void stateOfPastAlarms() {
        // With nothing set, there is no past state and no notice list.
        assertEquals(0, AppNativeAlarmAndroid.checkPastDate(0));
        assertNull(AppNativeAlarmAndroid.checkAlarmNoticeAfterSets());
        set(0, 8, 0, EVERY_DAY);
        set(1, 7, 45, EVERY_DAY);
        set(2, 8, 0, EVERY_DAY);
        // sameDates is true for a type that shares its minute with another set alarm; here type 2
        // shares 8:00 with type 0.
        assertTrue(AppNativeAlarmAndroid.sameDates(2));
        assertFalse(AppNativeAlarmAndroid.sameDates(1));
        // registeredDate asks whether another type is set at the given time, and 8:00 is held by
        // types 0 and 2.
        assertTrue(AppNativeAlarmAndroid.registeredDate(1, 8, 0));
        assertFalse(AppNativeAlarmAndroid.registeredDate(1, 7, 45));  // its own type is not compared
        assertEquals(-1, AppNativeAlarmAndroid.checkPastDate(0));

        SystemClock.setCurrentTimeMillis(at(2026, 12, 17, 7, 50));
        // At 7:50 the 7:45 alarm is past, and updateAlarm then reports its type as the one that
        // fired.
        assertEquals(1, AppNativeAlarmAndroid.checkPastDate(1));
        AppNativeAlarmAndroid.updateAlarm();
        assertEquals(1, AppNativeAlarmAndroid.getAlarmFireType());

        SystemClock.setCurrentTimeMillis(at(2026, 12, 17, 8, 5));
        AppNativeAlarmAndroid.updateAlarm();
        assertEquals(0, AppNativeAlarmAndroid.getAlarmFireType());
        // the morning alarm is 5 minutes past and marked; the others are past without a mark
        assertArrayEquals(new int[] {0x100, 1, 2}, AppNativeAlarmAndroid.checkAlarmNoticeAfterSets());
        // The single-value form agrees with the marked entry.
        assertEquals(0x100, AppNativeAlarmAndroid.checkAlarmNoticeAfterSet());

        // Six minutes later the morning alarm has lost its mark, so the mark lasts only a short
        // time after the alarm is due.
        SystemClock.setCurrentTimeMillis(at(2026, 12, 17, 8, 11));
        assertArrayEquals(new int[] {0, 1, 2}, AppNativeAlarmAndroid.checkAlarmNoticeAfterSets());
    }
}
