/*
 * Receives push-service broadcasts and dispatches on their action: registration, delivered
 * notifications and connection changes are only logged. A custom message is repackaged as JSON and
 * rebroadcast within this app, and a tapped notification is repackaged as JSON and opens
 * MainActivity. Both payloads travel as a string under the pushData extra, with extras parsed into
 * a nested object when possible. Any exception during handling is logged and swallowed, so the
 * broadcast never fails.
 */
package com.lorneto.qingcos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JPush 消息接收器
 * 处理极光推送消息，支持透传和通知栏消息
 */
public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without extras is dropped before its action is read, and actions not named
        // below fall through with nothing done.
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.w(TAG, "接收到的Intent没有extras数据");
                return;
            }
            
            String action = intent.getAction();
            Log.d(TAG, "接收到推送事件，Action: " + action);
            
            // 处理不同类型的JPush事件
            if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
                // JPush注册成功
                handleRegistration(bundle);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
                // 接收到自定义消息（透传消息）
                handleCustomMessage(context, bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
                // 接收到通知栏推送
                handleNotificationReceived(bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
                // 用户点击了通知栏
                handleNotificationOpened(context, bundle);
            } else if ("cn.jpush.android.intent.CONNECTION".equals(action)) {
                // JPush连接状态变化
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                // A missing CONNECTION_CHANGE extra reads as false and is logged as disconnected.
                Log.d(TAG, "JPush连接状态变化: " + (connected ? "已连接" : "断开连接"));
            }
        } catch (Exception e) {
            Log.e(TAG, "处理推送消息时发生异常", e);
        }
    }
    
    /**
     * 处理JPush注册成功事件
     */
    private void handleRegistration(Bundle bundle) {
        // The ID is only logged; nothing stores or forwards it.
        String registrationID = bundle.getString("cn.jpush.android.REGISTRATION_ID");
        Log.d(TAG, "JPush注册成功，RegistrationID: " + registrationID);
    }
    
    /**
     * 处理自定义消息（透传消息）
     * 发送广播到MainActivity
     */
    private void handleCustomMessage(Context context, Bundle bundle) {
        // Builds a payload with type custom, title and message, turning a null title or message
        // into an empty string; the body key is message here but content in the
        // opened-notification payload.
        String title = bundle.getString("cn.jpush.android.TITLE");
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        
        Log.d(TAG, "收到自定义消息 - 标题: " + title);
        Log.d(TAG, "收到自定义消息 - 内容: " + message);
        Log.d(TAG, "收到自定义消息 - 附加数据: " + extras);
        
        // 构建推送数据JSON
        JSONObject pushData = new JSONObject();
        try {
            pushData.put("type", "custom");
            pushData.put("title", title != null ? title : "");
            pushData.put("message", message != null ? message : "");
            // Extras {"id":5} become a nested object, while abc or a JSON array such as [1,2] fail
            // JSONObject parsing and stay a plain string; null or empty extras leave the key out.
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject extrasJson = new JSONObject(extras);
                    pushData.put("extras", extrasJson);
                } catch (JSONException e) {
                    // 如果extras不是JSON格式，直接作为字符串
                    pushData.put("extras", extras);
                }
            }
            
            // 发送广播到MainActivity
            Intent broadcastIntent = new Intent("com.lorneto.qingcos.JPUSH_MESSAGE");
            // Listeners get the payload as a string and must parse it again.
            broadcastIntent.putExtra("pushData", pushData.toString());
            // Kept to this app, so no other installed app reads the push contents.
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            Log.d(TAG, "已发送自定义消息广播到MainActivity");
        } catch (JSONException e) {
            Log.e(TAG, "构建推送数据失败", e);
        }
    }
    
    /**
     * 处理接收到通知栏推送
     * 只做日志记录
     */
    private void handleNotificationReceived(Bundle bundle) {
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        String content = bundle.getString("cn.jpush.android.ALERT");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        
        // getInt yields 0 when the ID is absent.
        int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
        Log.d(TAG, "收到通知栏推送 - ID: " + notificationId);
        Log.d(TAG, "收到通知栏推送 - 标题: " + title);
        Log.d(TAG, "收到通知栏推送 - 内容: " + content);
        Log.d(TAG, "收到通知栏推送 - 附加数据: " + extras);
    }
    
    /**
     * 处理用户点击通知栏
     * 启动MainActivity并传递推送数据
     */
    private void handleNotificationOpened(Context context, Bundle bundle) {
        // Same payload shape as the custom message, but with type notification_opened and the
        // alert text under content.
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        String content = bundle.getString("cn.jpush.android.ALERT");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        
        Log.d(TAG, "用户点击了通知栏 - 标题: " + title);
        Log.d(TAG, "用户点击了通知栏 - 内容: " + content);
        Log.d(TAG, "用户点击了通知栏 - 附加数据: " + extras);
        
        // 构建推送数据JSON
        JSONObject pushData = new JSONObject();
        try {
            pushData.put("type", "notification_opened");
            pushData.put("title", title != null ? title : "");
            pushData.put("content", content != null ? content : "");
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject extrasJson = new JSONObject(extras);
                    pushData.put("extras", extrasJson);
                } catch (JSONException e) {
                    // 如果extras不是JSON格式，直接作为字符串
                    pushData.put("extras", extras);
                }
            }
            
            // 启动MainActivity并传递推送数据
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP hands
            // the intent to a MainActivity already on top instead of creating another.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtra("pushData", pushData.toString());
            launchIntent.putExtra("fromNotification", true);
            context.startActivity(launchIntent);
            Log.d(TAG, "已启动MainActivity并传递推送数据");
        } catch (JSONException e) {
            Log.e(TAG, "构建推送数据失败", e);
            // 即使数据构建失败，也启动MainActivity
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        }
    }
}
