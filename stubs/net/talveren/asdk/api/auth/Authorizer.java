// Stand-in for the platform SDK's sign-in (a sign-in service is not rebuilt): it signs a local user
// in at once.
package net.talveren.asdk.api.auth;

import android.app.Activity;

import java.util.HashMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;

/**
 * Signs the one local user in and out, and tells the platform listeners (class 0, event 6 on
 * sign-in, event 7 on sign-out).
 */
public class Authorizer {

    public interface AuthorizeListener {
        void onAuthorized();

        void onCancel();

        void onError();
    }

    public static boolean isAuthorized() {
        return Core.getInstance().getLocalUser() != null;
    }

    public static void authorize(Activity activity, AuthorizeListener listener) {
        Core.getInstance().setLocalUser(new GreeUser("1", 3));
        GreePlatform.instance().notifyEvent(0, 6, new HashMap<String, Object>());
        if (listener != null) {
            listener.onAuthorized();
        }
    }

    public static void logout() {
        Core.getInstance().setLocalUser(null);
        GreePlatform.instance().notifyEvent(0, 7, new HashMap<String, Object>());
    }
}
