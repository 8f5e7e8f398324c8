/*
 * Startup check on installed packages: pass is true only when both named packages are absent, each
 * tested by pkg.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class BootChecker {

    private static final boolean ENABLED = true;

    // 既知の課金改ざんツールが一つも入っていなければ true
    public static boolean pass(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        return pkg(packageManager, "com.android.vending.billing.InAppBillingService.LOCK")
                && pkg(packageManager, "cc.madkite.freedom");
    }

    // su を起動できなければ true
    private static boolean su() {
        try {
            // Returns false when a su process can start, destroying it at once, and true when exec
            // throws IOException.
            Runtime.getRuntime().exec("su").destroy();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    // 指定パッケージがインストールされていなければ true
    private static boolean pkg(PackageManager manager, String pkgName) {
        try {
            // getApplicationInfo throws NameNotFoundException for an absent package, so absence
            // gives true and presence gives false.
            manager.getApplicationInfo(pkgName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    private BootChecker() {
    }
}
