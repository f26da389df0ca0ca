/*
 * Drives the market dashboard through its header controls: the login button, the options menu, the
 * navigation-bar popup menu and the search popup. Each test starts a dashboard, clicks real views
 * found by resource name, and then checks three things: visibility, the URL the web view last
 * loaded, or the next activity started. Which popup items exist depends on sign-in state and
 * grade, and these must be set before the dashboard starts. The popup helpers find the menu
 * fragments by tag and read their popup window.
 */
package jp.talveren.android.pf.greeapp1753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.RR;

import java.util.HashSet;
import java.util.Set;

import jp.talveren.android.pf.greeapp1753.application.MarketUrl;
import jp.talveren.android.pf.greeapp1753.enumeration.MarketMenuItem;

import net.talveren.asdk.core.dashboard.fragment.NavibarMenu;
import net.talveren.asdk.core.dashboard.fragment.SearchMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Sign-in, the options menu, the navigation-bar menu and the search popup. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestCase {

    /**
     * Every item suffix the full menu can show; a view id is the menu prefix plus one of these
     * names, and the grade 3 layout shows all 17.
     */
    private static final String[] ALL_ITEMS = { "top", "mygame", "mypage", "friends", "communities", "chat",
        "settings", "avatar", "news", "gqa", "cmall", "about_apps", "help", "contact_us", "terms", "coin_terms",
        "ema_number" };

    @Test
    public void loginButtonSignsInSwitchesTheButtonsAndReopensTheMarketTop() {
        // Signed out at this point, so the login button is the one shown.
        MarketMainActivity activity = startDashboard("http://games.talveren.jp/");

        // Clicking login signs in, swaps the buttons, and starts a new dashboard on the market top
        // rather than reloading the current one.
        button(activity, "gree_u_login").performClick();

        assertEquals(View.GONE, button(activity, "gree_u_login").getVisibility());
        assertEquals(View.VISIBLE, button(activity, "gree_universal_menu_button").getVisibility());
        assertEquals(View.VISIBLE, button(activity, "gree_u_notification").getVisibility());
        assertEquals(MarketUrl.getMarketTopUrl(), nextStartedActivity().getStringExtra("dashboard_url"));
    }

    @Test
    public void optionsMenuHasHomeAndReloadAndReloadReloadsTheContent() {
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        // RoboMenu collects the items the activity adds. Create is called before prepare, in the
        // order the platform uses before showing the options panel.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);

        assertEquals(2, menu.size());
        // Items are found by enum ordinal, so the activity must use MarketMenuItem ordinals as
        // item ids; reordering that enum changes the ids.
        MenuItem home = menu.findItem(MarketMenuItem.MARKETTOP.ordinal());
        MenuItem reload = menu.findItem(MarketMenuItem.RELOAD.ordinal());
        assertEquals("Home", home.getTitle().toString());
        assertEquals("Reload", reload.getTitle().toString());
        assertNotNull(home.getIcon());
        assertNotNull(reload.getIcon());

        // Home is handled without reloading the web view; only Reload raises the reload count,
        // from 0 to 1.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home));
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, reload));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void navibarToggleOpensThePopupAndAForwardItemLoadsItsUrlAndClosesIt() {
        // Grade 3 gives the full menu, which includes the top item clicked below.
        signIn(3);
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        ToggleButton toggle = (ToggleButton) button(activity, "gree_navibar_menu_button");

        // The toggle and the popup stay in step: checking shows the popup, and closing it from an
        // item unchecks the toggle.
        toggle.performClick();
        PopupWindow popup = navibarPopup(activity);
        assertTrue(popup.isShowing());
        assertTrue(toggle.isChecked());

        popup.getContentView().findViewById(RR.id("gree_navibar_menu_top")).performClick();
        // A forward item loads its URL, with a menu marker in the query, into the dashboard's own
        // web view.
        assertEquals("http://market.talveren.jp/?from_greemarketmenulist=menu_top", loadedUrl(activity));
        assertFalse(popup.isShowing());
        assertFalse(toggle.isChecked());

        // A second click on the toggle while the popup is open closes it and unchecks the toggle.
        toggle.performClick();
        assertTrue(popup.isShowing());
        toggle.performClick();
        assertFalse(popup.isShowing());
        assertFalse(toggle.isChecked());
    }

    @Test
    public void browserItemOpensItsUrlAndLeavesThePopupOpen() {
        signIn(3);
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        button(activity, "gree_navibar_menu_button").performClick();
        PopupWindow popup = navibarPopup(activity);

        // The mypage item starts an ACTION_VIEW activity instead of loading into the web view, so
        // the dashboard keeps its URL and the popup stays open.
        popup.getContentView().findViewById(RR.id("gree_navibar_menu_mypage")).performClick();

        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://sns.talveren.jp/#view=mypage_top&from_greemarketmenulist=menu_mypage",
                view.getDataString());
        assertEquals(MarketUrl.getMarketTopUrl(), loadedUrl(activity));
        assertTrue(popup.isShowing());
    }

    @Test
    public void popupLayoutFollowsSignInStateAndGrade() {
        // Signed out: only the ten public items.
        assertItems(popupItems(), "top", "news", "gqa", "cmall", "about_apps", "help", "contact_us", "terms",
                "coin_terms", "ema_number");
        // Grade 1 adds mygame, mypage and settings (13 items). Grade 3 also adds friends,
        // communities, chat and avatar (17 items). Each popupItems call starts a fresh dashboard,
        // so it reads the sign-in state set just before.
        signIn(1);
        assertItems(popupItems(), "top", "mygame", "mypage", "settings", "news", "gqa", "cmall", "about_apps",
                "help", "contact_us", "terms", "coin_terms", "ema_number");
        signIn(3);
        assertItems(popupItems(), ALL_ITEMS);
    }

    @Test
    public void everyItemOfTheFullMenuLoadsOrOpensItsOwnUrl() {
        signIn(3);
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        Set<String> urls = new HashSet<String>();
        // The popup is reopened every round, because a forward item closes it.
        for (String item : ALL_ITEMS) {
            button(activity, "gree_navibar_menu_button").performClick();
            String before = loadedUrl(activity);
            navibarPopup(activity).getContentView().findViewById(RR.id("gree_navibar_menu_" + item)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // A started activity marks a browser item; otherwise the web view must have loaded the
            // URL. Either way the URL must be http, differ from the previous load, and be unique
            // across all items.
            String url = started != null ? started.getDataString() : loadedUrl(activity);
            assertTrue(item + " " + url, url != null && url.startsWith("http://") && !url.equals(before));
            // Set.add returns false on a duplicate, which fails the test with the item's name.
            assertTrue(item, urls.add(url));
            // Browser items leave the popup open, so it is closed here before the next round.
            if (navibarPopup(activity).isShowing()) {
                navibarMenu(activity).closeWindow();
            }
        }
        // The friends URL carries the user id that signIn set.
        assertTrue(urls.contains("http://apps.talveren.jp/gd/app/info/version/1753"));
        assertTrue(urls.contains("http://sns.talveren.jp/#user_id=10&view=friend_list"
                + "&from_greemarketmenulist=default_um_friends"));
    }

    @Test
    public void searchLoadsTheEncodedKeywordAndTheLinksLoadTheirUrls() {
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        ToggleButton toggle = (ToggleButton) button(activity, "gree_navibar_search_menu_button");
        toggle.performClick();
        PopupWindow popup = searchPopup(activity);
        assertTrue(popup.isShowing());
        assertTrue(toggle.isChecked());

        ((EditText) popup.getContentView().findViewById(RR.id("gree_search_navi_input_box"))).setText("a&b c");
        popup.getContentView().findViewById(RR.id("gree_navibar_search_button")).performClick();
        assertEquals("http://market.talveren.jp/?action=search&q=a%26b+c&from_greemarketheader=header_search_games",
                loadedUrl(activity));
        assertFalse(popup.isShowing());
        assertFalse(toggle.isChecked());

        // Reopened before each link, because the search button and each link close the popup.
        toggle.performClick();
        popup.getContentView().findViewById(RR.id("gree_navibar_search_menu_arrival_area")).performClick();
        assertEquals("http://market.talveren.jp/?action=arrival_top&from_greemarketheader=header_search_news",
                loadedUrl(activity));
        toggle.performClick();
        popup.getContentView().findViewById(RR.id("gree_navibar_search_menu_category_area")).performClick();
        assertEquals("http://market.talveren.jp/?action=category_top&from_greemarketheader=header_search_categories",
                loadedUrl(activity));
        assertFalse(popup.isShowing());
    }

    @Test
    public void touchingTheSearchOverlayClosesThePopup() {
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        button(activity, "gree_navibar_search_menu_button").performClick();
        PopupWindow popup = searchPopup(activity);

        // A raw ACTION_DOWN at (1,1) is dispatched rather than a click, so the overlay's touch
        // handling is what closes the popup; the page stays on the market top.
        popup.getContentView().findViewById(RR.id("gree_navibar_search_menu_overlay_area"))
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertFalse(popup.isShowing());
        assertFalse(((ToggleButton) button(activity, "gree_navibar_search_menu_button")).isChecked());
        assertEquals(MarketUrl.getMarketTopUrl(), loadedUrl(activity));
    }

    /**
     * Starts a new dashboard so the layout follows the current sign-in state. It then opens the
     * navigation popup and records which known item ids exist in its content.
     */
    private Set<String> popupItems() {
        MarketMainActivity activity = startDashboard(MarketUrl.getMarketTopUrl());
        button(activity, "gree_navibar_menu_button").performClick();
        View content = navibarPopup(activity).getContentView();
        Set<String> items = new HashSet<String>();
        for (String item : ALL_ITEMS) {
            if (content.findViewById(RR.id("gree_navibar_menu_" + item)) != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Compares as sets, so order does not matter, but a missing or extra item fails.
     */
    private static void assertItems(Set<String> items, String... expected) {
        assertEquals(new HashSet<String>(java.util.Arrays.asList(expected)), items);
    }

    private static NavibarMenu navibarMenu(MarketMainActivity activity) {
        return (NavibarMenu) activity.getSupportFragmentManager().findFragmentByTag(NavibarMenu.NAVIBAR_MENU_FRAGMENT);
    }

    /**
     * createPopupWindow is called each time the popup is read; the assertions rely on it returning
     * the window that the clicks act on.
     */
    private static PopupWindow navibarPopup(MarketMainActivity activity) {
        return navibarMenu(activity).createPopupWindow();
    }

    private static PopupWindow searchPopup(MarketMainActivity activity) {
        return ((SearchMenu) activity.getSupportFragmentManager()
                .findFragmentByTag(SearchMenu.NAVIBAR_SEARCH_MENU_FRAGMENT)).createPopupWindow();
    }
}
