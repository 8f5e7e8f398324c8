/*
 * Static helpers for native code. They give a cache path ending in a slash, open a URL or the
 * app's settings page through the activity held by HKTokitsugeApplication, check the network, and
 * return the inverse of BootChecker.pass.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

public class AppNativePlatformAndroid
{
	private static final String TAG				= "AppNativePlatformAndroid";


	public static String getTempDirectoryPath()
	{
		// キャッシュディレクトリのパス
		String path = HKTokitsugeApplication.getContext().getCacheDir().getPath();
		// Appends '/' only when it is missing, so callers can add a file name directly; for
		// example, "/x/cache" becomes "/x/cache/".
		if( path.charAt( path.length() - 1 ) != '/' )
		{
			path += '/';
		}
		return path;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// ブラウザ
	//----------------------------------------------------------------------------------------------------------------------------------
	public static void openBrowser( String url, boolean flg )
	{
		// With flg set, every '#' becomes "%23", so "page#top" is parsed as "page%23top" and the
		// part after '#' no longer becomes a URI fragment.
		Uri uri = flg ? Uri.parse(url.replaceAll("#", "%23")) : Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		HKTokitsugeApplication.getActivity().startActivity(intent );
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// ネットワーク
	//----------------------------------------------------------------------------------------------------------------------------------
	public static boolean isNetworkConnected()
	{
		Context context = HKTokitsugeApplication.getContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

		// No active network gives false; otherwise that network's connected state decides.
		if (cm.getActiveNetworkInfo() != null)
		{
			return cm.getActiveNetworkInfo().isConnected();
		}
		else
		{
			return false;
		}
	}

	public static boolean checkInjusticeTools()
	{
		// True exactly when BootChecker.pass returns false.
		return !BootChecker.pass( HKTokitsugeApplication.getContext() );
	}


	//----------------------------------------------------------------------------------------------------------------------------------
	// 設定
	//----------------------------------------------------------------------------------------------------------------------------------
	private static Intent createAppliScheme( final String action)
	{
		// Builds a "package:" URI naming this app, which the application details settings screen
		// uses to pick the app.
		return new Intent( action, Uri.parse( "package:" + HKTokitsugeApplication.getActivity().getPackageName()) );
	}

	public static void openSettings()
	{
		Intent intent = createAppliScheme( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		HKTokitsugeApplication.getActivity().startActivity( intent );
	}
}
