/*
 * Manual launcher written as a test. It builds the entry activity with either a launcher intent
 * or, when the url system property is given, a view intent for that URL. It then resolves the
 * activity the entry started and runs that activity through setup. Finally it prints the dashboard
 * URL and whether each header button is visible. The only check is that some activity was started,
 * so its use is inspection.
 */
package jp.talveren.android.pf.greeapp1753;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import net.talveren.asdk.core.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: MainActivity, with -Durl=... as its data when given, then the
 * activity it starts. Prints the URL the dashboard shows and the navigation-bar buttons.
 * Run: mvn -q test -Dtest=Launch -Durl=http://games.talveren.jp/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        // An absent or empty property gives a plain launcher start.
        String url = System.getProperty("url", "");
        Intent launch = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(MainActivity.class, launch).create();

        Intent next = nextStartedActivity();
        String name = resolve(next);
        // The class comes from manifest resolution, and a null name throws here. The cast below
        // assumes the started activity is a DashboardActivity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("started: " + name);
        System.out.println("dashboard URL: " + loadedUrl((DashboardActivity) activity));
        for (String button : new String[] { "gree_u_close", "gree_u_login", "gree_universal_menu_button",
                "gree_u_notification", "gree_navibar_menu_button", "gree_navibar_search_menu_button" }) {
            View view = button(activity, button);
            System.out.println(button + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }
}
