// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request.helper;

public class MethodHelper {

    /** 0 is GET, 1 is POST. */
    public static String parseInt(int method) {
        return method == 1 ? "POST" : "GET";
    }
}
