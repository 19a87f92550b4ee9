/*
 * Drives an Android "no network" overlay that sits above a WebView and lets the user retry
 * loading. A page load runs onPageStarted, then optionally markNetworkError from the caller's
 * error callback, then onPageFinished. onPageFinished either fades the overlay out and reveals the
 * WebView, or keeps the overlay and shows a toast. retryLoadPage hides the WebView, switches the
 * retry button to a loading state and starts a reload, which re-enters that same hook sequence.
 * The hasNetworkError and isRetrying flags are shared across these calls, and init must run before
 * any show or hide call has a visible effect.
 */
package com.lorneto.qingcos.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorneto.qingcos.MainActivity;
import com.lorneto.qingcos.R;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * 无网络错误页:
 * - 页面初始化/显示/隐藏
 * - 刷新重试逻辑(retryLoadPage)及防重复点击/加载动画
 */
public class NoNetworkController {
    private final MainActivity activity;
    /**
     * Queried on every use rather than held, and each caller checks the result for null before
     * touching the WebView.
     */
    private final Supplier<WebView> webViewSupplier;
    private final String baseUrl;

    // 状态
    private LinearLayout noNetworkLayout;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this controller;
     * it only carries the delayed hide from onPageFinished, which onDestroy cancels.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared by onPageStarted and retryLoadPage and set only by markNetworkError, so an error
     * must be marked after the page starts and before it finishes to be seen by onPageFinished.
     */
    private boolean hasNetworkError = false;
    /**
     * Stays true from a retry until onPageFinished settles, making further retry calls in that
     * window return early.
     */
    private boolean isRetrying = false;

    public NoNetworkController(MainActivity activity,
                               Supplier<WebView> webViewSupplier,
                               String baseUrl) {
        this.activity = activity;
        this.webViewSupplier = webViewSupplier;
        this.baseUrl = baseUrl;
    }

    /** 初始化无网络页(从 assets 加载图片 + 绑定重试按钮) */
    public void init() {
        try {
            Log.d("NoNetwork", "开始初始化无网络提示页面");
            // If the layout is missing, noNetworkLayout stays null and every later show, hide and
            // loading method silently does nothing.
            noNetworkLayout = activity.findViewById(R.id.no_network_page);

            Log.d("NoNetwork", "findViewById结果 - noNetworkLayout是否为null: " + (noNetworkLayout == null));

            if (noNetworkLayout == null) {
                Log.e("NoNetwork", "❌ 无法找到无网络提示页面布局 R.id.no_network_page");
                return;
            }
            Log.d("NoNetwork", "✅ 成功找到无网络提示页面布局");

            // 加载 no_network.png
            ImageView noNetworkImage = noNetworkLayout.findViewById(R.id.no_network_image);
            if (noNetworkImage != null) {
                try {
                    InputStream ims = activity.getAssets().open("no_network.png");
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    noNetworkImage.setImageBitmap(bitmap);
                    ims.close();
                    Log.d("NoNetwork", "成功加载no_network.png图片");
                } catch (Exception e) {
                    // An image failure is only logged, so the retry button is still bound and the
                    // page is still hidden.
                    Log.e("NoNetwork", "加载no_network.png图片失败", e);
                }
            }

            // 重试按钮
            LinearLayout retryButton = noNetworkLayout.findViewById(R.id.retry_button);
            if (retryButton != null) {
                retryButton.setOnClickListener(v -> {
                    Log.d("NoNetwork", "用户点击刷新重试按钮");
                    // 点击后走重试逻辑
                    retryLoadPage();
                });
            }

            // The overlay starts hidden and is revealed only by showNoNetworkPage.
            noNetworkLayout.setVisibility(View.GONE);
            Log.d("NoNetwork", "无网络提示页面初始化完成");
        } catch (Exception e) {
            Log.e("NoNetwork", "初始化无网络提示页面失败", e);
        }
    }

    // ================= 页面生命周期钩子 =================

    public void onPageStarted(String url) {
        // 开始加载时重置错误标志，避免上一次错误状态残留
        hasNetworkError = false;
        Log.d("WebView", "页面开始加载: " + url + ", isRetrying=" + isRetrying);
    }

