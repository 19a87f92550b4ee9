/*
 * Configures the app's WebView and ties it to the Breeze H5 framework, the no-network controller
 * and the activity's system bars. initWebView applies the settings and wraps Breeze's own
 * WebViewClient so that local-file requests are served first and everything else is forwarded. It
 * then initializes Breeze with a config built for the current environment and loads the entry
 * page. The activity forwards lifecycle calls that pause or resume timers, may reload baseUrl
 * after a long background stay, and reapply the status bar style. The chosen environment is
 * persisted in shared preferences so a switchEnv call survives restarts.
 */
package com.lorneto.qingcos.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.breeze.h5.BreezeH5Manager;
import com.breeze.h5.H5Config;
import com.lorneto.qingcos.LocalFileManager;
import com.lorneto.qingcos.LocalFilePathHandler;
import com.lorneto.qingcos.MainActivity;
import com.lorneto.qingcos.network.NoNetworkController;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class WebViewController {
    /**
     * This key in the h5_pref preferences file holds Env.name(). switchEnv writes it and
     * resolveDefaultEnv reads it.
     */
    private static final String PREF_ENV = "pref_env_key";
    
    private final MainActivity activity;
    /**
     * The supplier is queried on each use instead of holding a WebView, and the lifecycle methods
     * skip their work when it returns null.
     */
    private final Supplier<WebView> webViewSupplier;
    private final NoNetworkController noNetworkController;
    /**
     * This is the reload target after a long background stay, and also one of the authorities that
     * isAppUrl accepts.
     */
    private final String baseUrl;
    
    /**
     * Set in the constructor from saved preferences and replaced by switchEnv; initBreezeH5 builds
     * its config from it.
     */
    private Env currentEnv;
    private LocalFilePathHandler localFilePathHandler;
    
    /**
     * 需要使用透明状态栏模式的URL列表
     */
    private static final String[] TRANSPARENT_STATUS_BAR_URLS = {
        "http://192.168.3.198:10086/",
        "https://dev-h5.qc.app.example/",
        "https://pre-h5.app.example/",
        "https://h5.qc.app.example/",
        "https://qyz.app.example/",
        "https://appassets.androidplatform.net"
    };

    public WebViewController(MainActivity activity, Supplier<WebView> webViewSupplier, 
                           NoNetworkController noNetworkController, String baseUrl) {
        this.activity = activity;
        this.webViewSupplier = webViewSupplier;
        this.noNetworkController = noNetworkController;
        this.baseUrl = baseUrl;
        // This runs after activity is assigned because resolveDefaultEnv reads preferences through
        // the activity.
        this.currentEnv = resolveDefaultEnv();
        
        // 创建本地文件管理器实例
        LocalFileManager localFileManager = new LocalFileManager(activity.getApplicationContext());
        // Serves the /localfile/ requests that the client in initWebView intercepts.
        this.localFilePathHandler = new LocalFilePathHandler(localFileManager);
    }

    /**
     * 初始化WebView
     */
    public void initWebView(WebView webView) {
        // LOAD_NO_CACHE together with clearCache(true) discards the HTTP cache on every init,
        // while DOM storage is left in place.
        WebSettings webSettings = webView.getSettings();
        // 不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 清除之前的缓存
        webView.clearCache(true);
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 启用DOM存储，支持localStorage
        webSettings.setDomStorageEnabled(true);
        // 启用数据库存储
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // 允许混合内容（HTTP和HTTPS混合）
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        
        // 添加本地文件访问配置
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        // 设置文本缩放为100%，忽略系统字体大小设置
        webSettings.setTextZoom(100);
        
        // 设置User-Agent标识应用身份
        String userAgent = webSettings.getUserAgentString();
        // The default string is read first and then extended, so calling initWebView twice on the
        // same WebView would append the token twice.
        webSettings.setUserAgentString(userAgent + " QingcosApp/1.0");
        
        // 设置WebView渲染进程优先级
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The true flag waives the bound priority while the WebView is not visible, so the
            // renderer can drop to a lower priority when hidden.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            android.util.Log.d("WebView", "已设置 WebView 渲染进程优先级为 RENDERER_PRIORITY_BOUND");
        }
        
        android.util.Log.d("WebView", "WebView缓存已清除，localStorage保留");
        
        // 获取Breeze原有的WebViewClient
        final WebViewClient pluginClient = BreezeH5Manager.INSTANCE.getWebViewClient();

        // Every callback not handled locally is forwarded to pluginClient, so Breeze keeps its own
        // request interception, navigation and error handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // 优先本地拦截伪URL：https://appassets.androidplatform.net/localfile/...
                Uri uri = request.getUrl();
                String url = uri.toString();
                
                // 检查是否是本地文件请求（只认本应用的 appassets 域名）
                if (url != null && url.contains("/localfile/")) {
                    String path = uri.getPath();
                    if (path != null && path.startsWith("/localfile/") && "appassets.androidplatform.net".equals(uri.getHost())) {
                        // 手动处理本地文件请求
                        WebResourceResponse resp = localFilePathHandler.handle(path);
                        // A null from the handler falls through to Breeze rather than returning an
                        // empty response.
                        if (resp != null) return resp;
                    }
                }
                // 其余走 Breeze 原有逻辑
                return pluginClient.shouldInterceptRequest(view, request);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads share handleUrl, so the older and newer callback forms route
                // navigation the same way.
                return handleUrl(view, request.getUrl().toString());
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are not handled here, and both error overloads go straight to Breeze.
                pluginClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                pluginClient.onReceivedError(view, request, error);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The no-network controller is told of every page start and finish, after the
                // default behaviour has run.
                noNetworkController.onPageStarted(url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                noNetworkController.onPageFinished(url);
                
                // 根据URL设置状态栏样式
                if (shouldUseTransparentStatusBar(url)) {
                    // The style is chosen for each finished page, so moving from a listed page to
                    // an unlisted one switches back to the normal bar.
                    setStatusBarTransparent();
                    android.util.Log.d("MainActivity", "页面加载完成，URL支持透明状态栏: " + url);
                } else {
                    setStatusBarNormal();
                    android.util.Log.d("MainActivity", "页面加载完成，URL使用普通状态栏: " + url);
                }
            }

            /**
             * 处理URL跳转
             */
            private boolean handleUrl(WebView view, String url) {
                // Anything starting with http, which also covers https, goes to Breeze, and other
                // schemes fall through to an Intent.
                if (url.startsWith("http") || url.startsWith("https")) {
                    // 普通网页链接，使用Breeze插件内部处理
                    return pluginClient.shouldOverrideUrlLoading(view, url);
                }
                
                // 处理其他特殊URL协议（如tel:, mailto:等）
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Non-http schemes such as tel:123 are handed to an external app via
                    // ACTION_VIEW.
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Toast.makeText(activity, "无法处理该链接", Toast.LENGTH_SHORT).show();
                    // This returns true even on failure, so the WebView never tries to load the
                    // scheme itself and the user sees a toast instead.
                    return true;
                }
            }
        });
        
        // 设置WebChromeClient用于接收H5的console.log
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                // 打印H5的console.log消息到Android终端
                android.util.Log.d("H5_Console", consoleMessage.message());
                // Returning true marks the message as handled, so WebView's default console output
                // is suppressed and only this log line appears.
                return true;
            }
        });

        // Breeze is initialized after both clients are set, so its entry page loads through the
        // interceptors above.
        initBreezeH5(webView);
    }
    
    /**
     * 应用进入前台时调用
     */
    public void onStart() {
        // 恢复WebView计时器
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            try {
                // resumeTimers and pauseTimers act on all WebViews in the process, not only this
                // one.
                webView.resumeTimers();
                android.util.Log.d("WebView", "已恢复 WebView 计时器");
            } catch (Exception e) {
                android.util.Log.e("WebView", "恢复 WebView 计时器失败", e);
            }
        }
    }
    
    /**
     * 应用进入后台时调用
     */
    public void onStop() {
        // 暂停WebView计时器，减少后台内存占用
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            try {
                // Timers stay paused until onStart calls resumeTimers.
                webView.pauseTimers();
                android.util.Log.d("WebView", "已暂停 WebView 计时器，减少后台内存占用");
            } catch (Exception e) {
                android.util.Log.e("WebView", "暂停 WebView 计时器失败", e);
            }
        }
    }
    
    /**
     * WebView暂停时调用
     */
    public void onPause() {
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            try {
                // Unlike pauseTimers, onPause affects only this WebView.
                webView.onPause();
                android.util.Log.d("WebView", "已暂停 WebView 工作");
            } catch (Exception e) {
                android.util.Log.e("WebView", "暂停 WebView 失败", e);
            }
        }
    }
    
    /**
     * WebView恢复时调用
     */
    public void onResume(boolean fromBackground, boolean fromNotification, long backgroundStartTime, 
                        long backgroundReloadThreshold, Runnable triggerHotStartNotification) {
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            try {
                webView.onResume();
                android.util.Log.d("WebView", "已恢复 WebView 工作");
            } catch (Exception e) {
                android.util.Log.e("WebView", "恢复 WebView 失败", e);
            }
            
            // Breeze is told about the resume even if webView.onResume threw above.
            BreezeH5Manager.INSTANCE.onHostResume();
            
            // 应用在后台时间过长检测
            if (fromBackground && backgroundStartTime > 0) {
                // A backgroundStartTime of 0 or less means no start was recorded, and the check is
                // skipped. For example, with a threshold of 300000 ms, 400000 ms elapsed reloads
                // the page while 200000 ms does not.
                long backgroundTime = System.currentTimeMillis() - backgroundStartTime;
                android.util.Log.d("AppLifecycle", "应用在后台时长: " + (backgroundTime / 1000) + " 秒");
                
                if (backgroundTime >= backgroundReloadThreshold) {
                    android.util.Log.d("AppLifecycle", "应用在后台超过阈值，重新加载WebView");
                    // This loads baseUrl directly rather than the Breeze entry.
                    reloadWebViewAfterLongBackground();
                }
            }
            // 每次onResume都清除WebView缓存
            webView.clearCache(true);
            android.util.Log.d("WebView", "onResume中清除了WebView缓存");
            // 只有真正的热启动（从后台恢复且不是通知点击）才通知H5
            if (fromBackground && !fromNotification) {
                // 真正的热启动：从后台恢复，且不是通知点击
                triggerHotStartNotification.run();
            } else if (fromNotification) {
                // 从通知点击进入，跳过热启动通知，避免重复
                android.util.Log.d("JPush", "onResume: 从通知点击进入，跳过热启动通知，避免重复");
            }
            
            // 每次onResume都重新应用状态栏设置，确保状态栏样式正确
            String currentUrl = webView.getUrl();
            // getUrl can return null before any page has loaded, and shouldUseTransparentStatusBar
            // treats null as the normal bar.
            if (shouldUseTransparentStatusBar(currentUrl)) {
                setStatusBarTransparent();
                android.util.Log.d("MainActivity", "onResume中设置透明状态栏: " + currentUrl);
            } else {
                setStatusBarNormal();
                android.util.Log.d("MainActivity", "onResume中设置普通状态栏: " + currentUrl);
            }
        }
    }
    
    /**
     * 通知WebView应用热启动
     */
    public void notifyWebViewHotStart() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one. The webView captured now is used 500 ms later.
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            android.util.Log.d("AppLifecycle", "通知WebView应用热启动");
            // 延迟500ms后通知H5
            new Handler().postDelayed(() -> {
                try {
                    // The script checks for a global handleAppHotStart first, so pages without
                    // that function only log a message, and the callback just logs the returned
                    // value.
                    webView.evaluateJavascript(
                        "if (typeof handleAppHotStart === 'function') { " +
                        "handleAppHotStart(); " +
                        "console.log('Android通知：应用热启动'); " +
                        "} else { " +
                        "console.log('Android通知：应用热启动，但H5未定义handleAppHotStart方法'); " +
                        "}",
                        result -> android.util.Log.d("AppLifecycle", "热启动通知已发送到WebView，结果: " + result)
                    );
                } catch (Exception e) {
                    android.util.Log.e("AppLifecycle", "发送热启动通知到WebView失败", e);
                }
            }, 500);
        }
    }
    
    /**
     * 根据URL更新状态栏样式
     * @param url 当前URL
     */
    public void updateStatusBarForUrl(String url) {
        // 根据URL设置状态栏样式
        if (shouldUseTransparentStatusBar(url)) {
            // Applies the same rule as onPageFinished, but to a URL the caller supplies rather
            // than the page that was loaded.
            setStatusBarTransparent();
            android.util.Log.d("MainActivity", "WebAppInterface请求设置透明状态栏: " + url);
        } else {
            setStatusBarNormal();
            android.util.Log.d("MainActivity", "WebAppInterface请求设置普通状态栏: " + url);
        }
    }

    /**
     * 初始化Breeze H5框架
     */
    public void initBreezeH5(WebView web) {
        // The config comes from currentEnv, so only a later switchEnv call changes it.
        H5Config config = buildEnvConfig(currentEnv);
        BreezeH5Manager.INSTANCE.initialize(
            activity.getApplicationContext(),
            config,
            (code, msg) -> {
                // 更新完成后提示H5升级
                activity.runOnUiThread(() -> {
                    try {
                        // After a completed update this only asks the page to show its reminder,
                        // and loading the new entry is left to loadEntry, as called by
                        // confirmUpdate.
                        showUpgradeReminder(web);
                    } catch (Exception e) {
                        android.util.Log.e("H5Update", "更新后加载新版本失败", e);
                    }
                });
                return true;
            },
            (code, msg) -> {
                // Any initialization error is treated as a network failure: the flag is set first,
                // then the no-network page is shown.
                noNetworkController.markNetworkError();
                noNetworkController.showNoNetworkPage();
            }
        );
        // The entry loads at once, without waiting for the update callback above.
        BreezeH5Manager.INSTANCE.loadEntry(web);
    }

    public void switchEnv(Env env) {
        // The in-memory env changes before the save, so a failed preference write still switches
        // this session, but the next launch resolves from whatever was stored before.
        this.currentEnv = env;
        try {
            activity.getSharedPreferences("h5_pref", Context.MODE_PRIVATE)
                    .edit().putString(PREF_ENV, env.name()).apply();
        } catch (Exception e) { android.util.Log.w("Env", "save env failed", e); }
        H5Config config = buildEnvConfig(env);
        // Unlike initBreezeH5, the update callback here reloads the entry page directly instead of
        // showing a reminder, and it fetches the WebView again on the UI thread.
        BreezeH5Manager.INSTANCE.switchConfig(config,
                (code, msg) -> {
                    // 更新完成后重新加载入口
                    activity.runOnUiThread(() -> {
                        try {
                            WebView currentWebView = webViewSupplier.get();
                            if (currentWebView != null) {
                                BreezeH5Manager.INSTANCE.loadEntry(currentWebView);
                            }
                        } catch (Exception e) {
                            android.util.Log.e("H5Update", "更新后加载新版本失败", e);
                        }
                    });
                    return true;
                },
                (code, msg) -> {
                    noNetworkController.markNetworkError();
                    noNetworkController.showNoNetworkPage();
                }
        );
        WebView web = webViewSupplier.get();
        // The entry is loaded once right away and, if an update completes, loaded again from the
        // callback.
        if (web != null) BreezeH5Manager.INSTANCE.loadEntry(web);
    }

    public void confirmUpdate() {
        BreezeH5Manager.INSTANCE.loadEntry(webViewSupplier.get());
    }


    private void reloadWebViewAfterLongBackground() {
        WebView webView = webViewSupplier.get();
        if (webView == null) { android.util.Log.w("AppLifecycle", "WebView为空，无法重新加载"); return; }

        android.util.Log.d("AppLifecycle", "应用在后台超过阈值，从BASE_URL重新加载");
        // This uses the baseUrl given to the constructor, not the env-specific baseHttpUrl from
        // buildEnvConfig.
        webView.loadUrl(baseUrl);
    }


    /**
     * Constants are stored by name(), so renaming one makes a saved value unparseable and
     * resolveDefaultEnv falls back to the default.
     */
    public enum Env { DEV, PRE, PROD }

    private Env resolveDefaultEnv() {
        try {
            String saved = activity.getSharedPreferences("h5_pref", Context.MODE_PRIVATE)
                    .getString(PREF_ENV, null);
            // valueOf throws for an unknown name such as STAGE, and the empty catch then falls
            // through to the default below.
            if (saved != null) return Env.valueOf(saved);
        } catch (Exception ignored) {}
        
        // When no valid saved value exists, this literal makes the default PROD.
        String buildEnv = "PROD";
        
        try { return Env.valueOf(buildEnv); } catch (Exception e) { android.util.Log.w("Env", "Unknown BuildConfig.H5_ENV=" + buildEnv + ", fallback to DEV"); return Env.DEV; }
    }

    private H5Config buildEnvConfig(Env env) {
        // For example, PROD gives qingcos-h5-prod, and the same string is passed twice to
        // H5Config.
        final String appId = "qingcos-h5-" + env.name().toLowerCase();
        final String metaJson;
        final String baseHttpUrl;
        final String[] trustedEntryHosts;
        // Each env sets its own metadata URL, base URL and trusted entry hosts. PRE also trusts
        // the PROD hosts, DEV trusts only its own, and any unmatched value takes the DEV branch.
        switch (env) {
            case PROD:
                metaJson = "https://res.app.example/h5/patch/prod";
                baseHttpUrl = "https://h5.qc.app.example/";
                trustedEntryHosts = new String[]{"h5.qc.app.example", "qyz.app.example"};
                break;
            case PRE:
                metaJson = "https://res.app.example/h5/patch/pre";
                baseHttpUrl = "https://pre-h5.app.example/";
                trustedEntryHosts = new String[]{"pre-h5.app.example", "h5.qc.app.example", "qyz.app.example"};
                break;
            case DEV:
            default:
                metaJson = "https://res.app.example/h5/patch/dev";
                baseHttpUrl = "https://dev-h5.qc.app.example/";
                trustedEntryHosts = new String[]{"dev-h5.qc.app.example"};
                break;
        }
        // The ignore list and every argument after the host list are the same for all envs; only
        // the app id, metadata URL, base URL and hosts vary.
        List<String> ignoreList = Arrays.asList("#/pages/payStatus");
        return new H5Config(
                appId,
                metaJson,
                baseHttpUrl,
                Arrays.asList(trustedEntryHosts),
                ignoreList,
                appId,
                "dist.zip",
                "lastversion",
                "v%d/manifest.json",
                2,
                10_000L,
                60_000L,
                5 * 60_000L,
                2.0,
                true,
                3,
                true
        );
    }

    /**
     * 是否是本应用自己的 H5 站点（与上面列表或 baseUrl 同一主机和端口）
     * 只有这些站点在带 AndroidInterface 的 WebView 中加载
     */
    public boolean isAppUrl(String url) {
        String authority = Uri.parse(url).getAuthority();
        for (String appUrl : TRANSPARENT_STATUS_BAR_URLS) {
            if (Uri.parse(appUrl).getAuthority().equals(authority)) {
                return true;
            }
        }
        // Falls back to the authority of baseUrl when no list entry matches.
        return Uri.parse(baseUrl).getAuthority().equals(authority);
    }

    /**
     * 判断URL是否需要使用透明状态栏模式
     * @param url 要检查的URL
     * @return true表示需要透明状态栏，false表示使用普通状态栏
     */
    private boolean shouldUseTransparentStatusBar(String url) {
        if (url == null) {
            return false;
        }
        
        // 检查URL是否在需要透明状态栏的列表中
        for (String transparentUrl : TRANSPARENT_STATUS_BAR_URLS) {
            if (url.startsWith(transparentUrl)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 设置普通状态栏模式（白天模式）
     */
    private void setStatusBarNormal() {
        // 设置状态栏颜色为透明
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Without the LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION flags, content stays below the
        // bars. setSystemUiVisibility replaces every flag, so this drops the ones set by
        // setStatusBarTransparent.
        activity.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        
        // 设置状态栏样式为普通模式（文字为深色）
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }
    
    /**
     * 设置透明状态栏模式（需要特殊页面使用）
     */
    private void setStatusBarTransparent() {
        // 设置状态栏颜色为透明
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Both modes set the same transparent colors, and only the layout flags differ, which let
        // page content draw under both bars here.
        activity.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        
        // 内容延伸到状态栏和导航栏下方，状态栏文字为深色
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    /**
     * 显示升级提醒弹窗（通过JavaScript调用H5方法）
     * @param webView WebView实例
     */
    public void showUpgradeReminder(WebView webView) {
        // Does nothing for null. Otherwise it calls a global handleUpgradeReminder only if the
        // page defines one, with no result callback.
        if (webView == null) {
            return;
        }
        
        // 通过JavaScript调用H5的升级提醒方法
        webView.evaluateJavascript(
            "if (typeof handleUpgradeReminder === 'function') { " +
            "handleUpgradeReminder(); " +
            "}",
            null
        );
    }
    
    /**
     * 获取当前环境
     * @return 当前环境
     */
    public Env getCurrentEnv() {
        // Reflects the last switchEnv call, or the value resolved at construction.
        return currentEnv;
    }
}
