/*
 * Runs the main Cocos2d-x screen. The task-root instance stores itself as the static instance that
 * AlarmReceiver uses, shows over the lock screen, creates the notification channel and sets up
 * Firebase Analytics. Each resume clears keyguard dismissal. Unless a permission dialog is up, it
 * then sends denied runtime permissions to PermissionActivity, or else checks overlay access
 * (Android 10+) and exact-alarm access (Android 12+) and shows a limit dialog for the first one
 * missing. onActivityResult re-runs these checks and reports success to PermissionActivity.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
	private static final String TAG				= "AppActivity";

	/**
	 * Set only by the task-root instance; AlarmReceiver reads it to call unlockScreen.
	 */
	private static AppActivity _myActivity		= null;

	//-------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.setEnableVirtualButton(false);
		super.onCreate( savedInstanceState );

		// インスタンスの多重起動を防止
		if(!isTaskRoot()) {
			// Finishes and returns before _myActivity, the channel and analytics are set, so those
			// keep the root instance's values.
			finish();
			return;
		}

		HKTokitsugeApplication.initMainActivity( this );

		_myActivity = this;

		// Lets the game appear over the lock screen and turn the display on when an alarm opens
		// it.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

		setNotificationChannel();
		// AppNativeFIRAndroid logs its events through this instance.
		HKTokitsugeApplication.firAnalytics = FirebaseAnalytics.getInstance( this );
		PermissionActivity.init();
	}

    @Override
    protected void onResume()
    {
		Logger.v( TAG, "onResume" );
        super.onResume();
        HKTokitsugeApplication.getActivity().onWindowFocusChanged( true );
		// Clears the FLAG_DISMISS_KEYGUARD set in onCreate or by unlockScreen, so keyguard
		// dismissal lasts only until the next resume.
		enableLockScreen();
		// パーミッションの実行
		// ランチャーを実行
		if( !PermissionActivity.isShowDialog() ) {
			// Cleared here so that the list read below reflects only this check.
			PermissionActivity.resetPermissionDeniedList();
			if( !PermissionActivity.isAllowedPermissionAll( this, true) ) {
				List< String > request_permission = PermissionActivity.getPermissionDeniedList();
				Intent intent = new Intent( this, PermissionActivity.class );
				PermissionActivity.putExtraRequestPermission( intent, request_permission );
				PermissionActivity.putExtraRequestCode( intent, PermissionActivity.REQ_CODE_RET_REQUEST_MAIN_SCENE );
				// This request is handled in onActivityResult. PermissionActivity gets its own code
				// through the intent.
				startActivityForResult( intent, HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE );
			}
			else {
				// With all runtime permissions granted, overlay and exact-alarm access are checked
				// next; a false result has already shown its dialog.
				if( !checkPermittedAllAndShowLaunch() ) {

				}
			}
		}

    }

	@Override
	protected void onActivityResult( int request, int result, Intent data )
	{
		Logger.v( TAG, "onActivityResult" );
		switch (request)
		{
			case HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MAIN_SCENE:
				super.onActivityResult( request, result, data );

				// An empty denied list means every requested permission was granted in
				// PermissionActivity.
				if( PermissionActivity.getPermissionDeniedList().size() == 0 ) {
					checkPermittedAllAndGranted();
				}
				else {
					PermissionActivity.showLaunchLimitDialog( this );
				}
				break;

			case HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MANAGE_OVERLAY:
			case HKTokitsugeApplication.REQ_CODE_RET_REQUEST_EXACT_ALARM:
				super.onActivityResult( request, result, data );
				// Returning from either settings page always re-runs the overlay and exact-alarm
				// checks.
				checkPermittedAllAndGranted();
				break;

			default :
				super.onActivityResult( request, result, data );
				break;
		}
	}

	//-------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public static AppActivity getMyActivity()
	{
		return _myActivity;
	}

	//ロックを解除する
	public void unlockScreen(){
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );   // キーガードとスクリーンロックを解除
	}

	// ロックを有効にする.
	public void enableLockScreen(){
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
	}

	private void setNotificationChannel() {
		// Channels and groups exist only from Android 8.0. Creating an existing id again does not
		// reset settings the user changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannelGroup channelGroup = new NotificationChannelGroup( getString(R.string.notification_group_id), getString(R.string.notification_group_name) );
			notificationManager.createNotificationChannelGroup( channelGroup );

			NotificationChannel channel = new NotificationChannel(
					getString(R.string.notification_channel_id),
					getString(R.string.notification_channel_name),
					NotificationManager.IMPORTANCE_HIGH);
			channel.setGroup(channelGroup.getId());
			channel.enableLights(true);
			//通知LEDの色
			channel.setLightColor(Color.WHITE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge( false );
			notificationManager.createNotificationChannel(channel);

		}
	}

	/**
	 * Checks without showing dialogs. Below Android 10 both checks are skipped and the result is
	 * true.
	 */
	public static boolean checkPermittedAll( Context context ) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			if( !PermissionActivity.isAllowedPermissionOverlay( context ) ) {
				return false;
			}
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
			if( !PermissionActivity.isAllowedPermissionExactAlarm( context ) ) {
				return false;
			}
		}
		return true;
	}
	private boolean checkPermittedAllAndShowLaunch()
	{
		// Overlay is checked first and the method stops at the first missing access, so at most
		// one dialog appears per call.
		if( !checkPermittedOverlay() ) {
			return false;
		}
		if( !checkPermittedExactAlarm() ) {
			return false;
		}
		return true;
	}
	private void checkPermittedAllAndGranted() {
		// PermissionActivity.onPermissionGranted runs only when both accesses are present.
		if( checkPermittedAllAndShowLaunch() ) {
			PermissionActivity.onPermissionGranted();
		}
	}



	private boolean checkPermittedOverlay() {

		// オーバーレイを取得
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			if( !PermissionActivity.isAllowedPermissionOverlay( this ) ) {
				PermissionActivity.showLaunchLimitDialogOverlay( this );
				return false;
			}
		}
		return true;
	}

	private boolean checkPermittedExactAlarm() {
		// 正確な時間でアラームを有効にする
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
			if( !PermissionActivity.isAllowedPermissionExactAlarm( this ) ) {
				PermissionActivity.showLaunchLimitDialogExactAlarm( this );
				return false;
			}
		}
		return true;
	}
}
