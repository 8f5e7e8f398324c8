/*
 * Sends MyConnector's requests to an HttpServer on a free loopback port: the path /token answers
 * 200 and any other path 404, and each body echoes the request method. AsyncTask work runs inline,
 * so each request completes inside execute, and idling the main looper then delivers the listener
 * call, one per request, into answers in order.
 */
package jp.co.nordatra.hakuoki.tokitsuge.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The requests of the subscription check, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MyConnectorTest {
    private HttpServer server;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/token");
            byte[] body = (exchange.getRequestMethod() + (known ? " ok" : " missing")).getBytes(StandardCharsets.UTF_8);
            // Passing the body length gives the response a fixed Content-Length, and the status
            // depends only on whether the path is /token.
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void request(String url, String method) {
        new MyConnector(new MyConnector.Listener() {
            @Override
            public void onSuccess(String result) {
                answers.add("success " + result);
            }

            @Override
            public void onCancelled() {
                answers.add("cancelled");
            }

            @Override
            public void onFailure(String error) {
                answers.add("failure " + error);
            }
        }).execute(url, method);
        // Runs the posted listener call before the next request starts, which keeps answers in
        // request order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bodiesGoToSuccessOrFailureByStatus() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        request(base + "/token", "POST");
        request(base + "/nothing", "GET");
        // With the server stopped the connection itself fails, and onFailure is expected to
        // receive a null error, recorded as "failure null".
        server.stop(0);
        request(base + "/token", "GET");
        // A 404 still hands its body to onFailure, so the status code, not the body, chooses
        // between success and failure.
        assertEquals(List.of("success POST ok", "failure GET missing", "failure null"), answers);
    }
}
