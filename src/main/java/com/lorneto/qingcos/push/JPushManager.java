/*
 * Connects the JPush SDK to one activity and passes push payloads into a WebView page. Both
 * initIfNeeded and restoreIfNeeded lead to initCore, which checks notification permission, starts
 * the SDK, and registers a broadcast receiver. initCore then sets the in-memory flag, saves it to
 * shared preferences, and starts polling for the registration ID. Payloads arrive either by
 * broadcast or in the launching intent, and both paths end in sendPushDataToH5.
 * handlePushDataFromIntent and clearNotificationBadge do nothing until initialization has run, and
 * onDestroy unregisters the receiver.
 */
package com.lorneto.qingcos.push;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.lorneto.qingcos.MainActivity;
import com.lorneto.qingcos.utils.BadgeHelper;

import java.util.function.Supplier;

/**
 * 极光推送管理类
 *
 * 负责处理极光推送相关的所有功能包括：
 * - 通知权限检查和请求
 * - 极光推送初始化
 * - 通知接收和处理
 * - 与H5页面的数据交互
 */
public class JPushManager {

    /**
     * Request code passed with the POST_NOTIFICATIONS request, so the permission result reaches
     * the activity tagged with this value.
     */
    public static final int REQUEST_PERMISSION_POST_NOTIFICATIONS = 4;
    /**
     * Starts false for every new instance, so a recreated activity's manager runs initialization
     * again; the saved copy under "jpush_initialized" survives restarts.
     */
    private boolean isJPushInitialized = false;
    private BroadcastReceiver jpushMessageReceiver;
    private final MainActivity activity;
    /**
     * A supplier rather than a WebView, so the view current at send time is fetched; it may yield
     * null, which sendPushDataToH5 handles by logging a warning.
     */
    private final Supplier<WebView> webViewSupplier;

    public JPushManager(MainActivity activity, Supplier<WebView> webViewSupplier) {
        this.activity = activity;
        this.webViewSupplier = webViewSupplier;
    }

    /**
     * 初始化极光推送（在用户同意隐私政策后）
     */
    public synchronized void initIfNeeded() {
        // The method is synchronized and checks this flag first, so concurrent or repeated calls
        // run initCore at most once per instance.
        if (isJPushInitialized) {
            Log.d("JPush", "极光推送已经初始化过，跳过重复初始化");
            return;
        }

        Log.d("JPush", "🚀 用户已同意隐私政策，开始初始化极光推送");
        initCore();

        // Runs after initCore has set the flag, because handlePushDataFromIntent returns early
        // while the flag is false.
        handlePushDataFromIntent(activity.getIntent());
        Log.d("JPush", "✅ 极光推送初始化完成");
    }

    /**
     * 首次启动后自动恢复 JPush 初始化（如果之前已同意）
     */
    public void restoreIfNeeded() {
        // When the saved value is true and this instance is already initialized, neither branch
        // runs and nothing is logged. Unlike initIfNeeded, this path does not hand the launching
        // intent to handlePushDataFromIntent.
        boolean saved = loadJPushInitializedStatus();
        if (saved && !isJPushInitialized) {
            Log.d("JPush", "🔄 检测到之前用户已同意隐私政策，自动恢复 JPush 初始化");
            initCore();
        } else if (!saved) {
            Log.d("JPush", "⏸️ 用户尚未同意隐私政策，等待首次调用 getDeviceId()");
        }
    }

    /**
     * The flag is set and saved only after the SDK init and receiver registration calls return; if
     * one of them throws, the flag stays false.
     */
    private void initCore() {
        // 检查并请求通知权限
        checkAndRequestNotificationPermission();

        // 设置debug模式
        JPushInterface.setDebugMode(false);

        // 初始化JPush SDK
        JPushInterface.init(activity);

        // 注册JPush消息接收器
        registerJPushMessageReceiver();
        Log.d("JPush", "✅ 已注册JPush消息广播接收器（用户同意后）");

        // 标记初始化完成
        isJPushInitialized = true;
        // 保存初始化状态，防止重启后丢失
        saveJPushInitializedStatus(true);

        // 延迟获取RegistrationID
        new Handler().postDelayed(() -> {
            // The first registration-ID lookup happens 2 s after init. new Handler() binds to the
            // calling thread's looper, so initCore must run on a thread that has one, such as the
            // main thread.
            getAndLogRegistrationID(0);
        }, 2000);
    }

