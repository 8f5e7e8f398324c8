/*
 * Sends analytics events to the FirebaseAnalytics instance that AppActivity.onCreate stores in
 * HKTokitsugeApplication. For user events, an encoded parameter string is first turned into a
 * Bundle.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.os.Bundle;

/**
 * Firebase Analytics へのイベント送信を扱う
 */
public class AppNativeFIRAndroid
{

    //-------------------------------------------------------------------------------------------
    private static Bundle setDicParam( String param )
    {
        // Parses items split by '@', each of the form key:value:type with type s, i or d. For
        // example, "stage:3:i@name:abc:s" puts int 3 under "stage" and string "abc" under "name".
        // Other type letters are skipped. An item with fewer than three parts, or a number that
        // fails to parse, throws.
        Bundle paramBundle = new Bundle();
        String[] items = param.split( "@" );
        for( String item : items )
        {
            String[] elem = item.split(":");
            if ( elem[2].equals("s") )
            {
                paramBundle.putString(elem[0], elem[1]);
            }
            else if ( elem[2].equals("i"))
            {
                paramBundle.putInt(elem[0], Integer.parseInt(elem[1]));
            }
            else if ( elem[2].equals("d"))
            {
                paramBundle.putDouble(elem[0], Double.parseDouble(elem[1]));
            }
        }
        return paramBundle;
    }


    //-------------------------------------------------------------------------------------------
    public static void sendScreenName( String screenName, String screenClass )
    {
        Bundle bundle = new Bundle();
        bundle.putString("screenName", screenName);
        bundle.putString( "screenClass", screenClass );

        HKTokitsugeApplication.firAnalytics.logEvent("ScreenNameEvent", bundle);
    }

    //-------------------------------------------------------------------------------------------
    public static void sendUserBehave( String eventName, String value )
    {
        Bundle bundle = setDicParam( value );
        HKTokitsugeApplication.firAnalytics.logEvent( eventName, bundle);
    }


}
