/*
 * Checks the MainActivity shell around the WebView: the launcher start, answering local-file
 * requests, link routing, hot start and the reload after a long absence, the back key, and invite
 * codes from deep links. Tests call the WebViewClient and the Robolectric WebView shadow through
 * the base class helpers. They see the page only through the scripts sent to it (js()), the last
 * loaded URL and toasts.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 1 and 3 to 7: the start, local files, links, the lifecycle, the back key, deep links. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends AppTest {
    private int statusBarFlags() {
        // Reads the decor view's system UI flags, which the shell changes depending on which page
        // has finished loading.
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void launcherStartLoadsTheOnlineEntryWithTheBridgeAndAHiddenNoNetworkPage() {
        start();
        assertNotNull(bridge());
        assertEquals(View.GONE, activity.findViewById(R.id.no_network_page).getVisibility());
        assertEquals("https://h5.qc.app.example/", web().getLastLoadedUrl());
        // The fullscreen layout flag is set at start, and cleared once a page from another host
        // finishes loading.
        assertTrue((statusBarFlags() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        client().onPageFinished(webView(), "https://other.example/");
        assertEquals(0, statusBarFlags() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Test
    public void localFileRequestsAreAnsweredFromLocalFiles() throws Exception {
        start();
        // The handler reads from local_files under filesDir; the extension keeps its case, and MP4
        // still maps to video/mp4.
        File file = new File(activity.getFilesDir(), "local_files/clip.MP4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        WebResourceResponse response = client().shouldInterceptRequest(webView(),
                request("https://appassets.androidplatform.net/localfile/clip.MP4"));
        assertEquals("video/mp4", response.getMimeType());
        assertArrayEquals(new byte[] {1, 2, 3}, response.getData().readAllBytes());

        assertNull(client().shouldInterceptRequest(webView(),
                request("https://appassets.androidplatform.net/localfile/missing.png")));

        // Only the app's asset host is answered, and only from inside local_files.
        Files.write(new File(activity.getFilesDir(), "secret.txt").toPath(), new byte[] {4});
        // A request for another host is not answered, and a URL-encoded ../ must not reach a file
        // outside local_files.
        assertNull(client().shouldInterceptRequest(webView(), request("https://other.example/localfile/clip.MP4")));
        assertNull(client().shouldInterceptRequest(webView(),
                request("https://appassets.androidplatform.net/localfile/..%2Fsecret.txt")));
    }

    @Test
    public void otherLinksOpenThroughViewAndWebLinksStayInTheWebView() {
        start();
        // A non-web scheme returns true, meaning handled, and goes out as ACTION_VIEW; a web URL
        // returns false so the WebView loads it.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:10086"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:10086", opened.getDataString());
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://h5.qc.app.example/#/b"));

        // checkActivities(true) makes startActivity fail when nothing can resolve the intent, so
        // the unknown scheme shows the toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView(), "weixin://dl/chat"));
        assertEquals("无法处理该链接", toast());
    }

    @Test
    public void comingBackTellsThePageAndReloadsTheBaseUrlAfterTenMinutes() {
        start();
        // 500 ms after a cold start handleAppHotStart has not been sent. A trip to the background
        // and back sends it within 500 ms, and a short absence keeps the current URL.
        later(500);
        assertFalse(js(), String.valueOf(js()).contains("handleAppHotStart()"));
        backgroundAndBack();
        assertTrue(web().wasOnPauseCalled() && web().wasOnResumeCalled());
        later(500);
        assertTrue(js().contains("handleAppHotStart()"));
        assertEquals("https://h5.qc.app.example/", web().getLastLoadedUrl());

        // The wall clock can't be moved here: the pause is put 11 minutes back instead.
        controller.pause().stop();
        // Setting the pause 11 minutes back exceeds the ten-minute limit, so resume loads the base
        // URL, which differs from the launcher entry.
        ReflectionHelpers.setField(activity, "lastPauseTime", System.currentTimeMillis() - Duration.ofMinutes(11).toMillis());
        controller.restart().start().resume();
        assertEquals("https://dev-h5.host.example/", web().getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePageWithHistoryOrOnTheTabBarElseTakesTwoPresses() {
        start();
        web().setCanGoBack(true);
        // With history, back calls the page's handleGoBack.
        activity.onBackPressed();
        assertEquals("handleGoBack()", js());

        web().setCanGoBack(false);
        forgetJs();
        webView().loadUrl("https://h5.qc.app.example/#/pages/tabbar/index");
        activity.onBackPressed();
        // With no history, back on the tab bar page still goes to the page.
        assertEquals("handleGoBack()", js());

        webView().loadUrl("https://h5.qc.app.example/#/pages/order/detail");
        activity.onBackPressed();
        // On other pages the first press only shows a toast. After 2100 ms the window has passed,
        // so the next press counts as a first press again, and a second press inside the window
        // finishes the activity.
        assertEquals("再次返回退出程序", toast());
        later(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inviteCodeComesFromTheDeepLinkAtStartAndLater() {
        // The invite code is read both at start and from onNewIntent.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("qingcos://open?inviteCode=A1")));
        assertEquals("A1", bridge().getInviteCode());

        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qingcos://open?inviteCode=B2"))).resume();
        assertEquals("B2", bridge().getInviteCode());

        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qingcos://open?inviteCode="))).resume();
        // An empty inviteCode leaves the previous code in place.
        assertEquals("B2", bridge().getInviteCode());
    }
}
