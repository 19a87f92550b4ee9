/*
 * Works out whether the device uses gesture navigation or a visible navigation bar, and returns
 * the result as a JSON string. getNavigationBarInfo runs detectNavigationInfo, which reads the
 * system navigation-mode setting or falls back to window insets. It then measures the bar and
 * gesture insets and compares real and usable display heights to pick a type. From that type it
 * derives a bottom safe-area size. Inset reads go through the Activity's decor view, so they only
 * return data once that view is attached to a window.
 */
package com.lorneto.qingcos;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 导航栏检测工具类
 * 用于检测设备的导航栏类型（全屏手势、传统导航栏）
 */
public class NavigationBarDetector {
    
    private static final String TAG = "NavigationBarDetector";
    
    // 导航栏类型常量
    public static final String TYPE_FULLSCREEN_GESTURE = "fullscreen_gesture";
    public static final String TYPE_TRADITIONAL_BAR = "traditional_bar";
    public static final String TYPE_UNKNOWN = "unknown";
    
    // 系统导航模式常量（Android 10+）
    private static final int NAVIGATION_MODE_TRADITIONAL = 0;
    private static final int NAVIGATION_MODE_TWO_BUTTON = 1;
    /**
     * Only this value selects gesture mode. Any other setting value, including the two-button one,
     * is treated as non-gesture.
     */
    private static final int NAVIGATION_MODE_GESTURE = 2;
    
    /**
     * The Activity supplies its window's decor view for inset queries. Settings, resources and the
     * window service go through the application context.
     */
    private final Activity activity;
    private final Context context;
    
    public NavigationBarDetector(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }
    
