/*
 * Static builders for market URLs: each takes the base URL that the inherited getUrl builds from a
 * prefix and appends a fixed query string. MainActivity uses the top URL as its fallback and uses
 * getMarketAllowDomainPrefix to build the hosts it accepts from intents.
 */
package jp.talveren.android.pf.greeapp1753.application;

import net.talveren.asdk.core.util.Url;

/**
 * A class representing urls.
 */
public class MarketUrl extends Url {

    /**
     * These are the key and value of the query parameter that getMarketLoginUrl appends as
     * "?_auth=need".
     */
    public static final String AUTH_PARAM_KEY = "_auth";
    public static final String AUTH_PARAM_NEED = "need";
    private static final String PREFIX_MARKET = "market";
    private static final String PREFIX_GAMES = "games";
    private static final String MARKET_LOGIN_PATH = "?_auth=need";
    private static final String MARKET_WIDGET_PATH = "?mode=ggp&act=api_widget_announce";
    private static final String MARKET_MYGAME_PATH = "?mode=myapp&act=list";
    private static final String MARKET_SEARCH_PATH = "?mode=ggp&act=search";
    private static final String MARKET_BEACON_PATH = "?action=event";
    private static final String MARKET_POINT_SCRATCH_PATH = "";

    /**
     * マーケットトップのURLを取得します。<br />
     *
     * @return マーケットトップのURL
     */
    public static String getMarketTopUrl() {
        return getUrl(PREFIX_MARKET);
    }

    /**
     * マーケット2.0 Widgetホーム広告Widget搭載用APIのURLを取得します。<br />
     *
     * @return マーケット2.0 Widgetホーム広告Widget搭載用APIのURL
     */
    public static String getMarketWidgetUrl() {
        return getUrl(PREFIX_MARKET) + MARKET_WIDGET_PATH;
    }

    /**
     * MyGameのURLを取得します。<br />
     *
     * @return MyGameのURL
     */
    public static String getMarketMygameUrl() {
        // The MyGame and beacon URLs are built on the games prefix; the others use the market
        // prefix.
        return getUrl(PREFIX_GAMES) + MARKET_MYGAME_PATH;
    }

    /**
     * 検索のURLを取得します。<br />
     *
     * @return 検索のURL
     */
    public static String getMarketSearchUrl() {
        return getUrl(PREFIX_MARKET) + MARKET_SEARCH_PATH;
    }

    /**
     * ログインのURLを取得します。<br />
     *
     * @return ログインのURL
     */
    public static String getMarketLoginUrl() {
        return getUrl(PREFIX_MARKET) + MARKET_LOGIN_PATH;
    }

    /**
     * ビーコンのURLを取得します。<br />
     *
     * @return ビーコンのURL
     */
    public static String getMarketBeaconUrl() {
        return getUrl(PREFIX_GAMES) + MARKET_BEACON_PATH;
    }

    /**
     * ポイント抽選のURLを取得します。<br />
     *
     * @return ポイント抽選のURL
     */
    public static String getMarketPointScratchUrl() {
        return MARKET_POINT_SCRATCH_PATH + getUrl(PREFIX_MARKET);
    }

    /**
     * マーケット用の許可ドメインプレフィックスを取得します。<br />
     *
     * @return 許可ドメインプレフィックス
     */
    public static String[] getMarketAllowDomainPrefix() {
        // A new array is built on each call, so a caller can change its copy without affecting
        // later calls. The market prefix comes first, and MainActivity stops at the first host
        // that matches.
        return new String[] { PREFIX_MARKET, "id", "apps", "games", "campaign",
            "coin", "pf", "notice"
        };
    }
}
