/*
 * Tests here publish zipped H5 versions on the local patch server, under the prod patch path, and
 * check install, the version the bridge reports, and loading through the appassets offline URL.
 * Installed files must come back through the client's shouldInterceptRequest. A start of the
 * activity asks the server for lastversion in the background, so tests that depend on that wait
 * for the request first. Further tests check that switchEnv survives a restart and how the
 * no-network page hides after a clean retry or stays shown after another failure.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 23, the H5 package, and job 2, the no-network page that a failed main-page load shows. */
@RunWith(RobolectricTestRunner.class)
public class H5PackageTest extends AppTest {
    /**
     * Path prefix of the prod patch. A published version N lives at PROD + "vN/dist.zip" and PROD
     * + "vN/manifest.json", and PROD + "lastversion" holds the newest number.
     */
    private static final String PROD = "/h5/patch/prod/";
    /**
     * Entry page of installed version 2, served by the app itself and not fetched from the
     * network.
     */
    private static final String OFFLINE_V2 = "https://appassets.androidplatform.net/qingcos-h5-prod/v2/index.html";

    /**
     * publish(PROD, 2) serves a zip holding only index.html with the text "<html>v2</html>", a
     * manifest naming that entry, and a lastversion of "2", replacing any earlier lastversion.
     */
    private void publish(String patch, int version) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<html>v" + version + "</html>").getBytes(StandardCharsets.UTF_8));
        }
        served.put(patch + "v" + version + "/dist.zip", zip.toByteArray());
        served.put(patch + "v" + version + "/manifest.json", "{\"entry\":\"index.html\"}".getBytes(StandardCharsets.UTF_8));
        served.put(patch + "lastversion", String.valueOf(version).getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the start's background check has asked the patch server. */
    private void awaitStartCheck(String patch) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms for the first lastversion request. The extra 100 ms lets
        // the check handle the answer.
        for (int i = 0; i < 500 && !hits.containsKey(patch + "lastversion"); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Test
    public void checkForUpdatesInstallsTheNewVersionAndConfirmUpdateLoadsIt() throws Exception {
        start();
        awaitStartCheck(PROD);
        // Nothing was published at start, so lastversion answered 404 and no version is installed.
        assertEquals("0", bridge().getH5Version());

        publish(PROD, 2);
        // True means a newer version was found and installed, and the page gets the upgrade
        // reminder. A second call finds nothing newer and returns false.
        assertTrue(bridge().checkForUpdates());
        idle();
        assertTrue(js().contains("handleUpgradeReminder()"));
        assertFalse(bridge().checkForUpdates());

        // Loading the new version waits for confirmUpdate; the check alone only installs it.
        bridge().confirmUpdate();
        assertEquals(OFFLINE_V2, web().getLastLoadedUrl());
        assertEquals("2", bridge().getH5Version());
        // The intercepted response's body is exactly the index.html packed by publish.
        assertEquals("<html>v2</html>", new String(client().shouldInterceptRequest(webView(), request(OFFLINE_V2))
                .getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionOnTheServerAtStartIsInstalledAndThePageReminded() throws Exception {
        // Published before start, so the check made during start installs version 3 and reminds
        // the page without any bridge call.
        publish(PROD, 3);
        start();
        awaitJs("handleUpgradeReminder()");
        assertEquals("3", bridge().getH5Version());
    }

    @Test
    public void switchEnvKeepsTheEnvironmentAcrossARestartAndIgnoresUnknownNames() {
        start();
        bridge().switchEnv("pre");
        assertEquals("https://pre-h5.app.example/", web().getLastLoadedUrl());
        // The lower-case name is stored in upper case under pref_env_key in h5_pref.
        assertEquals("PRE", activity.getSharedPreferences("h5_pref", Context.MODE_PRIVATE).getString("pref_env_key", null));

        // An unknown name leaves the stored environment as it was.
        bridge().switchEnv("nope");
        assertEquals("PRE", activity.getSharedPreferences("h5_pref", Context.MODE_PRIVATE).getString("pref_env_key", null));

        // The activity is destroyed and a new one started, so the next load depends only on the
        // stored environment.
        controller.pause().stop().destroy();
        start();
        assertEquals("https://pre-h5.app.example/", web().getLastLoadedUrl());
    }

    @Test
    public void failedMainPageLoadShowsTheNoNetworkPageAndACleanRetryHidesIt() {
        start();
        View page = activity.findViewById(R.id.no_network_page);
        String url = web().getLastLoadedUrl();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Reporting it for the URL just loaded counts as a
        // failed main-page load.
        client().onReceivedError(webView(), request(url), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNotNull(((ImageView) page.findViewById(R.id.no_network_image)).getDrawable());

        // Retry shows the loading text and reloads once. A clean start and finish then hides the
        // page once the clock moves one second.
        page.findViewById(R.id.retry_button).performClick();
        assertEquals("加载中...", ((TextView) page.findViewById(R.id.retry_button_text)).getText().toString());
        assertEquals(1, web().getReloadInvocations());
        client().onPageStarted(webView(), url, null);
        client().onPageFinished(webView(), url);
        later(1000);
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void retryOfABlankPageLoadsTheBaseUrlAndASecondFailureKeepsThePage() {
        start();
        View page = activity.findViewById(R.id.no_network_page);
        // With about:blank current, retry must load the base URL instead of reloading the blank
        // page.
        webView().loadUrl("about:blank");
        client().onReceivedError(webView(), request("about:blank"), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        idle();

        page.findViewById(R.id.retry_button).performClick();
        assertEquals("https://dev-h5.host.example/", web().getLastLoadedUrl());
        client().onPageStarted(webView(), "https://dev-h5.host.example/", null);
        // An error between start and finish counts as a second failure: the page stays, a toast
        // shows, and the button text goes back to its first label.
        client().onReceivedError(webView(), request("https://dev-h5.host.example/"), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        client().onPageFinished(webView(), "https://dev-h5.host.example/");
        later(1000);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("网络连接失败,请检查网络后重试", toast());
        assertEquals("刷新重试", ((TextView) page.findViewById(R.id.retry_button_text)).getText().toString());
    }
}
