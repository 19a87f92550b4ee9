/*
 * Each test starts MainActivity and calls the bridge object directly, as the page's JavaScript
 * would. It then checks what the app gave back: return values, the JavaScript sent to the page,
 * toasts, started intents, content-resolver inserts, window flags and the view tree. Robolectric
 * shadows stand in for device services such as location, the media player, the keyboard and the
 * media scanner. later() moves the clock to reach delays and timeouts.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Jobs 8 to 17 and 24: the bridge calls the page makes on AndroidInterface. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTest {
    private static String pngDataUrl() {
        // A 4 by 4 bitmap compressed to PNG. NO_WRAP keeps the base64 on one line, so the result
        // is a single data URL.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private int statusBarFlags() {
        // The decor view's system UI flags; tests mask them to check one bit.
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void versionDeviceInfoNavigationBarAndDeviceId() throws Exception {
        start();
        assertEquals("1.1.0", bridge().getVersion());
        JSONObject device = new JSONObject(bridge().getDeviceInfo());
        assertEquals(35, device.getInt("sdkVersion"));
        assertEquals("1.1.0", device.getString("appVersionName"));
        // With no navigation_mode setting on the device, the app is expected to report the
        // traditional bar with no bottom padding.
        JSONObject navigation = new JSONObject(bridge().getNavigationBarInfo());
        assertEquals("traditional_bar", navigation.getString("navigationType"));
        assertFalse(navigation.getBoolean("needsBottomPadding"));

        // One call both returns the id and sends handleDeviceId to the page with it. The second
        // call must give the same id, so the id is stable.
        String id = bridge().getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals("handleDeviceId('" + id + "')", js());
        assertEquals(id, bridge().getDeviceId());
        assertTrue(activity.isJPushInitialized());
    }

    @Test
    public void gestureNavigationAsksForABottomSafeArea() throws Exception {
        start();
        // Setting navigation_mode to 2 must switch the report to gesture navigation.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2);
        JSONObject navigation = new JSONObject(bridge().getNavigationBarInfo());
        assertEquals("fullscreen_gesture", navigation.getString("navigationType"));
        assertTrue(navigation.getBoolean("needsBottomPadding"));
        float density = activity.getResources().getDisplayMetrics().density;
        // The bottom safe area is at least 20 dp in pixels: 20 at density 1.0, 40 at density 2.0.
        assertTrue(navigation.getInt("safeAreaBottom") >= (int) (20 * density));
    }

    @Test
    public void exitAppNeedsASecondCallWithinTwoSecondsAndDirectExitDoesNot() {
        start();
        // The first call only shows the toast. After 2100 ms, past the two-second window, the next
        // call again counts as a first call and the activity stays open. The third call falls
        // inside the window and finishes the activity.
        bridge().exitApp();
        assertEquals("再次返回退出应用", toast());
        later(2100);
        bridge().exitApp();
        assertFalse(activity.isFinishing());
        bridge().exitApp();
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is already finishing.
        start();
        bridge().directExitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareImageWritesThePngAndSharesItThroughTheFileProvider() {
        start();
        // A string that is not a data URL must start nothing.
        bridge().shareImageToSystem("not an image");
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge().shareImageToSystem(pngDataUrl());
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared_image.png").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that intent's stream URI must come from the app's
        // FileProvider authority, not a file path.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorneto.qingcos.fileprovider", shared.getAuthority());
    }

    @Test
    public void saveImagePutsThePngIntoMediaStorePictures() {
        start();
        bridge().saveImage(pngDataUrl());
        // The first insert the shadow content resolver recorded holds the saved image's columns.
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES, saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The saved image is handed to the media scanner exactly once.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void callAndroidMethodAnswersThePage() {
        start();
        bridge().callAndroidMethod("ping");
        // The reply goes out as a javascript: URL, with the text in double quotes.
        assertEquals("javascript:onAndroidResult(\"来自 Android 的结果: ping\")", js());
    }

    @Test
    public void nightModeSwitchesTheStatusBarText() {
        start();
        bridge().setNightMode("dark");
        // Dark mode clears the light-status-bar flag, for light text; light mode sets it again,
        // for dark text.
        assertEquals(0, statusBarFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge().setNightMode("light");
        assertTrue((statusBarFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void showKeyboardFocusesAHiddenFieldOfTheTypeAndAsksForTheKeyboard() {
        start();
        bridge().showKeyboard("number");
        ViewGroup parent = (ViewGroup) webView().getParent();
        // The bridge adds the hidden field as the last child of the WebView's parent, with the
        // input type for the name it was given.
        EditText field = (EditText) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        assertTrue(field.isFocused());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        later(100);
        // 100 ms later the field is gone again; indexOfChild gives -1 for a view that is no longer
        // a child.
        assertEquals(-1, parent.indexOfChild(field));
    }

    @Test
    public void getLocationAsksForPermissionThenGivesThePageTheLocation() {
        start();
        bridge().getLocation();
        View overlay = activity.findViewById(android.R.id.content);
        // Counted after the call, so the count already includes the overlay shown before the
        // permission request.
        int children = ((ViewGroup) overlay).getChildCount();
        later(800);
        // The permission request comes 800 ms after the overlay, with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is set on the shadow application before the result callback, so any permission
        // check made while handling the result sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(121.25);
        // A last known fix stamped with the current time, which the test expects to be given to
        // the page as is.
        here.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Handling the result removes the overlay, bringing the count back to what it was before
        // the call.
        assertEquals(children - 1, ((ViewGroup) overlay).getChildCount());
        // The location goes out as a quoted JSON string with an empty error field, plus an empty
        // second argument.
        assertTrue(js(), js().contains("handleLocationResult('{\"latitude\":31.5,\"longitude\":121.25,\"error\":\"\"}', '')"));

        // Approximate location alone is a grant as well.
        forgetJs();
        // Fine location is now denied on the shadow application while coarse is granted, matching
        // the result array below.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(js(), js().contains("handleLocationResult('{\"latitude\":31.5"));
    }

    @Test
    public void getLocationReportsDenialDisabledServicesAndTimeout() {
        start();
        bridge().getLocation();
        later(800);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial gives an empty location and the denial message as the second argument.
        assertTrue(js().contains("handleLocationResult('', '权限被拒绝')"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // With both GPS and network off, the app reports that location services are disabled;
        // permission is already granted.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge().getLocation();
        assertTrue(js().contains("handleLocationResult('', '位置服务未启用"));

        // With the network provider on but no fix ever arriving, moving the clock 15 s must bring
        // the timeout message.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge().getLocation();
        later(15000);
        assertTrue(js().contains("handleLocationResult('', '获取位置超时"));
    }

    @Test
    public void customerServiceAndBrowserOpenTheLinkOrToastWhenEmpty() {
        start();
        // The customer-service link is built from the second argument. With no arguments a
        // placeholder id is used, and a blank id only shows a toast.
        bridge().openWechatCustomerService("corp", "kf123");
        assertEquals("https://work.weixin.qq.com/kfid/kf123", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge().openWechatCustomerService();
        assertEquals("https://work.weixin.qq.com/kfid/YOUR_KF_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge().openWechatCustomerService("corp", " ");
        assertEquals("客服参数错误，无法打开客服", toast());

        bridge().openInBrowser("https://example.com/a");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());
        bridge().openInBrowser("");
        assertEquals("URL不能为空", toast());
    }

    @Test
    public void navigateLoadsTheUrlKeepsItAndJoinsParameters() {
        start();
        bridge().navigateToUrl("pre-h5.app.example/#/pages/a");
        assertEquals("https://pre-h5.app.example/#/pages/a", web().getLastLoadedUrl());
        assertEquals("https://pre-h5.app.example/#/pages/a", activity.getSharedPreferences("QingcosPrefs",
                Context.MODE_PRIVATE).getString("last_navigated_url", null));
        // This host's page is shown with the layout-fullscreen flag; the dev host below clears it.
        assertTrue((statusBarFlags() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        bridge().navigateToUrlWithParams("https://dev-h5.host.example/p?x=1", "y=2");
        // Parameters are joined with & when the URL already has a query, and with ? when it does
        // not.
        assertEquals("https://dev-h5.host.example/p?x=1&y=2", web().getLastLoadedUrl());
        assertEquals(0, statusBarFlags() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        bridge().navigateToUrlWithParams("h5.qc.app.example/p", "y=2");
        assertEquals("https://h5.qc.app.example/p?y=2", web().getLastLoadedUrl());

        // Another site opens in the browser, away from the bridge, and is not kept.
        bridge().navigateToUrl("other.example/p");
        // Starting with the appassets host name is not enough when the real host is another
        // domain, so this URL also leaves for the browser.
        bridge().navigateToUrlWithParams("https://appassets.androidplatform.net.other.example/p", "y=2");
        assertEquals("https://h5.qc.app.example/p?y=2", web().getLastLoadedUrl());
        // getNextStartedActivity gives the latest start first, so the two browser intents come
        // back in reverse order.
        assertEquals("https://appassets.androidplatform.net.other.example/p?y=2", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://other.example/p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://pre-h5.app.example/#/pages/a", activity.getSharedPreferences("QingcosPrefs",
                Context.MODE_PRIVATE).getString("last_navigated_url", null));

        // A blank URL only shows a toast.
        bridge().navigateToUrl(" ");
        assertEquals("URL参数错误，无法跳转", toast());
    }

    @Test
    public void playAudioTellsThePageItStartedAndCompleted() throws Exception {
        start();
        bridge().playAudio("");
        assertEquals("音频地址无效", toast());

        // Registers the URL with a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        bridge().playAudio("https://example.com/a.mp3");
        awaitJs("handleAudioStart()");
        assertTrue(bridge().isAudioPlaying());
        // Moving the clock by the full duration plays the track to its end, which must send
        // handleAudioComplete and clear the playing state.
        later(1000);
        assertTrue(js().contains("handleAudioComplete()"));
        assertFalse(bridge().isAudioPlaying());

        // This URL has no media info registered, so the shadow player fails and the page must get
        // handleAudioError.
        bridge().playAudio("https://example.com/unknown.mp3");
        awaitJs("handleAudioError(");
    }

    @Test
    public void stopAudioStopsThePlayer() throws Exception {
        start();
        // A 60 s track, so it is still playing when stopAudio is called.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/b.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        bridge().playAudio("https://example.com/b.mp3");
        awaitJs("handleAudioStart()");
        bridge().stopAudio();
        // Polls for up to 100 rounds of 20 ms, about two seconds, since stopping can finish off
        // the test thread.
        for (int i = 0; i < 100 && bridge().isAudioPlaying(); i++) {
            Thread.sleep(20);
        }
        assertFalse(bridge().isAudioPlaying());
    }
}
