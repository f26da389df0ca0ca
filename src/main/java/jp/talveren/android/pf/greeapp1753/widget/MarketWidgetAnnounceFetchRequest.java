/*
 * Fetches the widget's announcement list over HTTP and turns each element of the response's
 * "result" array into a MarketWidgetAnnounce. The list is stored in MarketWidgetAnnounceCache, and
 * then the update action is broadcast to MarketWidgetProvider. run ignores its arguments; all
 * parsing, caching and broadcasting happen inside the success callback, so the cache is always
 * written before the update is sent. A parse error, such as a missing key, is logged and skips
 * both the cache write and the broadcast.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketWidgetAnnounceFetchRequest extends MarketWidgetRequest<String> {

    /** タグ */
    private static final String TAG = "MarketWidgetAnnounceFetchTask";

    /** コンテキスト */
    private Context mContext;

    /** http通信クライアント */
    private JsonClient mJsonClient;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public MarketWidgetAnnounceFetchRequest(Context context) {

        // contextを設定
        mContext = context;

        // http通信オプション
        mJsonClient = new JsonClient();
    }

    /**
     * http通信でお知らせを取得する
     * 
     * @param params 不要。ダミー引数
     */
    @Override
    protected void run(String... params) {

        // The numeric method code 0, the null parameter list and the true sync flag fill the same
        // positions as in the http helper of MarketWidgetBeaconRequest. The response body reaches
        // the callback as a String.
        mJsonClient.http(MarketUrl.getMarketWidgetUrl(), 0, null, true,
                new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int status, HeaderIterator headers, String result) {

                        try {

                            // get result
                            JSONObject src = new JSONObject(result);
                            // The expected body has the shape {"result":[{...},{...}]}. If
                            // "result" is missing or is not an array, getJSONArray throws a
                            // JSONException, which the catch below handles.
                            JSONArray array = src.getJSONArray("result");
                            int count = array.length();

                            // create entity
                            List<MarketWidgetAnnounce> announces = new ArrayList<MarketWidgetAnnounce>();

                            JSONObject announce;
                            MarketWidgetAnnounce entity;

                            // An empty array produces an empty list, and that empty list is still
                            // cached and broadcast.
                            for (int i = 0; i < count; i++) {

                                // get data
                                announce = array.getJSONObject(i);

                                // create entity
                                entity = new MarketWidgetAnnounce();
                                // Every getInt and getString throws when its key is absent or has
                                // the wrong type. One bad entry therefore discards the whole
                                // batch, including entries already parsed.
                                entity.setId(announce.getInt("id"));
                                entity.setImage(announce.getString("image_url"));
                                entity.setUrl(announce.getString("link_url"));
                                entity.setTitle(announce.getString("title"));
                                entity.setDescription(announce.getString("description"));
                                entity.setAppId(announce.getInt("app_id"));
                                entity.setSort(announce.getInt("sort"));

                                // add entity
                                announces.add(entity);
                            }

                            // キャッシュに保存
                            MarketWidgetAnnounceCache cache = new MarketWidgetAnnounceCache(mContext);
                            // The cache must be written before the broadcast below, because the
                            // provider redraws from the cache.
                            cache.set(announces);

                            // お知らせ更新
                            Intent intent = new Intent(mContext, MarketWidgetProvider.class);
                            // MarketWidgetListener sends the same update action.
                            intent.setAction(MarketWidgetProvider.ACTION_APPWIDGET_UPDATE);
                            // The explicit component target means only MarketWidgetProvider
                            // receives this update action.
                            mContext.sendBroadcast(intent);

                        } catch (Exception e) {
                            // Only the exception message is logged, and the partly built list is
                            // dropped.
                            GLog.w(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int status, HeaderIterator headers, String result) {
                        // A failed request only logs its status; nothing is retried and the
                        // existing cache stays as it was.
                        GLog.w(TAG, "failed to get announces. status:" + status);
                    }
                });
    }
}
