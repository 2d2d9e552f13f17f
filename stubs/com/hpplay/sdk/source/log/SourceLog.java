// Stand-in for the casting SDK's logger (outside code, not served): each level goes to android.util.Log.
package com.hpplay.sdk.source.log;

import android.util.Log;

public class SourceLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e));
    }
}
