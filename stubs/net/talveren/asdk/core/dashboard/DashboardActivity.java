// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.handmark.pulltorefresh.library.RR;

import net.talveren.asdk.core.dashboard.fragment.NavibarMenu;
import net.talveren.asdk.core.dashboard.fragment.SearchMenu;

/**
 * The dashboard: a navigation bar over the web content. It opens the intent's "dashboard_url", or
 * the saved state's when the intent has none, and its two navibar toggles open and close the menu
 * and search popups.
 */
public class DashboardActivity extends FragmentActivity {

    /** The action that the app's manifest declares for its dashboard activity. */
    public static final String ACTION_DASHBOARD = "net.talveren.asdk.action.DASHBOARD";
    public static final String EXTRA_DASHBOARD_URL = "dashboard_url";
    private static final String CONTENT_FRAGMENT_TAG = "DASHBOARD_CONTENT_FRAGMENT";

    public static void show(Activity activity, String url, boolean isCustomAnimationEnabled, Bundle extras) {
        Intent intent = new Intent(ACTION_DASHBOARD).setPackage(activity.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_DASHBOARD_URL, url);
        activity.startActivity(intent);
    }

    public static String getDashboardContentFragmentTag() {
        return CONTENT_FRAGMENT_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RR.layout("gree_dashboardview"));

        String url = getIntent().getStringExtra(EXTRA_DASHBOARD_URL);
        if (url == null && savedInstanceState != null) {
            url = savedInstanceState.getString(EXTRA_DASHBOARD_URL);
        }
        FragmentManager fm = getSupportFragmentManager();
        DashboardContentFragment content = getDashboardContentFragment();
        final NavibarMenu navibarMenu;
        final SearchMenu searchMenu;
        if (content == null) {
            content = new DashboardContentFragment();
            navibarMenu = NavibarMenu.newInstance();
            searchMenu = SearchMenu.newInstance();
            fm.beginTransaction()
                    .add(RR.id("gree_dashboard_content_container"), content, CONTENT_FRAGMENT_TAG)
                    .add(navibarMenu, NavibarMenu.NAVIBAR_MENU_FRAGMENT)
                    .add(searchMenu, SearchMenu.NAVIBAR_SEARCH_MENU_FRAGMENT)
                    .commit();
        } else {
            navibarMenu = (NavibarMenu) fm.findFragmentByTag(NavibarMenu.NAVIBAR_MENU_FRAGMENT);
            searchMenu = (SearchMenu) fm.findFragmentByTag(SearchMenu.NAVIBAR_SEARCH_MENU_FRAGMENT);
        }
        content.loadContentView(url, false);

        final View menuButton = findViewById(RR.id("gree_navibar_menu_button"));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navibarMenu.isShowingPopupWindow()) {
                    navibarMenu.closeWindow();
                } else {
                    navibarMenu.createPopupWindow().showAsDropDown(menuButton);
                    navibarMenu.activeMenuButton();
                }
            }
        });
        final View searchButton = findViewById(RR.id("gree_navibar_search_menu_button"));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMenu.isShowingPopupWindow()) {
                    searchMenu.createPopupWindow().dismiss();
                } else {
                    searchMenu.createPopupWindow().showAsDropDown(searchButton);
                    searchMenu.activeSearchMenuButton();
                }
            }
        });
    }

    public DashboardContentFragment getDashboardContentFragment() {
        return (DashboardContentFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
    }
}
