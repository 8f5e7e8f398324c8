/*
 * Application subclass holding static references to the main activity, a Handler and the
 * application context, for code with no Context of its own such as the sound and API classes; it
 * also registers MyLifecycleHandler for activity lifecycle events.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HKTokitsugeApplication extends MultiDexApplication {
    @SuppressWarnings("unused")
    private static final String TAG = HKTokitsugeApplication.class.getSimpleName();

    // Application
    public static final int REQ_CODE_RET_REQUEST_MAIN_SCENE = 210;
	/**
	 * Request codes 210 to 212 are distinct, so each activity result can be matched to its
	 * request.
	 */
	public static final int REQ_CODE_RET_REQUEST_MANAGE_OVERLAY = 211;
    public static final int REQ_CODE_RET_REQUEST_EXACT_ALARM = 212;

    //objects
    private static Activity MainActivity = null;
    private static Handler MainActivity_Handler = null;
    private static Context MainActivity_Context = null;
	/**
	 * Public, and not assigned in this class.
	 */
	public static FirebaseAnalytics firAnalytics;
	public static Activity getActivity(){ return MainActivity; }
    public static Handler getHandler(){ return MainActivity_Handler; }
	public static Context getContext(){ return MainActivity_Context; }

    public static void initMainActivity(Activity act) {
        // Only the first call takes effect; later activities don't replace the stored references.
        if(MainActivity == null) {
            MainActivity = act;
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            MainActivity_Handler = new Handler();
            MainActivity_Context = MainActivity.getApplicationContext();
        }
    }

    // Application lifecycle Override function
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
