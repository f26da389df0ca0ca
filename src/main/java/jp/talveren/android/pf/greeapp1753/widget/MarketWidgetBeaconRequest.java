/*
 * Builds beacon events from MarketWidgetBeacon values and posts them to the market beacon URL as a
 * single form field named "msg". With several beacons, run sends one aggregated impression event
 * whose details group the impressions by ename and drop every non-impression beacon. With exactly
 * one beacon, it sends an event whose name is derived from that beacon's ename and type. The http
 * helper wraps the event list in a JSON array, URL-encodes it as UTF-8 and sends it through
 * GreeRequest with no OAuth. The response callbacks only log.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;

import org.apache.http.HeaderIterator;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketWidgetBeaconRequest extends MarketWidgetRequest<MarketWidgetBeacon> {

    /** タグ */
    private static final String TAG = "MarketWidgetBeaconTask";

    /** イベントタイプ 表示 */
    public static final String TYPE_IMP = "imp";

    /** イベントタイプ クリック */
    public static final String TYPE_CLICK = "click";

    /** eventname ロゴ */
    public static final String ENAME_LOGO = "mkwidget_logo";

    /** eventname マイゲーム */
    public static final String ENAME_MYGAME = "mkwidget_mygame";

    /** eventname 検索 */
    public static final String ENAME_SEARCH = "mkwidget_search";

    /** eventname ログイン */
    public static final String ENAME_LOGIN = "mkwidget_login";

    /** eventname 広告 */
    public static final String ENAME_CONTENTS = "mkwidget_contents";

    /** default */
    public static final String ENAME_DEFAULT = "mkwidget_default";

    /** 広告リンク押下時 */
    public static final String ENAME_FORWARD = "mkwidget_forward";

    /** 広告履歴戻る時 */
    public static final String ENAME_BACK = "mkwidget_back";

    @Override
    protected void run(MarketWidgetBeacon... params) {

        // create params
        List<JSONObject> entity = new ArrayList<JSONObject>();

        // Every event name starts with the prefix android:marketnet:mkwidget: and the branches
        // below append the rest.
        StringBuilder name = new StringBuilder("android").append(":").append("marketnet").append(":")
                .append("mkwidget").append(":");

        try {

            JSONObject data = new JSONObject();

            // In the several-beacon branch, another ":" is appended to the prefix, so the name
            // becomes android:marketnet:mkwidget::impression.
            if (params.length > 1) {

                // 複数ある場合
                name.append(":").append("impression");

                data.put("name", name.toString());

                JSONObject details = new JSONObject();

                // If every beacon is a click, details stays an empty object, but the event is
                // still sent.
                for (MarketWidgetBeacon eventParam : params) {

                    // impでなければスキップ
                    if (!eventParam.getType().equals(TYPE_IMP)) {
                        continue;
                    }

                    // create impression
                    JSONArray imp = details.optJSONArray(eventParam.getEname());
                    if (imp == null) {
                        imp = new JSONArray();
                    }
                    JSONObject detail = new JSONObject();

                    // aid, app-id and rank are added only when they are non-null and non-empty;
                    // otherwise the key is left out of the detail.
                    if ((eventParam.getAid() != null) && (!eventParam.getAid().equals(""))) {
                        detail.put("aid", eventParam.getAid());
                    }
                    if ((eventParam.getAppId() != null) && (!eventParam.getAppId().equals(""))) {
                        detail.put("app-id", eventParam.getAppId());
                    }
                    if ((eventParam.getRank() != null) && (!eventParam.getRank().equals(""))) {
                        detail.put("rank", eventParam.getRank());
                    }
                    imp.put(detail);
                    // Details are keyed by ename, and impressions sharing an ename are listed in
                    // one array.
                    details.put(eventParam.getEname(), imp);

                }
                // For example, two impressions with ename mkwidget_contents and aids 3 and 5
                // produce details {"mkwidget_contents":[{"aid":"3"},{"aid":"5"}]}.
                data.put("details", details);
            } else if (params.length == 1) {

                // 一つの場合
                // Beacon情報を取得
                MarketWidgetBeacon eventParam = params[0];

                // eventname
                name.append(eventParam.getEname()).append(":");

                // A click beacon with ename mkwidget_logo is named
                // android:marketnet:mkwidget:mkwidget_logo:link_click. Any type other than imp or
                // click leaves the name ending in ":".
                if (eventParam.getType().equals(TYPE_IMP)) {

                    // インプレッション
                    name.append("impression");

                } else if (eventParam.getType().equals(TYPE_CLICK)) {

                    // クリック
                    name.append("link_click");
                }

                data.put("name", name.toString());

                JSONObject detail = new JSONObject();

                if ((eventParam.getAid() != null) && (!eventParam.getAid().equals(""))) {

                    detail.put("aid", eventParam.getAid());
                }
                if ((eventParam.getAppId() != null) && (!eventParam.getAppId().equals(""))) {

                    detail.put("app-id", eventParam.getAppId());
                }
                if ((eventParam.getRank() != null) && (!eventParam.getRank().equals(""))) {

                    detail.put("rank", eventParam.getRank());
                }
                // Here details is a single flat object, not the ename-keyed arrays used in the
                // several-beacon branch.
                data.put("details", detail);
            }

            // With zero beacons neither branch runs, so an empty object {} is added and still
            // posted.
            entity.add(data);

        } catch (JSONException e) {
            // After a JSONException the add above is skipped, and the empty check below stops the
            // request.
            GLog.printStackTrace(TAG, e);
        }

        // 投げるデータがない場合
        if (entity.isEmpty()) {
            // The list is empty only when a JSONException was thrown before the event object was
            // added.
            return;
        }

        // @formatter:off

        // マーケットbeaconへPOST
        http(MarketUrl.getMarketBeaconUrl(), 1, entity, true,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int status, HeaderIterator headers, String result) {
                        GLog.i(TAG, "succeeded to post event. status:" + status);
                    }

                    @Override
                    public void onFailure(int status, HeaderIterator headers, String result) {
                        GLog.w(TAG, "failed to post event. status:" + status);
                    }
                });
        // @formatter:on
    }

    /**
     * http通信を行う
     * 
     * @param path
     *            パス
     * @param method
     *            メソッド
     * @param params
     *            パラメータ
     * @param sync
     *            同期/非同期
     * @param listener
     *            レスポンスリスナ
     */
    protected void http(String path, int method, List<JSONObject> params, boolean sync,
            OnResponseCallback<String> listener) {
        try {

            /**
             * パラメータのJSON配列を文字列にして、msgとしてURLエンコードして送る。
             */

            // create request
            StringConverter converter = new StringConverter();
            // The same no-OAuth setting is applied to both the response handler and the request,
            // so they agree.
            Constants.OAUTH_TYPE oauthType = Constants.OAUTH_TYPE._NONE;
            ResponseHandler<String> handler = new ResponseHandler<String>(listener) //
                    .oauth(oauthType);

            // data
            JSONArray jsonArray = new JSONArray(params);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("msg", jsonArray.toString()));
            // This constructor declares UnsupportedEncodingException. The platform must support
            // UTF-8, so the catch below is not expected to run.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");

            // http request
            new GreeRequest(path, MethodHelper.parseInt(method)).oauth(oauthType).sync(sync)
                    .entity(entity).request(converter, handler);

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, no request is sent and the listener is never called.
            GLog.w(TAG, e.getMessage());
        }
    }
}
