/*
 * Holds the two fixed tag strings used to add and look up the market content fragment and the
 * market menu fragment.
 */
package jp.talveren.android.pf.greeapp1753.enumeration;

/**
 * Contains the tags of the market fragments.
 */
public enum MarketConst {

    FRAGMENT_MARKET_CONTENT("market_content"),
    FRAGMENT_MARKET_MENU("market_menu");

    private final String value;

    private MarketConst(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
