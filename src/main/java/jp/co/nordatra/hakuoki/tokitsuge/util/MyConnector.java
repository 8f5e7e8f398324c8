package jp.co.nordatra.hakuoki.tokitsuge.util;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends one request, execute(url, method), in the background and hands the reply to the listener
 * on the main thread: a 2xx body to onSuccess, an error status's body to onFailure, no connection
 * to onFailure(null), a cancel to onCancelled.
 */
public class MyConnector extends AsyncTask<String, Void, String>
{
	public interface Listener
	{
		void onSuccess( String result );
		void onCancelled();
		void onFailure( String error );
	}

	private @NonNull final Listener mListener;
	private boolean mSucceeded = false;

	public MyConnector( @NonNull Listener listener )
	{
		mListener = listener;
	}

	@Override
	protected String doInBackground( String... params )
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL( params[ 0 ] ).openConnection();
			conn.setRequestMethod( params[ 1 ] );
			conn.setConnectTimeout( 5000 );
			conn.setReadTimeout( 5000 );
			mSucceeded = conn.getResponseCode() / 100 == 2;
			InputStream in = mSucceeded ? conn.getInputStream() : conn.getErrorStream();
			if( in == null ) return "";
			Scanner scanner = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" );
			return scanner.hasNext() ? scanner.next() : "";
		}
		catch( IOException e ) {
			e.printStackTrace();
			return null;
		}
		finally {
			if( conn != null ) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute( String result )
	{
		if( mSucceeded ) mListener.onSuccess( result );
		else mListener.onFailure( result );
	}

	@Override
	protected void onCancelled()
	{
		mListener.onCancelled();
	}
}
