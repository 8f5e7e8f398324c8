/*
 * Handles each alarm broadcast. It wakes the screen with a wake lock, lifts the keyguard if the
 * device is locked, and cancels the alarm that fired. It then registers a one-shot alarm
 * REPEAT_INTERVAL later, so the broadcasts keep repeating until something else cancels them. In
 * the foreground it tells AppNativeAlarmAndroid through the application handler; otherwise it
 * starts AppActivity. Before onReceive returns, the keyguard is re-enabled if it was disabled and
 * the wake lock is released.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

/**
 * アラーム受信時に処理を行い、繰り返しアラームをAlarmManagerに登録する
 */
public class AlarmReceiver extends BroadcastReceiver
{
	private static final String TAG					= "AlarmReceiver";
	/**
	 * Created once and shared across broadcasts, so the disable and reenable calls act on the same
	 * lock.
	 */
	private static KeyguardManager.KeyguardLock _keyguardLock			= null;

	@Override
	public void onReceive( Context context, Intent intent )
	{
		Logger.v(TAG, "onReceive");

		// Missing extras give -1 and a null message, which pass unchanged into the next alarm.
		int type = intent.getIntExtra( AppNativeAlarmAndroid.INTENT_ALARM_TYPE, -1 );
		int id = intent.getIntExtra( AppNativeAlarmAndroid.INTENT_ALARM_ID, -1 );
		String message = intent.getStringExtra( AppNativeAlarmAndroid.INTENT_ALARM_MESSAGE  );

		// 端末を起動させておく
		PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly
		// after the release at the end of this method.
		PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "disableLock" );
		wl.acquire();
		KeyguardManager keyguard = (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );


		if( _keyguardLock == null ) _keyguardLock = keyguard.newKeyguardLock( "disableLock" );

		// Read before any unlocking. It is passed to onAlarmCallback and decides the re-enable at
		// the end.
		final boolean is_lock = keyguard.inKeyguardRestrictedInputMode();
		if( is_lock ) {
			// ロックを無効化
			_keyguardLock.disableKeyguard();
			// ロックを解除する
			keyguard.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
				@Override
				public void onKeyguardExitResult( boolean success )
				{
					Logger.v( TAG, "call onKeyguardExitResult: " + (success ? "true" : "false") );
					// 不要になったら再度有効にする
					if( success )	_keyguardLock.reenableKeyguard();
				}
			});
		}

		if( MyLifecycleHandler.isApplicationInForeground() ) {
			AppNativeAlarmAndroid.onReceiveResumeAlarmCallback();
			AppActivity activity = AppActivity.getMyActivity();
			if( activity != null ) activity.unlockScreen(); // ロック画面の表示を解除する
			// Deferred through the application handler; type, id, message and is_lock are captured
			// for it.
			HKTokitsugeApplication.getHandler().post(() -> {
				// アラームの登録を解除
				// 繰り返しアラームを作成する
				cancelSchedule( type, id, HKTokitsugeApplication.getContext() );
				AppNativeAlarmAndroid.onAlarmCallback( type, message, is_lock );
				repeatSchedule( type, id, message, HKTokitsugeApplication.getContext() );
			});
		}
		else {
			//-------------------------------------------------------------------------------------
			// アラームの登録を解除
			//-------------------------------------------------------------------------------------
			// 繰り返しアラームを作成する
			//-------------------------------------------------------------------------------------
			cancelSchedule(type, id, context);
			// Cancel comes before re-register; with FLAG_UPDATE_CURRENT the new PendingIntent
			// carries this message again.
			repeatSchedule(type, id, message, context);
			// AppActivityを開く
			Intent start_intent = new Intent(context, AppActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context. SINGLE_TOP
			// reuses AppActivity if it is already on top, and NO_USER_ACTION suppresses the
			// user-leave hint on the current activity.
			start_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			start_intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			start_intent.addFlags( Intent.FLAG_ACTIVITY_NO_USER_ACTION );
			context.startActivity(start_intent);
		}

		// 端末のロックを元に戻す
		if( is_lock ) {
			// 不要になったら再度有効にする
			_keyguardLock.reenableKeyguard();
		}

		// 画面ロックを許可する
		if( wl.isHeld() ) wl.release();
	}

	private static void repeatSchedule( int type, int id, String message, Context context )
	{
		PendingIntent pi = AppNativeAlarmAndroid.getAlarmPendingIntent( type, id, PendingIntent.FLAG_UPDATE_CURRENT, message, context );
		AlarmManager am =  (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		// A single alarm REPEAT_INTERVAL ms (one minute) from now. Each broadcast registers the
		// next one, which makes it repeat.
		long millis = System.currentTimeMillis() + AppNativeAlarmAndroid.REPEAT_INTERVAL;
		AppNativeAlarmAndroid.setAlarmNotice( am, millis, pi, context );
	}

	//-------------------------------------------------------------------------------------------
	private static void cancelSchedule( int type, int id, Context context )
	{
		AlarmManager am =  (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		// The message is not passed, since extras are ignored when PendingIntents are compared.
		PendingIntent pi = AppNativeAlarmAndroid.getAlarmPendingIntent( type, id, PendingIntent.FLAG_CANCEL_CURRENT, null, context );
		am.cancel( pi );
		pi.cancel();
	}
}
