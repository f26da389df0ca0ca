package jp.talveren.android.pf.greeapp1753;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.handmark.pulltorefresh.library.RR;

import net.talveren.asdk.core.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: MainActivity, with -Durl=... as its data when given, then the
 * activity it starts. Prints the URL the dashboard shows and the navigation-bar buttons.
 * Run: mvn -q test -Dtest=Launch -Durl=http://games.talveren.jp/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "");
        Intent launch = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(MainActivity.class, launch).create();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        String name = app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("started: " + name);
        System.out.println("dashboard URL: " + AppTestCase.loadedUrl((DashboardActivity) activity));
        for (String button : new String[] { "gree_u_close", "gree_u_login", "gree_universal_menu_button",
                "gree_u_notification", "gree_navibar_menu_button", "gree_navibar_search_menu_button" }) {
            View view = activity.findViewById(RR.id(button));
            System.out.println(button + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }
}