    public void onPageFinished(String url) {
        // Example: a retry that succeeds clears the error at page start, so this branch fades the
        // overlay after 800 ms plus a 150 ms fade, about 950 ms before the WebView shows.
        if (!hasNetworkError) {
            Log.d("WebView", "页面加载完成(无错误),将在800ms后隐藏无网络提示页面");

            // 恢复按钮状态
            hideRetryLoading();

            handler.postDelayed(() -> {
                hideNoNetworkPage();
                // isRetrying is cleared only after the delay, so retry taps during those 800 ms
                // are still ignored even though the button is already clickable again.
                isRetrying = false;
                Log.d("WebView", "延迟完成,隐藏无网络提示页面,显示WebView");
            }, 800);
        } else {
            // 页面加载完成但有错误，恢复按钮状态
            hideRetryLoading();
            // Clearing the flag here lets the user retry immediately, while the overlay stays on
            // screen.
            isRetrying = false;
            Log.d("WebView", "页面加载完成但有网络错误,保持显示无网络提示页面");
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "网络连接失败,请检查网络后重试", Toast.LENGTH_SHORT).show()
            );
        }
    }

    /** 显示无网络页 + 淡入动画 */
    public void showNoNetworkPage() {
        Log.d("NoNetwork", "showNoNetworkPage被调用");
        activity.runOnUiThread(() -> {
            Log.d("NoNetwork", "noNetworkLayout是否为null: " + (noNetworkLayout == null));
            if (noNetworkLayout != null) {
                // 简单的淡入动画
                noNetworkLayout.setAlpha(0f);
                noNetworkLayout.setVisibility(View.VISIBLE);
                noNetworkLayout.bringToFront();
                noNetworkLayout.animate().alpha(1f).setDuration(200).start();
                Log.d("NoNetwork", "显示无网络提示页面,可见性设置为VISIBLE,带淡入动画");
            } else {
                Log.e("NoNetwork", "noNetworkLayout为null,无法显示无网络提示页面!");
            }
        });
    }

    /** 隐藏无网络页 + 显示 WebView */
    public void hideNoNetworkPage() {
        activity.runOnUiThread(() -> {
            if (noNetworkLayout != null) {
                // 150ms 淡出，结束后隐藏并恢复透明度
                noNetworkLayout.animate().alpha(0f).setDuration(150).withEndAction(() -> {
                    noNetworkLayout.setVisibility(View.GONE);
                    noNetworkLayout.setAlpha(1f);
                    Log.d("NoNetwork", "隐藏无网络提示页面,淡出动画完成");
                }).start();

                // The WebView is made visible only when the overlay exists, so with a failed init
                // a retry leaves it invisible.
                WebView webView = webViewSupplier.get();
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    Log.d("NoNetwork", "显示WebView");
                }
            }
        });
    }

    // ================= 刷新/重试 逻辑 =================

    /**
     * 重试加载页面
     */
    public void retryLoadPage() {
        try {
            if (isRetrying) {
                Log.d("NoNetwork", "正在重试中,忽略重复点击");
                return;
            }
            WebView webView = webViewSupplier.get();
            if (webView == null) {
                Log.e("NoNetwork", "WebView为空,无法重新加载");
                Toast.makeText(activity, "重新加载失败", Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("NoNetwork", "开始重新加载页面");
            isRetrying = true;
            hasNetworkError = false;

            // 隐藏WebView，避免加载失败时显示浏览器错误页
            // WebView会在页面加载成功时由hideNoNetworkPage()方法显示
            webView.setVisibility(View.INVISIBLE);
            Log.d("NoNetwork", "隐藏WebView,避免加载失败时显示浏览器错误页");

            showRetryLoading();

            String currentUrl = webView.getUrl();
            // Example: if the first load failed before any page committed, getUrl can be null or
            // "about:blank", so the base URL is loaded instead of reloading nothing.
            if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals("about:blank")) {
                Log.d("NoNetwork", "重新加载URL: " + currentUrl);
                webView.reload();
            } else {
                Log.d("NoNetwork", "当前URL无效,加载默认URL: " + baseUrl);
                webView.loadUrl(baseUrl);
            }
            Log.d("NoNetwork", "正在加载中,WebView已隐藏,保持显示无网络页面直到加载成功");
        } catch (Exception e) {
            Log.e("NoNetwork", "重新加载页面失败", e);
            // Resetting here lets the user try again after a load that threw before any page
            // callbacks fired.
            isRetrying = false;
            hideRetryLoading();
            Toast.makeText(activity, "重新加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 切换到“加载中”状态 */
    public void showRetryLoading() {
        activity.runOnUiThread(() -> {
            if (noNetworkLayout != null) {
                // The views are looked up on each call rather than cached; any that are absent are
                // skipped.
                ProgressBar retryLoading = noNetworkLayout.findViewById(R.id.retry_loading);
                TextView retryText = noNetworkLayout.findViewById(R.id.retry_button_text);
                LinearLayout retryButton = noNetworkLayout.findViewById(R.id.retry_button);

                if (retryLoading != null) retryLoading.setVisibility(View.VISIBLE);
                if (retryText != null) retryText.setText("加载中...");
                if (retryButton != null) retryButton.setClickable(false);

                Log.d("NoNetwork", "显示加载动画");
            }
        });
    }

    /** 恢复“可点击刷新”状态 */
    public void hideRetryLoading() {
        activity.runOnUiThread(() -> {
            if (noNetworkLayout != null) {
                ProgressBar retryLoading = noNetworkLayout.findViewById(R.id.retry_loading);
                TextView retryText = noNetworkLayout.findViewById(R.id.retry_button_text);
                LinearLayout retryButton = noNetworkLayout.findViewById(R.id.retry_button);

                if (retryLoading != null) retryLoading.setVisibility(View.GONE);
                if (retryText != null) retryText.setText("刷新重试");
                if (retryButton != null) retryButton.setClickable(true);

                Log.d("NoNetwork", "隐藏加载动画");
            }
        });
    }

    /** 清理 Handler */
    public void onDestroy() {
        // Passing null removes every pending callback, including a scheduled hide that would
        // otherwise touch views after teardown.
        handler.removeCallbacksAndMessages(null);
        Log.d("NoNetwork", "已清理无网络Handler");
    }

    // ================= 状态辅助 =================

    public boolean hasNetworkError() {
        return hasNetworkError;
    }

    public void markNetworkError() {
        // Only records the error; showing the overlay is left to a separate showNoNetworkPage
        // call.
        this.hasNetworkError = true;
    }
}
