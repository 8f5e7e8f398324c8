/*
 * Each method hands its tag and message straight to android.util.Log at verbose, debug or error
 * level, with no filtering added.
 */
package jp.co.nordatra.hakuoki.tokitsuge.util;

import android.util.Log;

/**
 * ログ出力
 */
public final class Logger
{
	public static void v( String tag, String msg )
	{
		Log.v( tag, msg );
	}

	public static void d( String tag, String msg )
	{
		Log.d( tag, msg );
	}

	public static void e( String tag, String msg )
	{
		Log.e( tag, msg );
	}

	private Logger() {}
}
