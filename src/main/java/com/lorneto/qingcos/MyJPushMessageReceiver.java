/*
 * Turns JPush SDK callbacks into events inside the app. Arrived notifications, custom messages and
 * the registration ID are packed by buildPushData into a small JSON string and broadcast with the
 * action com.lorneto.qingcos.JPUSH_MESSAGE, limited to this app's package. A tapped notification
 * instead launches MainActivity and passes the same JSON as an extra. Connection changes are
 * broadcast with a hand-built payload, and command, tag and alias results are only logged.
 */
package com.lorneto.qingcos;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * JPush消息接收器
 * 处理推送通知、自定义消息、注册成功等事件
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {
    
    private static final String TAG = "MyJPushMessageReceiver";
    
    /**
     * Re-broadcasts a delivered notification as a "notification_received" event, with
     * fromNotification false because nothing has been tapped yet. Exceptions inside the try are
     * logged, not passed back to the SDK.
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        Log.d(TAG, "[onNotifyMessageArrived] 收到通知: " + message);
        
        try {
            String title = message.notificationTitle;
            String content = message.notificationContent;
            String extras = message.notificationExtras;
            
            Log.d(TAG, "通知标题: " + title);
            Log.d(TAG, "通知内容: " + content);
            Log.d(TAG, "通知附加: " + extras);
            
            // 发送推送广播
            sendPushBroadcast(context, "notification_received", title, content, extras, false);
            
        } catch (Exception e) {
            Log.e(TAG, "处理通知消息失败", e);
        }
    }
    
    /**
     * When the user taps a notification, this opens MainActivity with fromNotification=true and a
     * "notification_opened" payload in pushData, instead of sending a broadcast.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        super.onNotifyMessageOpened(context, message);
        Log.d(TAG, "[onNotifyMessageOpened] 点击通知: " + message);
        
        try {
            String title = message.notificationTitle;
            String content = message.notificationContent;
            String extras = message.notificationExtras;
            
            Log.d(TAG, "点击通知标题: " + title);
            Log.d(TAG, "点击通知内容: " + content);
            Log.d(TAG, "点击通知附加: " + extras);
            
            // 启动应用并发送数据
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver's context is not an Activity. SINGLE_TOP
            // reuses a MainActivity already at the top of the stack, which then gets the intent
            // through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            intent.putExtra("pushData", buildPushData("notification_opened", title, content, extras));
            context.startActivity(intent);
            
        } catch (Exception e) {
            Log.e(TAG, "处理通知点击失败", e);
        }
    }
    
    /**
     * Custom messages map title, message and extra onto the same JSON fields as notifications,
     * tagged "custom_message".
     */
    @Override
    public void onMessage(Context context, CustomMessage message) {
        super.onMessage(context, message);
        Log.d(TAG, "[onMessage] 收到自定义消息: " + message);
        
        try {
            String title = message.title;
            String content = message.message;
            String extras = message.extra;
            
            Log.d(TAG, "自定义消息标题: " + title);
            Log.d(TAG, "自定义消息内容: " + content);
            Log.d(TAG, "自定义消息附加: " + extras);
            
            // 发送推送广播
            sendPushBroadcast(context, "custom_message", title, content, extras, false);
            
        } catch (Exception e) {
            Log.e(TAG, "处理自定义消息失败", e);
        }
    }
    
    /**
     * The registration ID travels in the title field, giving
     * {"type":"registration_id","title":"<id>","content":"","extras":{}}.
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        super.onRegister(context, registrationId);
        Log.d(TAG, "[onRegister] 注册成功，RegistrationID: " + registrationId);
        
        // 广播注册ID
        sendPushBroadcast(context, "registration_id", registrationId, "", "", false);
    }
    
    /**
     * Builds the payload without buildPushData, so it has only type and connected. The boolean
     * concatenates to the literal true or false, e.g.
     * {"type":"connection_change","connected":true}.
     */
    @Override
    public void onConnected(Context context, boolean connected) {
        super.onConnected(context, connected);
        Log.d(TAG, "[onConnected] JPush连接状态: " + (connected ? "已连接" : "断开连接"));
        
        // 广播连接状态
        String pushData = "{\"type\":\"connection_change\",\"connected\":" + connected + "}";
        Intent intent = new Intent("com.lorneto.qingcos.JPUSH_MESSAGE");
        intent.putExtra("eventType", "connection_change");
        intent.putExtra("pushData", pushData);
        intent.putExtra("fromNotification", false);
        // Kept to this app: the data reaches only its own receiver, not other installed apps.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        super.onCommandResult(context, cmdMessage);
        Log.d(TAG, "[onCommandResult] 命令结果: " + cmdMessage);
    }
    
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onTagOperatorResult] Tag操作结果: " + jPushMessage);
    }
    
    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onCheckTagOperatorResult] 检查Tag结果: " + jPushMessage);
    }
    
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onAliasOperatorResult] Alias操作结果: " + jPushMessage);
    }
    
    /**
     * 以广播发送推送数据
     */
    private void sendPushBroadcast(Context context, String eventType, String title, String content, String extras, boolean isFromNotification) {
        // Every event broadcast shares this action and these three extras. Receivers tell events
        // apart by eventType, which is also repeated as "type" inside pushData.
        String pushData = buildPushData(eventType, title, content, extras);
        
        Intent intent = new Intent("com.lorneto.qingcos.JPUSH_MESSAGE");
        intent.putExtra("eventType", eventType);
        intent.putExtra("pushData", pushData);
        intent.putExtra("fromNotification", isFromNotification);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    /**
     * 构建推送数据JSON字符串
     */
    private String buildPushData(String type, String title, String content, String extras) {
        // Title and content are escaped, but extras is inserted verbatim, so it must already be
        // JSON text. Null or empty extras become {} so the result still parses. Example: title He
        // said "hi" with extras {"k":1} yields ..."title":"He said \"hi\""...,"extras":{"k":1}}.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"type\":\"").append(escapeJson(type)).append("\",");
        json.append("\"title\":\"").append(escapeJson(title)).append("\",");
        json.append("\"content\":\"").append(escapeJson(content)).append("\",");
        json.append("\"extras\":").append(extras != null && !extras.isEmpty() ? extras : "{}");
        json.append("}");
        return json.toString();
    }
    
    /**
     * 转义JSON字符串中的特殊字符
     */
    private String escapeJson(String str) {
        // Null maps to "", so a missing title serializes as an empty string rather than null.
        if (str == null || str.isEmpty()) {
            return "";
        }
        // Backslashes are doubled first; doing that later would also double the backslashes added
        // by the following replacements, e.g. a"b must become a\"b, not a\\"b.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
