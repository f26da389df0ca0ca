// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;

import net.talveren.asdk.api.GreePlatform;

/** Looks resources up by name in the app's package. */
public class RR {

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    private static int identifier(String name, String type) {
        Context context = GreePlatform.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
