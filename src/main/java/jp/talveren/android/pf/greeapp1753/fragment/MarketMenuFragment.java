/*
 * Offers Home and Reload items whose ids are MarketMenuItem ordinals. The menu is cleared and
 * rebuilt in both onCreateOptionsMenu and onPrepareOptionsMenu, so each showing holds just these
 * two items. Selecting Reload calls the empty update hook, which MarketMainActivity overrides.
 * Home falls to the default branch and does nothing here.
 */
package jp.talveren.android.pf.greeapp1753.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.talveren.android.pf.greeapp1753.R;
import jp.talveren.android.pf.greeapp1753.enumeration.MarketMenuItem;

/**
 * A class representing market menu fragments.<br />
 */
public class MarketMenuFragment extends Fragment {

    /** (@inheritDoc) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's menu callbacks are never called.
        setHasOptionsMenu(true);
    }

    /** (@inheritDoc) */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added earlier, including this fragment's own from a
        // previous pass, so the two items are never duplicated.
        menu.clear();
        setMenu(menu);
    }

    /** (@inheritDoc) */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        setMenu(menu);
    }

    /** (@inheritDoc) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items created by setMenu carry ordinal ids, which codeOf maps back to their constants.
        MarketMenuItem menu = MarketMenuItem.codeOf(item.getItemId());
        switch (menu) {
            case RELOAD:
                update();
                break;
            default:
                break;
        }
        // Returning true marks the selection as handled after the switch.
        return true;
    }

    /**
     * メニューを設定します。<br />
     *
     * @param menu メニュー
     */
    private void setMenu(Menu menu) {
        // No item is added for LOGIN.
        MenuItem topMenu = menu.add(Menu.NONE, MarketMenuItem.MARKETTOP.ordinal(), Menu.NONE, R.string.menu_home);
        MenuItem reloadMenu = menu.add(Menu.NONE, MarketMenuItem.RELOAD.ordinal(), Menu.NONE, R.string.menu_reload);
        topMenu.setIcon(R.drawable.option_menu_app);
        reloadMenu.setIcon(R.drawable.option_menu_reload);
    }

    /**
     * 画面をリロードします。<br />
     */
    protected void update() {
    }
}
