/*
 * Shows a full-screen alarm for one scheduled notice. onCreate reads the alarm type, id and
 * message from its intent, copies that type's voice asset into a cache file, loads it into a
 * MediaPlayer, and cancels the pending alarm pair. On the first resume after a start it waits one
 * second, then shows a two-button dialog and plays the voice or vibrates. After that, a Handler
 * loop and an AlarmManager repeat both run every REPEAT_INTERVAL ms. onStop ends the loop and the
 * vibration, and onDestroy deletes the cache file and frees the player. The static dlg_show_flag
 * keeps to one dialog across instances until a button press or a cancel clears it.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;
import jp.co.nordatra.hakuoki.tokitsuge.util.Util;

public class AlarmDialogActivity extends AppCompatActivity implements MyDialogFragment.Callback
{
	private static final String TAG	= "AlarmDialogActivity";

	/**
	 * Kept only so stopVibrate can cancel the pattern that playAlarmSound started; it stays null
	 * unless the ringer is in silent or vibrate mode.
	 */
	private Vibrator vibrator	= null;

	private String voiceFilename		= null;
	/**
	 * Prepared in onCreate; it stays null when no voice asset is found or loading throws, and
	 * playAlarmSound then plays nothing.
	 */
	private MediaPlayer voicePlayer		= null;
	private int snoozeTime				= 0;
	/**
	 * Bound to the thread that constructs the activity; both loopers run on it, and onStop removes
	 * them from it.
	 */
	private Handler handler				= new Handler();

	/**
	 * Created inside waitLooper and cleared by onStop.
	 */
	private Runnable voiceLooper		= null;
	/**
	 * One-shot task that puts a 1000 ms gap between the first onResume and the first sound.
	 */
	private Runnable waitLooper		= null;
	/**
	 * Type, id and message are copied from the launching intent; an int extra that is missing
	 * becomes -1. Scheduling, the voice lookup and the dialog text all use these values.
	 */
	private int local_notification_id	;
	private int local_notification_type	;
	private String local_notification_message	;
	/**
	 * Set by playAlarmSound. onStop tears down the loop and the vibration only once sound has
	 * started.
	 */
	private boolean playFlag = false;
	/**
	 * Makes onResume arm waitLooper only once per start; onStart clears it.
	 */
	private boolean resume_flag = false;
	/**
	 * Static, so it spans activity instances: a second alarm screen skips the dialog while one is
	 * showing, and only the dialog callbacks clear it.
	 */
	private static boolean dlg_show_flag = false;

	// フラグメントを使うので必要
	private static final int ALARM_DIALOG	= 0;


	/**
	 * Lets other code see whether an alarm dialog is on screen.
	 */
	public static boolean isShowAlarmDialog()
	{
		return dlg_show_flag;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		HKTokitsugeApplication.initMainActivity( this );

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		// アラームを鳴らす必要があるかを調べる
		Intent intent = getIntent();

		local_notification_type = intent.getIntExtra( AppNativeAlarmAndroid.INTENT_ALARM_TYPE, -1);
		local_notification_id = intent.getIntExtra( AppNativeAlarmAndroid.INTENT_ALARM_ID, -1);
		local_notification_message = intent.getStringExtra( AppNativeAlarmAndroid.INTENT_ALARM_MESSAGE );

		voiceFilename = AppNativeAlarmAndroid.getAlarmVoice( local_notification_type );
		String name = voiceFilename;
		if( name != "" )
		{
			try
			{
				String ext = null;
				// Splits off the extension so the asset can be searched by its base name. For
				// example, "wake.mp3" gives name "wake" and ext ".mp3". With no dot, the cache
				// file gets ".ogg".
				int pos = name.lastIndexOf(".");
				if( pos >= 0 ) {
					ext = voiceFilename.substring(pos);
					name = voiceFilename.substring(0, pos);
				}

				Util.SearchFileResult ret = new Util.SearchFileResult();
				// On a hit, ret.bytes holds the asset data. It is written to a cache file, and the
				// player reads it back through that file's descriptor.
				if( Util.searchVoiceFile( this.getAssets(), name, ret ) ) {
					mediaFile = new File(getCacheDir(), name + ((ext != null) ? ext : ".ogg"));
					Logger.v(TAG, "mediaFile: " + mediaFile);
					FileOutputStream os = new FileOutputStream(mediaFile);
					os.write(ret.bytes);
					os.close();

					FileInputStream is = new FileInputStream(mediaFile);
					voicePlayer = new MediaPlayer();
					voicePlayer.reset();
					// The stream can be closed once setDataSource returns. prepare() then loads
					// synchronously, so playAlarmSound can start at once.
					voicePlayer.setDataSource(is.getFD());
					is.close();
					voicePlayer.setAudioStreamType( AudioManager.STREAM_MUSIC);
					voicePlayer.prepare();
				}
			}
			catch (IOException e)
			{
				// Load failures are only printed and the activity carries on, so the alarm then
				// runs without a voice.
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}

		// アラームを鳴らす必要があるので、登録済みのアラームを解除する
		cancelSchedule();
	}


	@Override
	protected void onStart()
	{
		Logger.v(TAG, "onStart");
		super.onStart();
		resume_flag = false;
	}

	@Override
	protected void onResume()
	{
		Logger.v(TAG, "onResume");
		super.onResume();

		// Hardware volume keys then adjust the music stream that the voice plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// この画面が表示されたら以降何もしない
		if ( resume_flag ) return;

		// ロックを解除する
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// 直接アラームを鳴らさず、1秒待ってから鳴らす
		if ( waitLooper != null ){
			// Drops any earlier pending start, so only one delayed start exists at a time.
			handler.removeCallbacks(waitLooper);
			waitLooper = null;
		}
		waitLooper = new Runnable() {
			public void run() {
				snoozeTime = AppNativeAlarmAndroid.getAlarmSnooze( local_notification_type);

				// インターバルタイマーでアラームを鳴らす
				voiceLooper = new Runnable() {
					public void run() {
						playAlarmSound();
						// Re-posts itself every REPEAT_INTERVAL ms, so the voice repeats once a
						// minute until onStop removes it.
						handler.postDelayed( voiceLooper, AppNativeAlarmAndroid.REPEAT_INTERVAL);
						// Each cycle cancels the AlarmManager repeat and registers it again with
						// the current time and REPEAT_INTERVAL.
						cancelSchedule();
						setSchedule( AppNativeAlarmAndroid.REPEAT_INTERVAL );
					}
				};

				// Only the first alarm screen shows a dialog; the flag is set after the dialog is
				// created.
				if( !dlg_show_flag)
				{
					createFragmentDialog(ALARM_DIALOG);
					dlg_show_flag = true;
				}

				// 初回はすぐに鳴らし、次回は1分後とする
				handler.postDelayed( voiceLooper, AppNativeAlarmAndroid.REPEAT_INTERVAL);
				cancelSchedule();
				setSchedule( AppNativeAlarmAndroid.REPEAT_INTERVAL );
				playAlarmSound();
			}
		};
		handler.postDelayed( waitLooper, 1000);

		resume_flag = true;
	}


	private PendingIntent getAlarmPendingIntent( int type, int id, int flags )
	{
		// Used for lookups and cancels, which need no message extra.
		return getAlarmPendingIntent( type, id, flags, null );
	}

	//-------------------------------------------------------------------------------------------
	private PendingIntent getAlarmPendingIntent( int type, int id, int flags, String message )
	{
		// Extras are not part of how PendingIntents are matched, so the request code id alone
		// tells these alarms apart. FLAG_UPDATE_CURRENT replaces the stored extras, message
		// included.
		Context context = getApplicationContext();
		Intent intent = new Intent( context, AlarmReceiver.class );

		intent.putExtra( AppNativeAlarmAndroid.INTENT_ALARM_TYPE, type );
		intent.putExtra( AppNativeAlarmAndroid.INTENT_ALARM_ID, id );
		if( message != null ) intent.putExtra( AppNativeAlarmAndroid.INTENT_ALARM_MESSAGE, message );
		// FLAG_IMMUTABLE is always added to the caller's flags, because apps targeting Android 12
		// or later must state mutability.
		return PendingIntent.getBroadcast( context, id, intent, PendingIntent.FLAG_IMMUTABLE | flags);
	}



	//-------------------------------------------------------------------------------------------
	/* スケジュールをセットする */
	public void setSchedule( long millis )
	{
		AlarmManager am =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// In this class each call comes right after cancelSchedule(), which cancels this id's
		// PendingIntent, so the check passes and the repeat is registered.
		if( !isSetPending( local_notification_id) )
		{	// 未登録のアラームの場合のみ登録する．
			PendingIntent pi = getAlarmPendingIntent( local_notification_type, local_notification_id, PendingIntent.FLAG_UPDATE_CURRENT, local_notification_message );

			// 指定時間ごとに、AlarmReceiverを起動させるAlarmを設定する。
			AppNativeAlarmAndroid.setAlarmNoticeRepeat( am, System.currentTimeMillis(), millis, pi);
		}
	}

	//-------------------------------------------------------------------------------------------
	/* スケジュール済みの登録があるかを返す */
	public boolean isSetPending( int id )
	{
		// FLAG_NO_CREATE returns null instead of creating one, so the result tells whether a live
		// PendingIntent exists for this id.
		PendingIntent pi = getAlarmPendingIntent( local_notification_type, id, PendingIntent.FLAG_NO_CREATE );
		return pi != null;
	}


	//-------------------------------------------------------------------------------------------
	/* 該当スケジュールの登録をすべて解除する */
	public void cancelSchedule()
	{
		// 解除はカレント、カレントの相手先とも削除しておく
		// Ids come in pairs of an even id and the next odd id, and both are cleared. For example,
		// id 7 and id 6 both cancel 6 and 7.
		int id = ( local_notification_id % 2 != 0 ) ? ( local_notification_id - 1) : ( local_notification_id );
		cancelSchedule( id );		// マーカー

		id = ( local_notification_id % 2 == 0) ? ( local_notification_id + 1) : ( local_notification_id );
		cancelSchedule( id );		// マーカー
	}

	public void cancelSchedule( int id )
	{
		AlarmManager am =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT yields a fresh PendingIntent that matches any registered one.
		// am.cancel removes its alarm, and pi.cancel makes later isSetPending calls return false.
		PendingIntent pi = getAlarmPendingIntent( local_notification_type, id, PendingIntent.FLAG_CANCEL_CURRENT );
		am.cancel( pi );
		pi.cancel();
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		Logger.v(TAG, "AlarmDialogActivity onWindowFocusChanged");
		super.onWindowFocusChanged( hasFocus );
	}


	@Override
	protected void onRestart()
	{
		Logger.v(TAG, "AlarmDialogActivity onRestart");
		super.onRestart();
	}

	private File mediaFile;

	@Override
	protected void onDestroy()
	{
		Logger.v(TAG, "AlarmDialogActivity onDestroy");
		// Removes the cache copy written in onCreate. The player is then stopped, reset and
		// released to free its native resources.
		if( mediaFile != null ) {
			mediaFile.delete();
			mediaFile = null;
		}
		if( voicePlayer != null )
		{
			voicePlayer.stop();
			voicePlayer.reset();
			voicePlayer.release();
			voicePlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Logger.v(TAG, "AlarmDialogActivity onPause");
		super.onPause();
		unLock();
	}

	@Override
	protected void onStop()
	{
		Logger.v(TAG, "AlarmDialogActivity onStop");
		super.onStop();
		// A start still waiting for its first second is dropped; onStart and onResume arm it again.
		handler.removeCallbacks(waitLooper);
		// Vibration and the voice loop exist only once playAlarmSound has run; the player itself
		// is left for onDestroy.
		if ( playFlag )
		{
			if ( voiceLooper != null )
			{
				handler.removeCallbacks(voiceLooper);
				voiceLooper = null;
			}
			stopVibrate();
			playFlag = false;
		}
	}
	//---------------------------------------------------------------------------------------------
	private void stopVibrate()
	{
		// Null when no vibration was ever started.
		if ( vibrator != null )
		{
			vibrator.cancel();
		}
	}

	//-------------------------------------------------------------------------------------------
	//ロック画面表示解除メソッド
	private void unLock()
	{
		// Only adds FLAG_SHOW_WHEN_LOCKED and clears no flag, so the flags set in onResume stay
		// on.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
	}

	//-------------------------------------------------------------------------------------------
	private void playAlarmSound()
	{
		if ( isManner( this  ) )
		{	// マナーモードの場合はバイブのみ
			if ( isAvailableVibrate( this  ) )
			{
				// A zero start delay, then five 500 ms pulses, each followed by 500 ms off, for
				// about five seconds. Repeat index -1 plays the pattern once per call.
				long pattern[] = {0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500 };
				vibrator = (Vibrator) this.getSystemService( Context.VIBRATOR_SERVICE );
				vibrator.vibrate( pattern, -1 );
			}

		}
		else
		{
			// Volume is stored as a percentage; for example, 80 gives a gain of 0.8 on both
			// channels.
			float gain = AppNativeAlarmAndroid.getAlarmVoiceVolume( local_notification_type ) / 100.0f;

			if (voicePlayer != null)
			{
				// A voice that is still playing is rewound, so each cycle starts from the
				// beginning.
				if ( voicePlayer.isPlaying() )
				{
					voicePlayer.pause();
					voicePlayer.seekTo( 0 );
				}


				voicePlayer.setVolume( gain, gain );
				voicePlayer.start();
			}
		}

		// Set in both branches, even when nothing could play.
		playFlag = true;
	}

	//-------------------------------------------------------------------------------------------
	private void startAppActivity()
	{
		// Opens the main screen and closes this one.
		Intent intent = new Intent( this, AppActivity.class );
		startActivity( intent );
		finish();
	}

	/**
	 * マナーモードであるか判定する
	 * @return true:マナーモード
	 */
	public static boolean isManner( Context context  )
	{
		// Both the silent and the vibrate ringer modes count.
		int ringerMode = ((AudioManager) context.getSystemService( Context.AUDIO_SERVICE)).getRingerMode();
		return ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE;
	}
	/**
	 * バイブ可能であるか判定する
	 * @return true:バイブ可能false:バイブ不可
	 */
	public static boolean isAvailableVibrate( Context context  )
	{
		AudioManager aManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE);
		int ringerMode = aManager.getRingerMode();
		// Reads the ringer's vibrate setting. ONLY_SILENT allows vibration in silent or vibrate
		// mode, and any other unknown value denies it.
		int vibrateSetting = aManager.getVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER);
		// バイブレーションの設定に従うので、VIBRATE_SETTING_ONの場合にバイブを鳴らす
		if (vibrateSetting == AudioManager.VIBRATE_SETTING_ON)
			return true;
		else if (vibrateSetting == AudioManager.VIBRATE_SETTING_OFF)
			return false;
		else if (vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
			return ringerMode == AudioManager.RINGER_MODE_SILENT
					|| ringerMode == AudioManager.RINGER_MODE_VIBRATE;
		else
			return false;
	}

	/**
	 * The title is the app name and the body is the alarm message. Button presses return through
	 * onMyDialogSucceeded with requestCode ALARM_DIALOG.
	 */
	private void createFragmentDialog(int requestCode)
	{
		new MyDialogFragment.Builder(this)
				.title( R.string.app_name)
				.message( local_notification_message )
				.requestCode(requestCode)
				.positive("アプリ起動")
				.negative("閉じる")
				.show();
	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle extra)
	{
		// Every path clears dlg_show_flag so the next alarm screen can show a dialog. The positive
		// button opens the app, and any other button only closes this screen.
		switch( which )
		{
			case DialogInterface.BUTTON_POSITIVE:
				dlg_show_flag = false;
				unLock(); // ロック画面表示解除
				startAppActivity();
				break;
			default:
				dlg_show_flag = false;
				unLock(); // ロック画面表示解除
				finish();
				break;
		}
	}

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle extra)
	{
		// Cancelling behaves like the negative button.
		dlg_show_flag = false;
		unLock(); // ロック画面表示解除
		finish();
	}
}
