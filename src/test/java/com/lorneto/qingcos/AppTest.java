/*
 * Base for the Robolectric tests. Before each test it starts an HTTP server on a free loopback
 * port and puts that server's URL in the breeze.h5.server system property; it does both before any
 * test calls start. A test fills served and contentTypes to choose the answers and reads hits to
 * see what was asked for. start builds MainActivity and drains the main looper. The other helpers
 * reach the shadow WebView's JavaScript interface and its last evaluated script, move the
 * scheduler clock, and build fake WebResourceRequest and WebResourceError objects that a test
 * passes straight to the WebViewClient.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts MainActivity as the launcher does, with the Breeze H5 patch server played by an HTTP
 * server on this machine, and reads what the app hands back to the page.
 */
public abstract class AppTest {
    /** Path to body; a path not here answers 404. */
    protected final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Content-Type for each path; a path with no entry gets no such header.
     */
    protected final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /**
     * Request count per path, including requests answered 404. The map is concurrent because the
     * server's handler thread writes it while the test thread reads it.
     */
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();
    protected HttpServer server;
    /**
     * Set by the latest start call, which replaces both this and activity; the lifecycle helpers
     * act on this one.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPatchServer() throws IOException {
        // FileProvider keeps each authority's roots in a static map, which outlives a test's app
        // and its folders here, though never an app's process on a device.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = served.get(path);
            if (contentTypes.containsKey(path)) {
                exchange.getResponseHeaders().set("Content-Type", contentTypes.get(path));
            }
            // A length of -1 sends a 404 with no body; a served path gets 200 with its exact
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Set only after start, so the URL carries the port the server actually got.
        System.setProperty("breeze.h5.server", serverUrl());
    }

    @After
    public void stopPatchServer() {
        // Cleared so a later test never reads this server's port.
        System.clearProperty("breeze.h5.server");
        server.stop(0);
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected MainActivity start() {
        return start(null);
    }

    protected MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume. idle then runs the
        // main-thread work those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The app going to the background and coming back. */
    protected void backgroundAndBack() {
        // Runs every callback of a trip to the background and back, in the order the platform
        // uses.
        controller.pause().stop().restart().start().resume();
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    protected ShadowWebView web() {
        return shadowOf(webView());
    }

    protected WebViewClient client() {
        return web().getWebViewClient();
    }

    /** The bridge the page sees as AndroidInterface. */
    protected WebAppInterface bridge() {
        return (WebAppInterface) web().getJavascriptInterface("AndroidInterface");
    }

    protected String js() {
        return web().getLastEvaluatedJavascript();
    }

    protected void forgetJs() {
        // Evaluating an empty script makes it the last evaluated JavaScript, so a later check
        // cannot match text from an earlier call.
        webView().evaluateJavascript("", null);
    }

    /** Runs the main looper until the page was sent JavaScript holding text (work on other threads). */
    protected String awaitJs(String text) throws InterruptedException {
        // Gives up after 500 rounds of 20 ms, about ten seconds.
        for (int i = 0; i < 500; i++) {
            idle();
            if (js() != null && js().contains(text)) {
                return js();
            }
            Thread.sleep(20);
        }
        fail("the page never got " + text + "; last: " + js());
        // Never reached, because fail throws; the return is there only for the compiler.
        return null;
    }

    protected static void idle() {
        // Runs only the tasks due now. later moves the clock forward first, which is how tests
        // reach delayed steps and timeouts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static WebResourceRequest request(String url) {
        // A main-frame GET with no headers, not a redirect and not from a gesture; only the URL
        // varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    protected static WebResourceError error(int code, String description) {
        // Carries just the error code and description that onReceivedError is given.
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
