/*
 * Base class for widget tests. Before each test it resets the provider's static state and starts a
 * MockWebServer that every plain HTTP request reaches through the proxy properties. The server's
 * dispatcher picks a response from the request line. A test places a widget, fires alarms by their
 * interval, drains the main looper and the widget's request queue with waitForRequests, then reads
 * what the server got with requests() and decodes beacon posts with beacons() or events(). After
 * each test the provider is disabled and drained before the proxy properties are cleared and the
 * server is stopped.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.pf.greeapp1753.AppTestCase;
import jp.talveren.android.pf.greeapp1753.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The market server as a MockWebServer behind Java's HTTP proxy setting, a placed widget, and
 * waiting for the widget's request queue.
 */
@Config(shadows = WidgetTestCase.PartialUpdateShadow.class)
public abstract class WidgetTestCase extends AppTestCase {

    /** Robolectric's ShadowAppWidgetManager lacks partiallyUpdateAppWidget: apply the views here. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdateShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply runs the actions in views on the view tree Robolectric already holds for
            // this widget instead of inflating a new one, so widgetView() keeps returning the same
            // tree with only the changed parts updated.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * fireAlarm matches alarms by these exact repeat intervals: 300000 ms (five minutes) for the
     * fetch alarm and 5000 ms (five seconds) for slides.
     */
    protected static final long FETCH_INTERVAL = 300000L;
    protected static final long SLIDE_INTERVAL = 5000L;

    protected MockWebServer server;
    /**
     * Volatile because the dispatcher reads these on MockWebServer's threads while the test thread
     * writes them. The defaults give an empty result list with status 200.
     */
    protected volatile String announces = "{\"result\":[]}";
    protected volatile int announceStatus = 200;
    protected MarketWidgetProvider provider = new MarketWidgetProvider();
    protected int widgetId;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        // A real PNG from the app's resources, so image downloads can be decoded. The path is
        // relative to the working directory, so tests must run from the module folder.
        final byte[] png = Files.readAllBytes(new File("src/main/res/drawable/gree_market_widget_dot.png").toPath());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // With a proxy the request line holds the absolute URL, so host, path and query
                // can all be matched here.
                String line = request.getRequestLine();
                // Checked first, so an announce URL that also contains "stall", "gone" or ".png"
                // still gets the announce JSON.
                if (line.contains("act=api_widget_announce")) {
                    return new MockResponse().setResponseCode(announceStatus).setBody(announces);
                } else if (line.contains("stall")) {
                    // NO_RESPONSE keeps the connection open without ever answering, which lets
                    // tests reach the client's timeout path.
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                } else if (line.contains("gone")) {
                    return new MockResponse().setResponseCode(404);
                } else if (line.contains(".png")) {
                    return new MockResponse().setBody(new Buffer().write(png));
                }
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        // Once these are set, plain HTTP requests to any host, such as the beacon and image hosts,
        // are sent to this server.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Disabling before the drain lets any work onDisabled posts finish while the server still
        // answers, rather than after the proxy is cleared.
        provider.onDisabled(app);
        waitForRequests();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** Static state lives as long as the process; each test starts as a fresh process would. */
    private static void resetStatics() throws Exception {
        // The fields are found by name, so renaming them in MarketWidgetProvider makes every test
        // fail with NoSuchFieldException.
        Field listener = MarketWidgetProvider.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        listener.set(null, null);
        Field field = MarketWidgetProvider.class.getDeclaredField("mAnnounceContext");
        field.setAccessible(true);
        // The announce context object itself is kept; only its fields are replaced below, so
        // references the provider already holds still point to the reset state.
        Object context = field.get(null);
        set(context, "mAnnounceCount", 0);
        set(context, "mPositions", new SparseIntArray());
        set(context, "mLastUpdateTimes", new SparseArray<Long>());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named fields must be
        // declared there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Places a widget as the launcher would: Robolectric sends it ENABLED (onEnabled), then UPDATE. */
    protected void placeWidget() {
        // The returned id is what widgetView() and the partial-update shadow look the widget up
        // by.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MarketWidgetProvider.class,
                R.layout.gree_market_widget_layout);
    }

    protected <T extends View> T widgetChild(int id) {
        return widgetView().findViewById(id);
    }

