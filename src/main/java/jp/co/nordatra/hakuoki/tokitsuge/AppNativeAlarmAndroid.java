/*
 * Schedules three kinds of alarm (types 0 to 2) through Android's AlarmManager as alarm clocks,
 * and keeps each alarm's settings and next fire time in SharedPreferences so native code can read
 * them back through the static getters. initAppCall must run first: it lays out two notification
 * IDs per type and loads the equinox and public-holiday tables from a JSON asset.
 * getAlarmHowManySeconds reads those tables to skip unselected weekdays and holidays. setAlarm and
 * setSnoozeAlarm register a broadcast PendingIntent aimed at AlarmReceiver and record what they
 * set. The cancel methods find live registrations by rebuilding the same PendingIntent. The
 * priority order "0/1/2" decides which type wins when several are due at once or share a time.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static android.content.Context.MODE_PRIVATE;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.nordatra.hakuoki.tokitsuge.util.Cipher;
import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;
import jp.co.nordatra.hakuoki.tokitsuge.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNativeAlarmAndroid {
	private static final String TAG = "AppNativeAlarmAndroid";

	/**
	 * Request code for the activity PendingIntent that every alarm clock shows; with
	 * FLAG_UPDATE_CURRENT each call reuses that one PendingIntent.
	 */
	public static int ALARM_CLOCK_REQUEST_CODE = 395428;

	/**
	 * 60000 milliseconds, that is, one minute.
	 */
	public static final int REPEAT_INTERVAL = 60000;

	// アラーム設定情報 通知用キー
	public static String INTENT_ALARM_TYPE    = "type";		// アラームタイプ
	/**
	 * Extras that getAlarmPendingIntent writes into the AlarmReceiver intent; the message extra is
	 * added only when it is non-null.
	 */
	public static String INTENT_ALARM_ID      = "id";		// ローカル通知ID
	public static String INTENT_ALARM_MESSAGE = "message";	// メッセージ内容

	// アラーム設定情報 保存用キー
	public static String P_SAVEKEY_ALARM_COMMON_PREFIX   = "type_common";
	/**
	 * The per-type preference file name is this prefix plus the type, e.g. "type_0". The separate
	 * "type_common" file holds week list, holiday flags, not-repeat and fire type, which all types
	 * share, so the most recent call's values win.
	 */
	public static String P_SAVEKEY_ALARM_TYPE_PREFIX     = "type_";
	/**
	 * File that maps each notification ID to the type and date last scheduled on it by setAlarm.
	 */
	public static String P_SAVEKEY_ALARM_NOTICE_LIST     = "notice_list";
	public static String P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX = "notice_type_";
	public static String P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX = "notice_date_";
	/**
	 * The keys from here to the second key are reused in both the per-type file and the "sz_type_"
	 * snooze file.
	 */
	public static String P_SAVEKEY_ALARM_SETFLAG  = "set_flag";
	public static String P_SAVEKEY_ALARM_YEAR     = "year";
	public static String P_SAVEKEY_ALARM_MONTH    = "month";
	public static String P_SAVEKEY_ALARM_DAY      = "day";
	public static String P_SAVEKEY_ALARM_HOUR     = "hour";
	public static String P_SAVEKEY_ALARM_MINUTE   = "minute";
	public static String P_SAVEKEY_ALARM_SECOND   = "second";
	public static String P_SAVEKEY_ALARM_SNOOZE   = "snooze";
	public static String P_SAVEKEY_ALARM_LAST_SNOOZE   = "last_snooze";
	/**
	 * Bitmask where bit n selects weekday n, with 0 = Sunday; 127 selects all seven days and 62
	 * selects Monday to Friday.
	 */
	public static String P_SAVEKEY_ALARM_WEEK_LIST  = "week_list";
	public static String P_SAVEKEY_ALARM_PUBLIC_HOLIDAY = "public_holiday";
	public static String P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF = "public_holiday_off";
	public static String P_SAVEKEY_ALARM_NOT_REPEAT = "not_repeat";
	public static String P_SAVEKEY_ALARM_VOICE    = "voice";
	/**
	 * Type whose alarm is due now, or -1 for none.
	 */
	public static String P_SAVEKEY_ALARM_FIRE_TYPE = "fire_type";
	public static String P_SAVEKEY_ALARM_GROUP_NUM = "group_num";

	public static String P_SAVEKEY_VOICE_VOLUME  = "voice_volume";

	// 起動状態の保存用キー
	public static String P_SAVEKEY_IS_ALARM_BOOT    = "is_boot";

	// スヌーズ設定情報 保存用キー
	public static String P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX     = "sz_type_";

	/**
	 * Number of alarm types; it bounds the loops over types 0, 1 and 2.
	 */
	public static final int LN_TYPE_MAX        = 3;
	public static final int LN_TYPE_GOODMORNING = 0;
	public static final int LN_TYPE_PREPARATION = 1;
	public static final int LN_TYPE_GOODNIGHT  = 2;

	/**
	 * Filled only by updateLocalNotificationInfo. Until initAppCall runs, all of them are 0, so
	 * every type maps to ID 0 and the loops over a type's IDs do not run.
	 */
	private static int _ln_repeat_max;			// タイプごとの通知ID数
	private static int _ln_id_goodmorning;
	private static int _ln_id_preparation;
	private static int _ln_id_goodnight;
	/**
	 * Each type owns this many consecutive notification IDs, ln_id and ln_id + 1.
	 */
	private static final int LN_1DAY_MAX = 2;

	/**
	 * Produces the ID layout good morning 0 to 1, preparation 2 to 3, good night 4 to 5. The
	 * offsets must stay at least LN_1DAY_MAX apart, or the cancel loops that touch ln_id + 1 would
	 * reach another type's alarm.
	 */
	private static void updateLocalNotificationInfo() {
		_ln_repeat_max = LN_1DAY_MAX;
		_ln_id_goodmorning = 0;
		_ln_id_preparation = _ln_id_goodmorning + _ln_repeat_max;
		_ln_id_goodnight   = _ln_id_preparation + _ln_repeat_max;
	}
	/**
	 * Returns the first of the type's two IDs. Unknown types give -1, which every caller treats as
	 * a rejection.
	 */
	public static int getLocalNotificationTypeToID(int type) {
		switch (type) {
		case LN_TYPE_GOODMORNING:
			return _ln_id_goodmorning;
		case LN_TYPE_PREPARATION:
			return _ln_id_preparation;
		case LN_TYPE_GOODNIGHT:
			return _ln_id_goodnight;
		}
		return -1;
	}

	// カンマ区切りで連結
	private static String convArrayToPreferenceString(int[] num) {
		// Example: {1,2,3} is joined as "1,2,3," and the trailing comma is then removed to give
		// "1,2,3".
		if (num == null || num.length == 0) return "";
		StringBuffer buffer = new StringBuffer();
		for (int i : num)
			buffer.append(i + ",");
		String str = buffer.toString();
		return str.substring(0, str.length() - 1);
	}
	// カンマ区切りで分割
	private static int[] convPreferenceStringToArray(String num) {
		// A part that is not an integer makes Integer.parseInt throw NumberFormatException.
		if (num == "") return new int[]{};
		String[] nums = num.split(",");
		int[] ret = new int[nums.length];
		for (int i = 0; i < nums.length; i++)
			ret[i] = Integer.parseInt(nums[i]);
		return ret;
	}
	// 区切り文字で分割
	private static int[] splitVector(String separateStr, String val) {
		// separateStr is a regular expression for String.split. "/" has no special meaning there,
		// so "0/1/2" gives {0,1,2}.
		String[] vals = val.split(separateStr);
		int[] ret = new int[vals.length];
		for (int i = 0; i < vals.length; i++)
			ret[i] = Integer.parseInt(vals[i]);
		return ret;
	}

	// 優先順位が上のアラームと同じ日時かチェック
	public static boolean sameDates(int type) {

		// The priority string is fixed by getAlarmOrderPriority, so a lower index means higher
		// priority.
		int[] types = splitVector("/", getAlarmOrderPriority());	// 優先順位種類
		int same_line_last = -1;
		for (int j=0; j<types.length; j++) {
			if (type == types[j]) {
				// same_line_last is the index just before this type. Type 0 gets -1 and returns
				// false at once, and so does a type that is missing from the list.
				same_line_last = j - 1;	// 近い順－－
				break;
			}
		}
		if (same_line_last < 0) return false;

		// Compares stored year, month, day, hour and minute only, so seconds do not matter. Unset
		// parts read as -1 or 0.
		String nStr = getAlarmYear(type) + "/" + getAlarmMonth(type) + "/" + getAlarmDay(type) + "/" + getAlarmHour(type) + "/" + getAlarmMinute(type);
		// Walks from the nearest higher-priority type up to the top one. Example: type 2 checks
		// type 1 and then type 0, and returns true on the first equal string.
		for (int j = same_line_last; j>=0; j--) {
			int alarm = types[j];
			String cmpStr = getAlarmYear(alarm) + "/" + getAlarmMonth(alarm) + "/" + getAlarmDay(alarm) + "/" + getAlarmHour(alarm) + "/" + getAlarmMinute(alarm);
			if (nStr.equals(cmpStr)) {
				return true;
			}
		}
		return false;
	}

	// アラームまで残り何秒？
	public static int getAlarmHowManySeconds(int hour, int minute, int week_list, boolean public_holiday, boolean public_holiday_off, boolean not_repeat) {

		// 開始日時
		Calendar ct = Util.setCurrentTimeMillis();
		long st = ct.getTimeInMillis();

		// 対象年月日
		int baseDate = 0;
		// Seconds since midnight; 06:30:15 gives (6*60+30)*60+15 = 23415.
		int tsec = (ct.get(Calendar.HOUR_OF_DAY) * 60 + ct.get(Calendar.MINUTE)) * 60 + ct.get(Calendar.SECOND);

		// 加算秒数
		baseDate = 24 * 60 * 60;
		// Target seconds since midnight. A target at or before now moves to tomorrow, so the delay
		// is always positive. Example: now 23415 and target 07:00 = 25200 gives 1785. Target 06:00
		// = 21600 gives 21600+86400-23415 = 84585.
		int times = (hour * 60 + minute) * 60;
		if (tsec >= times) {times += baseDate;}
		baseDate = times - tsec;
		ct.add(Calendar.SECOND, baseDate);

		HashMap<String, String> weekMap = new HashMap<>();

		int week = week_list;
		// Not-repeat makes every weekday match, so only a holiday can mark a day as skipped. In
		// that case the loop breaks rather than advancing, so the first candidate day is always
		// returned.
		if (not_repeat) week = 127;		// 毎日

		for (int qi = 0; qi < 7; qi++) {
			// Each set bit adds its weekday as a key. Example: week_list 62 gives keys "1" to "5".
			int data = (week >> qi) & 1;
			if (data != 0) {
				weekMap.put(qi + "", "1");
			}
		}

		boolean ret = true;
		// Each pass rebuilds the date from the start time plus baseDate and moves on by whole
		// 86400-second days. With week_list 0 and not_repeat false, no weekday matches, so the
		// loop ends only on a holiday that is allowed to fire; if no day within a year fires, it
		// returns -1.
		while (ret) {
			// 対象年月日
			ct.setTimeInMillis(st + ((long)baseDate * 1000));

			// DAY_OF_WEEK runs 1 (Sunday) to 7, so week_no runs 0 (Sunday) to 6, matching the
			// week_list bits.
			int wn = ct.get(Calendar.DAY_OF_WEEK);
			int week_no = wn - 1;			// 曜日 ０～６

			int of_wn = ct.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			int year   = ct.get(Calendar.YEAR);
			int month  = ct.get(Calendar.MONTH) + 1;
			int day    = ct.get(Calendar.DAY_OF_MONTH);

			// The nth-weekday key is (weekday+1)*1000000 + nth*10000 + month*100. Example: the
			// second Monday of January gives 2*1000000 + 2*10000 + 100 = 2020100. The fixed-date
			// key month*100+day gives 101 for 1 January. Both forms are built the same way in
			// initAppCall.
			int offWeekDay = ((week_no + 1) * 1000000) + (of_wn * 10000) + (month * 100);
			int monthDay = (month * 100) + day ;

			ShunbunShubunHolidayInfo h;
			// Falls back to the year-0 entry when the year has no entry of its own. One of the two
			// must exist after initAppCall, since h is dereferenced next.
			if (_shunbunShubunHolidayMap.containsKey(String.valueOf(year))) {
				h = _shunbunShubunHolidayMap.get(String.valueOf(year));
			}
			else h = _shunbunShubunHolidayMap.get(String.valueOf(0));
			boolean shunbun_shubun_day = false;
			if (monthDay == h.spring) shunbun_shubun_day = true;
			if (monthDay == h.autumn) shunbun_shubun_day = true;

			// 祝日マップで祝日確認
			boolean public_ok = false;
			if (_publicHolidayMap.containsKey(String.valueOf(offWeekDay))) public_ok = true;
			if (_publicHolidayMap.containsKey(String.valueOf(monthDay))) public_ok = true;

			// ok が true ならその日は飛ばす
			boolean ok = false;
			// On a holiday the day is skipped unless public_holiday is true and public_holiday_off
			// is false; the inner re-check is always true at this point. On an ordinary day it is
			// skipped only when its weekday is not selected.
			if (public_ok || shunbun_shubun_day) {
				if (!public_holiday) ok = true;			// 祝日運休の設定
				if (public_ok || shunbun_shubun_day) {
					if (public_holiday && public_holiday_off) ok = true;	// 祝日別パターンの設定 祝日を休む
				}
			} else {
				if (!weekMap.containsKey(week_no + "")) ok = true;	// 対象外の曜日
			}

			if (ok) {
				if (not_repeat) break;
				else {
					baseDate += (24 * 60 * 60);
					// Gives up once the delay passes 366 days (31622400 seconds, well within int
					// range), returning -1.
					if (baseDate > 366 * 24 * 60 * 60) return -1;
					continue;
				}
			}
			break;
		}

		// Seconds from now until the chosen occurrence.
		return baseDate;
	}

	// アラームの設定日時を取得
	public static String getAlarmHowManyDate(int hour, int minute, int week_list, boolean public_holiday, boolean public_holiday_off, boolean not_repeat) {
		// The result is returned as year/month/day/hour/minute/second, with a 1-based month and no
		// zero padding.
		int sec = getAlarmHowManySeconds(hour, minute, week_list, public_holiday, public_holiday_off, not_repeat);

		Calendar ct = Util.setCurrentTimeMillis();
		ct.add(Calendar.SECOND, sec);

		String ret = ct.get(Calendar.YEAR) + "/";
		ret += (ct.get(Calendar.MONTH) + 1) + "/";
		ret += ct.get(Calendar.DAY_OF_MONTH) + "/";
		ret += ct.get(Calendar.HOUR_OF_DAY) + "/";
		ret += ct.get(Calendar.MINUTE) + "/";
		ret += ct.get(Calendar.SECOND);

		return ret;
	}

	// アラーム発動時間をセット（メインシステム）
	public static boolean setAlarm(int type,
	                               int hour,
	                               int minute,
	                               int snooze,
	                               String voice,
	                               int voice_volume,
	                               int week_list,
								   boolean public_holiday,
								   boolean public_holiday_off,
	                               boolean not_repeat,
	                               int group_num)
	{
		// Rejects unknown types before any state is touched.
		int ln_id = getLocalNotificationTypeToID(type);
		if (ln_id < 0) return false;

		// 過去設定の二重チェック
		if (checkPastDate(type) < 0) return false;

		// Removes both of the type's registrations and clears its set flag before anything is
		// rescheduled.
		cancelAlarm(type, false);

		if (voice == null) voice = AppNativeAlarmAndroid.NOTICE_DEFAULT_VOICE;

		// ローカル通知の権限
		if (!getNotificationPermission()) {
			// 状態保持
			Calendar ct = Util.setCurrentTimeMillis();
			SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean  (P_SAVEKEY_ALARM_SETFLAG , false        );
			editor.putInt      (P_SAVEKEY_ALARM_YEAR    , ct.get(Calendar.YEAR)        );
			editor.putInt      (P_SAVEKEY_ALARM_MONTH   , ct.get(Calendar.MONTH) + 1   );
			editor.putInt      (P_SAVEKEY_ALARM_DAY     , ct.get(Calendar.DAY_OF_MONTH));
			editor.putInt      (P_SAVEKEY_ALARM_HOUR    , hour                         );
			editor.putInt      (P_SAVEKEY_ALARM_MINUTE  , minute                       );
			editor.putInt      (P_SAVEKEY_ALARM_SECOND  , ct.get(Calendar.SECOND      ));
			editor.putInt      (P_SAVEKEY_ALARM_SNOOZE  , snooze                       );
			// Keeps the most recent positive snooze. Example: an earlier 5 followed by a call with
			// 0 leaves last_snooze at 5.
			int last_snooze = getAlarmLastSnooze(type);
			if (snooze > 0) last_snooze = snooze;
			editor.putInt      (P_SAVEKEY_ALARM_LAST_SNOOZE  , last_snooze                       );
			editor.putString   (P_SAVEKEY_ALARM_VOICE   , voice                 );
			editor.putBoolean  (P_SAVEKEY_IS_ALARM_BOOT , false                      );
			editor.putInt      (P_SAVEKEY_ALARM_GROUP_NUM   , group_num                 );
			editor.putInt      (P_SAVEKEY_VOICE_VOLUME   , voice_volume               );
			editor.apply();

			pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
			editor = pref.edit();
			editor.putInt(P_SAVEKEY_ALARM_WEEK_LIST, week_list);
			editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, public_holiday);
			editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, public_holiday_off);
			editor.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, not_repeat);
			editor.putInt(P_SAVEKEY_ALARM_FIRE_TYPE, getAlarmFireType());
			editor.apply();

			return false;
		}

		final String mess;
		// Each of the three valid types gets a message; the empty default cannot be reached after
		// the ln_id check.
		switch (type) {
			case LN_TYPE_GOODMORNING: mess = "起床時間になりました"; break;
			case LN_TYPE_PREPARATION: mess = "外出時間になりました"; break;
			case LN_TYPE_GOODNIGHT: mess = "就寝時間になりました"; break;
			default: mess = ""; break;
		}
		if (mess != "") {

			// A negative delay returns false. cancelAlarm has already cleared the set flag by
			// then.
			int seconds = getAlarmHowManySeconds(hour, minute, week_list, public_holiday, public_holiday_off, not_repeat);
			Logger.v(TAG, "アラーム発生時間 : " + seconds + "秒後");
			if (seconds < 0) return false;

			Calendar ct = Util.setCurrentTimeMillis();
			ct.add(Calendar.SECOND, seconds);
			long tm = ct.getTimeInMillis();

			// Always registers on the type's first ID, using it as the request code.
			// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
			PendingIntent pi = getAlarmPendingIntent(type, ln_id, PendingIntent.FLAG_UPDATE_CURRENT, mess);
			AlarmManager am = (AlarmManager) HKTokitsugeApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			setAlarmNotice(am, tm, pi);
			Logger.v(TAG, "am is " + ((am != null) ? "found" : "null"));
			Logger.v(TAG, "sender is " + ((pi == null) ? "null" : "found"));

			// NDK用の状態保持
			SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean  (P_SAVEKEY_ALARM_SETFLAG , true        );
			editor.putInt      (P_SAVEKEY_ALARM_YEAR    , ct.get(Calendar.YEAR)        );
			editor.putInt      (P_SAVEKEY_ALARM_MONTH   , ct.get(Calendar.MONTH) + 1   );
			editor.putInt      (P_SAVEKEY_ALARM_DAY     , ct.get(Calendar.DAY_OF_MONTH));
			editor.putInt      (P_SAVEKEY_ALARM_HOUR    , ct.get(Calendar.HOUR_OF_DAY) );
			editor.putInt      (P_SAVEKEY_ALARM_MINUTE  , ct.get(Calendar.MINUTE)      );
			editor.putInt      (P_SAVEKEY_ALARM_SECOND  , ct.get(Calendar.SECOND)      );
			editor.putInt      (P_SAVEKEY_ALARM_SNOOZE  , snooze                       );
			int last_snooze = getAlarmLastSnooze(type);
			if (snooze > 0) last_snooze = snooze;
			editor.putInt      (P_SAVEKEY_ALARM_LAST_SNOOZE  , last_snooze                       );
			editor.putString   (P_SAVEKEY_ALARM_VOICE   , voice                 );
			editor.putBoolean  (P_SAVEKEY_IS_ALARM_BOOT , false                      );
			editor.putInt      (P_SAVEKEY_ALARM_GROUP_NUM   , group_num                 );
			editor.putInt      (P_SAVEKEY_VOICE_VOLUME   , voice_volume               );
			editor.apply();

			// 状態保持
			pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
			editor = pref.edit();
			editor.putInt(P_SAVEKEY_ALARM_WEEK_LIST, week_list);
			editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, public_holiday);
			editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, public_holiday_off);
			editor.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, not_repeat);
			editor.putInt(P_SAVEKEY_ALARM_FIRE_TYPE, getAlarmFireType());
			editor.apply();

			// セットした日付を保持
			setNoticeDate(type, ln_id, ct);
		}

		return true;
	}

	// アラーム発動時間をセット（スヌーズシステム）
	public static boolean setSnoozeAlarm(int type, int snooze) {
		int ln_id = getLocalNotificationTypeToID(type);
		if (ln_id < 0) return false;

		// Keeps the main set flag but cancels both of the type's IDs. The snooze then registers on
		// the same first ID, so it replaces the main alarm's registration.
		cancelAlarm(type, true);

		final String mess;
		switch (type) {
			case LN_TYPE_GOODMORNING: mess = "起床時間になりました"; break;
			case LN_TYPE_PREPARATION: mess = "外出時間になりました"; break;
			case LN_TYPE_GOODNIGHT: mess = "就寝時間になりました"; break;
			default: mess = ""; break;
		}
		if (mess != "") {
			// Snooze minutes become seconds: 5 gives 300, and 0 fires at once.
			int seconds = snooze * 60;
			Logger.v(TAG, "アラーム発生時間 : " + seconds + "秒後");

			Calendar ct = Util.setCurrentTimeMillis();
			ct.add(Calendar.SECOND, seconds);
			long tm = ct.getTimeInMillis();

			PendingIntent pi = getAlarmPendingIntent(type, ln_id, PendingIntent.FLAG_UPDATE_CURRENT, mess);
			AlarmManager am = (AlarmManager) HKTokitsugeApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			setAlarmNotice(am, tm, pi);

			ct.setTimeInMillis(tm);

			// NDK用の状態保持
			SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean  (P_SAVEKEY_ALARM_SETFLAG , true        );
			editor.putInt      (P_SAVEKEY_ALARM_YEAR    , ct.get(Calendar.YEAR)        );
			editor.putInt      (P_SAVEKEY_ALARM_MONTH   , ct.get(Calendar.MONTH) + 1   );
			editor.putInt      (P_SAVEKEY_ALARM_DAY     , ct.get(Calendar.DAY_OF_MONTH));
			editor.putInt      (P_SAVEKEY_ALARM_HOUR    , ct.get(Calendar.HOUR_OF_DAY) );
			editor.putInt      (P_SAVEKEY_ALARM_MINUTE  , ct.get(Calendar.MINUTE)      );
			editor.putInt      (P_SAVEKEY_ALARM_SECOND  , ct.get(Calendar.SECOND)      );
			editor.apply();
		}

		return true;
	}

	/**
	 * Persists the settings only. It neither schedules nor changes the set flag or date, and it
	 * overwrites the stored hour and minute with the requested values.
	 */
	public static void saveAlarm(int type,
	                             int hour,
	                             int minute,
	                             int snooze,
	                             int week_list,
								 boolean public_holiday,
								 boolean public_holiday_off,
	                             boolean not_repeat)
	{
		// 状態保持
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt      (P_SAVEKEY_ALARM_HOUR    , hour                         );
		editor.putInt      (P_SAVEKEY_ALARM_MINUTE  , minute                       );
		editor.putInt      (P_SAVEKEY_ALARM_SNOOZE  , snooze                       );
		int last_snooze = getAlarmLastSnooze(type);
		if (snooze > 0) last_snooze = snooze;
		editor.putInt      (P_SAVEKEY_ALARM_LAST_SNOOZE  , last_snooze                       );
		editor.apply();

		pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		editor = pref.edit();
		editor.putInt(P_SAVEKEY_ALARM_WEEK_LIST, week_list);
		editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, public_holiday);
		editor.putBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, public_holiday_off);
		editor.putBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, not_repeat);
		editor.putInt(P_SAVEKEY_ALARM_FIRE_TYPE, getAlarmFireType());
		editor.apply();
	}

	// アラームキャンセル
	private static void cancelLocalNotification(int type, int ln_id) {
		AlarmManager am = (AlarmManager) HKTokitsugeApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmPendingIntent(type, ln_id, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pi);
		pi.cancel();
	}
	/**
	 * nowsnooze true leaves the set flag untouched; setSnoozeAlarm relies on this.
	 */
	public static void cancelAlarm(int type, boolean nowsnooze) {
		int ln_id = getLocalNotificationTypeToID(type);
		if (ln_id < 0) return;

		// ローカル通知削除
		cancelLocalNotification(type, ln_id);

		// ２件目の通知IDも削除
		cancelLocalNotification(type, ln_id + 1);

		if (!nowsnooze) {
			// NDK用の状態保持
			SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(P_SAVEKEY_ALARM_SETFLAG, false);
			editor.apply();
		}
	}

	// 同一日時の場合に削除
	public static void cancelSameDate() {

		// Maps a minute-precision date string to the notice kept for it; all others at that minute
		// are cancelled.
		HashMap<String, NoticeInfo> cmpMap = new HashMap<String, NoticeInfo>();

		int[] types = {LN_TYPE_GOODMORNING, LN_TYPE_PREPARATION, LN_TYPE_GOODNIGHT};
		for (int type : types) {
			int ln_id = getLocalNotificationTypeToID(type);
			if (ln_id < 0) continue;

			for (int loop = 0; loop < _ln_repeat_max; loop++) {
				int lnt = ln_id + loop;
				// IDs without a live PendingIntent are skipped, whatever the notice list still
				// says.
				if (!isSetPending(type, lnt)) continue;		// OSに未登録

				int n = getNoticeType(lnt);
				if (n < 0) continue;
				int[] dates = getNoticeDate(lnt);			// 登録日時
				if (dates == null) continue;

				// cmpStrで日時を連結 cmpMapで日時とタイプと日時ＩＤの値を管理
				String cmpStr = "" + dates[0] + "/" + dates[1] + "/" + dates[2] + "/" + dates[3] + "/" + dates[4];
				if (cmpMap.containsKey(cmpStr)) {
					NoticeInfo oldInfo = cmpMap.get(cmpStr);
					// The lower type number survives. Types are visited 0, 1, 2, so the newcomer
					// usually has the higher number and the else branch cancels it. Example: types
					// 0 and 2 at the same minute cancel type 2's ID.
					if (n < oldInfo.type) {
						// アラームキャンセル大きい数字が削除対象
						cancelLocalNotification(oldInfo.type, oldInfo.ID);
						cmpMap.put(cmpStr, new NoticeInfo(n, lnt));		// マップ更新
					}
					else {
						cancelLocalNotification(n, lnt);
					}
				} else {
					cmpMap.put(cmpStr, new NoticeInfo(n, lnt));
				}
			}
		}
	}

	// 通知日時を保存
	private static void setNoticeDate(int type, int id, Calendar ct) {
		// Format is year/month/day/hour/minute/second with the Calendar.MONTH value, which is
		// zero-based. The readers pass it straight back to Calendar.set.
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX + id, type);
		String date = ct.get(Calendar.YEAR) + "/"
			+ ct.get(Calendar.MONTH) + "/"
			+ ct.get(Calendar.DAY_OF_MONTH) + "/"
			+ ct.get(Calendar.HOUR_OF_DAY) + "/"
			+ ct.get(Calendar.MINUTE) + "/"
			+ ct.get(Calendar.SECOND);
		editor.putString(P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX + id, date);
		editor.apply();
	}
	// 通知タイプを取得
	private static int getNoticeType(int id) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
		// -1 when no notice was ever recorded for this ID.
		return pref.getInt(P_SAVEKEY_ALARM_NOTICE_TYPE_PREFIX + id, -1);
	}
	// 通知日時を取得
	private static int[] getNoticeDate(int id) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_NOTICE_LIST, MODE_PRIVATE);
		String date = pref.getString(P_SAVEKEY_ALARM_NOTICE_DATE_PREFIX + id, "");
		// A missing date yields null. A stored date has six parts, which cancelAlarmFromNow
		// indexes up to dates[5].
		if (date.equals("")) return null;

		String[] ds = date.split("/");
		if (ds.length == 0) return null;

		int[] ret = new int[ds.length];
		for (int i=0; i<ds.length; i++) ret[i] = Integer.parseInt(ds[i]);
		return ret;
	}

	// アラームが設定されているか？
	public static boolean isSetAlarm(int type) {
		// NDK用の状態保持
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getBoolean(P_SAVEKEY_ALARM_SETFLAG, false);
	}
	// アラーム設定日（年）を取得
	public static int getAlarmYear(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		// The date getters return -1 when unset, and the time getters return 0.
		return pref.getInt(P_SAVEKEY_ALARM_YEAR, -1);
	}
	// アラーム設定日（月）を取得
	public static int getAlarmMonth(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_MONTH, -1);
	}
	// アラーム設定日（日）を取得
	public static int getAlarmDay(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_DAY, -1);
	}
	// アラーム設定日（時）を取得
	public static int getAlarmHour(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_HOUR, 0);
	}
	// アラーム設定日（分）を取得
	public static int getAlarmMinute(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_MINUTE, 0);
	}
	// スヌーズ時間を取得
	public static int getAlarmSnooze(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_SNOOZE, 0);
	}
	// 最後に設定したスヌーズ時間を取得
	public static int getAlarmLastSnooze(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_LAST_SNOOZE, 0);
	}
	// ボイスタイプを取得
	public static String getAlarmVoice(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getString(P_SAVEKEY_ALARM_VOICE, "");
	}
	// グループ番号を取得
	public static int getAlarmGroupNum(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_GROUP_NUM, 0);
	}
	// 曜日フラグを取得
	public static int getAlarmWeeks() {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		// Defaults to 127, meaning every day.
		return pref.getInt(P_SAVEKEY_ALARM_WEEK_LIST, 127);
	}
	// 祝日設定有無
	public static boolean isAlarmPublicHoliday() {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		return pref.getBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY, false);
	}
	// 祝日休み設定有無
	public static boolean isAlarmPublicHolidayOff() {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		// Defaults to true, unlike the holiday flag itself.
		return pref.getBoolean(P_SAVEKEY_ALARM_PUBLIC_HOLIDAY_OFF, true);
	}
	// 繰り返し論理値を取得
	public static boolean isAlarmNotRepeat() {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		return pref.getBoolean(P_SAVEKEY_ALARM_NOT_REPEAT, false);
	}
	// ボイスボリュームを取得
	public static int getAlarmVoiceVolume(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		// Defaults to 100 when no volume has been stored.
		return pref.getInt(P_SAVEKEY_VOICE_VOLUME, 100);
	}


	// アラーム優先種類 通知優先順位
	public static String getAlarmOrderPriority() {
		// Fixed priority order; splitVector turns it into {0,1,2}.
		return "0" + "/" + "1" + "/" + "2";
	}

	// 発生でトリガーセット
	public static void setAlarmFireType(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_SAVEKEY_ALARM_FIRE_TYPE, type);
		editor.apply();
	}
	// 発生トリガーを取得
	public static int getAlarmFireType() {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_ALARM_COMMON_PREFIX, MODE_PRIVATE);
		// -1 means no alarm is currently due.
		return pref.getInt(P_SAVEKEY_ALARM_FIRE_TYPE, -1);
	}
	// 通知停止でリセット
	public static void resetAlarmFireType() {
		setAlarmFireType(-1);
	}

	// スヌーズアラーム発動時間がセットされているか？
	public static boolean isSetSnoozeAlarm(int type) {
		// NDK用の状態保持
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getBoolean(P_SAVEKEY_ALARM_SETFLAG, false);
	}
	// アラームキャンセル
	public static void cancelSnoozeAlarm(int type) {
		// Cancels the same two IDs the main alarm uses, so a pending main alarm of this type is
		// removed too. Only the snooze file's flag is cleared.
		int ln_id = getLocalNotificationTypeToID(type);
		if (ln_id < 0) return;

		// ローカル通知削除
		cancelLocalNotification(type, ln_id);

		// ２件目の通知IDも削除
		cancelLocalNotification(type, ln_id + 1);

		// NDK用の状態保持
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(P_SAVEKEY_ALARM_SETFLAG, false);
		editor.apply();
	}

	// スヌーズアラーム発動時間（年）を取得
	public static int getSnoozeAlarmYear(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_YEAR, -1);
	}
	// スヌーズアラーム発動時間（月）を取得
	public static int getSnoozeAlarmMonth(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_MONTH, -1);
	}
	// スヌーズアラーム発動時間（日）を取得
	public static int getSnoozeAlarmDay(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_DAY, -1);
	}
	// スヌーズアラーム発動時間（時）を取得
	public static int getSnoozeAlarmHour(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_HOUR, 0);
	}
	// スヌーズアラーム発動時間（分）を取得
	public static int getSnoozeAlarmMinute(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_MINUTE, 0);
	}
	// スヌーズアラーム発動時間（秒）を取得
	public static int getSnoozeAlarmSecond(int type) {
		SharedPreferences pref = HKTokitsugeApplication.getContext().getSharedPreferences(P_SAVEKEY_SNOOZE_ALARM_TYPE_PREFIX + type, MODE_PRIVATE);
		return pref.getInt(P_SAVEKEY_ALARM_SECOND, 0);
	}

	// 過ぎたアラームのうち優先順位が最上位のものを発生タイプにセット
	public static void updateAlarm() {

		// 設定済みのもので、過去設定化したもの＝処理

		int[] types = splitVector("/", getAlarmOrderPriority());	// 優先順位種類

		// 先発生
		int past_first = -1;

		int type;
		for (int i = 0; i < types.length; i++) {
			type = types[i];

			// Greater than zero only when the set flag is true and the stored time is not ahead of
			// now.
			boolean past = checkPastDate(type) > 0;

			if (past) {
				if (past_first < 0) past_first = type;
			}
		}

		// 処理先発生
		if (past_first >= 0) {
			Logger.v(TAG, "発生させるアラーム通知タイプ: " + past_first);
			setAlarmFireType(past_first);
		}
	}

	// 設定時間が過去かチェック（過去は1、未来は-1、未設定は0）
	public static int checkPastDate(int type) {
		// Calendar.set with five fields keeps the current second and millisecond, so the
		// comparison is effectively to the minute. Example: stored 07:00 and now 07:00:30 gives lt
		// 0, which counts as past.
		int past = 0;
		if (AppNativeAlarmAndroid.isSetAlarm(type)) {
			Calendar ct = Util.setCurrentTimeMillis();
			long lt = ct.getTimeInMillis();
			int year   = AppNativeAlarmAndroid.getAlarmYear(type);
			int month  = AppNativeAlarmAndroid.getAlarmMonth(type);
			int day    = AppNativeAlarmAndroid.getAlarmDay(type);
			int hour   = AppNativeAlarmAndroid.getAlarmHour(type);
			int minute = AppNativeAlarmAndroid.getAlarmMinute(type);
			ct.set(year, month-1, day, hour, minute);
			lt = ct.getTimeInMillis() - lt;
			if (lt > 0) past = -1;
			else past = 1;
		}
		return past;
	}

	// 設定時間が過去かチェック（過去は1、未来は-1、未設定は0）
	public static int checkPastDateSnooze(int type) {
		// Same as checkPastDate but includes stored seconds, read from the snooze file.
		int past = 0;
		if (AppNativeAlarmAndroid.isSetSnoozeAlarm(type)) {
			Calendar ct = Util.setCurrentTimeMillis();
			long lt = ct.getTimeInMillis();
			int year   = AppNativeAlarmAndroid.getSnoozeAlarmYear(type);
			int month  = AppNativeAlarmAndroid.getSnoozeAlarmMonth(type);
			int day    = AppNativeAlarmAndroid.getSnoozeAlarmDay(type);
			int hour   = AppNativeAlarmAndroid.getSnoozeAlarmHour(type);
			int minute = AppNativeAlarmAndroid.getSnoozeAlarmMinute(type);
			int second = AppNativeAlarmAndroid.getSnoozeAlarmSecond(type);
			ct.set(year, month-1, day, hour, minute, second);
			lt = ct.getTimeInMillis() - lt;
			if (lt > 0) past = -1;
			else past = 1;
		}
		return past;
	}

	// セットしてすぐ通知するアラームを調べる
	public static int checkAlarmNoticeAfterSet() {
		// The first due type in priority order, possibly carrying the 0x100 mark, or -1 when none
		// is due.
		int ret = -1;
		int[] rets = checkAlarmNoticeAfterSets();
		if (rets != null) {
			ret = rets[0];
		}
		return ret;
	}

	// セットしてすぐ通知するアラームを調べる
	public static int[] checkAlarmNoticeAfterSets() {

		// Collects every set type whose stored time is not in the future, in priority order;
		// returns null when the list is empty.
		ArrayList<Integer> ret = new ArrayList<>();

		Calendar ct = Util.setCurrentTimeMillis();
		long nt = ct.getTimeInMillis();

		int[] types = splitVector("/", getAlarmOrderPriority());	// 優先順位種類
		for (int i=0; i<types.length; i++) {
			int type = types[i];
			if (AppNativeAlarmAndroid.isSetAlarm(type)) {
				int y = AppNativeAlarmAndroid.getAlarmYear(type);
				int m = AppNativeAlarmAndroid.getAlarmMonth(type) - 1;
				int d = AppNativeAlarmAndroid.getAlarmDay(type);
				int h = AppNativeAlarmAndroid.getAlarmHour(type);
				int min = AppNativeAlarmAndroid.getAlarmMinute(type);
				ct.set(y, m, d, h, min);
				long lt = ct.getTimeInMillis() - nt;
				// 起床アラームは－10分以内なら印を付ける
				if (lt <= 0) {
					// A good-morning alarm due up to ten minutes ago is marked by setting bit
					// 0x100, so type 0 becomes 256. Example: lt -300000 gives 256, while -700000
					// stays 0.
					if (type == LN_TYPE_GOODMORNING
						&& lt >= -600000) {	// 10分以内
						type |= 0x100;
					}
					ret.add(type);
				}
			}
		}

		if (ret.size() == 0) return null;
		int[] rets = new int[ret.size()];
		for (int i=0; i<rets.length; i++) rets[i] = ret.get(i);
		return rets;
	}

	// 現在時からアラームキャンセル
	public static void cancelAlarmFromNow(int ntype) {
		// The cut-off is 23:59:59 today, keeping the current milliseconds. Any notice of ntype
		// recorded before it, including ones already past, is cancelled.
		Calendar nt = Util.setCurrentTimeMillis();
		nt.set(Calendar.HOUR_OF_DAY, 23);
		nt.set(Calendar.MINUTE, 59);
		nt.set(Calendar.SECOND, 59);
		long nt_lt = nt.getTimeInMillis();

		for (int type = 0; type < LN_TYPE_MAX; type++) {
			int ln_id = getLocalNotificationTypeToID(type);
			if (ln_id < 0) continue;

			// Every type's IDs are scanned, but only those whose recorded notice type equals ntype
			// are affected.
			for (int loop = 0; loop < _ln_repeat_max; loop++) {
				int lnt = ln_id + loop;
				if (!isSetPending(type, lnt)) continue;		// OSに未登録

				if (ntype != getNoticeType(lnt)) continue;

				int[] dates = getNoticeDate(lnt);
				if (dates == null) continue;

				// dates[1] is already zero-based, as Calendar.set expects.
				nt.set(dates[0], dates[1], dates[2], dates[3], dates[4], dates[5]);
				long lt = nt.getTimeInMillis();
				lt = lt - nt_lt;
				if (lt < 0) {
					// アラームキャンセル
					cancelLocalNotification(type, lnt);
				}
			}
		}
	}

	// セット日からアラームキャンセル
	public static void cancelAlarmFromSetDate(int ntype) {
		// Compares against the system clock instead of Util.setCurrentTimeMillis, so only notices
		// whose recorded time has already passed are cancelled.
		Calendar nt = Calendar.getInstance();
		long nt_lt = System.currentTimeMillis();

		for (int type = 0; type < LN_TYPE_MAX; type++) {
			int ln_id = getLocalNotificationTypeToID(type);
			if (ln_id < 0) continue;

			for (int loop = 0; loop < _ln_repeat_max; loop++) {
				int lnt = ln_id + loop;
				if (!isSetPending(type, lnt)) continue;		// OSに未登録

				if (ntype != getNoticeType(lnt)) continue;

				int[] dates = getNoticeDate(lnt);
				if (dates == null) continue;

				nt.set(dates[0], dates[1], dates[2], dates[3], dates[4], dates[5]);
				long lt = nt.getTimeInMillis();
				lt = lt - nt_lt;
				if (lt < 0) {
					// アラームキャンセル
					cancelLocalNotification(type, lnt);
				}
			}
		}
	}

	/**
	 * 年月日と時分（24時以降も可）からミリ秒を取得
	 */
	private static long get24Date(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
		// 24時以降用処理
		int hour24 = 0;
		// Whole days are moved out of hour. Example: hour 30 gives work 1, hour24 86400 and hour
		// 6, so the result is midnight plus 86400 + 21600 seconds.
		int work = hour / 24;
		hour24 += work * 60 * 60 * 24;
		hour -= work * 24;

		// Parses midnight of the given date in the default time zone; monthOfYear is 1-based
		// because it fills the MM pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		Date date = null;
		try {
			//作成したフォーマットで日付型に変換
			date = sdf.parse(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, monthOfYear, dayOfMonth, 0, 0));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The offset is multiplied in int before widening. hour24 plus the remaining seconds must
		// stay under about 2147483 seconds, roughly 596 hours.
		//タイムスタンプをミリ秒で取得
		return cal.getTimeInMillis() + ((hour24 + (hour * 60 * 60) + (minute * 60)) * 1000);
	}
	// その日の曜日をとってくるメソッド
	public static int getDateToWeekNo(int year, int month, int day) {
		// Month is 1-based; the result is 0 for Sunday through 6 for Saturday.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(get24Date(year, month, day, 0, 0));
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	// 同じ時間が存在しているかチェックするメソッド
	public static boolean registeredDate(int type, int hour, int minute) {
		// Compares against other set types' stored hour and minute, which after setAlarm are the
		// computed fire time.
		boolean ret = false;
		for (int i=0; i<LN_TYPE_MAX; i++) {
			if (i == type) continue;			// 自分と種類が同じの場合は比較しない
			if (AppNativeAlarmAndroid.isSetAlarm(i) &&
				hour   == AppNativeAlarmAndroid.getAlarmHour(i) &&
				minute == AppNativeAlarmAndroid.getAlarmMinute(i) ) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// 祝日の日かどうかを判断
	public static boolean isPublicHoliday(int year, int monthOfYear, int dayOfMonth) {
		// Uses the same holiday keys as getAlarmHowManySeconds; the decrements and the +1s cancel
		// out. Example: the second Monday of January gives 2020100.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(get24Date(year, monthOfYear, dayOfMonth, 0, 0));
		int wn = cal.get(Calendar.DAY_OF_WEEK);
		int of_wn = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		int y   = cal.get(Calendar.YEAR);
		int mon = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		int wn2 = wn;
		int of_wn2 = of_wn;
		wn2--;		// 曜日 ０～６
		of_wn2--;	// 月の何週目か ０～
		mon--;		// ０始まり
		// 月に第何週目の曜日が一致しているかをチェックする
		int offWeekDay = ((wn2 + 1) * 1000000) + ((of_wn2 + 1) * 10000) + ((mon + 1) * 100);
		int monthDay = ((mon + 1) * 100) + day ;

		ShunbunShubunHolidayInfo h;
		if (_shunbunShubunHolidayMap.containsKey(String.valueOf(y))) {
			h = _shunbunShubunHolidayMap.get(String.valueOf(y));
		}
		else h = _shunbunShubunHolidayMap.get(String.valueOf(0));
		boolean s_s_day = false;
		if (monthDay == h.spring) s_s_day = true;
		if (monthDay == h.autumn) s_s_day = true;

		// 祝日マップで祝日確認
		boolean public_ok = false;
		if (_publicHolidayMap.containsKey(String.valueOf(offWeekDay))) public_ok = true;
		if (_publicHolidayMap.containsKey(String.valueOf(monthDay))) public_ok = true;

		boolean ok = false;
		// Equivalent to public_ok or s_s_day.
		if (!public_ok && !s_s_day) ok = false;
		else ok = true;

		return ok;
	}

	/**
	 * ローカル通知権限アクセス
	 */
	public static boolean getNotificationPermission() {
		// ローカル通知の権限が許可されたか確認
		return NotificationManagerCompat.from(HKTokitsugeApplication.getContext()).areNotificationsEnabled();
	}

	// アラーム通知登録
	public static void setAlarmNotice(AlarmManager am, long tm, PendingIntent pi) {
		Context context = HKTokitsugeApplication.getContext();
		setAlarmNotice(am, tm, pi, context);
	}
	/**
	 * setAlarmClock needs a show intent; here it opens AppActivity. tm is absolute wall-clock time
	 * in milliseconds.
	 */
	public static void setAlarmNotice(AlarmManager am, long tm, PendingIntent pi, Context context) {
		Intent intent = new Intent(context, AppActivity.class);
		PendingIntent showOperation = PendingIntent.getActivity(context, ALARM_CLOCK_REQUEST_CODE,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(tm, showOperation);
		am.setAlarmClock(info, pi);
	}
	public static void setAlarmNoticeRepeat(AlarmManager am, long tm, long interval, PendingIntent pi) {
		Context context = HKTokitsugeApplication.getContext();
		setAlarmNoticeRepeat(am, tm, interval, pi, context);
	}
	/**
	 * Registers a single alarm clock at tm + interval; it does not repeat by itself.
	 */
	public static void setAlarmNoticeRepeat(AlarmManager am, long tm, long interval, PendingIntent pi, Context context) {
		Intent intent = new Intent(context, AppActivity.class);
		PendingIntent showOperation = PendingIntent.getActivity(context, ALARM_CLOCK_REQUEST_CODE,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(tm + interval, showOperation);
		am.setAlarmClock(info, pi);
	}

	// 起動通知のエクストラ情報セット
	public static PendingIntent getAlarmPendingIntent(int type, int id, int flag) {return getAlarmPendingIntent(type, id, flag, null);}
	public static PendingIntent getAlarmPendingIntent(int type, int id, int flag, String mess) {
		Context context = HKTokitsugeApplication.getContext();
		return getAlarmPendingIntent(type, id, flag, mess, context);
	}
	/**
	 * The request code is the notification ID, so each ID has its own PendingIntent. Type and
	 * message extras do not affect matching. FLAG_IMMUTABLE is always combined with the caller's
	 * flag.
	 */
	public static PendingIntent getAlarmPendingIntent(int type, int id, int flag, String mess, Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(AppNativeAlarmAndroid.INTENT_ALARM_TYPE, type);
		intent.putExtra(AppNativeAlarmAndroid.INTENT_ALARM_ID, id);
		if (mess != null) intent.putExtra(AppNativeAlarmAndroid.INTENT_ALARM_MESSAGE, mess);
		int flags = PendingIntent.FLAG_IMMUTABLE;
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, flags | flag);
		return sender;
	}

	// OSに通知が登録済みか
	public static boolean isSetPending(int type, int id) {
		// With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
		// this tests registration without creating one.
		PendingIntent pi = getAlarmPendingIntent(type, id, PendingIntent.FLAG_NO_CREATE);
		return pi != null;
	}

	// アラームからの通知
	public static native void onAlarmCallback(int type, String voice, boolean isSnooze);

	/**
	 * 通知から復帰
	 */
	public static native void onReceiveResumeAlarmCallback();

	//////////////////////////////////////////////////
	// 祝日ユーティリティ
	//////////////////////////////////////////////////

	// 祝日マップ
	private static HashMap<String, ShunbunShubunHolidayInfo> _shunbunShubunHolidayMap = new HashMap<>();
	/**
	 * Used as a set of holiday keys; every value is "1".
	 */
	private static HashMap<String, String> _publicHolidayMap = new HashMap<>();

	private static class ShunbunShubunHolidayInfo {
		/**
		 * Both are month*100+day, e.g. 3 and 20 give 320.
		 */
		public int spring = 0;
		public int autumn = 0;
	}

	/**
	 * jsonファイルを読み込んでアラーム祝日Mapを用意する
	 */
	public static void initAppCall(String fileName) {
		// Runs first, so the ID layout is set even when reading the asset fails.
		updateLocalNotificationInfo();		// OSアラーム内部配列初期化

		InputStream is = null;
		try {
			is = HKTokitsugeApplication.getActivity().getAssets().open("json/" + fileName);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			// 拡張子が bin の場合のみ復号
			String ext = fileName.split(Pattern.quote("."))[1];
			byte[] raw = out.toByteArray();
			// Only .bin files go through Cipher.decryption; other files are read as plain UTF-8
			// JSON.
			byte[] disp = ext.equals("bin") ? Cipher.decryption(raw) : raw;
			String text = new String(disp, "UTF-8");
			JSONObject rootJsonObj = new JSONObject(text);

			try {
				JSONArray shunbunShubunArray = rootJsonObj.getJSONArray("shunbun_shubun");
				// Flat array in groups of five: key, spring month, spring day, autumn month,
				// autumn day. Leftover elements short of five are ignored. Example: 0,3,20,9,23
				// gives key "0", spring 320 and autumn 923.
				int jSize = shunbunShubunArray.length() / 5;
				_shunbunShubunHolidayMap.clear();
				for (int j=0; j<jSize; j++) {
					int ofs = j * 5;
					int key = shunbunShubunArray.getInt(ofs + 0);
					// The first entry for a key wins; later duplicates are only logged.
					if (_shunbunShubunHolidayMap.containsKey(String.valueOf(key))) {
						Logger.v(TAG, "キーの重複 key: " + key);
						continue;
					}

					ShunbunShubunHolidayInfo holiNow = new ShunbunShubunHolidayInfo();
					holiNow.spring = shunbunShubunArray.getInt(ofs + 1) * 100 + shunbunShubunArray.getInt(ofs + 2);
					holiNow.autumn = shunbunShubunArray.getInt(ofs + 3) * 100 + shunbunShubunArray.getInt(ofs + 4);
					_shunbunShubunHolidayMap.put(String.valueOf(key), holiNow);
				}

				JSONArray aPublicHolidayObj = null;
				JSONArray publicHolidaysArray = rootJsonObj.getJSONArray("public_holidays");

				// 日付。
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());

				// 処理する年
				int year = calendar.get(Calendar.YEAR);

				// Picks the first entry in array order that matches: an equal this_year, a
				// less_than at or above the current year, or an entry carrying neither key, which
				// matches anything.
				for (int k=0; k<publicHolidaysArray.length(); k++) {
					JSONObject jObj = publicHolidaysArray.getJSONObject(k);
					if (jObj.has("this_year")) {
						int this_year = jObj.getInt("this_year");
						if (year == this_year) {
							aPublicHolidayObj = jObj.getJSONArray("table");
							break;
						}
					} else if (jObj.has("less_than")) {
						int less_than = jObj.getInt("less_than");
						if (year <= less_than) {
							aPublicHolidayObj = jObj.getJSONArray("table");
							break;
						}
					} else {
						aPublicHolidayObj = jObj.getJSONArray("table");
						break;
					}
				}

				// Cleared even when no table matched, so in that case no date counts as a public
				// holiday.
				_publicHolidayMap.clear();
				if (aPublicHolidayObj != null) {
					for (int j=0, jSize2=aPublicHolidayObj.length(); j<jSize2; j++) {
						JSONArray jsonArray = aPublicHolidayObj.getJSONObject(j).getJSONArray("list");

						// Negative values become 0. Key example: list 1,1,0,0 gives 101, a fixed
						// date; list 1,0,2,2 gives 2020100, matching the second Monday of January.
						int monthNo = (jsonArray.getInt(0) > 0) ? jsonArray.getInt(0) : 0;
						int weekNo  = (jsonArray.getInt(1) > 0) ? jsonArray.getInt(1) : 0;
						int dayNo   = (jsonArray.getInt(2) > 0) ? jsonArray.getInt(2) : 0;
						int weekNo2 = (jsonArray.getInt(3) > 0) ? jsonArray.getInt(3) : 0;

						int key = (weekNo2 * 1000000) + (dayNo * 10000) + (monthNo * 100) + weekNo;
						if (_publicHolidayMap.containsKey(String.valueOf(key))) {
							Logger.v(TAG, "キーの重複 key: " + key);
							continue;
						}
						_publicHolidayMap.put(String.valueOf(key), "1");
					}
				}
			} catch (JSONException e) {
				// A JSON error stops loading partway, leaving whatever entries were already added.
				e.printStackTrace();
			}

		} catch (Exception e1) {
			// Any other failure, such as a missing asset, leaves the maps as they were.
			e1.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}


	//////////////////////////////////////////////////
	// ローカル通知ユーティリティ
	//////////////////////////////////////////////////

	/**
	 * 同一日時判定用の通知情報
	 */
	static class NoticeInfo {

		/**
		 * type is the alarm type read from the notice list, and ID is the notification ID to
		 * cancel.
		 */
		int type;
		int ID;

		NoticeInfo(int t, int id) {
			type = t;
			ID = id;
		}
	}

	// アラーム設定情報 通知
	public static String NOTICE_DEFAULT_VOICE = "notice_default";
}
