// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class GreeWebViewUtil {

    /** Opens the parameters' "URL" in the device's browser. */
    public static void launchNativeBrowser(Activity activity, JSONObject params) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.optString("URL"))));
    }
}
