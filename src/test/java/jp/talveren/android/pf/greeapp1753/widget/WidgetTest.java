/*
 * Follows the home-screen widget through its life. Placing it schedules a fetch alarm and an
 * auto-slide alarm and posts one batched impression. A fetch turns announces into one banner each
 * in two flippers. Next, previous and the slide alarm move the banner and send beacons, and a
 * banner tap opens the entry activity with a marker. Sign-in changes redraw the widget, a restart
 * broadcast rebuilds placed widgets, and disabling tears everything down. Assertions read the
 * widget views, alarms, started activities, broadcasts and the beacon requests the mock server
 * recorded.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.talveren.android.pf.greeapp1753.MainActivity;
import jp.talveren.android.pf.greeapp1753.R;

import net.talveren.asdk.api.auth.Authorizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The home-screen widget from placing to removal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WidgetTestCase {

    @Test
    public void placingSetsBothAlarmsRegistersTheListenerAndPostsSixImpressions() throws Exception {
        placeWidget();
        waitForRequests();

        List<String> alarmed = new ArrayList<String>();
        // Each alarm is reduced to its repeat interval and the action of its pending intent, and
        // the results are compared as a set so order does not matter.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmed.add(alarm.getIntervalMs() + " " + shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Fetch repeats every 300000 ms (five minutes) and auto-slide every 5000 ms.
        assertEquals(new HashSet<String>(Arrays.asList("300000 " + MarketWidgetAnnounceFetchReceiver.ACTION_APPWIDGET_FETCH,
                "5000 " + MarketWidgetProvider.ACTION_APPWIDGET_NEXT_AUTO)), new HashSet<String>(alarmed));

        // Exactly one beacon request. Its first event is an impression with one entry for each of
        // the six header and arrow controls, and no other keys.
        List<JSONArray> beacons = beacons(requests());
        assertEquals(beacons.toString(), 1, beacons.size());
        JSONObject event = beacons.get(0).getJSONObject(0);
        assertEquals("android:marketnet:mkwidget::impression", event.getString("name"));
        JSONObject details = event.getJSONObject("details");
        for (String ename : new String[] { "mkwidget_logo", "mkwidget_mygame", "mkwidget_search", "mkwidget_login",
                "mkwidget_back", "mkwidget_forward" }) {
            assertEquals(ename, 1, details.getJSONArray(ename).length());
        }
        assertEquals(6, details.length());

        // Signing in must broadcast a widget update, which shows that placing registered the
        // sign-in listener.
        Authorizer.authorize(null, null);
        assertTrue(sentUpdate());
    }

    @Test
    public void widgetWithoutAnnouncesShowsTheDefaultBannerByState() throws Exception {
        placeWidget();
        // Signed out with an empty cache: login is shown, my-game is hidden, and there is one
        // default banner for signed-out users with one dot.
        assertEquals(View.VISIBLE, widgetChild(R.id.gree_u_login).getVisibility());
        assertEquals(View.GONE, widgetChild(R.id.gree_navibar_mygame_icon).getVisibility());
        ViewFlipper flipper = widgetChild(R.id.gree_market_widget_slide_in_right_flipper);
        assertEquals(1, flipper.getChildCount());
        assertEquals(R.drawable.gree_market_widget_image_default_nologin,
                imageOf(flipper.getChildAt(0).findViewById(R.id.gree_market_widget_image)));
        assertEquals(Arrays.asList(true), dots());

        signIn(3);
        // The update goes straight to the provider class and the looper is drained, so the redraw
        // sees the signed-in state.
        app.sendBroadcast(new Intent(MarketWidgetProvider.ACTION_APPWIDGET_UPDATE).setClass(app, MarketWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, widgetChild(R.id.gree_u_login).getVisibility());
        assertEquals(View.VISIBLE, widgetChild(R.id.gree_navibar_mygame_icon).getVisibility());
        flipper = widgetChild(R.id.gree_market_widget_slide_in_right_flipper);
        assertEquals(R.drawable.gree_market_widget_image_default_login,
                imageOf(flipper.getChildAt(0).findViewById(R.id.gree_market_widget_image)));
    }

    @Test
    public void fetchAlarmCachesTheAnnouncesAndTheWidgetDrawsOneBannerEach() throws Exception {
        placeWithTwoAnnounces();

        List<MarketWidgetAnnounce> cached = new MarketWidgetAnnounceCache(app).get();
        assertEquals(Arrays.asList(13, 12), Arrays.asList(cached.get(0).getId(), cached.get(1).getId()));
        assertNotNull(MarketWidgetAnnounceCache.getImageCache(12));
        assertNotNull(MarketWidgetAnnounceCache.getImageCache(13));

        ViewFlipper right = widgetChild(R.id.gree_market_widget_slide_in_right_flipper);
        ViewFlipper left = widgetChild(R.id.gree_market_widget_slide_in_left_flipper);
        // Both flippers hold a view per announce, so either direction can show any banner.
        assertEquals(2, right.getChildCount());
        assertEquals(2, left.getChildCount());
        assertEquals(Arrays.asList(true, false), dots());
        // Only the first banner has a title view; the other is drawn without one.
        assertNotNull(right.getChildAt(0).findViewById(R.id.gree_market_widget_title));
        assertNull(right.getChildAt(1).findViewById(R.id.gree_market_widget_title));
        for (int id : new int[] { R.id.gree_market_widget_previewButton, R.id.gree_market_widget_nextButton,
                R.id.gree_navigation_bar_logo, R.id.gree_navibar_search_icon, R.id.gree_u_login,
                R.id.gree_navibar_mygame_icon }) {
            assertTrue(widgetChild(id).hasOnClickListeners());
        }
        assertTrue(right.getChildAt(0).hasOnClickListeners());
    }

    @Test
    public void nextPrevAndTheSlideAlarmMoveTheBannerAndSendTheirBeacons() throws Exception {
        placeWithTwoAnnounces();

        // Waits out the 300 ms throttle after each draw; without it the click would be dropped.
        waitOutThrottle();
        widgetChild(R.id.gree_market_widget_nextButton).performClick();
        waitForRequests();
        ViewFlipper right = widgetChild(R.id.gree_market_widget_slide_in_right_flipper);
        assertEquals(1, right.getDisplayedChild());
        assertEquals(Arrays.asList(false, true), dots());
        // The forward click comes first, then an impression for the newly shown announce 12 at
        // rank 1.
        assertEquals(Arrays.asList("android:marketnet:mkwidget:mkwidget_forward:link_click {}",
                "android:marketnet:mkwidget:mkwidget_contents:impression {\"aid\":\"12\",\"app-id\":\"412\",\"rank\":\"1\"}"),
                events(requests()));

        waitOutThrottle();
        widgetChild(R.id.gree_market_widget_previewButton).performClick();
        waitForRequests();
        // Previous uses the left flipper, which becomes visible and shows index 0 after stepping
        // back from 1.
        ViewFlipper left = widgetChild(R.id.gree_market_widget_slide_in_left_flipper);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(0, left.getDisplayedChild());
        assertEquals("android:marketnet:mkwidget:mkwidget_back:link_click {}", events(requests()).get(0));

        waitOutThrottle();
        // The slide alarm moves forward like next, back to index 1, but posts only the impression,
        // no click.
        fireAlarm(SLIDE_INTERVAL);
        waitForRequests();
        assertEquals(1, ((ViewFlipper) widgetChild(R.id.gree_market_widget_slide_in_right_flipper)).getDisplayedChild());
        assertEquals(Arrays.asList(
                "android:marketnet:mkwidget:mkwidget_contents:impression {\"aid\":\"12\",\"app-id\":\"412\",\"rank\":\"1\"}"),
                events(requests()));
    }

    @Test
    public void tappingABannerPostsItsClickAndOpensMainActivityWithTheMarker() throws Exception {
        placeWithTwoAnnounces();

        ((ViewFlipper) widgetChild(R.id.gree_market_widget_slide_in_right_flipper)).getChildAt(0).performClick();
        waitForRequests();

        Intent open = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The announce URL gains the contents marker and an app code; rank 0 in the click is the
        // first banner.
        assertEquals("http://apps.talveren.jp/a13?from_mkwidget=contents_13&app_code=GMKWD000013", open.getDataString());
        assertEquals(Arrays.asList("android:marketnet:mkwidget:mkwidget_contents:link_click "
                + "{\"aid\":\"13\",\"app-id\":\"413\",\"rank\":\"0\"}"), events(requests()));
    }

    @Test
    public void beaconRequestPostsOneNamedEventAsTheMsgField() throws Exception {
        MarketWidgetBeacon beacon = new MarketWidgetBeacon();
        beacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
        beacon.setEname(MarketWidgetBeaconRequest.ENAME_SEARCH);
        beacon.setAid("5");
        new MarketWidgetBeaconRequest().execute(beacon);
        waitForRequests();

        List<okhttp3.mockwebserver.RecordedRequest> requests = requests();
        assertEquals(1, requests.size());
        // The body is sent form-encoded in UTF-8, with the single event read back from its msg
        // field.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", requests.get(0).getHeader("Content-Type"));
        assertEquals(Arrays.asList("android:marketnet:mkwidget:mkwidget_search:impression {\"aid\":\"5\"}"),
                events(Arrays.asList(requests.get(0))));
    }

    @Test
    public void signInAndOutRedrawTheWidgetAndAnAuthNeedDashboardSignsInAndReopens() throws Exception {
        placeWidget();

        // authorize(null, null) and logout drive the sign-in listener directly; each redraw is
        // posted, so the looper is drained before the views are read.
        Authorizer.authorize(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, widgetChild(R.id.gree_u_login).getVisibility());
        Authorizer.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widgetChild(R.id.gree_u_login).getVisibility());

        // While signed out, the exact auth-need value signs in and then opens a new dashboard on
        // the same URL.
        startDashboard("http://market.talveren.jp/?_auth=need");
        assertTrue(Authorizer.isAuthorized());
        assertEquals("http://market.talveren.jp/?_auth=need", nextStartedActivity().getStringExtra("dashboard_url"));
    }

    @Test
    public void restartSetsEverythingUpAgainForPlacedWidgets() throws Exception {
        // With no widget placed, a restart schedules no alarms.
        app.sendBroadcast(new Intent(MarketWidgetProvider.ACTION_APPWIDGET_RESTART));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Fetched before placing, so the widget is drawn from the cache; 13 has the lower sort key
        // and comes first.
        announces = "{\"result\":[" + announce(12, 2, "") + "," + announce(13, 1, "Title") + "]}";
        new MarketWidgetAnnounceFetchRequest(app).execute();
        waitForRequests();
        placeWidget();
        // Cleared so the later update check sees only broadcasts sent after the restart.
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent(MarketWidgetProvider.ACTION_APPWIDGET_RESTART));
        shadowOf(Looper.getMainLooper()).idle();

        // Both alarms are back and two banners are drawn; the update on sign-in shows the listener
        // was registered again.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(2, ((ViewFlipper) widgetChild(R.id.gree_market_widget_slide_in_right_flipper)).getChildCount());
        Authorizer.authorize(null, null);
        assertTrue(sentUpdate());
    }

    @Test
    public void removingTheWidgetCancelsTheAlarmsUnregistersAndEmptiesTheCache() throws Exception {
        placeWithTwoAnnounces();

        // Called directly on the provider, as happens on the last widget's removal; alarms, cache,
        // images and the listener must all go.
        provider.onDisabled(app);

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(new MarketWidgetAnnounceCache(app).get().isEmpty());
        assertNull(MarketWidgetAnnounceCache.getImageCache(13));
        shadowOf(app).clearBroadcastIntents();
        Authorizer.authorize(null, null);
        assertFalse(sentUpdate());
    }

    /**
     * True if any broadcast since the last clear carried the widget update action.
     */
    private boolean sentUpdate() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MarketWidgetProvider.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
