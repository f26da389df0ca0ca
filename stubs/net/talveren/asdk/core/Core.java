// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core;

import net.talveren.asdk.api.GreeUser;

/**
 * Holds the one sign-in state: the local user, null while signed out.
 */
public class Core {

    private static final Core sInstance = new Core();
    private volatile GreeUser mLocalUser;

    public static Core getInstance() {
        return sInstance;
    }

    public GreeUser getLocalUser() {
        return mLocalUser;
    }

    public void setLocalUser(GreeUser user) {
        mLocalUser = user;
    }
}
