/*
 * Builds its one instance in a static initializer: it starts a HandlerThread named after the class
 * and binds a Handler to that thread's looper. post hands each Runnable to that Handler.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * リクエストキュー
 * 単一スレッドでリクエストを順番に実行する
 *
 */
public class MarketWidgetRequestQueue {

	private static final MarketWidgetRequestQueue mInstance;
	private Handler mHandler;
	
	static {
		mInstance = new MarketWidgetRequestQueue();
	}
	
	private MarketWidgetRequestQueue() {
		HandlerThread handlerThread = new HandlerThread(MarketWidgetRequestQueue.class.getName());
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}
	
	public static MarketWidgetRequestQueue getInstance() {
		return mInstance;
	}
	
	public void post(Runnable message) {
		mHandler.post(message);
	}
	
}
