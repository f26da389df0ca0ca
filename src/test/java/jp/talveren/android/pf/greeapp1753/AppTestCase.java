/*
 * Base for the Robolectric tests: before each test it resets to a fresh application with no
 * signed-in user. It also offers helpers to sign in, take the next activity the app started,
 * resolve an intent to its activity class, and launch the market dashboard with a URL. Further
 * helpers read the dashboard's web view, buttons and tagged fragments. nextStartedActivity and
 * startDashboard drain the main looper first, because the app posts that work rather than doing it
 * at once.
 */
package jp.talveren.android.pf.greeapp1753;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.handmark.pulltorefresh.library.RR;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.dashboard.DashboardActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps: a signed-out start, following started activities, and reading the dashboard. */
public abstract class AppTestCase {

    protected Application app;

    /**
     * Runs before every test, so each test starts signed out regardless of what an earlier test
     * signed in.
     */
    @Before
    public void signedOut() {
        app = RuntimeEnvironment.getApplication();
        Core.getInstance().setLocalUser(null);
    }

    protected void signIn(int grade) {
        // Signs in a fixed user id with the given grade; the dashboard tests use grades 1 and 3 to
        // reach different menu layouts.
        Core.getInstance().setLocalUser(new GreeUser("10", grade));
    }

    protected Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails the test instead of returning null when nothing was started since the last read.
        assertNotNull(intent);
        return intent;
    }

    protected String resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Null when no activity in the manifest matches the intent.
        return info == null ? null : info.activityInfo.name;
    }

    protected MarketMainActivity startDashboard(String url) {
        Intent intent = new Intent(DashboardActivity.ACTION_DASHBOARD).putExtra("dashboard_url", url);
        // setup() drives the activity through create, start and resume, so its fragments and views
        // exist when this returns.
        MarketMainActivity activity = Robolectric.buildActivity(MarketMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static String loadedUrl(DashboardActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static WebView webView(DashboardActivity activity) {
        // support-v4 wraps a fragment's view in a NoSaveStateFrameLayout.
        return (WebView) ((ViewGroup) activity.getDashboardContentFragment().getView()).getChildAt(0);
    }

    protected static View button(Activity activity, String name) {
        return activity.findViewById(RR.id(name));
    }

    /** Counts the added fragments under a tag (support-v4 r7 keeps them in mAdded). */
    protected static int countTagged(MarketMainActivity activity, String tag) throws Exception {
        Object fm = activity.getSupportFragmentManager();
        // Reads the fragment manager's private added list by reflection; this throws if that field
        // name is absent from the support library in use.
        Field added = fm.getClass().getDeclaredField("mAdded");
        added.setAccessible(true);
        int count = 0;
        for (Object f : (List<?>) added.get(fm)) {
            // A fragment with a null tag never matches, because equals is called on the tag
            // argument.
            count += tag.equals(((Fragment) f).getTag()) ? 1 : 0;
        }
        return count;
    }
}
