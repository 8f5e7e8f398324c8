/*
 * Verifies a billing purchase against a remote endpoint. begin first checks the purchase's first
 * product ID, then Base64-encodes the purchase JSON. It puts that and the signature into a GET URL
 * and runs MyTask in the background. MyTask maps the server's body, or the kind of connection
 * error it recorded, onto the three Listener callbacks. The static sCurrent allows only one check
 * at a time; it is cleared when the task posts its result, is cancelled, or cancel is called.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import jp.co.nordatra.hakuoki.tokitsuge.util.Base64;
import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

final class ReceiptChecker {
    interface Listener {
        void onSuccess();
        void onError(String reason);
        void onFailure(String reason);
    }

    /**
     * Bodies the server may return. INCORRECT_PRODUCT_ID is only passed locally by begin, so "-4"
     * from the server would be reported as UNKNOWN_RESPONSE.
     */
    private final static String INCORRECT_SIGNATURE  = "-1";
    private final static String ERROR_ON_SIGNATURE   = "-2";
    private final static String INCORRECT_PAYLOAD    = "-3";
    private final static String INCORRECT_PRODUCT_ID = "-4";
    private final static String VERIFIED = "1";

    private final static boolean ENABLE_DEBUG_LOG = true;

    // Receipt verification endpoint; receipt and signature are passed as query parameters
    private final static String URL_FORMAT =
            "https://receipt.example/hakuoki_tokitsuge/receipt_verify.php?receipt=%s&signature=%s";

	private static class MyTask extends AsyncTask<String, String, String> {
		private @NonNull final Listener mListener;
		/**
		 * Kept as a field so onCancelled can disconnect a request that is still running.
		 */
		private @Nullable HttpURLConnection mConn = null;

        private enum InternalError {
            IncompleteTask,
            MalformedUrl,
            CannotOpenConnection,
            CannotConnectToServer,
            CannotGetResponse,
            ResponseIsNotOk,
            IOError,
            TaskCompletedWithNoError,
	    }

        /**
         * Stays IncompleteTask until a step records an error or doInBackground reaches its end.
         * Any value other than TaskCompletedWithNoError makes onPostExecute report onFailure with
         * the constant's name.
         */
        private InternalError mError = InternalError.IncompleteTask;

        /**
         * A later error replaces an earlier one, so mError holds the last kind recorded.
         */
        private void error(Exception e, InternalError error) {
            e.printStackTrace();
            mError = error;
        }

        private MyTask(@NonNull Listener listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            mConn = makeConnection(urls[0]);
            if (mConn == null) return null;

            // 5-second connect and read limits, with caching off so each check reaches the server.
            mConn.setConnectTimeout(5000);
            mConn.setReadTimeout(5000);
            mConn.setUseCaches(false);
            mConn.addRequestProperty("Cache-Control", "no-cache, no-store");
			// Any status other than 200 ends the task with a null result, including the -1 and -2
			// that openConnection returns on exceptions.
			if (openConnection(mConn) != HttpURLConnection.HTTP_OK) {
			    mConn.disconnect();
                mError = InternalError.ResponseIsNotOk;
				return null;
			}
            String body = readBody(mConn);
            mConn.disconnect();
            mError = InternalError.TaskCompletedWithNoError;
            return body;
        }

        @Nullable
        private HttpURLConnection makeConnection(String url) {
            URL obj;
            try {
                obj = new URL(url);
            } catch (MalformedURLException e) {
                error(e, InternalError.MalformedUrl);
                return null;
            }
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection)obj.openConnection();
            } catch (IOException e) {
                error(e, InternalError.CannotOpenConnection);
                return null;
            }
            return conn;
        }

        /**
         * Returns the HTTP status, -1 if connecting throws, or -2 if reading the status throws.
         */
        private int openConnection(@NonNull HttpURLConnection conn) {
            try {
                conn.connect();
            } catch (IOException e) {
                error(e, InternalError.CannotConnectToServer);
                return -1;
            }
            int responseCode;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                error(e, InternalError.CannotGetResponse);
                return -2;
            }
            return responseCode;
        }

        @Nullable
        private String readBody(@NonNull HttpURLConnection conn) {
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                error(e, InternalError.IOError);
                return null;
            }
            InputStreamReader bis = new InputStreamReader(in);
            BufferedReader reader= new BufferedReader(bis);
            StringBuilder sb     = new StringBuilder();
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (0 < sb.length()) {
                        sb.append("¥n");
                    }
                    sb.append(line);
                }
            } catch (IOException e) {
                error(e, InternalError.IOError);
            }
            try {
                reader.close();
            } catch (IOException e) {
                error(e, InternalError.IOError);
            }
            String body = sb.toString();
            return body;
        }

        @Override
		protected void onPostExecute(@Nullable String result) {
            if (mError == InternalError.TaskCompletedWithNoError) {
                if (VERIFIED.equals(result)) {
                    mListener.onSuccess();
                } else if (INCORRECT_SIGNATURE.equals(result)) {
                    mListener.onFailure("INCORRECT_SIGNATURE");
                } else if (ERROR_ON_SIGNATURE.equals(result)) {
                    mListener.onError("ERROR_ON_SIGNATURE");
                } else if (INCORRECT_PAYLOAD.equals(result)) {
                    mListener.onFailure("INCORRECT_PAYLOAD");
                } else {
                    mListener.onError("UNKNOWN_RESPONSE");
                }
            } else {
                mListener.onFailure(mError.name());
            }

            // Frees the single slot so begin can start another check.
            sCurrent = null;
        }

        @Override
        protected void onCancelled() {
            if (mConn != null) mConn.disconnect();
            sCurrent = null;
        }
    }

    @Nullable private static MyTask sCurrent;

    /**
     * A call while a check is running is logged and dropped without calling the listener. A
     * product mismatch calls onFailure with "-4" at once and starts no task.
     */
    static void begin(String productId, Purchase purchase, @NonNull Listener listener) {
        if (sCurrent != null) {
            Logger.e("ReceiptChecker", "Cannot run multiple flows at same time.");
            return;
        }

        if (!PurchaseHelper.getProductID(purchase).equals(productId)) {
            listener.onFailure(INCORRECT_PRODUCT_ID);
            return;
        }

        String encodedReceipt = Base64.encode(purchase.getOriginalJson().getBytes());
        String encodedReceiptSig = purchase.getSignature();
        // Uri.encode escapes characters that are reserved in a query string, so both values stay
        // intact as parameters.
        String url = String.format(Locale.US, URL_FORMAT,
                Uri.encode(encodedReceipt),
                Uri.encode(encodedReceiptSig));

        sCurrent = new MyTask(listener);
        sCurrent.execute(url);
    }

    /**
     * Clears sCurrent immediately rather than waiting for onCancelled, so begin can be called
     * again right away.
     */
    static void cancel() {
        if (sCurrent != null) {
            sCurrent.cancel(true);
            sCurrent = null;
        }
    }

	private ReceiptChecker() {}
}
