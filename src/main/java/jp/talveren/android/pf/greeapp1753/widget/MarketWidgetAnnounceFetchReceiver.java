/*
 * Starts a MarketWidgetAnnounceFetchRequest for each broadcast received, but only while the screen
 * is on; with the screen off, no fetch is started.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MarketWidgetAnnounceFetchReceiver extends BroadcastReceiver {

    public static final String ACTION_APPWIDGET_FETCH = "jp.talveren.android.pf.greeapp1753.APPWIDGET_FETCH";

    /**
     * ブロードキャストを受け取り、データ取得リクエストを実行します。<br />
     *
     * @inheritDoc
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so any broadcast delivered to this receiver can
        // start a fetch.
        if (isScreenOn(context)) {
            MarketWidgetAnnounceFetchRequest request = new MarketWidgetAnnounceFetchRequest(context);
            request.execute();
        }
    }

    @SuppressWarnings("deprecation")
    protected boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isScreenOn is deprecated from API 20 in favour of isInteractive, and the
        // annotation silences that warning.
        return powerManager.isScreenOn();
    }
}