    /**
     * 获取导航栏信息（返回JSON字符串）
     * @return 导航栏信息的JSON字符串
     */
    public String getNavigationBarInfo() {
        // All heights and safeAreaBottom are in pixels. Any exception during detection produces a
        // fallback object with navigationType unknown instead of throwing.
        try {
            NavigationInfo info = detectNavigationInfo();
            
            // 构建JSON字符串
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"navigationType\":\"").append(info.navigationType).append("\",");
            json.append("\"isFullscreenGesture\":").append(info.isFullscreenGesture).append(",");
            json.append("\"isGestureMode\":").append(info.isGestureMode).append(",");
            json.append("\"navigationBarHeight\":").append(info.navigationBarHeight).append(",");
            json.append("\"gestureAreaHeight\":").append(info.gestureAreaHeight).append(",");
            json.append("\"needsBottomPadding\":").append(info.needsBottomPadding).append(",");
            json.append("\"safeAreaBottom\":").append(info.safeAreaBottom).append(",");
            json.append("\"systemNavigationMode\":").append(info.systemNavigationMode).append(",");
            json.append("\"deviceInfo\":\"").append(info.deviceInfo).append("\"");
            json.append("}");
            
            String result = json.toString();
            Log.d(TAG, "导航栏信息: " + result);
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "获取导航栏信息失败", e);
            return "{\"error\":\"获取导航栏信息失败\",\"navigationType\":\"unknown\"}";
        }
    }
    
    /**
     * 核心检测逻辑
     */
    private NavigationInfo detectNavigationInfo() {
        // Order matters: isGestureMode must be set before determineNavigationType reads it, and
        // navigationType must be set before isFullscreenGesture and calculateSafeArea use it.
        NavigationInfo info = new NavigationInfo();
        
        // 1. 检测系统导航模式（Android 10+)
        info.systemNavigationMode = getSystemNavigationMode();
        info.isGestureMode = (info.systemNavigationMode == NAVIGATION_MODE_GESTURE);
        
        // 2. 获取导航栏高度信息
        info.navigationBarHeight = getNavigationBarHeight();
        info.gestureAreaHeight = getGestureAreaHeight();
        
        // 3. 获取屏幕信息
        DisplayInfo displayInfo = getDisplayInfo();
        
        // 4. 综合判断导航栏类型
        info.navigationType = determineNavigationType(info, displayInfo);
        info.isFullscreenGesture = TYPE_FULLSCREEN_GESTURE.equals(info.navigationType);
        
        // 5. 计算安全区域
        calculateSafeArea(info);
        
        // 6. 设置设备信息
        info.deviceInfo = Build.BRAND + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")";
        
        return info;
    }
    
    /**
     * 获取系统导航模式
     */
    private int getSystemNavigationMode() {
        // On Android 10+ the setting is read with traditional as the default, so a missing key
        // yields 0 without reaching the fallback. The fallback runs only below Android 10 or when
        // the read throws. Because the inset check returns false below Android 11, devices under
        // Android 10 always report traditional.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return Settings.Secure.getInt(
                    context.getContentResolver(), 
                    "navigation_mode", 
                    NAVIGATION_MODE_TRADITIONAL
                );
            } catch (Exception e) {
                Log.w(TAG, "无法获取navigation_mode设置", e);
            }
        }
        
        // 备用检测方法
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasGestureNavigationByInsets()) 
            ? NAVIGATION_MODE_GESTURE 
            : NAVIGATION_MODE_TRADITIONAL;
    }
    
    /**
     * 通过WindowInsets检测手势导航
     */
    private boolean hasGestureNavigationByInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        
        try {
            WindowInsets rootInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            // Root insets are null until the decor view is attached, so a call made before that
            // returns false.
            if (rootInsets == null) {
                return false;
            }
            
            // 检查手势区域
            android.graphics.Insets gestureInsets = rootInsets.getSystemGestureInsets();
            int navigationBarBottom = rootInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            
            Log.d(TAG, "手势区域底部: " + gestureInsets.bottom + ", 导航栏高度: " + navigationBarBottom);
            
            // Gesture mode is inferred when a bottom gesture inset exists and the bar inset is at
            // most 24dp. At density 2.75, dp(24) is 66px, so a 44px bar with a 66px gesture inset
            // counts as gesture.
            return gestureInsets.bottom > 0 && navigationBarBottom <= dp(24);
            
        } catch (Exception e) {
            Log.w(TAG, "通过WindowInsets检测手势导航失败", e);
        }
        
        return false;
    }
    
    /**
     * 获取导航栏高度
     */
    private int getNavigationBarHeight() {
        // 优先使用WindowInsets API (Android 11+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                // A non-null inset value is returned even when it is 0. The resource lookup is
                // reached only below Android 11, when insets are null, or on an exception.
                if (insets != null) {
                    return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                }
            } catch (Exception e) {
                Log.w(TAG, "通过WindowInsets获取导航栏高度失败", e);
            }
        }
        
        // 备用方法：从资源获取
        return getNavigationBarHeightFromResources();
    }
    
    /**
     * 从资源文件获取导航栏高度
     */
    private int getNavigationBarHeightFromResources() {
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform has no such dimen, so the method then
            // returns 0.
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            Log.w(TAG, "从资源获取导航栏高度失败", e);
        }
        return 0;
    }
    
    /**
     * 获取手势区域高度
     */
    private int getGestureAreaHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    android.graphics.Insets gestureInsets = insets.getSystemGestureInsets();
                    return gestureInsets.bottom;
                }
            } catch (Exception e) {
                Log.w(TAG, "获取手势区域高度失败", e);
            }
        }
        
        // 设置默认值
        int navMode = getSystemNavigationMode();
        return navMode == NAVIGATION_MODE_GESTURE ? dp(24) : 0;
    }
    
    /**
     * 获取屏幕信息
     */
    private DisplayInfo getDisplayInfo() {
        DisplayInfo displayInfo = new DisplayInfo();
        
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics metrics = new DisplayMetrics();
            
            // Real metrics cover the whole display, while getMetrics leaves out system decoration,
            // so the height difference approximates space used by bars. If this block throws, both
            // heights stay 0, so the later near-fullscreen test sees a difference of 0 and passes.
            display.getRealMetrics(realMetrics);
            display.getMetrics(metrics);
            
            displayInfo.realHeight = realMetrics.heightPixels;
            displayInfo.availableHeight = metrics.heightPixels;
            displayInfo.screenWidth = realMetrics.widthPixels;
            
            Log.d(TAG, "屏幕信息 - 真实高度: " + displayInfo.realHeight + 
                  ", 可用高度: " + displayInfo.availableHeight);
        } catch (Exception e) {
            Log.e(TAG, "获取显示信息失败", e);
        }
        
        return displayInfo;
    }
    
    /**
     * 判断导航类型
     */
    private String determineNavigationType(NavigationInfo info, DisplayInfo displayInfo) {
        // 如果不是手势导航模式，直接返回传统导航栏
        if (!info.isGestureMode) {
            Log.d(TAG, "检测结果: 传统导航栏 (非手势模式)");
            return TYPE_TRADITIONAL_BAR;
        }
        
        // 在手势模式下，检查是否为全屏手势导航的特征
        boolean isNavigationBarSmall = info.navigationBarHeight <= dp(48); // 导航栏很小或不存在
        boolean isNearFullscreen = Math.abs(displayInfo.realHeight - displayInfo.availableHeight) <= dp(48);
        boolean hasGestureArea = info.gestureAreaHeight > 0;
        
        Log.d(TAG, "全屏手势判断 - 导航栏高度小: " + isNavigationBarSmall + 
              " (" + info.navigationBarHeight + "px), 接近全屏: " + isNearFullscreen +
              " (高度差: " + Math.abs(displayInfo.realHeight - displayInfo.availableHeight) + "px), 有手势区域: " + hasGestureArea + " (" + info.gestureAreaHeight + "px)");
        
        // 手势模式下的判断逻辑
        if (info.isGestureMode && (isNavigationBarSmall || isNearFullscreen)) {
            Log.d(TAG, "检测结果: 全屏手势导航");
            return TYPE_FULLSCREEN_GESTURE;
        }
        
        Log.d(TAG, "检测结果: 传统导航栏");
        return TYPE_TRADITIONAL_BAR;
    }
    
    /**
     * 计算安全区域信息
     */
    private void calculateSafeArea(NavigationInfo info) {
        if (TYPE_FULLSCREEN_GESTURE.equals(info.navigationType)) {
            info.needsBottomPadding = true;
            // Example at density 3: a gesture inset of 0 gives 60px (20dp), while a 96px inset
            // stays 96px.
            info.safeAreaBottom = Math.max(info.gestureAreaHeight, dp(20)); // 至少20dp安全边距
        } else {
            info.needsBottomPadding = false;
            info.safeAreaBottom = 0;
        }
        
        Log.d(TAG, "安全区域计算 - 需要底部padding: " + info.needsBottomPadding + 
              ", 安全区域高度: " + info.safeAreaBottom + "px (" + pxToDp(info.safeAreaBottom) + "dp)");
    }
    
    /**
     * 将dp转换为px
     */
    private int dp(int dp) {
        // Truncates toward zero; at density 2.625, dp(24) is 63 and dp(20) is 52 (52.5 cut down).
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
    
    /**
     * 将px转换为dp
     */
    private int pxToDp(int px) {
        // Used only in the safe-area log line; the division truncates, so the logged dp value is
        // rounded down.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }
    
    /**
     * 导航信息数据类
     */
    private static class NavigationInfo {
        /**
         * Heights are in pixels. systemNavigationMode keeps the raw setting value, so it can be 1
         * for two-button mode while isGestureMode is false.
         */
        String navigationType = TYPE_UNKNOWN;
        boolean isFullscreenGesture = false;
        boolean isGestureMode = false;
        int navigationBarHeight = 0;
        int gestureAreaHeight = 0;
        boolean needsBottomPadding = false;
        int safeAreaBottom = 0;
        int systemNavigationMode = NAVIGATION_MODE_TRADITIONAL;
        String deviceInfo = "";
    }
    
    /**
     * 显示信息数据类
     */
    private static class DisplayInfo {
        int realHeight = 0;
        int availableHeight = 0;
        int screenWidth = 0;
    }
}
