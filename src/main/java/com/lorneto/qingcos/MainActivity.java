package com.lorneto.qingcos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.breeze.h5.BreezeH5Manager;
import com.lorneto.qingcos.media.MediaHandler;
import com.lorneto.qingcos.network.NoNetworkController;
import com.lorneto.qingcos.push.JPushManager;
import com.lorneto.qingcos.web.WebViewController;

import org.json.JSONObject;

/**
 * Main activity; core features are delegated to separate modules:
 * - JPushManager: push service
 * - MediaHandler: media picking and capture
 * - NoNetworkController: offline notice
 * - WebViewController: WebView lifecycle and status bar
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The same base URL is given to both controllers and used for the first status bar update.
     */
    private static final String BASE_URL = "https://dev-h5.host.example/";

    private static final int SCAN_REQUEST_CODE = 1;
    /**
     * Must not clash with the codes MediaHandler handles, since MediaHandler sees every permission
     * result first and consumes its own. It must also differ from
     * JPushManager.REQUEST_PERMISSION_POST_NOTIFICATIONS.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 2;

    // Core controllers
    private NoNetworkController noNetworkController;
    private WebViewController webViewController;

    // Feature modules
    private JPushManager jPushManager;
    private MediaHandler mediaHandler;
    private WebAppInterface webAppInterface;
    
    /**
     * Set by the first back press on a root page and cleared 2000 ms later. A second press while
     * it is set exits.
     */
    private boolean isBackPressedOnce = false;
    // Set by onCreate and cleared by the first onResume, the cold start (tells cold start from hot start)
    private boolean isAppCreated = false;
    // Time the app went to the background
    private long lastPauseTime = 0;
    // Background duration threshold (10 minutes, in milliseconds)
    private static final long BACKGROUND_RELOAD_THRESHOLD = 10 * 60 * 1000;
    // Whether the app was opened from a notification click
    private boolean isFromNotificationClick = false;
    private String inviteCode;
    // Location permission explanation overlay
    private View locationPermissionExplanationOverlay;

    /**
     * The view is looked up on every call, so the suppliers built from this method always return
     * the current view.
     */
    private WebView getWebViewInstance() {
        return findViewById(R.id.webview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Create core controllers
        noNetworkController = new NoNetworkController(this, this::getWebViewInstance, BASE_URL);
        webViewController = new WebViewController(this, this::getWebViewInstance, noNetworkController, BASE_URL);
        
        // Deep link: read inviteCode from the intent
        getInviteCodeFromIntent(getIntent(), "onCreate");

        webViewController.updateStatusBarForUrl(BASE_URL);

        // Create the JavaScript interface first; inviteCode may be null and updated later
        webAppInterface = new WebAppInterface(this, inviteCode );
        
        // Push and media handlers likewise resolve the WebView through a supplier.
        jPushManager = new JPushManager(this, this::getWebViewInstance);


        mediaHandler = new MediaHandler(this, this::getWebViewInstance);
        
        // Initialize the WebView (after WebAppInterface is created)
        WebView webView = findViewById(R.id.webview);
        // Order matters: initWebView, then the JavaScript interface, then MediaHandler.init.
        webViewController.initWebView(webView);
        
        // Add the JavaScript interface after initWebView
        webView.addJavascriptInterface(webAppInterface, "AndroidInterface");
        
        // Initialize MediaHandler after the WebView
        mediaHandler.init();
        
        // Start offline monitoring
        noNetworkController.init();
        
        // Restore push if needed
        jPushManager.restoreIfNeeded();
        
        // Handle push data
        if (jPushManager.isInitialized()) {
            // Push data in the launch intent is only handled if push is already initialized.
            // Otherwise it is skipped.
            jPushManager.handlePushDataFromIntent(getIntent());
        }
        
        // Mark as created (cold start)
        isAppCreated = true;
        Log.d("AppLifecycle", "onCreate\u5b8c\u6210\uff0c\u6807\u8bb0\u4e3a\u5df2\u521b\u5efa\uff08\u51b7\u542f\u52a8\uff09");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the activity's intent with the new one
        setIntent(intent);
        // Remember whether this came from a notification click
        if (intent.getBooleanExtra("fromNotification", false)) {
            // The flag holds until the end of the next onResume, which clears it.
            isFromNotificationClick = true;
            Log.d("JPush", "onNewIntent: \u68c0\u6d4b\u5230\u4ece\u901a\u77e5\u70b9\u51fb\u8fdb\u5165\uff0c\u8bbe\u7f6e\u6807\u8bb0");
        }
        // Handle push data
        if (jPushManager.isInitialized()) {
            jPushManager.handlePushDataFromIntent(intent);
        } else {
            Log.d("JPush", "onNewIntent: \u6781\u5149\u63a8\u9001\u5c1a\u672a\u521d\u59cb\u5316\uff0c\u8df3\u8fc7\u63a8\u9001\u6570\u636e\u5904\u7406");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("AppLifecycle", "\u5e94\u7528\u5b8c\u5168\u8fdb\u5165\u540e\u53f0 (onStop)");
        webViewController.onStop();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppLifecycle", "\u5e94\u7528\u56de\u5230\u524d\u53f0 (onStart)");
        webViewController.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Record the time the app went to the background
        lastPauseTime = System.currentTimeMillis();
        Log.d("AppLifecycle", "\u5e94\u7528\u8fdb\u5165\u540e\u53f0\uff0c\u8bb0\u5f55\u65f6\u95f4\u6233: " + lastPauseTime);
        webViewController.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Resume the WebView
        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            try {
                webView.onResume();
                Log.d("WebView", "\u5df2\u6062\u590d WebView \u5de5\u4f5c");
            } catch (Exception e) {
                Log.e("WebView", "\u6062\u590d WebView \u5931\u8d25", e);
            }
        }

        // Tell the Breeze SDK the host is in the foreground
        BreezeH5Manager.INSTANCE.onHostResume();

        // Clear the notification badge while in the foreground
        if (jPushManager.isInitialized()) {
            jPushManager.clearNotificationBadge();
        }

        // isAppCreated tells a hot start from a cold start: the first resume after onCreate is cold
        boolean isHotStart = !isAppCreated;
        isAppCreated = false;
        Log.d("AppLifecycle", "onResume\u8c03\u7528\uff0c\u662f\u5426\u4e3a\u70ed\u542f\u52a8: " + isHotStart);

        // Read a possibly new inviteCode from the current intent
        // inviteCode is replaced only when the current intent carries a non-empty one. Otherwise
        // the earlier value is kept.
        getInviteCodeFromIntent(getIntent(), "onResume");

        // Re-register the JavaScript interface
        webAppInterface = new WebAppInterface(this, inviteCode);
        webView.addJavascriptInterface(webAppInterface, "AndroidInterface");
        webAppInterface.updateInviteCode(inviteCode);

        // The hot start notice is passed as a callback, so the controller decides whether and when
        // it runs.
        webViewController.onResume(isHotStart, isFromNotificationClick, lastPauseTime, 
            BACKGROUND_RELOAD_THRESHOLD,
                () -> notifyWebViewHotStart(webView));

        // Reset the flag
        isFromNotificationClick = false;
    }
    
    /**
     * Called after the app was in the background longer than the threshold.
     */
    private void reloadWebViewAfterLongBackground() {
        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            Log.d("AppLifecycle", "\u5e94\u7528\u5728\u540e\u53f0\u8d85\u8fc710\u5206\u949f\uff0c\u4eceBASE_URL\u91cd\u65b0\u52a0\u8f7d");
        } else {
            Log.w("AppLifecycle", "WebView\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u91cd\u65b0\u52a0\u8f7d");
        }
    }

    /**
     * Reads the inviteCode query parameter from the intent data.
     *
     * @param currentIntent intent whose data may hold an inviteCode query parameter
     * @param fromMethod caller name, for logging
     */
    private void getInviteCodeFromIntent(Intent currentIntent, String fromMethod) {
        // Example: intent data ending in "?inviteCode=AB12" sets inviteCode to "AB12".
        Log.d("H5_DeepLink", "\u6765\u81ea" + fromMethod + ",\u662f\u5426\u5df2\u7ecf\u5b58\u5728inviteCode:--- " + inviteCode);
        Uri data = currentIntent.getData();
        if (data != null) {
            Log.d("H5_DeepLink", "data:--- " + data);
            String code = data.getQueryParameter("inviteCode");
            // A missing or empty parameter leaves the previous code unchanged.
            if (code != null && !code.isEmpty()) {
                inviteCode = code;
                Log.d("H5_DeepLink", "inviteCode:--- " + inviteCode);
            }
        }
    }

    /**
     * Returns the WebView for other components.
     */
    public WebView getWebView() {
        return findViewById(R.id.webview);
    }

    /**
     * Notifies the page that the app was hot-started.
     * @param view WebView
     */
    private void notifyWebViewHotStart(WebView view) {
        // With a null view nothing is scheduled.
        if (view != null) {
            Log.d("AppLifecycle", "\u901a\u77e5WebView\u5e94\u7528\u70ed\u542f\u52a8");
            // Delay so the WebView has resumed
            new Handler().postDelayed(() -> {
                try {
                    // Send the hot start notice via JavaScript
                    String jsCode = "if (typeof handleAppHotStart === 'function') { " +
                            "handleAppHotStart(); " +
                            "console.log('Android\u901a\u77e5\uff1a\u5e94\u7528\u70ed\u542f\u52a8'); " +
                            "} else { " +
                            "console.log('Android\u901a\u77e5\uff1a\u5e94\u7528\u70ed\u542f\u52a8\uff0c\u4f46H5\u672a\u5b9a\u4e49handleAppHotStart\u65b9\u6cd5'); " +
                            "}";
                    view.evaluateJavascript(jsCode, result -> {
                        Log.d("AppLifecycle", "\u70ed\u542f\u52a8\u901a\u77e5\u5df2\u53d1\u9001\u5230WebView\uff0c\u7ed3\u679c: " + result);
                    });
                } catch (Exception e) {
                    Log.e("AppLifecycle", "\u53d1\u9001\u70ed\u542f\u52a8\u901a\u77e5\u5230WebView\u5931\u8d25", e);
                }
            }, 500);
        }
    }

    /**
     * Updates the status bar style for the given URL.
     *
     * @param urlString the current URL
     */
    public void updateStatusBarForUrl(String urlString) {
        webViewController.updateStatusBarForUrl(urlString);
    }

    /**
     * Whether the URL is one of the app's own H5 sites, the only ones loaded with the bridge.
     */
    public boolean isAppUrl(String url) {
        return webViewController.isAppUrl(url);
    }

    /**
     * Starts QR code scanning.
     */
    public void startQRCodeScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            if (result != null) {
                // Quoting escapes quotes and backslashes. A scan of a"b is passed as the literal
                // "a\"b", so it cannot end the string early.
                WebView webView = findViewById(R.id.webview);
                // Pass the scan result as a quoted string literal
                webView.evaluateJavascript(
                        "handleQRCodeResult(" + JSONObject.quote(result) + ")", null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Hide the camera permission overlays
        mediaHandler.hidePermissionOverlays();
        
        // Hide the location permission overlay
        hideLocationPermissionExplanationOverlay();
        
        // Let MediaHandler handle its own requests first
        if (mediaHandler.handlePermissionsResult(requestCode, permissions, grantResults)) {
            // A true return means the request code belonged to MediaHandler.
            return;
        }
        // Location permission
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // An empty grantResults array counts as a denial. Either entry of the request, fine
            // (index 0) or approximate (index 1) location, is a grant.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "\u4f4d\u7f6e\u6743\u9650\u5df2\u6388\u4e88", Toast.LENGTH_SHORT).show();
                
                if (webAppInterface != null) {
                    webAppInterface.onLocationPermissionGranted();
                }
            } else {
                Toast.makeText(this, "\u4f4d\u7f6e\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e\u4fe1\u606f", Toast.LENGTH_SHORT).show();
                WebView webView = findViewById(R.id.webview);
                // The page gets an empty location plus a reason. The typeof guard skips the call
                // if the page has no handleLocationResult.
                webView.evaluateJavascript(
                    "if(typeof handleLocationResult === 'function') { handleLocationResult('', '\u6743\u9650\u88ab\u62d2\u7edd'); }",
                    null);
            }
        }
        // Notification permission (push)
        else if (requestCode == JPushManager.REQUEST_PERMISSION_POST_NOTIFICATIONS) {
            // The notification permission request issued by the push side.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("JPush", "\u901a\u77e5\u6743\u9650\u5df2\u6388\u4e88");
                Toast.makeText(this, "\u5df2\u5141\u8bb8\u901a\u77e5\uff0c\u60a8\u5c06\u6536\u5230\u91cd\u8981\u6d88\u606f\u63d0\u9192", Toast.LENGTH_SHORT).show();
            } else {
                Log.w("JPush", "\u901a\u77e5\u6743\u9650\u88ab\u62d2\u7edd");
                Toast.makeText(this, "\u901a\u77e5\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u60a8\u5c06\u65e0\u6cd5\u6536\u5230\u6d88\u606f\u63d0\u9192", Toast.LENGTH_LONG).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        // The user chose "don't ask again"
                        Log.w("JPush", "\u7528\u6237\u9009\u62e9\u4e86\u4e0d\u518d\u8be2\u95ee\uff0c\u63d0\u793a\u53bb\u8bbe\u7f6e\u4e2d\u5f00\u542f");
                    }
                }
            }
        }
    }
    
    /**
     * Checks and requests required permissions (delegated to MediaHandler).
     */
    public void checkAndRequestPermissions() {
        mediaHandler.checkAndRequestPermissions();
    }
    
    /**
     * Checks and requests location permission.
     */
    public void checkAndRequestLocationPermissions() {
        // Either fine or coarse location is enough to skip the request.
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, 
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        if (!hasLocationPermission) {
            // Show the explanation first, then request
            Log.d("LocationPermissions", "\u4f4d\u7f6e\u6743\u9650\u672a\u6388\u4e88\uff0c\u663e\u793a\u6743\u9650\u8bf4\u660e\u5e76\u8bf7\u6c42\u6743\u9650");
            showLocationPermissionExplanationDialog();
        } else {
            Log.d("LocationPermissions", "Location permission already granted.");
            
            if (webAppInterface != null) {
                webAppInterface.onLocationPermissionGranted();
            }
        }
    }
    
    /**
     * Shows the location permission explanation and then requests the permission.
     */
    private void showLocationPermissionExplanationDialog() {
        // The overlay is removed in onRequestPermissionsResult, whatever the outcome.
        showLocationPermissionExplanationOverlay();
        
        // Delay the request so the explanation is seen first
        new Handler().postDelayed(() -> {
            ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSION_LOCATION);
        }, 800);
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(R.id.webview);
        String currentUrl = webView.getUrl();
        
        // Both of the first two branches leave back handling to the page's handleGoBack. Native
        // back applies only with no history and not on the tab bar page.
        if (webView.canGoBack()) {
            webView.evaluateJavascript("handleGoBack()", null);
        } else if (currentUrl != null && currentUrl.contains("pages/tabbar/index")) {
            // Tab bar page: let the page handle back
            webView.evaluateJavascript("handleGoBack()", null);
        } else {
            if (isBackPressedOnce) {
                // This is reached only on the second press within 2000 ms.
                super.onBackPressed();
            } else {
                isBackPressedOnce = true;
                Toast.makeText(this, "\u518d\u6b21\u8fd4\u56de\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(
                        () -> isBackPressedOnce = false, 2000);
            }
        }
    }

    /**
     * Calls the superclass onBackPressed().
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }
    
    // ==================== Media features delegated to MediaHandler ====================
    
    /**
     * Starts the camera.
     */
    public void startCamera() {
        mediaHandler.startCamera();
    }
    
    /**
     * Starts the image picker.
     */
    public void startImagePicker() {
        mediaHandler.startImagePicker();
    }
    
    /**
     * Starts the multiple image picker.
     */
    public void startMultipleImagePicker(int maxCount) {
        mediaHandler.startMultipleImagePicker(maxCount);
    }
    
    /**
     * Starts the video picker.
     */
    public void startVideoPicker() {
        mediaHandler.startVideoPicker();
    }
    
    /**
     * Starts video recording.
     */
    public void startVideoCamera() {
        mediaHandler.startVideoCamera();
    }
    
    /**
     * Shows the location permission explanation overlay.
     */
    private void showLocationPermissionExplanationOverlay() {
        if (locationPermissionExplanationOverlay != null) {
            // This guard keeps repeated location requests from stacking several overlays.
            return; // already shown
        }
        
        ViewGroup rootView = findViewById(android.R.id.content);
        locationPermissionExplanationOverlay = getLayoutInflater().inflate(R.layout.location_permission_explanation_overlay, null);
        
        // Overlay layout
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
        // Margins are raw pixels, not dp, so the gap changes with screen density.
        layoutParams.topMargin = 100; // 100px from the top
        
        // Side margins from the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a width of 1080 px gives 54 px on each side.
        layoutParams.leftMargin = (int) (displayMetrics.widthPixels * 0.05); // 5% left margin
        layoutParams.rightMargin = (int) (displayMetrics.widthPixels * 0.05); // 5% right margin
        
        rootView.addView(locationPermissionExplanationOverlay, layoutParams);
        Log.d("LocationPermissionOverlay", "\u4f4d\u7f6e\u6743\u9650\u8bf4\u660e\u8986\u76d6\u5c42\u5df2\u663e\u793a");
    }
    
    /**
     * Hides the location permission explanation overlay.
     */
    private void hideLocationPermissionExplanationOverlay() {
        if (locationPermissionExplanationOverlay != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.removeView(locationPermissionExplanationOverlay);
            locationPermissionExplanationOverlay = null;
            Log.d("LocationPermissionOverlay", "\u4f4d\u7f6e\u6743\u9650\u8bf4\u660e\u8986\u76d6\u5c42\u5df2\u9690\u85cf");
        }
    }
    
    /**
     * Whether push is initialized.
     * @return true if initialized
     */
    public boolean isJPushInitialized() {
        return jPushManager != null && jPushManager.isInitialized();
    }
    
    /**
     * Initializes push if needed.
     */
    public synchronized void initJPushIfNeeded() {
        if (jPushManager != null) {
            jPushManager.initIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Release resources
        if (noNetworkController != null) {
            noNetworkController.onDestroy();
        }
        if (jPushManager != null) {
            jPushManager.onDestroy();
        }
    }
    
    // ==================== Methods called from WebAppInterface ====================
    
    /**
     * Switches the environment.
     */
    public void switchEnv(Env env) {
        // Mapping is by constant name. Env and WebViewController.Env must keep identical names, or
        // valueOf throws IllegalArgumentException.
        webViewController.switchEnv(WebViewController.Env.valueOf(env.name()));
    }

    
    /**
     * Confirms the update.
     */
    public void confirmUpdate() {
        webViewController.confirmUpdate();
    }
    
    /**
     * Shows the upgrade reminder.
     */
    public void showUpgradeReminder(WebView webView) {
        webViewController.showUpgradeReminder(webView);
    }
    
    // Environment values
    public enum Env {
        /**
         * These names must match WebViewController.Env one for one; see switchEnv.
         */
        DEV, PRE, PROD
    }
}
