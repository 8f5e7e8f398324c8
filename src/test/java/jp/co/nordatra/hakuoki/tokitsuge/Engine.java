/*
 * Records, in place of the native engine, each callback the app's Java code makes into it, so a
 * test can compare Engine.calls against the exact sequence of callbacks it expects.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game's side of the native callbacks (the engine is not part of this source):
 * Robolectric shadows, registered in robolectric.properties, record each callback with its
 * arguments, in order, as "name(arg, arg)".
 */
public final class Engine {
    /**
     * Shared by every shadow and only ever appended to here; AppTestBase clears it before each
     * test, and tests compare it as a whole, so both order and count of entries matter.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Arguments go through StringBuilder.append(Object), so a null prints as "null" and an empty
     * String leaves nothing between separators: onCheckSubsReceiptEndCallback(-1, "", false)
     * records as "onCheckSubsReceiptEndCallback(-1, , false)".
     */
    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; ++i) {
            // No separator goes before the first argument, and a call with no arguments records as
            // "name()".
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    /**
     * PermissionActivity is built as an Activity in StartExample, so this shadow extends
     * ShadowActivity and replaces only onPermissionGranted, leaving the rest of Robolectric's
     * activity shadow in place.
     */
    @Implements(PermissionActivity.class)
    public static class Permission extends ShadowActivity {
        @Implementation
        protected static void onPermissionGranted() {
            record("onPermissionGranted");
        }
    }

    @Implements(AppNativeAlarmAndroid.class)
    public static class Alarm {
        @Implementation
        protected static void onAlarmCallback(int type, String voice, boolean isSnooze) {
            record("onAlarmCallback", type, voice, isSnooze);
        }

        @Implementation
        protected static void onReceiveResumeAlarmCallback() {
            record("onReceiveResumeAlarmCallback");
        }
    }

    @Implements(AppNativeSoundAndroid.class)
    public static class Sound {
        @Implementation
        protected static void onVoiceStop(int playerNo, int endStatus) {
            record("onVoiceStop", playerNo, endStatus);
        }
    }

    @Implements(AppNativePurchaseAndroid.class)
    public static class Purchase extends ShadowActivity {
        @Implementation
        protected static void onPurchaseInitCallback(int endStatus) {
            record("onPurchaseInitCallback", endStatus);
        }

        @Implementation
        protected static void onRestoreEndCallback(int endStatus) {
            record("onRestoreEndCallback", endStatus);
        }

        @Implementation
        protected static void onGetInfoEndCallback(int endStatus) {
            record("onGetInfoEndCallback", endStatus);
        }

        /**
         * The long times print as plain digits, so a failed purchase in PurchaseTest records as
         * "onPurchaseEndCallback(-1, , 0, 0)".
         */
        @Implementation
        protected static void onPurchaseEndCallback(int endStatus, String productID, long writeUserMillis, long restUserMillis) {
            record("onPurchaseEndCallback", endStatus, productID, writeUserMillis, restUserMillis);
        }

        @Implementation
        protected static void onConsumePurchaseEndCallback(int endStatus) {
            record("onConsumePurchaseEndCallback", endStatus);
        }

        @Implementation
        protected static void onCheckSubsReceiptEndCallback(int endStatus, String result, boolean fromServer) {
            record("onCheckSubsReceiptEndCallback", endStatus, result, fromServer);
        }
    }

    private Engine() {
    }
}
