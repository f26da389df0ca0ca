/*
 * Always opens the dashboard on the market top URL and attaches two fragments without a container.
 * One adjusts the dashboard's header buttons to the login state; the other supplies the options
 * menu. Both are anonymous subclasses made here, so their hooks point back to this activity. The
 * menu's Reload calls the dashboard content fragment's reload, and the content fragment's reload
 * relaunches the dashboard through show. Any fragment already registered under the same tag, for
 * example after a restore, is removed in the same transaction before the new one is added.
 */
package jp.talveren.android.pf.greeapp1753;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import jp.talveren.android.pf.greeapp1753.application.MarketUrl;
import jp.talveren.android.pf.greeapp1753.enumeration.MarketConst;
import jp.talveren.android.pf.greeapp1753.fragment.MarketContentFragment;
import jp.talveren.android.pf.greeapp1753.fragment.MarketMenuFragment;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.dashboard.DashboardActivity;

/**
 * 基本機能をdashboard経由で使うMainActivityサンプル<br />
 */
public class MarketMainActivity extends DashboardActivity {

    /** (@inheritDoc) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // This is written before super.onCreate, so the bundle the superclass receives carries the
        // top URL on a fresh start, when Android passes null. On a restore it overwrites any saved
        // URL.
        savedInstanceState.putString("dashboard_url", MarketUrl.getMarketTopUrl());
        super.onCreate(savedInstanceState);
        GreePlatform.activityOnCreate(this, false);

        FragmentManager fm = super.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MarketContentFragment marketContentFragment =
                MarketContentFragment.class.cast(fm.findFragmentByTag(MarketConst.FRAGMENT_MARKET_CONTENT.getValue()));
        // A fragment left under this tag is removed so that only the new anonymous instance
        // remains.
        if (marketContentFragment != null) {
            ft.remove(marketContentFragment);
        }
        marketContentFragment = new MarketContentFragment() {
            @Override
            public void reload() {
                // Relaunches the dashboard at the market top with custom animation and no extras.
                MarketMainActivity.show(this.getActivity(), MarketUrl.getMarketTopUrl(), true, null);
            }
        };
        // It is added with a tag but no container, so it has no place in the layout and is found
        // again only by this tag.
        ft.add(marketContentFragment, MarketConst.FRAGMENT_MARKET_CONTENT.getValue());

        // Menu
        MarketMenuFragment marketMenuFragment =
                MarketMenuFragment.class.cast(fm.findFragmentByTag(MarketConst.FRAGMENT_MARKET_MENU.getValue()));
        if (marketMenuFragment != null) {
            ft.remove(marketMenuFragment);
        }
        marketMenuFragment = new MarketMenuFragment() {
            @Override
            protected void update() {
                // Reload from the menu is passed to the superclass's dashboard content fragment.
                MarketMainActivity.this.getDashboardContentFragment().reload();
            }
        };
        ft.add(marketMenuFragment, MarketConst.FRAGMENT_MARKET_MENU.getValue());
        // One commit applies the removals and the additions together.
        ft.commit();
    }

    /**
     * ダッシュボード画面を表示します。<br />
     */
    public static void show(Activity activity, String url, boolean isCustomAnimationEnabled, Bundle extra) {
        // A thin static wrapper; every argument passes through unchanged.
        DashboardActivity.show(activity, url, isCustomAnimationEnabled, extra);
    }

    /** (@inheritDoc) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dashboard用のメニューは無効にする。false so that the fragments' items are handled.
        return false;
    }
}
