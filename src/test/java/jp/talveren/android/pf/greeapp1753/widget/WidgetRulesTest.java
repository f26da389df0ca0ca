/*
 * Covers the widget's edge rules: position wrap-around, the slide throttle and screen-off
 * suppression, and the message layout for single and batched beacons. It also covers skipping
 * announces whose image is missing, image fetches that stall, and the URL and beacon each tap
 * produces. Finally it checks that failed fetches keep the cache and when a dashboard URL asks for
 * sign-in. The shared base places the widget, serves announces, fires alarms and reads the
 * recorded requests, which these tests treat as consumed once read.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.talveren.android.pf.greeapp1753.R;

import net.talveren.asdk.api.auth.Authorizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the widget rests on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest extends WidgetTestCase {

    @Test
    public void positionWrapsAroundBothWays() {
        // With no count set, incrementing returns 0. After setting 3, decrementing from 0 wraps to
        // 2 and incrementing from 2 wraps to 0. Shrinking the count to 2 while at position 2 makes
        // the next increment return 0.
        MarketWidgetAnnounceContext context = new MarketWidgetAnnounceContext();
        assertEquals(0, context.incrementPosition(7));
        context.setAnnounceCount(3);
        assertEquals(2, context.decrementPosition(7));
        assertEquals(0, context.incrementPosition(7));
        assertEquals(1, context.incrementPosition(7));
        assertEquals(2, context.incrementPosition(7));
        assertEquals(0, context.incrementPosition(7));
        assertEquals(2, context.decrementPosition(7));
        context.setAnnounceCount(2);
        assertEquals(0, context.incrementPosition(7));
    }

    @Test
    public void slidesWithin300msOfADrawOrWithTheScreenOffAreDropped() throws Exception {
        placeWithTwoAnnounces();
        // This click comes right after the widget was drawn, inside the 300 ms window, so it is
        // dropped: no slide and no request.
        widgetChild(R.id.gree_market_widget_nextButton).performClick();
        waitForRequests();
        assertEquals(0, flipper().getDisplayedChild());
        assertTrue(requests().isEmpty());

        // After the window passes, the first click slides. The second follows at once, falls
        // inside the new window and is dropped, so the banner moves just one step.
        waitOutThrottle();
        widgetChild(R.id.gree_market_widget_nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        widgetChild(R.id.gree_market_widget_nextButton).performClick();
        waitForRequests();
        assertEquals(1, flipper().getDisplayedChild());

        waitOutThrottle();
        // With the screen reported off, the slide alarm must not move the banner and the fetch
        // alarm must send no request.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        fireAlarm(SLIDE_INTERVAL);
        waitForRequests();
        // Whatever the slide alarm posted is discarded unchecked; only the fetch alarm is required
        // to send nothing.
        requests();
        assertEquals(1, flipper().getDisplayedChild());
        fireAlarm(FETCH_INTERVAL);
        waitForRequests();
        assertTrue(requests().isEmpty());
    }

    @Test
    public void clickBeaconCarriesItsDetailsAndABatchDropsClicks() throws Exception {
        MarketWidgetBeacon click = beacon(MarketWidgetBeaconRequest.TYPE_CLICK, MarketWidgetBeaconRequest.ENAME_CONTENTS);
        click.setAid("9");
        // An empty rank is left out of the details, as the first expected message shows, while aid
        // and app id become the aid and app-id keys.
        click.setRank("");
        click.setAppId("409");
        new MarketWidgetBeaconRequest().execute(click);
        // An unknown type gives an empty action segment after the last colon and empty details.
        new MarketWidgetBeaconRequest().execute(beacon("other", MarketWidgetBeaconRequest.ENAME_LOGO));
        // Several beacons in one call become a single impression event whose details group entries
        // by event name. The click among them is dropped, and the two contents entries share one
        // array in order.
        new MarketWidgetBeaconRequest().execute(beacon(MarketWidgetBeaconRequest.TYPE_IMP, MarketWidgetBeaconRequest.ENAME_LOGO),
                beacon(MarketWidgetBeaconRequest.TYPE_CLICK, MarketWidgetBeaconRequest.ENAME_SEARCH),
                beacon(MarketWidgetBeaconRequest.TYPE_IMP, MarketWidgetBeaconRequest.ENAME_BACK),
                contents("1"), contents("2"));
        waitForRequests();

        // Each string pairs an event name with its details JSON, in the order the requests were
        // recorded.
        assertEquals(Arrays.asList(
                "android:marketnet:mkwidget:mkwidget_contents:link_click {\"aid\":\"9\",\"app-id\":\"409\"}",
                "android:marketnet:mkwidget:mkwidget_logo: {}",
                "android:marketnet:mkwidget::impression {\"mkwidget_logo\":[{}],\"mkwidget_back\":[{}],"
                + "\"mkwidget_contents\":[{\"aid\":\"1\"},{\"aid\":\"2\"}]}"),
                events(requests()));
    }

    @Test
    public void anAnnounceWithoutItsImageIsLeftOutOfSlidesDotsAndBeacons() throws Exception {
        // Three announces, with the middle one pointing at an image the server does not have. By
        // ascending sort key the order is 13, 14, 12. With 14 dropped, two slides remain, next
        // lands on 12, and only two dots show.
        placeWithAnnounces(announce(12, 3, "") + "," + announce(14, 2, "").replace("14.png", "gone.png") + ","
                + announce(13, 1, ""));

        waitOutThrottle();
        widgetChild(R.id.gree_market_widget_nextButton).performClick();
        waitForRequests();
        assertEquals(1, flipper().getDisplayedChild());
        assertEquals(Arrays.asList(false, true), dots());
        // Index 1 because the forward click is recorded first. Rank 1 for announce 12 shows that
        // ranks count only the announces kept.
        assertEquals("android:marketnet:mkwidget:mkwidget_contents:impression {\"aid\":\"12\",\"app-id\":\"412\",\"rank\":\"1\"}",
                events(requests()).get(1));
    }

    @Test
    public void aStalledImageServerDoesNotHoldUpSet() throws Exception {
        // An announce whose image request stalls. set must still return within 20 seconds, store
        // the announce, and leave its image uncached.
        final MarketWidgetAnnounce stalled = new MarketWidgetAnnounce();
        stalled.setId(15);
        stalled.setUrl("http://apps.talveren.jp/a15");
        stalled.setImage("http://img.talveren.jp/stall.png");
        stalled.setTitle("");
        stalled.setDescription("");
        stalled.setAppId(415);
        Thread set = new Thread(new Runnable() {
            @Override
            public void run() {
                new MarketWidgetAnnounceCache(app).set(Arrays.asList(stalled));
            }
        });
        // set runs on its own thread, so a hang shows as a live thread after the 20-second join
        // instead of blocking the test.
        set.start();
        set.join(20000);
        boolean stillWaiting = set.isAlive();
        // The server is shut down before asserting, so this happens whether or not the check below
        // fails.
        server.shutdown();
        assertFalse(stillWaiting);
        assertEquals(1, new MarketWidgetAnnounceCache(app).get().size());
        assertNull(MarketWidgetAnnounceCache.getImageCache(15));
    }

    @Test
    public void eachTapOpensItsUrlWithItsMarker() throws Exception {
        placeWidget();
        waitForRequests();
        requests();
        // Logo, my-game, search, login and the default banner, tapped in this order. Each opens a
        // view activity whose URL carries a from_mkwidget marker naming the tap, and each posts a
        // matching link_click.
        int[] views = { R.id.gree_navigation_bar_logo, R.id.gree_navibar_mygame_icon, R.id.gree_navibar_search_icon,
            R.id.gree_u_login, R.id.gree_market_widget_announce };
        List<String> opened = new ArrayList<String>();
        for (int view : views) {
            widgetChild(view).performClick();
            opened.add(nextStartedActivity().getDataString());
        }
        // A broadcast with an unknown action still opens its data URL unchanged and posts a
        // link_click with an empty event name.
        new MarketWidgetClickReceiver().onReceive(app,
                new Intent("other").setData(Uri.parse("http://market.talveren.jp/x")));
        opened.add(nextStartedActivity().getDataString());
        waitForRequests();

        assertEquals(Arrays.asList("http://market.talveren.jp/?from_mkwidget=logo",
                "http://games.talveren.jp/?mode=myapp&act=list&from_mkwidget=mygame",
                "http://market.talveren.jp/?mode=ggp&act=search&from_mkwidget=search",
                "http://market.talveren.jp/?_auth=need&from_mkwidget=login",
                "http://market.talveren.jp/?from_mkwidget=default",
                "http://market.talveren.jp/x"), opened);
        assertEquals(Arrays.asList("android:marketnet:mkwidget:mkwidget_logo:link_click {}",
                "android:marketnet:mkwidget:mkwidget_mygame:link_click {}",
                "android:marketnet:mkwidget:mkwidget_search:link_click {}",
                "android:marketnet:mkwidget:mkwidget_login:link_click {}",
                "android:marketnet:mkwidget:mkwidget_default:link_click {}",
                "android:marketnet:mkwidget::link_click {}"), events(requests()));
    }

    @Test
    public void fetchErrorsLeaveTheCacheAsItWas() throws Exception {
        placeWithTwoAnnounces();
        // Four failing answers: text that is not JSON, an announce without its sort key, an error
        // object, and an empty result with status 500. After each, the cache must still hold 13
        // then 12 and no broadcast may be sent.
        String[] answers = { "not json", "{\"result\":[" + announce(14, 1, "").replace(",\"sort\":1", "") + "]}",
            "{\"error\":[]}", "{\"result\":[]}" };
        int[] statuses = { 200, 200, 200, 500 };
        for (int i = 0; i < answers.length; i++) {
            announces = answers[i];
            announceStatus = statuses[i];
            // Cleared each round, so the empty check covers only this fetch.
            shadowOf(app).clearBroadcastIntents();
            new MarketWidgetAnnounceFetchRequest(app).execute();
            waitForRequests();

            List<MarketWidgetAnnounce> cached = new MarketWidgetAnnounceCache(app).get();
            assertEquals(answers[i], Arrays.asList(13, 12), Arrays.asList(cached.get(0).getId(), cached.get(1).getId()));
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        }
    }

    @Test
    public void onlyAnExactAuthNeedWhileSignedOutAsksToSignIn() throws Exception {
        placeWidget();
        // Neither an upper-case value nor the key without its leading underscore asks for sign-in:
        // the user stays signed out and nothing is started.
        startDashboard("http://market.talveren.jp/?_auth=NEED");
        startDashboard("http://market.talveren.jp/?auth=need");
        assertFalse(Authorizer.isAuthorized());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        // Once signed in, even the exact value starts nothing.
        signIn(3);
        startDashboard("http://market.talveren.jp/?_auth=need");
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    private ViewFlipper flipper() {
        return widgetChild(R.id.gree_market_widget_slide_in_right_flipper);
    }

    /**
     * A contents impression with only an aid, so its details hold just that key.
     */
    private static MarketWidgetBeacon contents(String aid) {
        MarketWidgetBeacon beacon = beacon(MarketWidgetBeaconRequest.TYPE_IMP, MarketWidgetBeaconRequest.ENAME_CONTENTS);
        beacon.setAid(aid);
        return beacon;
    }

    private static MarketWidgetBeacon beacon(String type, String ename) {
        MarketWidgetBeacon beacon = new MarketWidgetBeacon();
        beacon.setType(type);
        beacon.setEname(ename);
        return beacon;
    }
}
