/*
 * Checks for, installs and serves offline versions, using one daemon worker thread and the
 * caller's thread. switchConfig and onHostResume queue a check on the worker. update is
 * synchronized, so a manual check and a background check never run at once. It reads the newest
 * version number, checks that the manifest has an entry field, unpacks the zip, and writes
 * manifest.json only at the end; bestLocalVersion counts only version folders that hold that file.
 * OnUpdated fires only after a new install, and only if the config was not switched in the
 * meantime. loadEntry stores the version it picked, or null when its manifest is unreadable, as
 * currentActiveVersion. The WebViewClient maps each appassets URL path onto files under root and
 * leaves other requests to the network.
 */
package com.breeze.h5;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the Breeze H5 offline-package manager, which no registry serves; written from what
 * the app calls. The patch server, at the config's patch URL P, serves:
 * <pre>
 * P/lastversion          the newest version N as plain text, e.g. "2"   (the latest-version file)
 * P/vN/manifest.json     {"entry": "index.html"}, the entry page in it   (the manifest pattern)
 * P/vN/dist.zip          the site, a zip unpacked as it is               (the zip name, beside it)
 * </pre>
 * A version is installed under files/breeze_h5/CACHE/vN/ (its manifest.json written last) and is
 * shown from https://appassets.androidplatform.net/CACHE/vN/ENTRY through getWebViewClient();
 * with none installed, loadEntry loads the config's online base URL.
 * The system property "breeze.h5.server" (such as http://127.0.0.1:8080) takes the place of the
 * patch URL's scheme, host and port, so that tests and runs reach a patch server on this machine.
 */
public final class BreezeH5Manager {
    public static final BreezeH5Manager INSTANCE = new BreezeH5Manager();
    private static final String TAG = "BreezeH5";
    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net/";

    public interface OnUpdated {
        boolean onUpdated(int version, String msg);
    }

    public interface OnError {
        void onError(int code, String msg);
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private volatile File root;
    private volatile H5Config config;
    private volatile OnUpdated onUpdated;
    private volatile OnError onError;
    private volatile Integer activeVersion;
    private volatile long lastCheck;

    private final WebViewClient client = new WebViewClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            File file = url.startsWith(ASSET_ORIGIN) ? new File(root, request.getUrl().getPath()) : null;
            if (file == null || !file.isFile()) {
                return null;
            }
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "utf-8",
                        new FileInputStream(file));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onError.onError(errorCode, description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                onError.onError(error.getErrorCode(), String.valueOf(error.getDescription()));
            }
        }
    };

    private BreezeH5Manager() {
    }

    public void initialize(Context context, H5Config config, OnUpdated onUpdated, OnError onError) {
        root = new File(context.getFilesDir(), "breeze_h5");
        activeVersion = null;
        switchConfig(config, onUpdated, onError);
    }

    /** Takes the config and callbacks, then checks for a newer version in the background. */
    public void switchConfig(H5Config config, OnUpdated onUpdated, OnError onError) {
        this.config = config;
        this.onUpdated = onUpdated;
        this.onError = onError;
        checkInBackground();
    }

    /** Loads the newest installed version's entry page, else the online base URL. */
    public void loadEntry(WebView webView) {
        H5Config c = config;
        Integer version = bestLocalVersion();
        String url = c.baseHttpUrl;
        if (version != null) {
            try {
                url = ASSET_ORIGIN + c.cacheName + "/v" + version + "/" + entry(c, version);
            } catch (Exception e) {
                Log.w(TAG, "manifest of v" + version + " unreadable", e);
                version = null;
            }
        }
        activeVersion = version;
        webView.loadUrl(url);
    }

    public WebViewClient getWebViewClient() {
        return client;
    }

    /** Checks again once the config's interval has passed since the last check. */
    public void onHostResume() {
        H5Config c = config;
        if (c != null && System.currentTimeMillis() - lastCheck >= c.checkIntervalMs) {
            checkInBackground();
        }
    }

    public Integer currentActiveVersion() {
        return activeVersion;
    }

    public Integer bestLocalVersion() {
        return bestLocalVersion(config);
    }

    /** Installs the server's newest version, when newer than the newest installed, on this thread. */
    public UpdateResult manualCheckForUpdates() {
        lastCheck = System.currentTimeMillis();
        return update(config);
    }

    private void checkInBackground() {
        lastCheck = System.currentTimeMillis();
        H5Config c = config;
        worker.execute(() -> {
            if (update(c) == UpdateResult.NEW_AVAILABLE && c == config) {
                Integer version = bestLocalVersion(c);
                onUpdated.onUpdated(version, "installed v" + version);
            }
        });
    }

    private synchronized UpdateResult update(H5Config c) {
        try {
            int latest = Integer.parseInt(new String(fetch(c, c.latestVersionFile), StandardCharsets.UTF_8).trim());
            Integer local = bestLocalVersion(c);
            if (local != null && latest <= local) {
                return UpdateResult.NO_UPDATE;
            }
            String manifestPath = String.format(c.manifestPattern, latest);
            byte[] manifest = fetch(c, manifestPath);
            new JSONObject(new String(manifest, StandardCharsets.UTF_8)).getString("entry");
            String zipPath = manifestPath.substring(0, manifestPath.lastIndexOf('/') + 1) + c.zipName;
            File dir = new File(root, c.cacheName + "/v" + latest);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fetch(c, zipPath)))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File out = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        zip.transferTo(os);
                    }
                }
            }
            try (OutputStream os = new FileOutputStream(new File(dir, "manifest.json"))) {
                os.write(manifest);
            }
            Log.d(TAG, "installed v" + latest + " of " + c.cacheName);
            return UpdateResult.NEW_AVAILABLE;
        } catch (Exception e) {
            Log.w(TAG, "update check failed: " + e);
            return UpdateResult.CHECK_FAILED;
        }
    }

    private Integer bestLocalVersion(H5Config c) {
        File[] versions = c == null ? null : new File(root, c.cacheName).listFiles();
        Integer best = null;
        for (File dir : versions == null ? new File[0] : versions) {
            String name = dir.getName();
            if (name.matches("v\\d+") && new File(dir, "manifest.json").isFile()) {
                int version = Integer.parseInt(name.substring(1));
                best = best == null || version > best ? version : best;
            }
        }
        return best;
    }

    private String entry(H5Config c, int version) throws Exception {
        File manifest = new File(root, c.cacheName + "/v" + version + "/manifest.json");
        try (InputStream in = new FileInputStream(manifest)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("entry");
        }
    }

    private static byte[] fetch(H5Config c, String path) throws IOException {
        String base = c.patchUrl;
        String server = System.getProperty("breeze.h5.server");
        if (server != null && !server.isEmpty()) {
            base = server + URI.create(base).getPath();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + path).openConnection();
        connection.setConnectTimeout(c.connectTimeoutMs);
        connection.setReadTimeout(c.readTimeoutMs);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
