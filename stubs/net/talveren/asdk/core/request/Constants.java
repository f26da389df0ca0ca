// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

public class Constants {

    public enum OAUTH_TYPE {
        _NONE
    }
}
