package cn.jpush.android.api;

/** Stand-in for the JPush SDK's CustomMessage: a message the push server passes through to the app. */
public class CustomMessage {
    public String title;
    public String message;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{title=" + title + ", message=" + message + ", extra=" + extra + "}";
    }
}
