/*
 * Reads a subscription purchase's state from the Google Play Developer API. requestCheckSubs first
 * trades a stored refresh token for an access token at the OAuth2 token endpoint. It then sends a
 * GET for the subscription with that token and parses the JSON into an APISubsResult for its
 * listener. Client credentials come from an asset file on first use and stay in static fields, and
 * getInstance returns one shared instance.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;
import jp.co.nordatra.hakuoki.tokitsuge.util.MyConnector;
import jp.co.nordatra.hakuoki.tokitsuge.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GPD_APIBridge {
    private static final String TAG = GPD_APIBridge.class.getSimpleName();

    private static final String API_DEVELOPER_ENDPOINT = "https://androidpublisher.googleapis.com";
    private static final String API_DEVELOPER_BASE_URL = String.format(Locale.US, "%s/androidpublisher/v3", API_DEVELOPER_ENDPOINT);
    private static final String API_ACCOUNT_BASE_URL = "https://accounts.google.com/o/oauth2";
    private static String CLIENT_ID = null;
    private static String CLIENT_SECRET = null;
    private static String REFRESH_TOKEN = null;
    /**
     * Created by the first getInstance call.
     */
    private static GPD_APIBridge instance = null;

    @Nullable
    private MyConnector sCurrent = null;
    /**
     * Updated from each token response; requestCheckSubs does not reuse it and always requests a
     * new token first.
     */
    private String _accessToken = null;

    private GPD_APIBridge() {
    }

    public static GPD_APIBridge getInstance() {
        if (instance == null) {
            instance = new GPD_APIBridge();
        }
        return instance;
    }

    // iAP機能が必要になったときのみ情報を読む
    private static void loadAPIInfo() {
        // Credentials load only once; if the asset can't be read, CLIENT_ID stays null and the
        // next request tries again.
        if (CLIENT_ID != null) return;
        AssetManager manager = HKTokitsugeApplication.getContext().getAssets();
        String[] temps = Util.readTextFileToStrings(manager, "f4ic83S7Kw");
        if (temps != null) {
            // The first three strings read from the asset give the client ID, secret and refresh
            // token, in that order.
            CLIENT_ID = temps[0];
            CLIENT_SECRET = temps[1];
            REFRESH_TOKEN = temps[2];
        }
    }

    /**
     * 月額課金Json(The structure of APISubsResult Resource.)をキックします.
     *
     * @param packageName   アプリのpackageName
     * @param subscriptionId   購入したアイテムのsubscriptionId
     * @param token         購入したアイテムのtoken
     */
    void requestCheckSubs(final String packageName, final String subscriptionId, final String token, @NonNull final CheckSubsReceiptListener callback) {
        Logger.v(TAG, "call requestCheckSubs");

        // The subscription lookup starts only after a token arrives; a token failure goes straight
        // to callback.onFailure.
        requestRefreshAccessToken(new RefreshTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                // Package name, subscription ID, purchase token and access token are inserted as
                // given, without URL encoding.
                final String url = String.format(Locale.US,
                        "%s/applications/%s/purchases/subscriptions/%s/tokens/%s?access_token=%s",
                        API_DEVELOPER_BASE_URL,
                        packageName, subscriptionId, token, accessToken);

                sCurrent = new MyConnector(new MyConnector.Listener() {
                    @Override
                    public void onSuccess(String resultJson) {
                        try {
                            Logger.v(TAG, "call requestCheckSubs GPD_APITask.onSuccess()");
                            Logger.v(TAG, "resultJson -> " + resultJson);

                            JSONObject obj = new JSONObject(resultJson);
                            APISubsResult response = new APISubsResult();
                            // The millisecond values arrive as JSON strings and are parsed to
                            // long.
                            response.startTimeMillis = Long.parseLong(obj.optString("startTimeMillis"));					//開始日時
                            response.expiryTimeMillis = Long.parseLong(obj.optString("expiryTimeMillis"));					//有効期限
                            response.autoRenewing = obj.optBoolean("autoRenewing");							//自動更新
                            // Optional fields are set only when present and not JSON null;
                            // otherwise they keep APISubsResult's defaults.
                            if (!obj.isNull("linkedPurchaseToken")) {
                                response.linkedPurchaseToken = obj.optString("linkedPurchaseToken");		//アップグレード、ダウングレード・再登録時に振られるトークン
                                Logger.v(TAG, "linkedPurchaseToken -> " + response.linkedPurchaseToken);
                            }
                            if (!obj.isNull("autoResumeTimeMillis")) {        //文字列: The time at which the subscription will automatically resume.
                                response.autoResumeTimeMillis = Long.parseLong(obj.optString("autoResumeTimeMillis"));
                                Logger.v(TAG, "autoResumeTimeMillis -> " + response.autoResumeTimeMillis);
                            }
                            callback.onSuccess(response);
                        } catch (JSONException e) {
                            callback.onFailure();
                            e.printStackTrace();
                        }
                        // Cleared after the listener runs, both on success and on a JSON error.
                        sCurrent = null;
                    }

                    @Override
                    public void onCancelled() {
                        // Cancellation and HTTP failure both map to onFailure with no arguments,
                        // so callers can't tell them apart.
                        callback.onFailure();
                        sCurrent = null;
                    }

                    @Override
                    public void onFailure(String errorJson) {
                        callback.onFailure();
                        sCurrent = null;
                    }
                });
                sCurrent.execute(url, "GET");
            }

            @Override
            public void onFailure(String errorJson) {
                callback.onFailure();
            }
        });
    }

    private void requestRefreshAccessToken(@NonNull final RefreshTokenListener listener) {
        loadAPIInfo();
        final String url = String.format(Locale.US,
                "%s/token?grant_type=refresh_token&client_id=%s&client_secret=%s&refresh_token=%s",
                API_ACCOUNT_BASE_URL,
                CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN);

        sCurrent = new MyConnector(new MyConnector.Listener() {
            @Override
            public void onSuccess(String resultJson) {
                try {
                    JSONObject jsonObj = new JSONObject(resultJson);
                    // A response without access_token still reaches onSuccess, with an empty
                    // string.
                    _accessToken = jsonObj.optString("access_token");
                    listener.onSuccess(_accessToken);
                } catch (JSONException e) {
                    // JSON errors and cancellation report null, while HTTP failures pass the error
                    // body on.
                    listener.onFailure(null);
                    e.printStackTrace();
                }
                sCurrent = null;
            }

            @Override
            public void onCancelled() {
                listener.onFailure(null);
                sCurrent = null;
            }

            @Override
            public void onFailure(String errorJson) {
                listener.onFailure(errorJson);
                sCurrent = null;
            }
        });
        sCurrent.execute(url, "POST");
    }

    /**
     * Used only for the token step; onFailure gets the error JSON or null.
     */
    private interface RefreshTokenListener {
        void onSuccess(String accessToken);

        void onFailure(String response);

    }

    /**
     * onFailure carries no detail about the cause.
     */
    interface CheckSubsReceiptListener {
        void onSuccess(APISubsResult result);

        void onFailure();
    }
}
