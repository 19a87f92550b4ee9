/*
 * Drives the app's push features under Robolectric: the page's getDeviceId call turns push on, the
 * bridge's alias, tag and registration calls answer a named JavaScript callback, and server events
 * arrive as in-app broadcasts. fromServer sends such an event and drains the main looper, so
 * receivers and posted work run before anything is asserted. lastPushBroadcast then reads back the
 * JSON the app rebroadcast. Each test calls start() first and calls getDeviceId() wherever push
 * must be on, because before that the push calls fail. The last tests check that an opened
 * notification brings MainActivity back, and that resuming clears notifications and the launcher
 * badge.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 20 to 22: consent and push calls, push messages, the badge. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /**
     * Broadcast action under which fromServer delivers simulated server events to the app.
     */
    private static final String SERVER = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    /** What the push server sends, as the JPush stand-in reads it. */
    private void fromServer(Intent event) {
        Context app = RuntimeEnvironment.getApplication();
        // Limiting the broadcast to the app package keeps it inside the app. The idle() call after
        // it runs the queued receiver before the caller checks anything.
        app.sendBroadcast(event.setAction(SERVER).setPackage(app.getPackageName()));
        idle();
    }

    /**
     * The event name picks the kind of event the receiver builds, and extras is a JSON string or
     * null; the tests pass both.
     */
    private static Intent event(String name, String title, String content, String extras) {
        return new Intent().putExtra("event", name).putExtra("title", title)
                .putExtra("content", content).putExtra("extras", extras);
    }

    /** The pushData of the JPUSH_MESSAGE broadcasts the app sent, newest last. */
    private static JSONObject lastPushBroadcast() throws Exception {
        // Walks from newest to oldest, so the most recent JPUSH_MESSAGE wins. It asserts that
        // broadcast was limited to this package, and fails the test if none was sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.lorneto.qingcos.JPUSH_MESSAGE".equals(sent.get(i).getAction())) {
                assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(i).getPackage());
                return new JSONObject(sent.get(i).getStringExtra("pushData"));
            }
        }
        throw new AssertionError("no JPUSH_MESSAGE broadcast");
    }

    @Test
    public void consentStartsPushOnceAndIsRestoredAtTheNextStart() {
        start();
        // Push stays off after a plain start until getDeviceId is called.
        assertFalse(activity.isJPushInitialized());
        bridge().getDeviceId();
        assertTrue(activity.isJPushInitialized());
        // Turning push on also requests POST_NOTIFICATIONS with request code 4, the code the
        // permission test answers with.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // The retry variant answers the callback with JSON holding the same registration ID that
        // the plain getter returns, so the two agree.
        bridge().getJPushRegistrationIDWithRetry("onId");
        String id = bridge().getJPushRegistrationID();
        assertFalse(id.isEmpty());
        assertEquals("onId({\"success\":true,\"registrationId\":\"" + id + "\",\"message\":\"获取成功\"})", js());

        // A second activity, built from scratch, reports push already on, so consent is remembered
        // across starts and not only held by the first instance.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(next.isJPushInitialized());
    }

    @Test
    public void notificationPermissionAnswerReachesTheActivity() {
        start();
        bridge().getDeviceId();
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        // Uses the same request code 4 that consent triggered; a granted answer and a denied
        // answer each give their own toast.
        activity.onRequestPermissionsResult(4, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("已允许通知，您将收到重要消息提醒", toast());
        activity.onRequestPermissionsResult(4, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("通知权限被拒绝，您将无法收到消息提醒", toast());
    }

    @Test
    public void aliasAndTagCallsAnswerTheCallbackAndFailBeforeConsentOrWhenEmpty() {
        start();
        // Before consent the alias call fails through its callback, and the registration callback
        // reports success false with an empty ID.
        bridge().setJPushAlias("user1", "cb");
        assertEquals("cb({\"success\":false,\"message\":\"推送服务未初始化\"})", js());
        bridge().getJPushRegistrationIDWithRetry("cb");
        assertTrue(js().startsWith("cb({\"success\":false,\"registrationId\":\"\""));

        bridge().getDeviceId();
        // After consent each call reports that it is in progress. An empty alias or empty tags are
        // rejected, each with its own message.
        bridge().setJPushAlias("user1", "cb");
        assertEquals("cb({\"success\":true,\"message\":\"别名设置中\"})", js());
        bridge().setJPushAlias("", "cb");
        assertEquals("cb({\"success\":false,\"message\":\"别名不能为空\"})", js());
        bridge().setJPushTags("vip, active", "cb");
        assertEquals("cb({\"success\":true,\"message\":\"标签设置中\"})", js());
        bridge().setJPushTags("", "cb");
        assertEquals("cb({\"success\":false,\"message\":\"标签不能为空\"})", js());
        bridge().deleteJPushAlias("cb");
        assertEquals("cb({\"success\":true,\"message\":\"别名删除中\"})", js());
    }

    @Test
    public void customMessageFromTheServerReachesThePage() {
        start();
        bridge().getDeviceId();
        // The content holds a quote and a newline, so escaping is checked. The page receives the
        // JSON as a single-quoted string for JSON.parse, with its quotes backslash-escaped, the
        // event "message" becomes type custom_message, and extras arrive as a nested object.
        fromServer(event("message", "Hi", "line \"1\"\nline 2", "{\"orderId\":7}"));
        assertTrue(js(), js().contains("handleJPushMessage(JSON.parse('{\\\"type\\\":\\\"custom_message\\\",\\\"title\\\":\\\"Hi\\\""));
        assertTrue(js(), js().contains("\\\"extras\\\":{\\\"orderId\\\":7}}'))"));
    }

    @Test
    public void tappedNotificationBringsTheActivityBackAndThePageGetsTheData() throws Exception {
        start();
        bridge().getDeviceId();
        // Opening a notification starts MainActivity with fromNotification set and the event JSON
        // in pushData, with extras parsed into an object.
        fromServer(event("notification_opened", "Order", "shipped", "{\"orderId\":7}"));
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertTrue(tapped.getBooleanExtra("fromNotification", false));
        JSONObject data = new JSONObject(tapped.getStringExtra("pushData"));
        assertEquals("notification_opened", data.getString("type"));
        assertEquals(7, data.getJSONObject("extras").getInt("orderId"));

        // Lets pending delayed work finish before forgetJs empties the script record, so only what
        // the return produces is checked.
        later(600);
        forgetJs();
        // Replays a return to the foreground that delivers the tapped intent through onNewIntent.
        controller.pause().stop().restart().start().newIntent(tapped).resume();
        // 600 ms after resume the page still has nothing; 500 ms later handleJPushMessage has run,
        // so the hand-over delay lies between 600 and 1100 ms.
        later(600);
        assertEquals("", js());
        later(500);
        assertTrue(js().contains("handleJPushMessage(JSON.parse('{\\\"type\\\":\\\"notification_opened\\\""));
    }

    @Test
    public void receiverTurnsEachEventIntoJson() throws Exception {
        start();
        bridge().getDeviceId();
        // Lets the registration report from push init be rebroadcast by the app before it is read.
        idle();
        JSONObject registered = lastPushBroadcast();
        // The registration event carries the ID as its title and an empty extras object.
        assertEquals("registration_id", registered.getString("type"));
        assertEquals(bridge().getJPushRegistrationID(), registered.getString("title"));
        assertEquals(0, registered.getJSONObject("extras").length());

        // A connected event carries only the boolean, and it comes through as a JSON boolean.
        fromServer(new Intent().putExtra("event", "connected").putExtra("connected", true));
        assertTrue(lastPushBroadcast().getBoolean("connected"));

        // notification_arrived becomes notification_received. A quote, a backslash and a tab must
        // survive the JSON round trip unchanged, and null extras are accepted.
        fromServer(event("notification_arrived", "a\"b\\c", "x\ty", null));
        JSONObject arrived = lastPushBroadcast();
        assertEquals("notification_received", arrived.getString("type"));
        assertEquals("a\"b\\c", arrived.getString("title"));
        assertEquals("x\ty", arrived.getString("content"));
    }

    @Test
    public void legacyIntentsReachThePageOrOpenTheActivity() throws Exception {
        start();
        bridge().getDeviceId();
        Context app = RuntimeEnvironment.getApplication();
        // The older JPush action names are handled too. The custom message comes out as type
        // custom with an empty title, extras that are not JSON stay a raw string, and the message
        // still reaches the page.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "hello").putExtra("cn.jpush.android.EXTRA", "not json"));
        idle();
        JSONObject custom = lastPushBroadcast();
        assertEquals("custom", custom.getString("type"));
        assertEquals("", custom.getString("title"));
        assertEquals("not json", custom.getString("extras"));
        assertTrue(js().contains("handleJPushMessage("));

        // An older NOTIFICATION_OPENED intent starts the activity; its alert becomes the content
        // and its JSON extras are parsed.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.ALERT", "shipped").putExtra("cn.jpush.android.EXTRA", "{\"id\":1}"));
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        JSONObject data = new JSONObject(opened.getStringExtra("pushData"));
        assertEquals("shipped", data.getString("content"));
        assertEquals(1, data.getJSONObject("extras").getInt("id"));
    }

    @Test
    public void resumeAfterConsentClearsNotificationsAndTheVendorBadge() {
        // Sets Build.MANUFACTURER so that, on resume, the app takes the vendor-specific branch
        // that sends the badge-count broadcast.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        start();
        bridge().getDeviceId();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting needs a channel on this API level; the notification exists only so that clearing
        // it can be seen.
        manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(1, new Notification.Builder(activity, "push").setSmallIcon(R.mipmap.ic_launcher).build());
        assertEquals(1, shadowOf(manager).size());

        backgroundAndBack();
        assertEquals(0, shadowOf(manager).size());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the last badge broadcast. The -1 default makes a missing count fail rather than
        // pass as 0.
        Intent badge = sent.stream().filter(i -> "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(i.getAction()))
                .reduce((a, b) -> b).orElseThrow();
        assertEquals(0, badge.getIntExtra("notificationNum", -1));
    }
}
