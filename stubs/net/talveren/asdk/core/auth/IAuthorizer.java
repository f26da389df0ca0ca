// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.auth;

public interface IAuthorizer {

    boolean hasOAuthAccessToken();

    String getOAuthUserId();
}
