package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in for the JPush SDK's JPushMessageReceiver. What the SDK's service and the push server
 * send reaches the app as one broadcast, which onReceive turns into the matching callback, so a
 * test or a run plays the server by sending it to the app's package:
 * <pre>
 * action cn.jpush.android.intent.RECEIVER_MESSAGE, String extra "event":
 *   "register"              onRegister            "registration_id"
 *   "connected"             onConnected           boolean "connected"
 *   "message"               onMessage             "title", "content" (the message), "extras" (JSON)
 *   "notification_arrived"  onNotifyMessageArrived "title", "content", "extras"
 *   "notification_opened"   onNotifyMessageOpened  "title", "content", "extras" (the user tapped it)
 *   "alias"                 onAliasOperatorResult  int "sequence", "alias", int "error_code"
 *   "tag"                   onTagOperatorResult    int "sequence", String list "tags", int "error_code"
 * </pre>
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_ALIAS = "alias";
    public static final String EVENT_TAG = "tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("event");
        if (!ACTION.equals(intent.getAction()) || event == null) {
            return;
        }
        switch (event) {
            case EVENT_REGISTER:
                onRegister(context, intent.getStringExtra("registration_id"));
                break;
            case "connected":
                onConnected(context, intent.getBooleanExtra("connected", false));
                break;
            case "message":
                CustomMessage message = new CustomMessage();
                message.title = intent.getStringExtra("title");
                message.message = intent.getStringExtra("content");
                message.extra = intent.getStringExtra("extras");
                onMessage(context, message);
                break;
            case "notification_arrived":
                onNotifyMessageArrived(context, notification(intent));
                break;
            case "notification_opened":
                onNotifyMessageOpened(context, notification(intent));
                break;
            case EVENT_ALIAS:
                onAliasOperatorResult(context, result(intent, intent.getStringExtra("alias"), null));
                break;
            case EVENT_TAG:
                ArrayList<String> tags = intent.getStringArrayListExtra("tags");
                onTagOperatorResult(context, result(intent, null, tags == null ? null : new HashSet<>(tags)));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notification(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = intent.getStringExtra("title");
        message.notificationContent = intent.getStringExtra("content");
        message.notificationExtras = intent.getStringExtra("extras");
        return message;
    }

    private static JPushMessage result(Intent intent, String alias, HashSet<String> tags) {
        return new JPushMessage(intent.getIntExtra("sequence", 0), alias, tags, intent.getIntExtra("error_code", 0));
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onCommandResult(Context context, CmdMessage message) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
