package com.lorneto.qingcos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsWebViewWithBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"));
        assertEquals(View.GONE, activity.findViewById(R.id.no_network_page).getVisibility());
        assertEquals("https://h5.qc.app.example/", shadowOf(webView).getLastLoadedUrl());
    }
}
