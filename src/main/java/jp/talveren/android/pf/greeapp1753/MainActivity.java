/*
 * Picks a start URL and hands off to the market dashboard. onCreate sets up the platform and the
 * window. showDashboardActivity then reads any notification bundle, asks getOpenUrl for the URL,
 * starts MarketMainActivity and finishes. getOpenUrl keeps the intent's data URI only when
 * isAllowUri finds its host among the hosts built from MarketUrl's allowed prefixes. Any other URI
 * falls back to the market top URL.
 */
package jp.talveren.android.pf.greeapp1753;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.api.GreePlatform;

/**
 * A class representing the main activity.
 */
public class MainActivity  extends Activity {

    /** (@inheritDoc) */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GreePlatform.activityOnCreate(this, true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 画面の表示
        showDashboardActivity();
    }

    /**
     * 画面を表示します。<br />
     */
    private void showDashboardActivity() {
        // GREEから渡された通知データの取得
        Bundle notificationData = getIntent().getBundleExtra("gree:notification_data");

        // 標準の画面表示処理
        MarketMainActivity.show(this, getOpenUrl(), false, notificationData);
        // Finishing right after the start leaves only the dashboard on the back stack, so Back
        // does not return to this activity.
        finish();
    }

    /**
     * Intentよりseamlessのように使用するURLを取得します。<br />
     */
    private String getOpenUrl() {
        // GREEからのパラメータ受け取り
        Intent intent = getIntent();
        // This is null when the activity was started without a data URI, for example from the
        // launcher; isAllowUri then returns false.
        Uri uri = intent.getData();

        // URLチェック
        if (isAllowUri(uri)) {
            return uri.toString();

        } else {
            return MarketUrl.getMarketTopUrl();
        }
    }

    /**
     * 遷移許可範囲内のURLかを調べます。<br />
     *
     * @param uri 開くURL
     * @return true:許可範囲内の場合、false:許可範囲外の場合
     */
    private boolean isAllowUri(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            String host = uri.getHost();
            if (host == null) {
                // A URI with no host, such as one with only a scheme and a path, is rejected at
                // once.
                return false;
            }
            String[] allowDomains = MarketUrl.getMarketAllowDomainPrefix();
            for (String domain : allowDomains) {
                Uri allowUri = Uri.parse(MarketUrl.getUrl(domain));
                // Hosts must be equal as strings; no subdomain or suffix match is made.
                if (host.equals(allowUri.getHost())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

}
