/*
 * Checks and requests runtime permissions, and shows blocking dialogs that send the user to system
 * settings. uses_permissions, filled by init, lists the permissions to check;
 * isAllowedPermissionAll walks it and can record each denied one in a shared static list. The
 * putExtra helpers write a comma-joined permission list and a request code into an Intent;
 * onCreate reads them back and asks the system for those permissions. onRequestPermissionsResult
 * rebuilds the denied list from the answers. The dialog helpers share one static dialog reference,
 * which isShowDialog reads and the dialog buttons clear.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

public class PermissionActivity
        extends Activity
{
    private final static String LOG_TAG = "PermissionActivity";

    /**
     * Both known request codes end the same way: onRequestPermissionsResult finishes the activity.
     * Any other code leaves it open.
     */
    public final static int REQ_CODE_RET_REQUEST_LAUNCH = 10;
    public final static int REQ_CODE_RET_REQUEST_MAIN_SCENE = 20;

    private final static String EXTRA_NAME_PERMISSION = "request_permission";
    private final static String EXTRA_NAME_REQUEST_CODE = "request_code";

    /**
     * Starts null, so resetPermissionDeniedList must run before addPermissionDeniedList is called.
     * onRequestPermissionsResult resets it on each answer from the system.
     */
    private static List<String> permissionDeniedList;
    /**
     * Permissions checked by isAllowedPermissionAll; empty until init adds to it.
     */
    public static List<String> uses_permissions = new ArrayList<String>();

    /**
     * Only adds POST_NOTIFICATIONS on API 33 and above, so on older systems the list stays empty
     * and isAllowedPermissionAll returns true. Each call appends again, so two calls list the
     * permission twice.
     */
    public static void init()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            uses_permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
    }


    public PermissionActivity() { super(); }

    static public void resetPermissionDeniedList()
    {
        permissionDeniedList = new ArrayList<String>();
    }

    static public List<String> getPermissionDeniedList()
    {
        return permissionDeniedList;
    }

    /**
     * Duplicates are logged and skipped, so each permission appears at most once in the list.
     */
    static public void addPermissionDeniedList(String permission)
    {
        if (permissionDeniedList.contains(permission)) {
            Logger.e(LOG_TAG, String.format("already registered item: %s", permission));
            return;
        }
        permissionDeniedList.add(permission);
    }

    static public boolean isAllowedPermission(
            Context context,
            String  permission,
            boolean add_denied_list)
    {
        Logger.v(LOG_TAG, "isAllowedPermission");

        // PermissionChecker can also report a denial caused by an app-op, not just
        // PERMISSION_DENIED. Any result other than PERMISSION_GRANTED counts as not allowed here.
        int result_check_self = PermissionChecker.checkSelfPermission(context, permission);
        Logger.v(LOG_TAG, String.format(Locale.US,
                " check[%s]: %d (Y: %d, N: %d)",
                permission,
                result_check_self,
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED));

        if (PackageManager.PERMISSION_GRANTED == result_check_self) {
            return true;
        }

        if (add_denied_list) {
            addPermissionDeniedList(permission);
        }

        return false;
    }

    /**
     * With add_denied_list false, the loop stops at the first denial because only the boolean is
     * needed. With it true, every permission is checked so each denied one is recorded. Example:
     * with [A, B] and A denied, false checks only A, while true also checks B. Both return false.
     */
    static public boolean isAllowedPermissionAll(
            Context context,
            boolean add_denied_list)
    {
        Logger.v(LOG_TAG, "isAllowedPermissionAll");

        boolean result = true;
        for (String permission : uses_permissions) {
            if (!isAllowedPermission(context, permission, add_denied_list)) {
                result = false;
                if (!add_denied_list) break;
            }
        }
        return result;
    }


    static public void putExtraRequestPermission(Intent intent, String permission)
    {
        intent.putExtra(EXTRA_NAME_PERMISSION, permission);
    }

    /**
     * Joins the names as "A,B," and the substring drops the trailing comma to give "A,B". onCreate
     * splits that string on commas.
     */
    static public void putExtraRequestPermission(Intent intent, String[] permissions)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < permissions.length; i++) {
            builder.append(permissions[i]).append(",");
        }

        intent.putExtra(EXTRA_NAME_PERMISSION, builder.substring(0, builder.length() - 1));
    }

    static public void putExtraRequestPermission(Intent intent, List<String> parray)
    {
        putExtraRequestPermission(intent, parray.toArray(new String[parray.size()]));
    }

    static public String getExtraRequestPermission(Intent intent)
    {
        return intent.getStringExtra(EXTRA_NAME_PERMISSION);
    }


    static public void putExtraRequestCode(Intent intent, int request_code)
    {
        intent.putExtra(EXTRA_NAME_REQUEST_CODE, request_code);
    }

    /**
     * Returns -1 when the extra is absent.
     */
    static public int getExtraRequestCode(Intent intent)
    {
        return intent.getIntExtra(EXTRA_NAME_REQUEST_CODE, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.v(LOG_TAG, "onCreate");

        Intent intent = getIntent();

        String permissions = getExtraRequestPermission(intent);
        Logger.v(LOG_TAG, String.format("getExtraRequestPermission: %s", permissions));

        int request_code = getExtraRequestCode(intent);
        Logger.v(LOG_TAG, String.format(Locale.US, "getExtraRequestCode: %d", request_code));

        // The system answers asynchronously through onRequestPermissionsResult, passing back the
        // same request code.
        requestPermissions(permissions.split(",", 0), request_code);
    }


    @Override
    public void onRequestPermissionsResult(
            int    request_code,
            String[] permissions,
            int[]    grantResults)
    {
        super.onRequestPermissionsResult(request_code, permissions, grantResults);

        Logger.v(LOG_TAG, "onRequestPermissionsResult");

        // Resetting first means the list holds only the denials from this answer, not from earlier
        // checks.
        PermissionActivity.resetPermissionDeniedList();

        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];

            Logger.v(LOG_TAG, String.format(Locale.US, " perm[%d]: %2d %s", i, grantResults[i], permission));

            if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                PermissionActivity.addPermissionDeniedList(permission);
            }
        }

        switch (request_code) {
            case REQ_CODE_RET_REQUEST_LAUNCH:
                finish();
                break;

            case REQ_CODE_RET_REQUEST_MAIN_SCENE:
                finish();
                break;

            default:
                Logger.e(LOG_TAG, String.format(Locale.US, "error: invalid request code: %d", request_code));
                break;
        }
    }

    /**
     * Holds at most one dialog. Each show method overwrites it, and a button click sets it back to
     * null.
     */
    private static Dialog permissionDialog = null;

    public static boolean isShowDialog ()
    {
        return (null != permissionDialog);
    }

    /**
     * The exit button finishes the given activity. The config button opens this app's details page
     * in system settings and then also finishes it. Because the dialog is not cancelable, only
     * these buttons close it.
     */
    public static void showLaunchLimitDialog(final Activity activity)
    {
        permissionDialog = new AlertDialog.Builder(activity)
                .setMessage("設定 > アプリの権限 から各権限を有効にしてください。")
                .setPositiveButton(R.string.perm_exit,
                        (dialog, which) -> {
                            activity.finish();
                            permissionDialog = null;
                        } )
                .setNegativeButton(R.string.perm_config,
                        (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                            activity.finish();
                            permissionDialog = null;
                        } )
                .create();
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * Same blocking layout as showLaunchLimitDialog, but the config button opens the overlay
     * permission screen for this package.
     */
    public static void showLaunchLimitDialogOverlay( final Activity activity )
    {
        permissionDialog = new AlertDialog.Builder(activity)
                .setMessage("OS 10 より必要になった権限の許可を設定します\n※許可しないとアプリをプレイできません")
                .setPositiveButton(R.string.perm_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        permissionDialog = null;
                    }
                })
                .setNegativeButton(R.string.perm_config, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        // Unlike the plain limit dialog, this does not finish the activity. The
                        // caller's onActivityResult receives this request code when the user returns.
                        activity.startActivityForResult(intent, HKTokitsugeApplication.REQ_CODE_RET_REQUEST_MANAGE_OVERLAY);
                        permissionDialog = null;
                    }
                })
                .create();
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    public static boolean isAllowedPermissionOverlay( Context context )
    {
        return Settings.canDrawOverlays( context );
    }

    /**
     * Below API 31 it does nothing: no dialog is shown and permissionDialog keeps its previous
     * value.
     */
    public static void showLaunchLimitDialogExactAlarm(final Activity activity)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            permissionDialog = new AlertDialog.Builder(activity)
                    .setMessage("OS 12 より必要になった権限の許可を設定します\n※許可しないとアプリをプレイできません")
                    .setPositiveButton(R.string.perm_exit,
                            (dialog, which) -> {
                                activity.finish();
                                permissionDialog = null;
                            })
                    .setNegativeButton(R.string.perm_config,
                            (dialog, which) -> {
                                // The caller's onActivityResult receives this request code after
                                // the settings screen closes. The activity is kept open.
                                activity.startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), HKTokitsugeApplication.REQ_CODE_RET_REQUEST_EXACT_ALARM);
                                permissionDialog = null;
                            })
                    .create();
            permissionDialog.setCancelable(false);
            permissionDialog.show();
        }
    }

    /**
     * Returns true below API 31, because AlarmManager.canScheduleExactAlarms only exists from that
     * level.
     */
    public static boolean isAllowedPermissionExactAlarm(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager.canScheduleExactAlarms();
    }

    /**
     * Has no Java body. Calling it before its JNI binding is registered throws
     * UnsatisfiedLinkError.
     */
    public static native void onPermissionGranted();
}
