// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core;

import android.util.Log;

public class GLog {

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.w(tag, e.getMessage(), e);
    }
}
