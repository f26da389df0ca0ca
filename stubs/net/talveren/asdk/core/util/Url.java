// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.util;

/**
 * Builds the server URLs, http://&lt;prefix&gt;.&lt;domain&gt;/, from the configured domain.
 */
public class Url {

    public static String getUrl(String prefix) {
        return "http://" + prefix + "." + CoreData.get("domain") + "/";
    }

    public static String getRootUrl() {
        return "http://" + CoreData.get("domain") + "/";
    }

    public static String getMarketUrl() {
        return getUrl("market");
    }

    public static String getGamesUrl() {
        return getUrl("games");
    }

    public static String getSnsUrl() {
        return getUrl("sns");
    }

    public static String getAppsUrl() {
        return getUrl("apps");
    }
}
