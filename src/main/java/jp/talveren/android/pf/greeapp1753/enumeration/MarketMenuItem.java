/*
 * Enum constants used as menu item ids; codeOf maps a menu item id back to its constant through
 * the ordinal.
 */
package jp.talveren.android.pf.greeapp1753.enumeration;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains menu items definitions.
 */
public enum MarketMenuItem {

    /**
     * The ordinals are the menu ids (MARKETTOP 0, LOGIN 1, RELOAD 2), so reordering the constants
     * changes the ids.
     */
    MARKETTOP, LOGIN, RELOAD;

    /**
     * The annotation silences the lint advice to use a SparseArray for Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, MarketMenuItem> codeToEnum = new HashMap<Integer, MarketMenuItem>() {
        {
            // values() is already filled here because enum constants are initialized before this
            // static field.
            for (MarketMenuItem menuItem : MarketMenuItem.values()) {
                put(menuItem.ordinal(), menuItem);
            }
        }
    };

    /**
     * Returns null for an id that is not the ordinal of any constant.
     */
    public static MarketMenuItem codeOf(int code) {
        return codeToEnum.get(code);
    }
}
