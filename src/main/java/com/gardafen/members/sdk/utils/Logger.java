package com.gardafen.members.sdk.utils;

import android.util.Log;

/**
 * Log helpers over android.util.Log. The tag is built from the sender: a Class gives its simple
 * name and any other object the simple name of its class, both prefixed with "td__". For example,
 * TDLogI(this, "x") in GardafenAPI logs "x" under the tag "td__GardafenAPI". Anonymous classes have
 * an empty simple name, so they log under their enclosing class.
 */
public final class Logger {

    private static final String TAG_PREFIX = "td__";

    public static void TDLogV(Object sender, String message) {
        Log.v(tagForSender(sender), String.valueOf(message));
    }

    public static void TDLogI(Object sender, String message) {
        Log.i(tagForSender(sender), String.valueOf(message));
    }

    public static void TDLogW(Object sender, String message) {
        Log.w(tagForSender(sender), String.valueOf(message));
    }

    public static void TDLogE(Object sender, String message) {
        Log.e(tagForSender(sender), String.valueOf(message));
    }

    /**
     * A null sender logs under the bare "td__Gardafen" tag.
     */
    private static String tagForSender(Object sender) {
        if (sender == null) {
            return TAG_PREFIX + "Gardafen";
        }
        Class<?> cls = (sender instanceof Class) ? (Class<?>) sender : sender.getClass();
        // Anonymous and local classes: walk out to the first class that has a name.
        while (cls.getSimpleName().isEmpty() && cls.getEnclosingClass() != null) {
            cls = cls.getEnclosingClass();
        }
        return TAG_PREFIX + cls.getSimpleName();
    }
}