    /**
     * 保存 JPush 初始化状态
     */
    private void saveJPushInitializedStatus(boolean initialized) {
        try {
            // apply() writes in the background. A failure here is only logged, so the in-memory
            // flag can be true while the saved value is not.
            activity.getSharedPreferences("QingcosPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("jpush_initialized", initialized)
                    .apply();
            Log.d("JPush", "✅ 已保存 JPush 初始化状态: " + initialized);
        } catch (Exception e) {
            Log.e("JPush", "保存 JPush 初始化状态失败", e);
        }
    }

    /**
     * 读取 JPush 初始化状态
     */
    private boolean loadJPushInitializedStatus() {
        try {
            // The default is false, so a fresh install, a missing key, or an exception all count
            // as not yet consented.
            boolean initialized = activity.getSharedPreferences("QingcosPrefs", Context.MODE_PRIVATE)
                    .getBoolean("jpush_initialized", false);
            Log.d("JPush", "📖 读取到 JPush 初始化状态: " + initialized);
            return initialized;
        } catch (Exception e) {
            Log.e("JPush", "读取 JPush 初始化状态失败", e);
            return false;
        }
    }

    /**
     * 获取并记录极光推送的RegistrationID（包含重试机制）
     */
    private void getAndLogRegistrationID(int retryCount) {
        String registrationID = JPushInterface.getRegistrationID(activity);
        if (registrationID != null && !registrationID.isEmpty()) {
            Log.d("JPush", "✅ RegistrationID 获取成功: " + registrationID);
            Log.d("JPush", "========================================");
            Log.d("JPush", "请将此 ID 发送给后端用于推送:");
            Log.d("JPush", registrationID);
            Log.d("JPush", "========================================");
        } else {
            Log.d("JPush", "⏳ RegistrationID 暂时为空，等待注册... (尝试 " + (retryCount + 1) + "/10)");
            // retryCount values 0 through 10 each get a lookup, so there are up to eleven checks 2
            // s apart. Counting from initCore, the first runs at 2 s and the last at 22 s; after
            // that an error is logged and polling stops.
            if (retryCount < 10) {
                new Handler().postDelayed(() -> {
                    getAndLogRegistrationID(retryCount + 1);
                }, 2000);
            } else {
                Log.e("JPush", "❌ 获取 RegistrationID 失败，请检查网络和配置");
            }
        }
    }

    /**
     * 检查并请求通知权限（适配Android 13+）
     */
    private void checkAndRequestNotificationPermission() {
        // On API 33 and above, a runtime permission request is made. Below that, there is no
        // runtime permission, so only the system notification switch is checked and a dialog may
        // follow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 动态权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("JPush", "Android 13+: 检测到通知权限未授予，准备请求权限");
                Log.d("JPush", "Android 13+: 开始请求通知权限");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_PERMISSION_POST_NOTIFICATIONS);
            } else {
                Log.d("JPush", "Android 13+: 通知权限已授予");
            }
        } else {
            // Android 12及以下直接检查系统通知开关
            Log.d("JPush", "Android 12及以下: 检查通知是否开启");
            checkNotificationEnabledForLowerVersion();
        }
    }

    /**
     * 检查Android 12及以下版本的通知是否开启
     */
    private void checkNotificationEnabledForLowerVersion() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

            if (!areNotificationsEnabled) {
                Log.w("JPush", "通知未开启，引导用户去设置中开启");

                // 延迟显示对话框
                new Handler(activity.getMainLooper()).postDelayed(() -> showNotificationSettingDialog(), 1000);
            } else {
                Log.d("JPush", "通知已开启");
            }
        } catch (Exception e) {
            Log.e("JPush", "检查通知状态失败", e);
        }
    }

    /**
     * 显示通知设置对话框
     */
    private void showNotificationSettingDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("开启通知");
            builder.setMessage("为了能及时收到重要消息提醒，请开启通知权限");

            builder.setPositiveButton("去设置", (dialog, which) -> {
                try {
                    Intent intent = new Intent();
                    // API 26 and above opens the app's notification settings page, selected by
                    // package extra. Older versions open the app details page, selected by a
                    // "package:" URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ 直接到通知设置页面
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    } else {
                        // Android 7.1及以下到应用详情页面
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                    }
                    // If no activity can handle the intent, the exception is caught and a short
                    // toast tells the user instead.
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("JPush", "打开通知设置页面失败", e);
                    Toast.makeText(activity, "无法打开设置页面", Toast.LENGTH_SHORT).show();
                }
            });

            builder.setNegativeButton("暂不开启", (dialog, which) -> {
                Log.d("JPush", "用户选择暂不开启通知");
                dialog.dismiss();
            });

            // Because the dialog is cancelable, back or an outside tap dismisses it without the
            // negative-button log.
            builder.setCancelable(true);
            builder.show();

            Log.d("JPush", "已显示通知设置引导对话框");
        } catch (Exception e) {
            Log.e("JPush", "显示通知设置对话框失败", e);
        }
    }

    /**
     * 注册JPush消息广播接收器
     */
    private void registerJPushMessageReceiver() {
        jpushMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a non-empty "pushData" string extra is forwarded; other broadcasts on this
                // action are ignored.
                String pushData = intent.getStringExtra("pushData");
                if (pushData != null && !pushData.isEmpty()) {
                    Log.d("JPush", "MainActivity收到推送消息: " + pushData);
                    sendPushDataToH5(pushData);
                }
            }
        };

        // The action string must match exactly what the sending side broadcasts. The receiver is
        // registered not exported, so other apps cannot deliver to it.
        IntentFilter filter = new IntentFilter("com.lorneto.qingcos.JPUSH_MESSAGE");

        // 注册为不导出的接收器（所有版本）
        ContextCompat.registerReceiver(activity, jpushMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Log.d("JPush", "已注册JPush消息广播接收器");
    }

    /**
     * 发送推送数据到H5页面
     */
    private void sendPushDataToH5(String pushData) {
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            // Backslashes are doubled first, so the backslashes added by the later replacements
            // are not doubled again. For example, {"a":"x'y"} becomes {\"a\":\"x\'y\"} inside the
            // single-quoted JS literal, which JavaScript reads back as {"a":"x'y"} before
            // JSON.parse.
            String escapedData = pushData.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");

            // The page must define a global handleJPushMessage. Invalid JSON is caught inside the
            // script and only logged to the browser console; Java never sees the error.
            String jsCode = "if (typeof handleJPushMessage === 'function') { " +
                    "try { " +
                    "handleJPushMessage(JSON.parse('" + escapedData + "')); " +
                    "console.log('Android推送数据已传递给H5'); " +
                    "} catch(e) { " +
                    "console.error('解析推送数据失败:', e); " +
                    "} " +
                    "} else { " +
                    "console.log('H5未定义handleJPushMessage方法'); " +
                    "}";

            // evaluateJavascript must be called on the WebView's thread. The callback only logs
            // the script's result.
            webView.evaluateJavascript(jsCode, result -> Log.d("JPush", "推送数据已发送到H5，结果: " + result));
        } else {
            Log.w("JPush", "WebView为空，无法发送推送数据");
        }
    }

    /**
     * 处理从Intent传过来的推送数据
     */
    public void handlePushDataFromIntent(Intent intent) {
        // The early return on a false flag also covers intents that arrive before consent. Those
        // payloads are dropped, not queued.
        if (!isJPushInitialized || intent == null) {
            Log.d("JPush", "handlePushDataFromIntent: 未初始化或 intent 为空，跳过");
            return;
        }

        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        String pushData = intent.getStringExtra("pushData");

        // Both the "fromNotification" extra and a non-empty payload are required. The payload is
        // sent 1 s later, on the calling thread's looper.
        if (fromNotification && pushData != null && !pushData.isEmpty()) {
            Log.d("JPush", "从通知栏点击进入，推送数据: " + pushData);

            // 延迟发送到H5页面
            new Handler().postDelayed(() -> {
                sendPushDataToH5(pushData);
            }, 1000);
        }
    }

    /**
     * 清除通知栏消息和角标数字
     */
    public void clearNotificationBadge() {
        if (!isJPushInitialized) {
            return;
        }
        try {
            // Notifications are cleared first, then the BadgeHelper badge, then JPush's badge
            // count set to 0. An exception in any step skips the steps after it.
            JPushInterface.clearAllNotifications(activity);
            Log.d("JPush", "已清除极光推送通知栏消息");

            // 重置系统角标数字
            BadgeHelper.clearAll(activity);

            JPushInterface.setBadgeNumber(activity, 0);
            Log.d("JPush", "已重置极光推送角标数为 0");

        } catch (Exception e) {
            Log.e("JPush", "清除通知角标失败", e);
        }
    }

    /**
     * 销毁时清理资源
     */
    public void onDestroy() {
        // The field is not reset after unregistering, so a second call unregisters again; the
        // resulting exception is caught and logged.
        if (jpushMessageReceiver != null) {
            try {
                activity.unregisterReceiver(jpushMessageReceiver);
                Log.d("JPush", "已注销JPush消息广播接收器");
            } catch (Exception e) {
                Log.e("JPush", "注销广播接收器失败", e);
            }
        }
    }

    /**
     * 获取初始化状态
     */
    public boolean isInitialized() {
        // Reports only this instance's in-memory flag, not the value saved in preferences.
        return isJPushInitialized;
    }
}
