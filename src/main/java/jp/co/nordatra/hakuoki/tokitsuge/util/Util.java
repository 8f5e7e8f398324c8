/*
 * Static helpers over the clock and the app's assets: a Calendar set to now, an asset text file
 * split into lines, and a lookup that loads the first file under voice whose name without its
 * extension matches. Failures are not thrown: text reading returns null and the voice lookup
 * returns false.
 */
package jp.co.nordatra.hakuoki.tokitsuge.util;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

public final class Util
{
	private static final String VOICE_DIR = "voice";

	/**
	 * ボイス検索の結果
	 */
	public static class SearchFileResult
	{
		public byte[] bytes = null;
	}

	// 現在時刻をセットしたカレンダー
	public static Calendar setCurrentTimeMillis()
	{
		Calendar ct = Calendar.getInstance();
		ct.setTimeInMillis( System.currentTimeMillis() );
		return ct;
	}

	// アセットのテキストを行ごとに読む（読めなければ null）
	public static String[] readTextFileToStrings( AssetManager manager, String fileName )
	{
		// The encoding is fixed at UTF-8. Any IOException, a missing file included, gives null
		// rather than the lines read so far.
		try( BufferedReader reader = new BufferedReader( new InputStreamReader( manager.open( fileName ), "UTF-8" ) ) ) {
			ArrayList< String > lines = new ArrayList<>();
			for( String line; ( line = reader.readLine() ) != null; ) {
				lines.add( line );
			}
			return lines.toArray( new String[ 0 ] );
		}
		catch( IOException e ) {
			return null;
		}
	}

	// assets/voice/ から拡張子を除いた名前が一致するファイルを探し、その中身を result に入れる
	public static boolean searchVoiceFile( AssetManager manager, String name, SearchFileResult result )
	{
		try {
			for( String file : manager.list( VOICE_DIR ) ) {
				int pos = file.lastIndexOf( "." );
				// Only the last extension is dropped, so voice/a.b.ogg is compared as a.b, and a
				// file without a dot is compared whole.
				if( !( pos >= 0 ? file.substring( 0, pos ) : file ).equals( name ) ) continue;

				try( InputStream is = manager.open( VOICE_DIR + "/" + file ) ) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[ 8192 ];
					for( int len; ( len = is.read( buf ) ) != -1; ) {
						out.write( buf, 0, len );
					}
					// result.bytes is written only after the whole file is read, so on false it
					// keeps its earlier value.
					result.bytes = out.toByteArray();
				}
				return true;
			}
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return false;
	}

	private Util() {}
}
