/*
 * Listens for platform events. For class type 0 with event type 6 or 7, it broadcasts the widget
 * update action to MarketWidgetProvider. For class type 1 with event type 1 on a
 * DashboardActivity, it reads the dashboard_url extra. If that URL's auth query parameter asks for
 * authorization and MarketWidgetProvider reports none, it runs Authorizer and, on success, shows
 * the URL in MarketMainActivity. The stored context is used only for the update broadcast.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import jp.talveren.android.pf.greeapp1753.MarketMainActivity;
import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;

public class MarketWidgetListener extends GreePlatformListener implements
        GreePlatformListener.TaskEventListener {

    /** コンテキスト */
    private Context mContext;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public MarketWidgetListener(Context context) {
        mContext = context;
    }

    @Override
    public void onEvent(Map<String, Object> eventMap) {

        // class type
        int classType = getClassType(eventMap);

        // event type
        int eventType = getEventType(eventMap);

        // The class and event codes are compared as raw numbers returned by getClassType and
        // getEventType. Every other combination is ignored.
        if ((classType == 0) && //
                ((eventType == 6) || (eventType == 7))) {

            // ウィジェットを更新
            Intent intent = new Intent(mContext, MarketWidgetProvider.class);
            intent.setAction(MarketWidgetProvider.ACTION_APPWIDGET_UPDATE);
            mContext.sendBroadcast(intent);

        } else if ((classType == 1)
                && (eventType == 1)) {

            Object instance = eventMap.get("instance");
            if ((instance != null) && (instance instanceof DashboardActivity)) {

                // ダッシュボード
                final DashboardActivity activity = (DashboardActivity) instance;

                // uri
                final Uri uri = getUri(activity);

                // need authorization or not
                boolean needAuth = needAuth(uri);
                // When no authorization is needed, or it is already in place, this listener does
                // nothing further.
                if (needAuth && !MarketWidgetProvider.isAuthorized()) {
                    Authorizer.authorize(activity, new Authorizer.AuthorizeListener() {
                        @Override
                        public void onAuthorized() {

                            if (uri != null) {
                                // The full URL string is passed together with true and a null
                                // final argument.
                                MarketMainActivity.show(activity, uri.toString(), true, null);
                            }
                        }

                        // Cancel and error are both ignored, so the dashboard stays as it is.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            }
        }
    }

    /**
     * 遷移するURIを取得する
     * 
     * @param activity
     *            ダッシュボード
     * @return URI
     */
    protected Uri getUri(DashboardActivity activity) {

        Uri uri = null;

        Intent intent = activity.getIntent();
        if (intent != null) {
            // A missing intent or a missing dashboard_url extra leaves uri null, which needAuth
            // treats as no authorization needed.
            String url = intent.getStringExtra("dashboard_url");
            if (url != null) {
                uri = Uri.parse(url);
            }
        }

        return uri;
    }

    /**
     * 認証が必要かどうかの判定
     * 
     * @param uri
     *            URI
     * @return 認証が必要ならtrue
     */
    protected boolean needAuth(Uri uri) {

        // 遷移先がない場合は認証しない
        if (uri == null) {
            return false;
        }

        // パラメータから取得
        String auth = uri.getQueryParameter(MarketUrl.AUTH_PARAM_KEY);
        // equals is called on the constant, so an absent parameter (a null auth) safely yields
        // false.
        return MarketUrl.AUTH_PARAM_NEED.equals(auth);
    }
}
