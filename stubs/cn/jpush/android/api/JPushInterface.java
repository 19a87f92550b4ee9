package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush Android SDK's JPushInterface, which no registry serves. It keeps what the
 * app hands it in the app's SharedPreferences "jpush_stub" and reports back to the app's
 * JPushMessageReceiver through the broadcast described in that class, as the SDK's service does.
 * No push server is reached.
 */
public final class JPushInterface {
    private static final String TAG = "JPushStandIn";
    private static boolean debugMode;
    /** The application that init ran in; before init there is no registration ID. */
    private static Context initializedApp;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Gives the app a registration ID, kept across starts, and reports it through onRegister. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        String id = prefs(app).getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs(app).edit().putString("registration_id", id).apply();
        }
        initializedApp = app;
        report(app, JPushMessageReceiver.EVENT_REGISTER, new Intent().putExtra("registration_id", id));
    }

    public static String getRegistrationID(Context context) {
        if (initializedApp != context.getApplicationContext()) {
            return "";
        }
        return prefs(context).getString("registration_id", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        report(context, JPushMessageReceiver.EVENT_ALIAS,
                new Intent().putExtra("sequence", sequence).putExtra("alias", alias));
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
        report(context, JPushMessageReceiver.EVENT_ALIAS, new Intent().putExtra("sequence", sequence));
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", tags).apply();
        report(context, JPushMessageReceiver.EVENT_TAG, new Intent().putExtra("sequence", sequence)
                .putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void setBadgeNumber(Context context, int number) {
        prefs(context).edit().putInt("badge_number", number).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
    }

    private static void report(Context context, String event, Intent extras) {
        if (debugMode) {
            Log.d(TAG, "report " + event + " " + extras.getExtras());
        }
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtras(extras)
                .putExtra("event", event));
    }
}
