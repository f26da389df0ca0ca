// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core;

import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Hands out the platform's services; only IAuthorizer, which reads the local user.
 */
public class Injector {

    private static final IAuthorizer sAuthorizer = new IAuthorizer() {
        @Override
        public boolean hasOAuthAccessToken() {
            return Core.getInstance().getLocalUser() != null;
        }

        @Override
        public String getOAuthUserId() {
            return hasOAuthAccessToken() ? Core.getInstance().getLocalUser().getId() : null;
        }
    };

    public static <T> T getInstance(Class<T> type) {
        if (type == IAuthorizer.class) {
            return type.cast(sAuthorizer);
        }
        throw new IllegalArgumentException(type.getName());
    }
}
