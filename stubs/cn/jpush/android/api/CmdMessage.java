package cn.jpush.android.api;

/** Stand-in for the JPush SDK's CmdMessage; the stand-in sends no commands, so it carries nothing. */
public class CmdMessage {
}
