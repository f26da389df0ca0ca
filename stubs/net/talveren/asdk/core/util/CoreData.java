// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform configuration, as GreePlatform.initialize read it.
 */
public class CoreData {

    private static final ConcurrentHashMap<String, String> sData = new ConcurrentHashMap<String, String>();

    public static String get(String key) {
        return sData.get(key);
    }

    public static void put(String key, String value) {
        sData.put(key, value);
    }
}