    /** The resource an ImageView of the widget shows. */
    protected int imageOf(View image) {
        // Gives the resource id the drawable was loaded from. It throws ClassCastException if the
        // view is not an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The dots of the paging row: true for the current one. */
    protected List<Boolean> dots() {
        ViewGroup paging = widgetChild(R.id.gree_market_widget_paging);
        List<Boolean> dots = new ArrayList<Boolean>();
        for (int i = 0; i < paging.getChildCount(); i++) {
            // One entry per child, in order; with three dots and the second one current this gives
            // [false, true, false].
            dots.add(imageOf(paging.getChildAt(i)) == R.drawable.gree_market_widget_dot_current);
        }
        return dots;
    }

    protected void fireAlarm(long interval) {
        // Fires every scheduled alarm with this repeat interval. If none matches, nothing happens.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getIntervalMs() == interval) {
                alarms().fireAlarm(alarm);
            }
        }
    }

    /** Places the widget and lets the fetch alarm bring two announces: 13 (sort 1) and 12 (sort 2). */
    protected void placeWithTwoAnnounces() throws Exception {
        // The announce with the lower sort value (13) is listed second, so tests can see whether
        // the widget orders by sort rather than by list order. Announce 12 has an empty title.
        placeWithAnnounces(announce(12, 2, "") + "," + announce(13, 1, "Title"));
    }

    /** Places the widget and lets the fetch alarm bring the given comma-separated announces. */
    protected void placeWithAnnounces(String list) throws Exception {
        placeWidget();
        // Set before the alarm fires so that the fetch it triggers reads this list.
        announces = "{\"result\":[" + list + "]}";
        fireAlarm(FETCH_INTERVAL);
        waitForRequests();
        // The result is discarded so that the test's next requests() call only sees requests made
        // after placement.
        requests();
    }

    /** Waits out the 300 ms in which a widget ignores slides after it was drawn. */
    protected static void waitOutThrottle() throws InterruptedException {
        // 310 ms leaves 10 ms of margin over the 300 ms window.
        Thread.sleep(310);
    }

    protected View widgetView() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs the main looper and the request queue until both are idle. */
    protected void waitForRequests() throws Exception {
        // Three rounds because a finished request can post work to the main looper, which can in
        // turn queue another request. Each round idles the looper, then waits until the queue runs
        // a marker task. This assumes the queue runs tasks in the order they were posted.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch done = new CountDownLatch(1);
            MarketWidgetRequestQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // Fails the test if the queue has not reached the marker within 10 seconds, for
            // example when it is stuck on a stalled connection.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        // A last idle delivers to the main looper what the final round's requests posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests the server got since the last call. */
    protected List<RecordedRequest> requests() throws Exception {
        List<RecordedRequest> requests = new ArrayList<RecordedRequest>();
        // A zero timeout makes takeRequest return null as soon as nothing is pending, so the loop
        // never blocks.
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null;) {
            requests.add(r);
        }
        return requests;
    }

    /** The events of the beacon POSTs among the requests, one JSON array each. */
    protected static List<JSONArray> beacons(List<RecordedRequest> requests) throws Exception {
        List<JSONArray> beacons = new ArrayList<JSONArray>();
        for (RecordedRequest r : requests) {
            // The prefix includes the absolute URL because requests arrive in proxy form.
            if (r.getRequestLine().startsWith("POST http://games.talveren.jp/?action=event")) {
                String body = r.getBody().readUtf8();
                assertTrue(body, body.startsWith("msg="));
                // substring(4) strips the four characters of "msg=" before URL-decoding the JSON
                // array.
                beacons.add(new JSONArray(URLDecoder.decode(body.substring(4), "UTF-8")));
            }
        }
        return beacons;
    }

    /** Each beacon event as "name details". */
    protected static List<String> events(List<RecordedRequest> requests) throws Exception {
        List<String> events = new ArrayList<String>();
        for (JSONArray beacon : beacons(requests)) {
            for (int i = 0; i < beacon.length(); i++) {
                org.json.JSONObject event = beacon.getJSONObject(i);
                // The details object is appended as its JSON text, giving for example "name
                // {\"key\":1}".
                events.add(event.getString("name") + " " + event.getJSONObject("details"));
            }
        }
        return events;
    }

    protected static String announce(int id, int sort, String title) {
        return "{\"id\":" + id + ",\"image_url\":\"http://img.talveren.jp/" + id + ".png\",\"link_url\":"
                + "\"http://apps.talveren.jp/a" + id + "\",\"title\":\"" + title + "\",\"description\":\"\","
                + "\"app_id\":" + (400 + id) + ",\"sort\":" + sort + "}";
    }
}
