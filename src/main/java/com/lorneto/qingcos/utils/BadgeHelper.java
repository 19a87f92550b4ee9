/*
 * Clears the app's launcher icon badge count and catches every failure, so callers never see an
 * exception. clearAll first cancels all of the app's notifications. It then picks at most one
 * vendor routine by a case-insensitive match on Build.MANUFACTURER. Each vendor routine sends a
 * zero count over that vendor's own channel, either a launcher content-provider call or a
 * broadcast Intent, and catches and logs its own exceptions under the Badge tag. No state is kept
 * between calls.
 */
package com.lorneto.qingcos.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 角标清除工具类
 * 用于清除应用图标上的角标数字（未读消息数）
 */
public class BadgeHelper {
    
    /**
     * 清除所有厂商的角标
     * @param context 上下文
     */
    public static void clearAll(Context context) {
        // The generic clear runs on every device before the vendor check. The else-if chain means
        // at most one vendor routine runs, and a manufacturer not in the list gets only the
        // generic clear.
        try {
            // 清除通用角标
            clearGeneric(context);
            
            // 清除厂商专用角标
            if (isHuawei()) {
                clearHuawei(context);
            } else if (isXiaomi()) {
                clearXiaomi(context);
            } else if (isOppo()) {
                clearOppo(context);
            } else if (isVivo()) {
                clearVivo(context);
            } else if (isSamsung()) {
                clearSamsung(context);
            }
            
            Log.d("Badge", "已清除角标，厂商=" + android.os.Build.MANUFACTURER);
        } catch (Exception e) {
            Log.e("Badge", "清除角标失败", e);
        }
    }
    
    /**
     * 判断是否是华为手机
     */
    private static boolean isHuawei() {
        // Devices that report HONOR take the Huawei path too, and equalsIgnoreCase lets values
        // such as huawei or Huawei match as well.
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") ||
               android.os.Build.MANUFACTURER.equalsIgnoreCase("HONOR");
    }
    
    /**
     * 判断是否是小米手机
     */
    private static boolean isXiaomi() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("XIAOMI");
    }
    
    /**
     * 判断是否是OPPO手机
     */
    private static boolean isOppo() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("OPPO");
    }
    
    /**
     * 判断是否是Vivo手机
     */
    private static boolean isVivo() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("VIVO");
    }
    
    /**
     * 判断是否是三星手机
     */
    private static boolean isSamsung() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG");
    }
    
    /**
     * 华为角标清除
     */
    private static void clearHuawei(Context context) {
        try {
            Bundle extras = new Bundle();
            extras.putString("package", context.getPackageName());
            // The class extra is the runtime class of whatever Context was passed, so an Activity
            // and the Application context send different values here.
            extras.putString("class", context.getClass().getName());
            extras.putInt("badgenumber", 0); // 清除角标数字
            android.net.Uri uri = android.net.Uri.parse("content://com.huawei.android.launcher.settings/badge/");
            // This is a method call on a launcher content provider. On a device without this
            // provider the call throws, and the catch below logs a warning instead of failing
            // clearAll.
            context.getContentResolver().call(uri, "change_badge", null, extras);
            Log.d("Badge", "华为角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "华为角标清除失败", e);
        }
    }
    
    /**
     * 小米角标清除
     */
    private static void clearXiaomi(Context context) {
        try {
            android.app.NotificationManager notificationManager = 
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 创建 MiuiNotification 对象来设置 messageCount 为 0
                Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
                java.lang.reflect.Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, 0); // 0 表示清除角标
            }
            Log.d("Badge", "小米角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "小米角标清除失败", e);
        }
    }
    
    /**
     * OPPO角标清除
     */
    private static void clearOppo(Context context) {
        try {
            Bundle extras = new Bundle();
            extras.putInt("app_badge_count", 0); // 清除角标数字
            android.net.Uri uri = android.net.Uri.parse("content://com.android.badge/badge");
            // Unlike the Huawei call, only the count is sent, with no package or class extras.
            context.getContentResolver().call(uri, "setAppBadgeCount", null, extras);
            Log.d("Badge", "OPPO 角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "OPPO 角标清除失败", e);
        }
    }
    
    /**
     * Vivo角标清除
     */
    private static void clearVivo(Context context) {
        try {
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", context.getClass().getName());
            intent.putExtra("notificationNum", 0); // 清除角标数字
            // This is an implicit broadcast, and sendBroadcast does not report whether any
            // receiver handled it, so the success log only means it was sent.
            context.sendBroadcast(intent);
            Log.d("Badge", "vivo 角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "vivo 角标清除失败", e);
        }
    }
    
    /**
     * 三星角标清除
     */
    private static void clearSamsung(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", 0); // 清除角标数字
            intent.putExtra("badge_count_package_name", context.getPackageName());
            // The extra names differ from the vivo ones, and the class name again comes from the
            // runtime class of the passed Context.
            intent.putExtra("badge_count_class_name", context.getClass().getName());
            context.sendBroadcast(intent);
            Log.d("Badge", "三星角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "三星角标清除失败", e);
        }
    }
    
    /**
     * 通用角标清除（取消所有通知）
     */
    private static void clearGeneric(Context context) {
        try {
            android.app.NotificationManager notificationManager = 
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // cancelAll removes every notification posted by this app, so launchers that
                // derive the badge from notifications lose it along with them.
                notificationManager.cancelAll();
            }
            Log.d("Badge", "通用角标清除成功");
        } catch (Exception e) {
            Log.w("Badge", "通用角标清除失败", e);
        }
    }
}
