/*
 * Connects an H5 page running in the activity's WebView to native Android features: each method
 * marked @JavascriptInterface is callable from page script, and results go back either as return
 * values or by evaluating script in the WebView on the UI thread. Most UI-facing work is posted
 * through runOnUiThread, while slow work such as update checks and audio setup runs on separate
 * threads. Shared mutable state covers the invite code, one in-flight location request (flag plus
 * current listener), one MediaPlayer with its playing flag, and a two-press exit flag. Location
 * requests pass through a permission check, then an optional cached fix, then live updates with a
 * 15-second timeout, and end in handleLocationResult. Push-related calls first check that the
 * activity has initialized push, and they answer through named page callbacks.
 */
package com.lorneto.qingcos;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.breeze.h5.BreezeH5Manager;
import com.breeze.h5.UpdateResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class WebAppInterface {

    /**
     * Owning activity; it supplies the WebView, windows, preferences and package manager, and many
     * bridge methods simply delegate to it.
     */
    private final MainActivity mActivity;
    /**
     * Returned as-is by getInviteCode and replaced only through updateInviteCode, so it holds
     * whatever the constructor or the last update passed, including null.
     */
    private String inviteCode;
    /**
     * Fetched once in the constructor; startLocationRequest fetches it again if it is still null.
     */
    private LocationManager locationManager;
    /**
     * Listener of the most recent location request; the timeout compares against it to tell
     * whether a newer request has replaced the one it was armed for.
     */
    private LocationListener locationListener;
    /**
     * Allows only one location request at a time; every exit path of a request (fix received,
     * recent cached fix, timeout, providers off, exception) sets it back to false.
     */
    private boolean isRequestingLocation = false;
    /**
     * Written by the playAudio worker thread and set to null by releaseMediaPlayer, so a non-null
     * value means a player exists that has not yet been released.
     */
    private MediaPlayer mediaPlayer; // 音频播放器
    /**
     * True only from the prepared callback until completion, error or stop, so it stays false
     * while a source is still preparing.
     */
    private boolean isAudioPlaying = false; // 音频播放状态

    /**
     * Only stores its arguments and looks up the location service; nothing is started until the
     * page calls in.
     */
    public WebAppInterface(final MainActivity activity, String inviteCodeParam) {
        this.mActivity = activity;
        this.inviteCode = inviteCodeParam;
        this.locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    @JavascriptInterface
    public String getInviteCode() {
        Log.d("H5_return_inviteCode", "return_inviteCode:===== " + inviteCode);
        return inviteCode;
    }

    /**
     * Native-side counterpart to getDeviceId: pushes the identifier into the page by calling its
     * handleDeviceId function, with the id placed inside single quotes. evaluateJavascript has to
     * run on the UI thread, which is why the call is posted.
     */
    public void sendDeviceIdToH5() {
        String deviceId = getUniqueDeviceId();
        Log.d("H5_sendDeviceId", "向H5发送设备唯一标识符: " + deviceId);
        mActivity.runOnUiThread(() -> mActivity.getWebView().evaluateJavascript("handleDeviceId('" + deviceId + "')", null));
    }

    @JavascriptInterface
    public String getVersion() {
        String version = "1.1.0"; // 默认值
        try {
            String packageName = mActivity.getPackageName();
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName != null ? packageInfo.versionName : version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WebAppInterface", "获取版本号失败", e);
        }
        return version;
    }

    @JavascriptInterface
    public String getDeviceId() {
        // 主动获取设备ID的方式，供H5主动调用
        Log.d("H5_getDeviceId", "🔒 用户已同意隐私政策，触发极光推送初始化");
        mActivity.initJPushIfNeeded();

        String deviceId = getUniqueDeviceId();
        Log.d("H5_getDeviceId", "H5主动获取设备唯一标识符: " + deviceId);

        // 同时也主动向H5发送设备ID
        mActivity.runOnUiThread(() -> {
            mActivity.getWebView().evaluateJavascript("handleDeviceId('" + deviceId + "')", null);
            Log.d("H5_getDeviceId", "已主动向H5发送设备ID: " + deviceId);
        });

        return deviceId;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            // 收集安全的设备信息，不包含敏感标识符
            String deviceModel = android.os.Build.MODEL;
            String deviceBrand = android.os.Build.BRAND;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String systemVersion = android.os.Build.VERSION.RELEASE;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            String deviceType = android.os.Build.DEVICE;
            String product = android.os.Build.PRODUCT;

            // 获取屏幕信息
            android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
            android.view.Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;

            String deviceInfo = "{" +
                    "\"deviceModel\":\"" + deviceModel + "\"," +
                    "\"deviceBrand\":\"" + deviceBrand + "\"," +
                    "\"deviceManufacturer\":\"" + deviceManufacturer + "\"," +
                    "\"systemVersion\":\"" + systemVersion + "\"," +
                    "\"sdkVersion\":" + sdkVersion + "," +
                    "\"deviceType\":\"" + deviceType + "\"," +
                    "\"product\":\"" + product + "\"," +
                    "\"screenWidth\":" + screenWidth + "," +
                    "\"screenHeight\":" + screenHeight + "," +
                    "\"density\":" + density + "," +
                    "\"densityDpi\":" + densityDpi + "," +
                    "\"appVersionCode\":" + getAppVersionCode() + "," +
                    "\"appVersionName\":\"" + getAppVersionName() + "\"" +
                    "}";

            Log.d("H5_getDeviceInfo", "设备信息（不含敏感标识符）: " + deviceInfo);
            return deviceInfo;
        } catch (Exception e) {
            Log.e("H5_getDeviceInfo", "获取设备信息失败", e);
            return "{\"error\":\"获取设备信息失败\"}";
        }
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell a failure from a real
     * version code of 0.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            Log.e("getAppVersionCode", "获取应用版本号失败", e);
            return 0;
        }
    }

    /**
     * Returns the literal fallback name on failure, but passes a null versionName straight
     * through.
     */
    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e("getAppVersionName", "获取应用版本名失败", e);
            return "未知版本";
        }
    }

    // 获取设备唯一标识符
    private String getUniqueDeviceId() {
        try {
            // 使用 Settings.Secure.ANDROID_ID 作为标识符
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            // 验证设备ID是否有效（有些设备可能返回空字符串或已知的无效ID）
            if (androidId != null && !androidId.isEmpty() && !"9774d56d682e549c".equals(androidId)) {
                Log.d("DeviceId", "使用 Android ID: " + androidId);
                return androidId;
            } else {
                Log.w("DeviceId", "Android ID 无效，使用备用 UUID 方案");
                return getOrCreateUUID();
            }
        } catch (Exception e) {
            Log.e("DeviceId", "获取 Android ID 失败，使用备用 UUID 方案", e);
            return getOrCreateUUID();
        }
    }

    // 备用方案：生成并保存 UUID
    private String getOrCreateUUID() {
        // Private preferences file device_info, key device_uuid.
        SharedPreferences prefs = mActivity.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_uuid", null);

        // The first call generates a random UUID and stores it with apply(), which writes in the
        // background. Later calls read back the same value until the app's data is cleared.
        if (uuid == null) {
            // 生成新的 UUID
            uuid = java.util.UUID.randomUUID().toString();
            // 保存到 SharedPreferences
            prefs.edit().putString("device_uuid", uuid).apply();
            Log.d("DeviceId", "生成新的 UUID: " + uuid);
        } else {
            Log.d("DeviceId", "使用已保存的 UUID: " + uuid);
        }

        return uuid;
    }

    /**
     * Set when the first exit request arrives and cleared 2000 ms later; a second request within
     * that window actually leaves the app.
     */
    private boolean isBackPressedOnceForExit = false;

    @JavascriptInterface
    public void exitApp() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                try {
                    if (isBackPressedOnceForExit) {
                        // Goes through the activity's plain back handling rather than its own
                        // override, so the page's back logic is not re-entered.
                        mActivity.superOnBackPressed();
                    } else {
                        isBackPressedOnceForExit = true;
                        Toast.makeText(mActivity, "再次返回退出应用", Toast.LENGTH_SHORT).show();
                        // 2 秒内未再次点击返回键，恢复状态
                        new Handler().postDelayed(() -> isBackPressedOnceForExit = false, 2000);
                    }
                } catch (Exception e) {
                    Log.e("WebAppInterface", "Exception during exitApp: " + e.getMessage());
                }
            });
        }
    }

    @JavascriptInterface
    public void directExitApp() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                try {
                    mActivity.superOnBackPressed(); // 直接退出应用
                } catch (Exception e) {
                    Log.e("WebAppInterface", "Exception during exitApp: " + e.getMessage());
                }
            });
        }
    }

    @JavascriptInterface
    public void shareImageToSystem(String base64Image) {
        // Logs the entire Base64 string, which can be very long for large images.
        Log.d("shareImageToSystem", "base64Image-------" + base64Image);
        // Input that is null or does not start with the data:image prefix is only logged; the page
        // gets no callback.
        if (base64Image == null || !base64Image.startsWith("data:image")) {
            Log.e("shareImageToSystem", "Base64 图片格式错误");
            return;
        }
        try {
            // If the bytes are not a decodable image, decodeByteArray returns null and the
            // getWidth call below throws; the outer catch then logs it and nothing is shared.
            byte[] decodedBytes = Base64.decode(base64Image.split(",")[1], Base64.DEFAULT);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // 确保 Bitmap 透明支持
            Bitmap transparentBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(transparentBitmap);
            canvas.drawColor(android.graphics.Color.TRANSPARENT);
            canvas.drawBitmap(imageBitmap, 0, 0, null);

            // 将 Bitmap 转换为文件
            File savedFile = saveBitmapToFile(transparentBitmap);
            // A null result here means saveBitmapToFile hit an IOException, so no share sheet
            // opens.
            if (savedFile != null && savedFile.exists()) {
                // Prepare to share the file
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                // The authority string has to match the app's FileProvider declaration, or
                // getUriForFile throws and the catch below handles it.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, "com.lorneto.qingcos.fileprovider", savedFile));
                // Without this flag the app that receives the share could not open the content
                // URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(Intent.createChooser(shareIntent, "分享图片"));

                // Show success message
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "正在分享图片", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            Log.e("shareImageToSystem", "分享图片失败", e);
        }
    }

    // 保存 Bitmap 到文件系统，返回文件对象
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            File imageFile = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared_image.png");
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            return imageFile;
        } catch (IOException e) {
            Log.e("saveBitmapToFile", "保存图片失败", e);
            return null;
        }
    }

    @JavascriptInterface
    public void callAndroidMethod(String message) {
        Log.d("WebAppInterface", "H5 调用的消息: " + message);
        final String result = "来自 Android 的结果: " + message;
        mActivity.runOnUiThread(() -> {
            Log.d("WebAppInterface", "操作成功");
            mActivity.getWebView().evaluateJavascript("javascript:onAndroidResult(" + JSONObject.quote(result) + ")", null);
        });
    }

    /**
     * H5 选择浏览模式 方法用于切换日夜间模式相关文字颜色
     */
    @JavascriptInterface
    public void setNightMode(String mode) {
        Log.d("setNightMode", "H5 选择的浏览模式: " + mode);
        if (mode.equals("dark")) {
            Log.d("setNightMode", "H5 选择的浏览模式是dark");
            // 当前系统状态栏颜色更改为：黑色的时候执行此项
            setStatusBarTextColor(false);
        } else {
            Log.d("setNightMode", "H5 选择的浏览模式是light");
            // 当前系统状态栏颜色更改为：白色的时候执行此项
            setStatusBarTextColor(true);
        }
    }

    /**
     * 深/浅 色设置
     *
     * @param isLightMode true 表示深色状态栏文字；false 表示浅色状态栏文字
     */
    private void setStatusBarTextColor(boolean isLightMode) {
        Log.d("setNightMode", "isLight: " + isLightMode);
        mActivity.runOnUiThread(() -> {
            if (isLightMode) {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });
    }

    @JavascriptInterface
    public void startQRCodeScan() {
        mActivity.startQRCodeScan();
    }

    /**
     * JS 接口：选择单张图片
     */
    @JavascriptInterface
    public void startImagePicker() {
        Log.d("WebAppInterface", "H5 调用图片选择器");
        mActivity.runOnUiThread(() -> mActivity.startImagePicker());
    }

    /**
     * JS 接口：选择多张图片
     *
     * @param maxCount 最大选择数量
     */
    @JavascriptInterface
    public void startMultipleImagePicker(int maxCount) {
        // maxCount is passed through unchecked; any limit on it is applied by the activity.
        Log.d("WebAppInterface", "H5 调用多张图片选择器，最大数量: " + maxCount);
        mActivity.runOnUiThread(() -> mActivity.startMultipleImagePicker(maxCount));
    }


    /**
     * JS 接口：调用相机拍照
     */
    @JavascriptInterface
    public void startCamera() {
        Log.d("WebAppInterface", "H5 调用相机拍照");
        mActivity.runOnUiThread(() -> mActivity.startCamera());
    }

    /**
     * JS 接口：选择视频
     */
    @JavascriptInterface
    public void startVideoPicker() {
        Log.d("WebAppInterface", "H5 调用视频选择器");
        mActivity.runOnUiThread(() -> mActivity.startVideoPicker());
    }

    /**
     * JS 接口：调用相机录制视频
     */
    @JavascriptInterface
    public void startVideoCamera() {
        Log.d("WebAppInterface", "H5 调用视频拍摄");
        mActivity.runOnUiThread(() -> mActivity.startVideoCamera());
    }

    /**
     * JS 接口：保存图片到相册
     *
     * @param base64Image Base64 格式的图片数据
     */
    @JavascriptInterface
    public void saveImage(String base64Image) {
        byte[] decodedBytes = Base64.decode(base64Image.split(",")[1], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        // 保存图片
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "savedImage_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        // insert returns null if the media store rejects the row, and then nothing is written and
        // no toast is shown.
        Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream os = mActivity.getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                }
            } catch (IOException e) {
                // A write failure is rethrown unchecked rather than reported to the page.
                throw new RuntimeException(e);
            }
            // 通知系统媒体库更新
            MediaScannerConnection.scanFile(mActivity, new String[]{uri.getPath()}, null, (path, scannedUri) -> mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "图片已保存到相册", Toast.LENGTH_SHORT).show()));
        }
    }

    /**
     * JS 接口：显示键盘
     *
     * @param inputType 输入类型 (number, numberDecimal, text, email, phone, default)
     */
    @JavascriptInterface
    public void showKeyboard(String inputType) {
        Log.d("showKeyboard", "H5 请求显示键盘，类型: " + inputType);

        mActivity.runOnUiThread(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // 创建一个临时的EditText来接收焦点，然后显示键盘
                    EditText tempEditText = new EditText(mActivity);

                    // 根据输入类型设置InputType（输入值使用小写字母）
                    int androidInputType;
                    // The type name must not be null, because toLowerCase is called on it; an
                    // exception here is caught and logged below.
                    String normalizedType = inputType.toLowerCase();
                    switch (normalizedType) {
                        case "number":
                            androidInputType = InputType.TYPE_CLASS_NUMBER;
                            break;
                        case "numeric":
                            androidInputType = InputType.TYPE_CLASS_NUMBER;
                            break;
                        case "decimal":
                            androidInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            break;
                        case "numberdecimal":
                            androidInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            break;
                        case "phone":
                            androidInputType = InputType.TYPE_CLASS_PHONE;
                            break;
                        case "email":
                            androidInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            break;
                        case "text":
                            androidInputType = InputType.TYPE_CLASS_TEXT;
                            break;
                        case "default":
                            androidInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                            break;
                        default:
                            // Any unknown name yields -1, which matches none of the checks below
                            // and so ends as a plain text keyboard.
                            androidInputType = -1;
                            break;
                    }

                    // The value default maps to text with no suggestions, but that combination
                    // matches none of these branches, so it also falls through to plain
                    // TYPE_CLASS_TEXT.
                    if (androidInputType == InputType.TYPE_CLASS_NUMBER) {
                        tempEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        Log.d("showKeyboard", "设置数字键盘");
                    } else if (androidInputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                        tempEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        Log.d("showKeyboard", "设置带小数点的数字键盘");
                    } else if (androidInputType == InputType.TYPE_CLASS_PHONE) {
                        tempEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                        Log.d("showKeyboard", "设置电话号码键盘");
                    } else if (androidInputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                        tempEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        Log.d("showKeyboard", "设置邮箱键盘");
                    } else {
                        tempEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        Log.d("showKeyboard", "设置普通文字键盘");
                    }

                    // 设置不可见的临时EditText
                    tempEditText.setAlpha(0f);
                    tempEditText.setWidth(1);
                    tempEditText.setHeight(1);

                    // 添加到布局中（添加到WebView的父容器）
                    ViewGroup webViewParent = (ViewGroup) mActivity.getWebView().getParent();
                    webViewParent.addView(tempEditText);

                    // 让临时EditText获得焦点并显示键盘
                    tempEditText.requestFocus();
                    imm.showSoftInput(tempEditText, InputMethodManager.SHOW_IMPLICIT);

                    // 延迟清理临时EditText
                    new Handler().postDelayed(() -> {
                        try {
                            webViewParent.removeView(tempEditText);
                            Log.d("showKeyboard", "临时EditText已移除");
                        } catch (Exception e) {
                            Log.w("showKeyboard", "移除临时EditText时出现异常", e);
                        }
                    }, 100);

                    Log.d("showKeyboard", "键盘显示请求已发送");
                } else {
                    Log.e("showKeyboard", "无法获取InputMethodManager");
                }
            } catch (Exception e) {
                Log.e("showKeyboard", "显示键盘时发生异常", e);
            }
        });
    }

    /**
     * JS 接口：调整页面布局（兼容旧方法，向后兼容）
     * 默认使用文本键盘
     */
    @JavascriptInterface
    public void adjustPageForKeyboard() {
        Log.d("adjustPageForKeyboard", "使用默认文字键盘（向后兼容方法）");
        showKeyboard("text");
    }

    /**
     * JS 接口：获取位置信息
     */
    @JavascriptInterface
    public void getLocation() {
        Log.d("WebAppInterface", "H5 请求获取位置信息");

        // 检查是否已经有权限
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d("WebAppInterface", "位置权限已授予，开始获取位置");
            startLocationRequest();
        } else {
            Log.d("WebAppInterface", "位置权限未授予，请求权限");
            // 请求权限
            mActivity.runOnUiThread(() -> {
                mActivity.checkAndRequestLocationPermissions();
            });
        }
    }

    /**
     * 权限获取成功后的回调，由MainActivity调用
     */
    public void onLocationPermissionGranted() {
        Log.d("WebAppInterface", "位置权限授予回调，开始获取位置");
        startLocationRequest();
    }

    /**
     * 开始位置请求
     */
    private void startLocationRequest() {
        if (isRequestingLocation) {
            Log.d("WebAppInterface", "位置请求正在进行中，忽略重复请求");
            return;
        }

        isRequestingLocation = true;

        try {
            if (locationManager == null) {
                locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            }

            // 检查位置服务是否开启
            boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off the request ends immediately with an error message, and the
            // flag is cleared first so the page can retry.
            if (!isGpsEnabled && !isNetworkEnabled) {
                Log.e("WebAppInterface", "位置服务未启用");
                isRequestingLocation = false;
                returnLocationError("位置服务未启用，请在设置中开启位置服务");
                return;
            }

            // 创建位置监听器
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("WebAppInterface", "位置获取成功: " + location.getLatitude() + ", " + location.getLongitude());

                    // 停止位置更新
                    if (locationManager != null && locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                    }

                    isRequestingLocation = false;

                    // 返回位置信息给H5
                    returnLocationResult(location.getLatitude(), location.getLongitude());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // 状态变化回调
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // 位置提供者启用回调
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.w("WebAppInterface", "位置提供者被禁用: " + provider);
                }
            };

            // 获取最后一次位置（如果可用）
            Location lastKnownLocation = null;
            // A GPS last-known fix is preferred, and the network one is consulted only when GPS
            // gives none.
            if (isGpsEnabled) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastKnownLocation == null && isNetworkEnabled) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // 如果有缓存位置且比较新，直接返回
            if (lastKnownLocation != null &&
                    (System.currentTimeMillis() - lastKnownLocation.getTime()) < 600000) { // 10分钟内的位置
                Log.d("WebAppInterface", "使用缓存位置: " + lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude());
                isRequestingLocation = false;
                returnLocationResult(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                return;
            }

            // 请求位置更新
            Log.d("WebAppInterface", "开始请求位置更新");

            if (isGpsEnabled) {
                // Minimum time 0 and minimum distance 0 deliver the first available update, which
                // the listener uses and then unsubscribes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                Log.d("WebAppInterface", "GPS位置请求已启动");
            }

            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                Log.d("WebAppInterface", "网络位置请求已启动");
            }

            // 设置15秒超时（只针对本次请求：之后的新请求有自己的监听器）
            final LocationListener requestListener = locationListener;
            new Handler().postDelayed(() -> {
                if (isRequestingLocation && locationListener == requestListener) {
                    Log.w("WebAppInterface", "位置请求超时");
                    if (locationManager != null && locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    isRequestingLocation = false;
                    returnLocationError("获取位置超时，请检查网络连接或GPS设置");
                }
            }, 15000);

        } catch (Exception e) {
            Log.e("WebAppInterface", "位置请求异常", e);
            isRequestingLocation = false;
            returnLocationError("获取位置时发生错误：" + e.getMessage());
        }
    }

    /**
     * 返回位置结果给H5
     */
    private void returnLocationResult(double latitude, double longitude) {
        mActivity.runOnUiThread(() -> {
            String locationInfo = "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"error\":\"\"}";
            Log.d("WebAppInterface", "返回位置结果给H5: " + locationInfo);

            mActivity.getWebView().evaluateJavascript(
                    "if(typeof handleLocationResult === 'function') { handleLocationResult('" + locationInfo + "', ''); }",
                    null
            );
        });
    }

    /**
     * 返回位置错误给H5
     */
    private void returnLocationError(String errorMessage) {
        mActivity.runOnUiThread(() -> {
            Log.e("WebAppInterface", "返回位置错误给H5: " + errorMessage);

            mActivity.getWebView().evaluateJavascript(
                    "if(typeof handleLocationResult === 'function') { handleLocationResult('', '" + errorMessage + "'); }",
                    null
            );
        });
    }

    /**
     * JS 接口：打开微信客服
     *
     * @param corpId 企业ID (corpid) - 未使用，保留兼容性
     * @param kfId   客服ID (open_kfid)
     */
    @JavascriptInterface
    public void openWechatCustomerService(String corpId, String kfId) {
        Log.d("WebAppInterface", "H5 请求打开微信客服，corpId: " + corpId + ", kfId: " + kfId);

        mActivity.runOnUiThread(() -> {
            try {
                // 验证 kfId 参数
                if (kfId == null || kfId.trim().isEmpty()) {
                    Log.e("WebAppInterface", "kfId参数为空，无法打开客服");
                    Toast.makeText(mActivity, "客服参数错误，无法打开客服", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 构建企业微信客服链接
                String url = "https://work.weixin.qq.com/kfid/" + kfId.trim();

                // 使用系统浏览器打开链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);

                Toast.makeText(mActivity, "正在打开客服页面", Toast.LENGTH_SHORT).show();
                Log.d("WebAppInterface", "使用浏览器打开客服链接: " + url);

            } catch (Exception e) {
                Log.e("WebAppInterface", "打开微信客服失败", e);
                Toast.makeText(mActivity, "无法打开客服页面，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * JS 接口：打开微信客服（简化版，使用默认配置）
     */
    @JavascriptInterface
    public void openWechatCustomerService() {
        // 使用提供的客服配置
        String corpId = "";  // 企业ID（未使用，但保留兼容性）
        String kfId = "YOUR_KF_ID";    // 客服ID

        openWechatCustomerService(corpId, kfId);
    }

    /**
     * JS 接口：在浏览器中打开URL
     *
     * @param url 要打开的URL地址
     */
    @JavascriptInterface
    public void openInBrowser(String url) {
        Log.d("WebAppInterface", "H5请求在浏览器中打开URL: " + url);

        mActivity.runOnUiThread(() -> {
            try {
                // 验证URL参数
                if (url == null || url.trim().isEmpty()) {
                    Log.e("WebAppInterface", "URL参数为空，无法打开");
                    Toast.makeText(mActivity, "URL不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                String targetUrl = url.trim();
                // 使用系统浏览器打开链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                mActivity.startActivity(intent);

                Toast.makeText(mActivity, "正在打开链接", Toast.LENGTH_SHORT).show();
                Log.d("WebAppInterface", "使用浏览器打开链接: " + targetUrl);

            } catch (Exception e) {
                Log.e("WebAppInterface", "在浏览器中打开URL失败", e);
                Toast.makeText(mActivity, "无法打开链接，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 检查应用是否已安装
     */
    private boolean isAppInstalled(String packageName) {
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * JS 接口：跳转到指定URL
     *
     * @param url 要跳转的URL地址
     */
    @JavascriptInterface
    public void navigateToUrl(String url) {
        Log.d("WebAppInterface", "H5请求跳转到URL: " + url);

        if (url == null || url.trim().isEmpty()) {
            Log.e("WebAppInterface", "URL参数为空，无法跳转");
            mActivity.runOnUiThread(() -> {
                Toast.makeText(mActivity, "URL参数错误，无法跳转", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        // 确保URL格式正确
        String targetUrl = url.trim();
        // The prefix check is case-sensitive.
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            targetUrl = "https://" + targetUrl;
            Log.d("WebAppInterface", "URL不包含协议，自动添加https: " + targetUrl);
        }

        // 只有本应用的 H5 站点在带桥接的 WebView 中加载；其他网址交给系统浏览器，也不保存
        if (!mActivity.isAppUrl(targetUrl)) {
            openInBrowser(targetUrl);
            return;
        }

        // 保存用户最后切换的URL
        saveLastNavigatedUrl(targetUrl);

        final String finalTargetUrl = targetUrl;
        mActivity.runOnUiThread(() -> {
            try {
                // 在WebView中加载新页面
                mActivity.getWebView().loadUrl(finalTargetUrl);
                Log.d("WebAppInterface", "WebView已跳转到: " + finalTargetUrl);

                // 立即更新状态栏状态
                mActivity.updateStatusBarForUrl(finalTargetUrl);

                Toast.makeText(mActivity, "正在跳转...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("WebAppInterface", "WebView跳转失败", e);
                Toast.makeText(mActivity, "页面跳转失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存用户最后切换的URL
     * @param url 要保存的URL
     */
    private void saveLastNavigatedUrl(String url) {
        try {
            SharedPreferences prefs = mActivity.getSharedPreferences("QingcosPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last_navigated_url", url);
            editor.apply();
            Log.d("WebAppInterface", "已保存用户切换的URL: " + url);
        } catch (Exception e) {
            Log.e("WebAppInterface", "保存URL失败", e);
        }
    }

    /**
     * JS 接口：跳转到指定URL，并携带参数
     *
     * @param baseUrl 基础URL地址
     * @param params 要携带的参数字符串（如 "id=123&name=test"）
     */
    @JavascriptInterface
    public void navigateToUrlWithParams(String baseUrl, String params) {
        Log.d("WebAppInterface", "H5请求跳转到URL: " + baseUrl + " 参数: " + params);

        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            Log.e("WebAppInterface", "基础URL参数为空，无法跳转");
            mActivity.runOnUiThread(() -> {
                Toast.makeText(mActivity, "URL参数错误，无法跳转", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        // 确保URL格式正确
        String targetUrl = baseUrl.trim();
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            targetUrl = "https://" + targetUrl;
        }

        // 构建完整的URL（包含参数）
        if (params != null && !params.trim().isEmpty()) {
            String connector = targetUrl.contains("?") ? "&" : "?";
            targetUrl = targetUrl + connector + params.trim();
        }

        Log.d("WebAppInterface", "最终跳转URL: " + targetUrl);
        // The isAppUrl check runs on the full URL, including the appended params.
        if (!mActivity.isAppUrl(targetUrl)) {
            openInBrowser(targetUrl);
            return;
        }

        final String finalTargetUrl = targetUrl;
        mActivity.runOnUiThread(() -> {
            try {
                // 在WebView中加载新页面
                mActivity.getWebView().loadUrl(finalTargetUrl);
                Log.d("WebAppInterface", "WebView已跳转到: " + finalTargetUrl);

                // 立即更新状态栏状态
                mActivity.updateStatusBarForUrl(finalTargetUrl);

                Toast.makeText(mActivity, "正在跳转...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("WebAppInterface", "WebView跳转失败", e);
                Toast.makeText(mActivity, "页面跳转失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * JS 接口：切换环境
     *
     * @param envName 环境名称
     */
    @JavascriptInterface
    public void switchEnv(String envName) {
        if (envName == null) return;

        String normalizedEnv = envName.trim().toUpperCase();
        try {
            MainActivity.Env env = MainActivity.Env.valueOf(normalizedEnv);
            Log.d("WebAppInterface", "切换环境到: " + env);
            mActivity.runOnUiThread(() -> mActivity.switchEnv(env));
        } catch (IllegalArgumentException e) {
            Log.e("WebAppInterface", "无效的环境: " + envName);
        }
    }

    /**
     * JS 接口：确认更新
     */
    @JavascriptInterface
    public void confirmUpdate() {
        // Only forwards the request to the activity on the UI thread.
        Log.d("WebAppInterface", "H5请求确认更新");
        mActivity.runOnUiThread(() -> mActivity.confirmUpdate());
    }

    /**
     * JS 接口：获取H5版本号
     * 返回当前的H5版本号
     */
    @JavascriptInterface
    public String getH5Version() {
        Log.d("WebAppInterface", "H5请求获取H5版本号");
        try {
            // 尝试获取当前版本
            Integer currentVersion = BreezeH5Manager.INSTANCE.currentActiveVersion();
            
            if (currentVersion != null) {
                return String.valueOf(currentVersion);
            }
            
            // 尝试获取最佳本地版本
            Integer bestVersion = BreezeH5Manager.INSTANCE.bestLocalVersion();
            if (bestVersion != null) {
                return String.valueOf(bestVersion);
            }
        } catch (Exception e) {
            Log.e("WebAppInterface", "获取H5版本失败", e);
        }
        
        // 返回默认版本
        return "0";
    }

    /**
     * JS 接口：检查更新
     * 返回是否有新版本可用
     */
    @JavascriptInterface
    public boolean checkForUpdates() {
        // manualCheckForUpdates runs on a new thread, but get() blocks the calling bridge thread
        // until it finishes, so the page's call is synchronous. Only UpdateResult.NEW_AVAILABLE
        // counts as true. In that case the upgrade reminder is also shown on the UI thread using
        // the view with id webview.
        Log.d("WebAppInterface", "H5请求检查更新");

        // 使用FutureTask在后台线程执行检查
        FutureTask<Boolean> checkTask = new FutureTask<>(() -> {
            // 调用BreezeH5Manager的检查更新方法
            UpdateResult result = BreezeH5Manager.INSTANCE.manualCheckForUpdates();

            return result == UpdateResult.NEW_AVAILABLE;
        });

        // 在新线程中执行检查
        new Thread(checkTask).start();

        try {
            // 等待结果
            boolean hasNewVersion = checkTask.get();

            // 如果有新版本，显示升级提醒
            if (hasNewVersion) {
                mActivity.runOnUiThread(() -> {
                    WebView webView = mActivity.findViewById(R.id.webview);
                    mActivity.showUpgradeReminder(webView);
                });
            }

            return hasNewVersion;

        } catch (InterruptedException | ExecutionException e) {
            Log.e("WebAppInterface", "检查更新失败", e);
            return false;
        }
    }

    /**
     * JS 接口：播放音频
     *
     * @param audioUrl 音频文件的URL地址
     */
    @JavascriptInterface
    public void playAudio(String audioUrl) {
        // A blank URL is rejected with a toast. Otherwise a worker thread stops and releases any
        // previous player, sets the source, and prepares asynchronously. Playback starts in the
        // prepared callback, and the page is told through handleAudioStart, handleAudioComplete or
        // handleAudioError, each called only if the page defines it.
        Log.d("WebAppInterface", "H5请求播放音频: " + audioUrl);

        if (audioUrl == null || audioUrl.trim().isEmpty()) {
            Log.e("WebAppInterface", "音频URL为空，无法播放");
            mActivity.runOnUiThread(() -> {
                Toast.makeText(mActivity, "音频地址无效", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        // 在后台线程中准备音频
        new Thread(() -> {
            try {
                // 如果当前有音频在播放，先停止
                stopCurrentAudio();

                Log.d("WebAppInterface", "开始播放音频: " + audioUrl);

                // 创建新的MediaPlayer实例
                mediaPlayer = new MediaPlayer();

                // 设置数据源
                mediaPlayer.setDataSource(audioUrl.trim());

                // 设置播放完成监听器
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.d("WebAppInterface", "音频播放完成");
                    isAudioPlaying = false;
                    releaseMediaPlayer();

                    // 通知H5播放完成
                    mActivity.runOnUiThread(() -> {
                        mActivity.getWebView().evaluateJavascript(
                                "if(typeof handleAudioComplete === 'function') { handleAudioComplete(); }", null);
                    });
                });

                // 设置错误监听器
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e("WebAppInterface", "音频播放错误: what=" + what + ", extra=" + extra);
                    isAudioPlaying = false;
                    releaseMediaPlayer();

                    // 通知H5播放错误
                    mActivity.runOnUiThread(() -> {
                        Toast.makeText(mActivity, "音频播放失败", Toast.LENGTH_SHORT).show();
                        mActivity.getWebView().evaluateJavascript(
                                "if(typeof handleAudioError === 'function') { handleAudioError('播放失败'); }", null);
                    });

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener afterwards.
                    return true;
                });

                // 设置准备完成监听器
                mediaPlayer.setOnPreparedListener(mp -> {
                    Log.d("WebAppInterface", "音频准备完成，开始播放");
                    isAudioPlaying = true;
                    mp.start();

                    // 通知H5开始播放
                    mActivity.runOnUiThread(() -> {
                        mActivity.getWebView().evaluateJavascript(
                                "if(typeof handleAudioStart === 'function') { handleAudioStart(); }", null);
                    });
                });

                // 准备音频（异步）
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                Log.e("WebAppInterface", "播放音频失败", e);
                isAudioPlaying = false;
                releaseMediaPlayer();

                // 通知H5播放失败
                mActivity.runOnUiThread(() -> {
                    mActivity.getWebView().evaluateJavascript(
                            "if(typeof handleAudioError === 'function') { handleAudioError('" + e.getMessage() + "'); }", null);
                });
            }
        }).start();
    }

    /**
     * JS 接口：停止音频播放
     */
    @JavascriptInterface
    public void stopAudio() {
        // Stops on a worker thread and sends the page no callback.
        Log.d("WebAppInterface", "H5请求停止音频播放");

        // 异步停止音频
        new Thread(() -> {
            stopCurrentAudio();
        }).start();
    }

    /**
     * 停止当前播放的音频
     */
    private void stopCurrentAudio() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    Log.d("WebAppInterface", "停止当前音频播放");
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                Log.w("WebAppInterface", "停止音频播放时出错", e);
            }

            isAudioPlaying = false;
            releaseMediaPlayer();
        }
    }

    /**
     * 释放MediaPlayer资源
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                Log.d("WebAppInterface", "MediaPlayer资源已释放");
            } catch (Exception e) {
                Log.w("WebAppInterface", "释放MediaPlayer时出错", e);
            }
            mediaPlayer = null;
        }
    }

    /**
     * JS 接口：获取导航栏信息
     *
     * @return JSON格式的导航栏信息字符串
     */
    @JavascriptInterface
    public String getNavigationBarInfo() {
        // Creates a new detector on each call and returns its JSON. On failure it returns an error
        // object whose navigationType is unknown.
        Log.d("WebAppInterface", "H5请求获取导航栏信息");

        try {
            // 使用NavigationBarDetector获取导航栏信息
            NavigationBarDetector detector = new NavigationBarDetector(mActivity);
            String navigationInfo = detector.getNavigationBarInfo();

            Log.d("WebAppInterface", "导航栏信息获取成功: " + navigationInfo);
            return navigationInfo;

        } catch (Exception e) {
            Log.e("WebAppInterface", "获取导航栏信息失败", e);
            // 返回简单的错误信息
            return "{\"error\":\"获取导航栏信息失败\",\"navigationType\":\"unknown\"}";
        }
    }

    /**
     * JS 接口：获取极光推送 RegistrationID
     * 供H5页面调用，通过RegistrationID可以向设备主动推送消息
     *
     * @return RegistrationID字符串，如果获取失败则返回空字符串
     */
    @JavascriptInterface
    public String getJPushRegistrationID() {
        // Returns an empty string when push is not initialized, when the id is null or empty, or
        // when an exception occurs, so the page cannot tell these cases apart from the value.
        try {
            // 检查极光推送是否已初始化
            if (!mActivity.isJPushInitialized()) {
                Log.w("WebAppInterface", "极光推送尚未初始化，无法获取RegistrationID（用户尚未同意隐私政策）");
                return "";
            }

            // 获取极光推送的RegistrationID
            String registrationID = cn.jpush.android.api.JPushInterface.getRegistrationID(mActivity);

            Log.d("WebAppInterface", "获取JPush RegistrationID: " + registrationID);

            if (registrationID != null && !registrationID.isEmpty()) {
                return registrationID;
            } else {
                Log.w("WebAppInterface", "RegistrationID为空，可能JPush还未完成注册");
                return "";
            }
        } catch (Exception e) {
            Log.e("WebAppInterface", "获取JPush RegistrationID失败", e);
            return "";
        }
    }

    /**
     * JS 接口：获取极光推送 RegistrationID（异步回调版本，带重试机制）
     * 通过JavaScript回调返回RegistrationID，同时启动重试机制确保获取到有效的ID
     *
     * @param callbackFunction JavaScript回调函数名称
     */
    @JavascriptInterface
    public void getJPushRegistrationIDWithRetry(String callbackFunction) {
        // Answers through the named page callback with an object holding success, registrationId
        // and message. It tries once immediately and otherwise starts up to five delayed retries.
        try {
            // 检查极光推送是否已初始化
            if (!mActivity.isJPushInitialized()) {
                Log.w("WebAppInterface", "极光推送尚未初始化，无法获取RegistrationID（用户尚未同意隐私政策）");
                // 立即返回错误
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"registrationId\":\"\",\"message\":\"推送服务未初始化\"}");
                return;
            }

            // 立即尝试获取一次
            String registrationID = cn.jpush.android.api.JPushInterface.getRegistrationID(mActivity);

            if (registrationID != null && !registrationID.isEmpty()) {
                // 获取成功，立即返回
                Log.d("WebAppInterface", "✅ 立即获取到 JPush RegistrationID: " + registrationID);
                callJavaScriptCallback(callbackFunction,
                    "{\"success\":true,\"registrationId\":\"" + registrationID + "\",\"message\":\"获取成功\"}");
            } else {
                // 获取失败，启动重试机制
                Log.d("WebAppInterface", "⏳ RegistrationID暂时为空，启动重试机制...");
                // With attempt 0 and max 5 there are five further reads one second apart, the last
                // about five seconds from now, and the failure callback follows the fifth empty
                // read.
                retryGetRegistrationID(callbackFunction, 0, 5); // 最多重试5次
            }

        } catch (Exception e) {
            Log.e("WebAppInterface", "获取JPush RegistrationID失败", e);
            callJavaScriptCallback(callbackFunction,
                "{\"success\":false,\"registrationId\":\"\",\"message\":\"获取失败: " + e.getMessage() + "\"}");
        }
    }

    /**
     * 重试获取RegistrationID
     * @param callbackFunction JavaScript回调函数名
     * @param attempt 当前尝试次数
     * @param maxAttempts 最大尝试次数
     */
    private void retryGetRegistrationID(String callbackFunction, int attempt, int maxAttempts) {
        // Each attempt is posted to the main looper 1000 ms ahead and, if it finds no id,
        // schedules the next attempt itself. Trace with max 5: attempt 3 sees 3 < 4 and schedules
        // attempt 4; attempt 4 sees 4 < 4 as false and reports failure. Success messages report
        // attempt + 1 as the retry count.
        new Handler(mActivity.getMainLooper()).postDelayed(() -> {
            try {
                String registrationID = cn.jpush.android.api.JPushInterface.getRegistrationID(mActivity);

                if (registrationID != null && !registrationID.isEmpty()) {
                    // 获取成功
                    Log.d("WebAppInterface", "✅ 重试第 " + (attempt + 1) + " 次成功获取到 RegistrationID: " + registrationID);
                    callJavaScriptCallback(callbackFunction,
                        "{\"success\":true,\"registrationId\":\"" + registrationID + "\",\"message\":\"获取成功（重试 " + (attempt + 1) + " 次）\"}");
                } else if (attempt < maxAttempts - 1) {
                    // 继续重试
                    Log.d("WebAppInterface", "⏳ 重试第 " + (attempt + 1) + " 次失败，继续重试...");
                    retryGetRegistrationID(callbackFunction, attempt + 1, maxAttempts);
                } else {
                    // 达到最大重试次数
                    Log.w("WebAppInterface", "❌ 已达到最大重试次数(" + maxAttempts + ")，仍无法获取 RegistrationID");
                    callJavaScriptCallback(callbackFunction,
                        "{\"success\":false,\"registrationId\":\"\",\"message\":\"获取失败，请稍后重试\"}");
                }
            } catch (Exception e) {
                Log.e("WebAppInterface", "重试获取 RegistrationID 时发生异常", e);
                callJavaScriptCallback(callbackFunction,
                    "{\"success\":false,\"registrationId\":\"\",\"message\":\"获取失败: " + e.getMessage() + "\"}");
            }
        }, 1000); // 每次延迟1秒
    }

    /**
     * JS 接口：设置极光推送别名
     * 用于将设备与用户账号关联，方便精准推送
     *
     * @param alias 用户标识（如用户ID）
     * @param callbackFunction JavaScript回调函数名称
     */
    @JavascriptInterface
    public void setJPushAlias(String alias, String callbackFunction) {
        // success true only means the alias request was handed to the SDK with sequence number 0;
        // the SDK's final result is not relayed to the page here. A null or empty alias is
        // rejected before the call.
        try {
            // 检查极光推送是否已初始化
            if (!mActivity.isJPushInitialized()) {
                Log.w("WebAppInterface", "极光推送尚未初始化，无法设置别名（用户尚未同意隐私政策）");
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"推送服务未初始化\"}");
                return;
            }

            Log.d("WebAppInterface", "设置JPush别名: " + alias);

            if (alias == null || alias.isEmpty()) {
                Log.w("WebAppInterface", "别名为空，无法设置");
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"别名不能为空\"}");
                return;
            }

            // 使用极光推送SDK设置别名
            cn.jpush.android.api.JPushInterface.setAlias(mActivity, 0, alias);

            callJavaScriptCallback(callbackFunction, "{\"success\":true,\"message\":\"别名设置中\"}");
            Log.d("WebAppInterface", "JPush别名设置请求已发送");

        } catch (Exception e) {
            Log.e("WebAppInterface", "设置JPush别名失败", e);
            callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"设置失败\"}");
        }
    }

    /**
     * JS 接口：删除极光推送别名
     *
     * @param callbackFunction JavaScript回调函数名称
     */
    @JavascriptInterface
    public void deleteJPushAlias(String callbackFunction) {
        // As with setting an alias, the success callback only confirms that the delete request was
        // dispatched with sequence 0.
        try {
            // 检查极光推送是否已初始化
            if (!mActivity.isJPushInitialized()) {
                Log.w("WebAppInterface", "极光推送尚未初始化，无法删除别名（用户尚未同意隐私政策）");
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"推送服务未初始化\"}");
                return;
            }

            Log.d("WebAppInterface", "删除JPush别名");

            // 使用极光推送SDK删除别名
            cn.jpush.android.api.JPushInterface.deleteAlias(mActivity, 0);

            callJavaScriptCallback(callbackFunction, "{\"success\":true,\"message\":\"别名删除中\"}");
            Log.d("WebAppInterface", "JPush别名删除请求已发送");

        } catch (Exception e) {
            Log.e("WebAppInterface", "删除JPush别名失败", e);
            callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"删除失败\"}");
        }
    }

    /**
     * JS 接口：设置极光推送标签
     * 用于分组推送，如：VIP用户、活跃用户等
     *
     * @param tags 标签列表（逗号分隔的字符串，如 "vip,active,premium"）
     * @param callbackFunction JavaScript回调函数名称
     */
    @JavascriptInterface
    public void setJPushTags(String tags, String callbackFunction) {
        // Splits on commas, trims each part, drops empty parts and removes duplicates. For
        // example, " vip, active,,vip " becomes {vip, active}. Input made only of commas passes
        // the emptiness check and sends an empty set.
        try {
            // 检查极光推送是否已初始化
            if (!mActivity.isJPushInitialized()) {
                Log.w("WebAppInterface", "极光推送尚未初始化，无法设置标签（用户尚未同意隐私政策）");
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"推送服务未初始化\"}");
                return;
            }

            Log.d("WebAppInterface", "设置JPush标签: " + tags);

            if (tags == null || tags.isEmpty()) {
                Log.w("WebAppInterface", "标签为空，无法设置");
                callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"标签不能为空\"}");
                return;
            }

            // 将逗号分隔的字符串转换为Set
            String[] tagArray = tags.split(",");
            Set<String> tagSet = new HashSet<>();
            for (String tag : tagArray) {
                String trimmedTag = tag.trim();
                if (!trimmedTag.isEmpty()) {
                    tagSet.add(trimmedTag);
                }
            }

            // 使用极光推送SDK设置标签
            cn.jpush.android.api.JPushInterface.setTags(mActivity, 0, tagSet);

            callJavaScriptCallback(callbackFunction, "{\"success\":true,\"message\":\"标签设置中\"}");
            Log.d("WebAppInterface", "JPush标签设置请求已发送");

        } catch (Exception e) {
            Log.e("WebAppInterface", "设置JPush标签失败", e);
            callJavaScriptCallback(callbackFunction, "{\"success\":false,\"message\":\"设置失败\"}");
        }
    }

    /**
     * 辅助方法：调用JavaScript回调函数
     */
    private void callJavaScriptCallback(String callbackFunction, String jsonData) {
        if (callbackFunction == null || callbackFunction.isEmpty()) {
            return;
        }

        mActivity.runOnUiThread(() -> {
            try {
                String jsCode = callbackFunction + "(" + jsonData + ")";
                mActivity.getWebView().evaluateJavascript(jsCode, null);
            } catch (Exception e) {
                Log.e("WebAppInterface", "调用JS回调失败", e);
            }
        });
    }

    /**
     * 获取音频播放状态
     */
    @JavascriptInterface
    public boolean isAudioPlaying() {
        return isAudioPlaying;
    }

    // 更新邀请码
    public void updateInviteCode(String newInviteCode) {
        this.inviteCode = newInviteCode;
    }

}
