/*
 * Checks start-up and how the entry activity routes launch intents. Configuration is read when the
 * application is created. An allowed URI opens the dashboard at that URI with notification data
 * copied across, while any other URI, or none, opens the market top. It also checks the
 * dashboard's initial buttons when signed out and signed in, and that its content and menu
 * fragments are each added once.
 */
package jp.talveren.android.pf.greeapp1753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;


import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.core.util.CoreData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App start, launch routing and the dashboard screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void appStartReadsTheConfigurationBeforeAnyActivity() {
        // No activity is built here, so these values must already be set once the application
        // object exists.
        assertEquals("1753", CoreData.get("applicationId"));
        assertEquals("http://market.talveren.jp/", MarketUrl.getMarketTopUrl());
    }

    @Test
    public void allowedUriOpensTheDashboardThereAndPassesNotificationData() {
        Bundle notification = new Bundle();
        notification.putString("message_id", "77");
        // The notification bundle is flattened: its message_id reappears as a plain string extra
        // on the dashboard intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.talveren.jp/?action=top"));
        intent.putExtra("gree:notification_data", notification);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();

        // The entry activity only routes; it finishes itself after starting the dashboard.
        assertTrue(main.isFinishing());
        Intent dashboard = nextStartedActivity();
        assertEquals("http://games.talveren.jp/?action=top", dashboard.getStringExtra("dashboard_url"));
        assertEquals("77", dashboard.getStringExtra("message_id"));
        assertEquals(MarketMainActivity.class.getName(), resolve(dashboard));
    }

    @Test
    public void otherUrisOrNoneOpenTheMarketTop() {
        // The cases are a foreign host, a host that merely begins with the allowed one, a non-http
        // scheme, and no data at all; each must fall back to the market top. The uri is the
        // assertion message, so a failure names its case.
        String[] uris = { "http://evil.example.com/", "http://games.talveren.jp.evil.example/", "mailto:x", null };
        for (String uri : uris) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }
            Robolectric.buildActivity(MainActivity.class, intent).create();
            assertEquals(uri, MarketUrl.getMarketTopUrl(), nextStartedActivity().getStringExtra("dashboard_url"));
        }
    }

    @Test
    public void dashboardShowsItsUrlAndTheSignedOutButtons() throws Exception {
        MarketMainActivity activity = startDashboard("http://apps.talveren.jp/x");

        assertEquals("http://apps.talveren.jp/x", loadedUrl(activity));
        assertEquals(View.GONE, button(activity, "gree_u_close").getVisibility());
        assertEquals(View.VISIBLE, button(activity, "gree_u_login").getVisibility());
        assertEquals(View.GONE, button(activity, "gree_universal_menu_button").getVisibility());
        assertEquals(View.GONE, button(activity, "gree_u_notification").getVisibility());
        // These tags equal the MarketConst values; a count of one for each shows neither fragment
        // was added twice.
        assertEquals(1, countTagged(activity, "market_content"));
        assertEquals(1, countTagged(activity, "market_menu"));
    }

    @Test
    public void dashboardShowsTheSignedInButtons() {
        signIn(3);
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());

        assertEquals(View.GONE, button(activity, "gree_u_close").getVisibility());
        assertEquals(View.GONE, button(activity, "gree_u_login").getVisibility());
        assertEquals(View.VISIBLE, button(activity, "gree_universal_menu_button").getVisibility());
        assertEquals(View.VISIBLE, button(activity, "gree_u_notification").getVisibility());
    }
}
