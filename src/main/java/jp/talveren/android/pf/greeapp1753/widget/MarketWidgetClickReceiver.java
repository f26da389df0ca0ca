/*
 * Handles click broadcasts from the widget. It maps the intent action to a beacon ename, posts a
 * click beacon, and opens MainActivity with the intent's data URI extended by a from_mkwidget
 * marker. Ad clicks use an action of the form ACTION_CONTENTS:aid:rank:appId; getContentsAction
 * builds it and onReceive splits it back apart. For ad clicks, the marker also carries an app_code
 * derived from aid. An action that matches no known constant yields an empty ename, and
 * appendMarker then returns the URI unchanged.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.talveren.android.pf.greeapp1753.MainActivity;

public class MarketWidgetClickReceiver extends BroadcastReceiver {

    // region action

    /** Action */
    public static final String ACTION_LOGO = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_LOGO";

    /** Action */
    public static final String ACTION_MYGAME = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_MYGAME";

    /** Action */
    public static final String ACTION_SEARCH = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_SEARCH";

    /** Action */
    public static final String ACTION_LOGIN = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_LOGIN";

    /** Action */
    public static final String ACTION_CONTENTS = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_CONTENTS";

    /** Action */
    public static final String ACTION_DEFAULT = "jp.talveren.android.pf.greeapp1753.APPWIDGET_CLICK_DEFAULT";

    // endregion

    // region string

    /** メインActivityの参照先マーカーのkey */
    private static final String MARKER_KEY = "from_mkwidget";

    /** メインActivityの参照先マーカーの値(ロゴ) */
    private static final String MARKER_VALUE_LOGO = "logo";

    /** メインActivityの参照先マーカーの値(マイゲーム) */
    private static final String MARKER_VALUE_MYGAME = "mygame";

    /** メインActivityの参照先マーカーの値(検索) */
    private static final String MARKER_VALUE_SEARCH = "search";

    /** メインActivityの参照先マーカーの値(ログイン) */
    private static final String MARKER_VALUE_LOGIN = "login";

    /** メインActivityの参照先マーカーの値(広告) */
    private final static String MARKER_VALUE_CONTENTS = "contents_%d";

    /** メインActivityの参照先マーカーの値(default) */
    private final static String MARKER_VALUE_DEFAULT = "default";

    /** 広告クリック時のアプリコード */
    private final static String APP_CODE_CONTENTS = "GMKWD%1$06d";

    // endregion

    @Override
    public void onReceive(Context context, Intent intent) {

        // These values stay empty for non-ad clicks. The beacon request omits empty fields, so
        // those beacons carry no aid, rank or app-id.
        String aid = "";
        String rank = "";
        String appId = "";
        String ename;

        // startsWith is needed because ad actions carry a suffix. For example,
        // getContentsAction(12, 3, 456) yields the base action followed by :12:3:456.
        if (intent.getAction().startsWith(ACTION_CONTENTS)) {

            // 広告押下時
            String[] args = intent.getAction().split(":");
            // The action constants contain no ":", so args[0] is exactly ACTION_CONTENTS and maps
            // to mkwidget_contents.
            ename = getEnameByAction(args[0]);
            // This requires three suffix fields; an action with fewer throws
            // ArrayIndexOutOfBoundsException.
            aid = args[1];
            rank = args[2];
            appId = args[3];

        } else {
            // An action with no exact match gets an empty ename.
            ename = getEnameByAction(intent.getAction());
        }

        // BEACONにpost
        MarketWidgetBeaconRequest beaconRequest = new MarketWidgetBeaconRequest();
        MarketWidgetBeacon param = new MarketWidgetBeacon();
        param.setType(MarketWidgetBeaconRequest.TYPE_CLICK);
        param.setEname(ename);
        param.setAid(aid);
        param.setRank(rank);
        param.setAppId(appId);
        // Exactly one beacon is passed, which matches the single-event click form built by
        // MarketWidgetBeaconRequest.run.
        beaconRequest.execute(param);

        // 起動するactivityの情報
        Intent openActivityIntent = new Intent(context, MainActivity.class);
        // The incoming intent must carry data, because appendMarker calls toString on it.
        openActivityIntent.setData(appendMarker(param, intent.getData()));
        // A receiver has no activity task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from here.
        openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openActivityIntent);
    }

    /**
     * Actionから対応するEnameを取得
     * 
     * @param action
     *            アクション
     */
    protected String getEnameByAction(String action) {

        // The match is exact, so an ad action must be split before it reaches this method. The
        // full suffixed string would return "".
        if (ACTION_LOGO.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_LOGO;

        } else if (ACTION_MYGAME.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_MYGAME;

        } else if (ACTION_SEARCH.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_SEARCH;

        } else if (ACTION_LOGIN.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_LOGIN;

        } else if (ACTION_CONTENTS.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_CONTENTS;

        } else if (ACTION_DEFAULT.equals(action)) {
            return MarketWidgetBeaconRequest.ENAME_DEFAULT;

        } else {
            return "";
        }
    }

    /**
     * マーカーを追加
     * 
     * @param param
     *            Beacon情報
     * @param data
     *            Data
     */
    protected Uri appendMarker(MarketWidgetBeacon param, Uri data) {

        String appendKey;
        if (data.toString().contains("?")) {
            appendKey = "&";
        } else {
            appendKey = "?";
        }

        // create uri
        StringBuilder builder = new StringBuilder(data.toString()).append(appendKey)
                .append(MARKER_KEY).append("=");

        // enameに応じて、markerを変える
        if (MarketWidgetBeaconRequest.ENAME_LOGO.equals(param.getEname())) {
            builder.append(MARKER_VALUE_LOGO);

        } else if (MarketWidgetBeaconRequest.ENAME_MYGAME.equals(param.getEname())) {
            builder.append(MARKER_VALUE_MYGAME);

        } else if (MarketWidgetBeaconRequest.ENAME_SEARCH.equals(param.getEname())) {
            builder.append(MARKER_VALUE_SEARCH);

        } else if (MarketWidgetBeaconRequest.ENAME_LOGIN.equals(param.getEname())) {
            builder.append(MARKER_VALUE_LOGIN);

        } else if (MarketWidgetBeaconRequest.ENAME_DEFAULT.equals(param.getEname())) {
            builder.append(MARKER_VALUE_DEFAULT);

        } else if (MarketWidgetBeaconRequest.ENAME_CONTENTS.equals(param.getEname())) {
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric aid. An aid
            // of "42" yields from_mkwidget=contents_42&app_code=GMKWD000042, because the app code
            // zero-pads aid to six digits.
            builder.append(String.format(MARKER_VALUE_CONTENTS, Integer.valueOf(param.getAid())));

            // push log用app_codeを追加
            builder.append("&app_code=").append(String.format(APP_CODE_CONTENTS, Integer.valueOf(param.getAid())));

        } else {

            // 何もマーカーなし
            return data;
        }

        // A new Uri is parsed from the built string; the original data object is not changed.
        return Uri.parse(builder.toString());
    }

    /**
     * 広告をクリックした場合のAction文字列生成
     * 
     * @param aid
     *            aid
     * @param rank
     *            rank
     * @param appId
     *            app-id
     * @return Action文字列
     */
    public static String getContentsAction(int aid, int rank, int appId) {

        // 広告をクリック
        StringBuilder contents = new StringBuilder(ACTION_CONTENTS);

        // 付加情報を付加
        contents.append(":");
        // The fields are joined with ":" in the same order that onReceive reads them back as
        // args[1], args[2] and args[3].
        contents.append(aid);
        contents.append(":");
        contents.append(rank);
        contents.append(":");
        contents.append(appId);

        return contents.toString();
    }
}
