/*
 * Drives a home-screen app widget that shows a carousel of cached announces, with paging dots and
 * a navigation bar. Broadcasts arrive in onReceive. The update action and the system's own update
 * broadcasts rebuild whole widgets through onUpdate. The previous, next and auto-slide actions
 * post runners to a main-looper handler; these move a per-widget position in the shared static
 * announce context and redraw only the flipper and dots through updateAnnounceView. onEnabled and
 * restart register a task event listener and start two repeating alarms, one for fetching
 * announces and one for auto-sliding. onDisabled cancels both alarms and clears the cache.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.List;

import jp.talveren.android.pf.greeapp1753.R;
import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorizer;

public class MarketWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_APPWIDGET_UPDATE = "jp.talveren.android.pf.greeapp1753.APPWIDGET_UPDATE";
	public static final String ACTION_APPWIDGET_PREV = "jp.talveren.android.pf.greeapp1753.APPWIDGET_PREV";
	public static final String ACTION_APPWIDGET_NEXT = "jp.talveren.android.pf.greeapp1753.APPWIDGET_NEXT";
	public static final String ACTION_APPWIDGET_NEXT_AUTO = "jp.talveren.android.pf.greeapp1753.APPWIDGET_NEXT_AUTO";
	public static final String ACTION_APPWIDGET_RESTART = "jp.talveren.android.pf.greeapp1753.APPWIDGET_RESTART";
	/**
	 * Passed with the widget id to isExceededUpdateInterval; a navigation broadcast posts a runner
	 * only when that call returns true, and every redraw calls setLastUpdateTime to reset the
	 * comparison.
	 */
	private static final long UPDATE_INTERVAL = 300l;
	/**
	 * Static because the system may create a fresh provider instance for each broadcast, so the
	 * announce count, per-widget positions and last update times must live outside any one
	 * instance.
	 */
	private static final MarketWidgetAnnounceContext mAnnounceContext = new MarketWidgetAnnounceContext();
	/**
	 * Kept static and created once, so the listener registered in onEnabled or restart is the same
	 * object unregistered in onDisabled.
	 */
	private static MarketWidgetListener mListener;
	/**
	 * Navigation work is posted here instead of running inline, so showPrevious and showNext run
	 * on the main thread after onReceive has returned.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * インテントハンドラ
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The action may be null; each constant.equals(action) check then fails and control
		// reaches super.onReceive, which dispatches the standard widget broadcasts to onUpdate,
		// onEnabled, onDeleted and onDisabled.
		final String action = intent.getAction();

		if (ACTION_APPWIDGET_UPDATE.equals(action)) {
			// アプリの取得情報が更新された時、表示も更新する
			updateMarketWidgetInfo(context);
		} else if (ACTION_APPWIDGET_PREV.equals(action)) {
			// 戻るボタン
			final Bundle extras = intent.getExtras();
			// A button intent without the widget id extra is ignored, because getPrevIntent and
			// getNextIntent always put it.
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				// Taps arriving before the interval check passes are dropped, not queued, so fast
				// double taps move only one step.
				if (mAnnounceContext.isExceededUpdateInterval(appWidgetId, UPDATE_INTERVAL)) {
					final ShowPreviousRunner runner = new ShowPreviousRunner(context, appWidgetId);
					mHandler.post(runner);
				}
			}
		} else if (ACTION_APPWIDGET_NEXT.equals(action)) {
			// 前進ボタン
			final Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				if (mAnnounceContext.isExceededUpdateInterval(appWidgetId, UPDATE_INTERVAL)) {
					final ShowNextRunner runner = new ShowNextRunner(context, appWidgetId);
					mHandler.post(runner);
				}
			}
		} else if (ACTION_APPWIDGET_NEXT_AUTO.equals(action)) {
			// 自動スライド
			final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			// The auto-slide intent carries no widget id, so it advances every instance of this
			// provider in turn, each throttled separately.
			final int[] appWidgetIds = widgetManager
					.getAppWidgetIds(new ComponentName(context, getClass()));
			for (int i = 0; i < appWidgetIds.length; ++i) {
				int appWidgetId = appWidgetIds[i];
				if (mAnnounceContext.isExceededUpdateInterval(appWidgetId, UPDATE_INTERVAL)) {
					// needBeacon is false, so automatic advances send no forward-click beacon; the
					// impression beacon in updateAnnounceView is still sent.
					final ShowNextRunner runner = new ShowNextRunner(context, appWidgetId, false);
					mHandler.post(runner);
				}
			}
		} else if (ACTION_APPWIDGET_RESTART.equals(action)) {
			// 再起動による強制更新
			restart(context);
		} else {
			// アップデート
			super.onReceive(context, intent);
		}
	}

	/**
	 * Used to skip redraws while the screen is off, so the 5-second auto-slide alarm does no view
	 * work then.
	 */
	protected boolean isScreenOn(final Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	protected void showPrevious(final Context context, final int appWidgetId) {
		// An early return leaves the position unchanged, so nothing moves while there is nothing
		// to show or the screen is off.
		if (mAnnounceContext.isAnnounceEmpty() || !isScreenOn(context)) {
			return;
		}

		RemoteViews views = getWidgetViews(context);
		// Both flippers hold the same children, so whichever one is visible shows the same
		// position; previous uses the left one and showNext uses the right one.
		views.setViewVisibility(R.id.gree_market_widget_slide_in_left_flipper, View.VISIBLE);
		views.setViewVisibility(R.id.gree_market_widget_slide_in_right_flipper, View.GONE);
		// The position must change before updateAnnounceView, which reads it back to choose the
		// child, the highlighted dot and the beacon rank.
		mAnnounceContext.decrementPosition(appWidgetId);

		// Sent through MarketWidgetBeaconRequest, which runs on the request queue thread rather
		// than the main thread.
		MarketWidgetBeacon beacon = new MarketWidgetBeacon();
		beacon.setType(MarketWidgetBeaconRequest.TYPE_CLICK);
		beacon.setEname(MarketWidgetBeaconRequest.ENAME_BACK);

		MarketWidgetBeaconRequest request = new MarketWidgetBeaconRequest();
		request.execute(beacon);

		updateAnnounceView(context, appWidgetId, views, R.id.gree_market_widget_slide_in_left_flipper);
	}

	/**
	 * needBeacon is true for button taps and false for auto-slide ticks; it controls only the
	 * click beacon.
	 */
	protected void showNext(final Context context, final int appWidgetId, final boolean needBeacon) {
		if (mAnnounceContext.isAnnounceEmpty() || !isScreenOn(context)) {
			return;
		}

		RemoteViews views = getWidgetViews(context);
		views.setViewVisibility(R.id.gree_market_widget_slide_in_right_flipper, View.VISIBLE);
		views.setViewVisibility(R.id.gree_market_widget_slide_in_left_flipper, View.GONE);
		mAnnounceContext.incrementPosition(appWidgetId);

		// ビーコン処理
		if (needBeacon) {
			MarketWidgetBeacon beacon = new MarketWidgetBeacon();
			beacon.setType(MarketWidgetBeaconRequest.TYPE_CLICK);
			beacon.setEname(MarketWidgetBeaconRequest.ENAME_FORWARD);
			MarketWidgetBeaconRequest request = new MarketWidgetBeaconRequest();
			request.execute(beacon);
		}

		updateAnnounceView(context, appWidgetId, views, R.id.gree_market_widget_slide_in_right_flipper);
	}

	/**
	 * Redraws one widget at its stored position. On API 12 and up, onUpdate has already added
	 * every announce as a flipper child, so selecting the child by index is enough. Below that,
	 * each flipper holds a single child, which is swapped for the view at the position. Dots are
	 * then rebuilt, an impression beacon is sent and the widget is updated.
	 */
	protected void updateAnnounceView(Context context, int appWidgetId, RemoteViews views, int viewId) {
		MarketWidgetAnnounceCache cache = new MarketWidgetAnnounceCache(context);
		// Uses the same image-filtered list as onUpdate, so a position indexes the same announce
		// as the flipper child and the dot built there.
		List<MarketWidgetAnnounce> announces = getShownAnnounces(cache);
		int position = mAnnounceContext.getAnnouncePosition(appWidgetId);
		// RemoteViews.setDisplayedChild exists only from API level 12.
		if (Build.VERSION.SDK_INT >= 12) {
			views.setDisplayedChild(viewId, position);
		} else if (announces.size() > position) {
			views.removeAllViews(R.id.gree_market_widget_slide_in_right_flipper);			
			views.removeAllViews(R.id.gree_market_widget_slide_in_left_flipper);
			RemoteViews announceView = getAnnounceView(context, announces, position);
			// If the image has left the cache since filtering, the method returns before touching
			// the dots, the last update time or the widget.
			if (announceView == null) {
				return;
			}
			// The same view goes into both flippers, so the position shows whichever flipper is
			// visible.
			views.addView(R.id.gree_market_widget_slide_in_right_flipper, announceView);			
			views.addView(R.id.gree_market_widget_slide_in_left_flipper, announceView);
		}

		// ページング
		views.removeAllViews(R.id.gree_market_widget_paging);
		// The dot count comes from the count stored at the last onUpdate, not from the list read
		// here. For example, count 3 and position 1 gives dots off, on, off.
		for (int p = 0; p < mAnnounceContext.getAnnounceCount(); ++p) {
			RemoteViews pagingView = getPagingView(context, p == position);
			views.addView(R.id.gree_market_widget_paging, pagingView);
		}
		
		// ビーコン処理
		if (announces.size() > position) {
			// Impression beacon for the announce now showing: its id as aid, the position as rank
			// and its app id.
			MarketWidgetAnnounce announce = announces.get(position);
			MarketWidgetBeacon beacon = new MarketWidgetBeacon();
			beacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
			beacon.setEname(MarketWidgetBeaconRequest.ENAME_CONTENTS);
			beacon.setAid(announce.getId().toString());
			beacon.setRank(String.valueOf(position));
			beacon.setAppId(announce.getAppId().toString());
			MarketWidgetBeaconRequest request = new MarketWidgetBeaconRequest();
			request.execute(beacon);
		}
		
		// Resets the throttle for this widget, so the next navigation broadcast is compared
		// against this redraw.
		mAnnounceContext.setLastUpdateTime(appWidgetId);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// partiallyUpdateAppWidget (API 11 and up) merges these changes into the views already on
		// screen, keeping the nav bar and button intents that onUpdate set.
		if (Build.VERSION.SDK_INT >= 11) {
			widgetManager.partiallyUpdateAppWidget(appWidgetId, views);
		} else {
			widgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * マーケット情報取得完了時に表示更新を行う
	 * 
	 * @param context
	 */
	protected void updateMarketWidgetInfo(final Context context) {
		// Passes every id of this provider to onUpdate, so all instances are rebuilt from the
		// cache.
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		final int[] appWidgetIds = widgetManager
				.getAppWidgetIds(new ComponentName(context, getClass()));
		onUpdate(context, widgetManager, appWidgetIds);
	}

	/**
	 * Does nothing when no instance of the widget exists; otherwise it redoes the onEnabled setup,
	 * without the static beacons, and rebuilds every instance.
	 */
	protected void restart(final Context context) {
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		final int[] appWidgetIds = widgetManager
				.getAppWidgetIds(new ComponentName(context, getClass()));
		if (appWidgetIds.length > 0) {
			if (mListener == null) {
				mListener = new MarketWidgetListener(context);
			}
			GreePlatform.instance().registerTaskEventListener(mListener);
			// setRepeating with a PendingIntent equal to an existing alarm's replaces that alarm,
			// so repeated restarts do not stack fetch or slide alarms.
			startFetchAnnounces(context);
			startAutoSlide(context);
			onUpdate(context, widgetManager, appWidgetIds);
		}
	}

	/**
	 * Builds each widget's full layout from scratch: nav bar, flipper children, dots, both flipper
	 * visibilities and button intents. updateAppWidget then replaces whatever was shown.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MarketWidgetAnnounceCache cache = new MarketWidgetAnnounceCache(context);
		for (int i = 0; i < appWidgetIds.length; ++i) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews views = getWidgetViews(context);
			updateNavBar(context, views);

			// ---------------
			// フリッパー画像、テキストの差し替え
			// ---------------
			List<MarketWidgetAnnounce> announces = getShownAnnounces(cache);
			// Written once per widget id but shared by all of them, so the last value stored
			// matches the list every widget was built from.
			mAnnounceContext.setAnnounceCount(announces.size());

			// Fresh RemoteViews are used, but the removes clear any children already in the
			// layout, so rebuilding does not pile up duplicates.
			views.removeAllViews(R.id.gree_market_widget_slide_in_right_flipper);
			views.removeAllViews(R.id.gree_market_widget_slide_in_left_flipper);

			// ページング
			views.removeAllViews(R.id.gree_market_widget_paging);

			// With no shown announces, one default view and one current dot are shown instead.
			if (mAnnounceContext.getAnnounceCount() > 0) {
				for (int position = 0; position < mAnnounceContext.getAnnounceCount(); ++position) {
					RemoteViews announceView = getAnnounceView(context, announces, position);
					// A null view, meaning the image is missing, adds neither a flipper child nor
					// a dot for that position.
					if (announceView != null) {
						// 横スクロールViewに登録
						if (Build.VERSION.SDK_INT >= 12
								|| position == mAnnounceContext.getAnnouncePosition(appWidgetId)) {
							// On API 12 and up, every announce becomes a child so
							// setDisplayedChild can select by index; below that, only the view at
							// this widget's current position is added.
							views.addView(R.id.gree_market_widget_slide_in_right_flipper, announceView);
							views.addView(R.id.gree_market_widget_slide_in_left_flipper, announceView);
						}

						// ページング
						RemoteViews pagingView = getPagingView(context, mAnnounceContext.isCurrentPosition(appWidgetId, position));
						// isCurrentPosition decides which dot uses the current drawable.
						views.addView(R.id.gree_market_widget_paging, pagingView);
					}
				}
			} else {
				// 認証状態に応じてデフォルト表示を切り替える
				RemoteViews announceView = getDefaultAnnounceView(context);
				views.addView(R.id.gree_market_widget_slide_in_right_flipper, announceView);
				views.addView(R.id.gree_market_widget_slide_in_left_flipper, announceView);
				// ページング
				RemoteViews pagingView = getPagingView(context, true);
				views.addView(R.id.gree_market_widget_paging, pagingView);
			}

			// 左右いずれかのフリッパーのみを有効化
			views.setViewVisibility(R.id.gree_market_widget_slide_in_right_flipper, View.VISIBLE);
			// After a full rebuild the right flipper is visible, the same one showNext uses.
			views.setViewVisibility(R.id.gree_market_widget_slide_in_left_flipper, View.GONE);

			// 戻るボタン
			PendingIntent prevPendingIntent = getPrevIntent(context, appWidgetId);
			// Each widget gets its own previous and next PendingIntents, distinguished by the
			// request code in getPrevIntent and getNextIntent.
			views.setOnClickPendingIntent(R.id.gree_market_widget_previewButton, prevPendingIntent);

			// 次へボタン
			PendingIntent nextPendingIntent = getNextIntent(context, appWidgetId);
			views.setOnClickPendingIntent(R.id.gree_market_widget_nextButton, nextPendingIntent);
			
			// A rebuild counts as an update for the throttle too, so a tap right after onUpdate
			// can be dropped.
			mAnnounceContext.setLastUpdateTime(appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Runs when the first instance is added. It starts the fetch alarm with an immediate first
	 * trigger and the slide alarm, and sends the once-only static impression beacons.
	 */
	@Override
	public void onEnabled(Context context) {
		if (mListener == null) {
			mListener = new MarketWidgetListener(context);
		}
		GreePlatform.instance().registerTaskEventListener(mListener);
		startFetchAnnounces(context);
		startAutoSlide(context);
		sendStaticViewBeacon(); 
		super.onEnabled(context);
	}

	/**
	 * 起動時のみインクリメントされるビーコンを発生させる
	 */
	protected void sendStaticViewBeacon() {
		// All six impression beacons go in one execute call, so they are handled as a single
		// request on the queue thread.
		MarketWidgetBeacon logoBeacon = new MarketWidgetBeacon();
		logoBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		logoBeacon.setEname(MarketWidgetBeaconRequest.ENAME_LOGO);

		MarketWidgetBeacon mygameBeacon = new MarketWidgetBeacon();
		mygameBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		mygameBeacon.setEname(MarketWidgetBeaconRequest.ENAME_MYGAME);

		MarketWidgetBeacon searchBeacon = new MarketWidgetBeacon();
		searchBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		searchBeacon.setEname(MarketWidgetBeaconRequest.ENAME_SEARCH);

		MarketWidgetBeacon loginBeacon = new MarketWidgetBeacon();
		loginBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		loginBeacon.setEname(MarketWidgetBeaconRequest.ENAME_LOGIN);

		MarketWidgetBeacon prevBeacon = new MarketWidgetBeacon();
		prevBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		prevBeacon.setEname(MarketWidgetBeaconRequest.ENAME_BACK);

		MarketWidgetBeacon nextBeacon = new MarketWidgetBeacon();
		nextBeacon.setType(MarketWidgetBeaconRequest.TYPE_IMP);
		nextBeacon.setEname(MarketWidgetBeaconRequest.ENAME_FORWARD);

		MarketWidgetBeaconRequest request = new MarketWidgetBeaconRequest();
		request.execute(logoBeacon, mygameBeacon, searchBeacon, loginBeacon, prevBeacon, nextBeacon);
	}

	/**
	 * Returns a new, empty set of actions on the main layout each time; callers fill it and then
	 * push it with AppWidgetManager.
	 */
	public static RemoteViews getWidgetViews(final Context context) {
		return new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_layout);
	}

	public static PendingIntent getPrevIntent(final Context context, final int appWidgetId) {
		final Intent prevIntent = new Intent(context, MarketWidgetProvider.class);
		prevIntent.setAction(ACTION_APPWIDGET_PREV);
		prevIntent
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id is the request code because intent extras are ignored when PendingIntents
		// are matched. With a shared code and flags 0, every widget would get the first
		// PendingIntent made, carrying that widget's id.
		return PendingIntent.getBroadcast(context, appWidgetId, prevIntent, 0);
	}

	public static PendingIntent getNextIntent(final Context context, final int appWidgetId) {
		final Intent nextIntent = new Intent(context, MarketWidgetProvider.class);
		nextIntent.setAction(ACTION_APPWIDGET_NEXT);
		nextIntent
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, nextIntent, 0);
	}

	public static PendingIntent getAutoNextIntent(final Context context) {
		final Intent autoNextIntent = new Intent(context, MarketWidgetProvider.class);
		autoNextIntent.setAction(ACTION_APPWIDGET_NEXT_AUTO);
		// A single shared PendingIntent with request code 0. cancelAutoSlide rebuilds an equal
		// one, which is how the alarm manager finds the alarm to cancel.
		return PendingIntent.getBroadcast(context, 0, autoNextIntent, 0);
	}

	protected PendingIntent getFetchAnnounceIntent(final Context context) {
		final Intent fetchIntent = new Intent(context,
				MarketWidgetAnnounceFetchReceiver.class);
		fetchIntent.setAction(MarketWidgetAnnounceFetchReceiver.ACTION_APPWIDGET_FETCH);
		// Built the same way on each call, so startFetchAnnounces and cancelFetchAnnounce refer to
		// the same alarm.
		return PendingIntent.getBroadcast(context, 0, fetchIntent, 0);
	}

	public void startFetchAnnounces(final Context context) {
		// マーケット情報取得スケジュールの定期実行
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm that does not wake the device; it first fires at once, then every 300000 ms
		// (5 minutes), broadcasting the fetch action to MarketWidgetAnnounceFetchReceiver.
		alarmManager.setRepeating(
				AlarmManager.RTC, System.currentTimeMillis(),
				300000L,
				getFetchAnnounceIntent(context));
	}

	public void cancelFetchAnnounce(final Context context) {
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancels by matching an equal PendingIntent, so the intent built here must match the one
		// used in startFetchAnnounces.
		alarmManager.cancel(getFetchAnnounceIntent(context));
	}

	protected void startAutoSlide(final Context context) {
		// 自動スライド
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Fires at once, then every 5000 ms, each time broadcasting the auto-slide action back to
		// this provider.
		alarmManager.setRepeating(
				AlarmManager.RTC, System.currentTimeMillis(),
				5 * 1000, // 5秒
				getAutoNextIntent(context));
	}

	protected void cancelAutoSlide(final Context context) {
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAutoNextIntent(context));
	}

	protected void clearCache(final Context context) {
		MarketWidgetAnnounceCache cache = new MarketWidgetAnnounceCache(context);
		// Called from onDisabled, so cached announces are cleared once the last instance is gone.
		cache.clear();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Runs when the last instance is removed: it stops both alarms and clears the cache. The
	 * static listener object is kept and reused by a later onEnabled.
	 */
	@Override
	public void onDisabled(Context context) {
		if (mListener != null) {
			// Skipped when no listener was ever created in this process.
			GreePlatform.instance().unRegisterTaskEventListener(mListener);
		}
		cancelFetchAnnounce(context);
		cancelAutoSlide(context);
		clearCache(context);
		super.onDisabled(context);
	}

	/**
	 * The cached announces whose banner image is cached, so that a position is both the flipper
	 * child and the paging dot of its announce.
	 */
	protected List<MarketWidgetAnnounce> getShownAnnounces(final MarketWidgetAnnounceCache cache) {
		// Removes, from the list that cache.get returned, each announce whose banner image is not
		// in the image cache; the surviving order defines positions.
		List<MarketWidgetAnnounce> announces = cache.get();
		for (Iterator<MarketWidgetAnnounce> it = announces.iterator(); it.hasNext();) {
			if (MarketWidgetAnnounceCache.getImageCache(it.next().getId()) == null) {
				it.remove();
			}
		}
		return announces;
	}

	/**
	 * 指定したポジションに対するウィジェットView生成
	 * 
	 * @param context
	 * @param announces
	 * @param position
	 * @return
	 */
	protected RemoteViews getAnnounceView(final Context context, final List<MarketWidgetAnnounce> announces, final int position) {
		// Performs no bounds check; callers keep the position below announces.size().
		return getAnnounceViewChild(context, announces.get(position), position);
	}

	/**
	 * アナウンス取得タスクから取得したアナウンスデータからViewを生成
	 * 
	 * @param context
	 * @param announce
	 *            マーケット情報取得タスクから取得したレコード
	 * @return バナー用View
	 */
	protected RemoteViews getAnnounceViewChild(final Context context, final MarketWidgetAnnounce announce, final int position) {
		// A missing image yields null, and every caller skips null views.
		Bitmap image = MarketWidgetAnnounceCache.getImageCache(announce.getId());
		RemoteViews announceView = null;
		if (image == null) {
			return null;
		}

		// Announces with text use the text layout, which has a title and description; the others
		// use the image-only layout.
		if (announce.isTextExist()) {
			announceView = new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_announce_text_layout);
			announceView.setTextViewText(R.id.gree_market_widget_title, announce.getTitle());
			announceView.setTextViewText(R.id.gree_market_widget_description, announce.getDescription());
		} else {
			announceView = new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_announce_image_layout);
		}

		// バナー画像
		announceView.setImageViewBitmap(R.id.gree_market_widget_image, image);

		// URLをあらかじめセットしておく
		Intent intent = new Intent(context, MarketWidgetClickReceiver.class);
		// The action is built from the id, position and app id, and the URL is the data. Both take
		// part in intent matching, so announces that differ in them get separate PendingIntents
		// even with request code 0.
		intent.setAction(MarketWidgetClickReceiver.getContentsAction(announce.getId(), position, announce.getAppId())) ;
		intent.setData(Uri.parse(announce.getUrl()));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		announceView.setOnClickPendingIntent(R.id.gree_market_widget_announce, pendingIntent);

		return announceView;
	}

	protected RemoteViews getDefaultAnnounceView(final Context context) {
		RemoteViews announceView = new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_announce_image_layout);

		// 認証状態に応じてデフォルト表示を切り替える
		if (!isAuthorized()) {
			// The default image depends on isAuthorized, the same check that switches the nav bar
			// icons.
			announceView.setImageViewResource(R.id.gree_market_widget_image, R.drawable.gree_market_widget_image_default_nologin);
		} else {
			announceView.setImageViewResource(R.id.gree_market_widget_image, R.drawable.gree_market_widget_image_default_login);
		}

		// URLをあらかじめセットしておく
		Intent intent = new Intent(context, MarketWidgetClickReceiver.class);
		intent.setAction(MarketWidgetClickReceiver.ACTION_DEFAULT);
		// The default tap target is the URL from MarketUrl.getMarketPointScratchUrl, sent to the
		// click receiver with the default action.
		intent.setData(Uri.parse(MarketUrl.getMarketPointScratchUrl()));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		announceView.setOnClickPendingIntent(R.id.gree_market_widget_announce, pendingIntent);

		return announceView;
	}
	
	/**
	 * Builds one dot; current selects the highlighted drawable.
	 */
	protected RemoteViews getPagingView(final Context context, final boolean current) {
		RemoteViews pagingView = new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_paging_layout);
		if (current) {
			pagingView.setImageViewResource(R.id.gree_market_widget_dot, R.drawable.gree_market_widget_dot_current);
		} else {
			pagingView.setImageViewResource(R.id.gree_market_widget_dot, R.drawable.gree_market_widget_dot);
		}
		return pagingView;
	}
	
	/**
	 * True if Authorizer reports authorized; otherwise true only when GreePlatform has a local
	 * user.
	 */
	public static boolean isAuthorized() {
		if(!Authorizer.isAuthorized()) {
			GreeUser user = GreePlatform.getLocalUser();
			if (user == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ナビゲーションバーを設定する
	 * @param context  
	 * @param views
	 */
	protected void updateNavBar(final Context context, RemoteViews views) {
		// ---------------
		// ナビゲーションバーアイコンの切り替え
		// ---------------
		RemoteViews navbarContentViews = new RemoteViews(context.getPackageName(), R.layout.gree_market_widget_navbar_content_layout);

		// Unauthorized users see the login icon in place of the my-game icon; the two are never
		// both visible.
		if (!isAuthorized()) {
			navbarContentViews.setViewVisibility(R.id.gree_u_login, View.VISIBLE);
			navbarContentViews.setViewVisibility(R.id.gree_navibar_mygame_icon, View.GONE);
		} else {
			navbarContentViews.setViewVisibility(R.id.gree_u_login, View.GONE);
			navbarContentViews.setViewVisibility(R.id.gree_navibar_mygame_icon, View.VISIBLE);
		}

		// The nav bar content is cleared before it is added, so it is not duplicated in the
		// layout.
		views.removeAllViews(R.id.gree_navigation_bar_content);
		views.addView(R.id.gree_navigation_bar_content, navbarContentViews);

		// ---------------
		// ナビゲーションバーメニュー アイコン スキーマURIのセット
		// ---------------

		// ロゴ
		Intent logoIntent = new Intent(context, MarketWidgetClickReceiver.class);
		// Each nav icon uses its own action and URL, so their PendingIntents stay distinct even
		// though all use request code 0.
		logoIntent.setAction(MarketWidgetClickReceiver.ACTION_LOGO);
		logoIntent.setData(Uri.parse(MarketUrl.getMarketTopUrl()));
		PendingIntent logoPendingIntent = PendingIntent.getBroadcast(context, 0, logoIntent, 0);
		views.setOnClickPendingIntent(R.id.gree_navigation_bar_logo, logoPendingIntent);

		// マイゲーム　アイコン
		Intent mygameIntent = new Intent(context, MarketWidgetClickReceiver.class);
		mygameIntent.setAction(MarketWidgetClickReceiver.ACTION_MYGAME);
		mygameIntent.setData(Uri.parse(MarketUrl.getMarketMygameUrl()));
		PendingIntent mygamePendingIntent = PendingIntent.getBroadcast(context, 0, mygameIntent, 0);
		views.setOnClickPendingIntent(R.id.gree_navibar_mygame_icon, mygamePendingIntent);

		// 検索 アイコン
		Intent searchIntent = new Intent(context, MarketWidgetClickReceiver.class);
		searchIntent.setAction(MarketWidgetClickReceiver.ACTION_SEARCH);
		searchIntent.setData(Uri.parse(MarketUrl.getMarketSearchUrl()));
		PendingIntent searchPendingIntent = PendingIntent.getBroadcast(context, 0, searchIntent, 0);
		views.setOnClickPendingIntent(R.id.gree_navibar_search_icon, searchPendingIntent);

		// ログイン　アイコン
		Intent loginIntent = new Intent(context, MarketWidgetClickReceiver.class);
		loginIntent.setAction(MarketWidgetClickReceiver.ACTION_LOGIN);
		loginIntent.setData(Uri.parse(MarketUrl.getMarketLoginUrl()));
		PendingIntent loginPendingIntent = PendingIntent.getBroadcast(context, 0, loginIntent, 0);
		views.setOnClickPendingIntent(R.id.gree_u_login, loginPendingIntent);
	}

	/**
	 * An inner class that holds the widget's context and id until the main handler runs it, then
	 * calls showPrevious on the provider instance that created it.
	 */
	private class ShowPreviousRunner implements Runnable {

		private final Context mContext;
		private final int mAppWidgetId;
		
		public ShowPreviousRunner(final Context context, final int appWidgetId) {
			this.mContext = context;
			this.mAppWidgetId = appWidgetId;
		}
		
		@Override
		public void run() {
			MarketWidgetProvider.this.showPrevious(mContext, mAppWidgetId);
		}
		
	}

	/**
	 * The two-argument constructor, used for button taps, sends the forward beacon; auto-slide
	 * uses the three-argument form with false.
	 */
	private class ShowNextRunner implements Runnable {

		private final Context mContext;
		private final int mAppWidgetId;
		private final boolean mNeedBeacon;
		
		public ShowNextRunner(final Context context, final int appWidgetId) {
			this(context, appWidgetId, true);
		}
		
		public ShowNextRunner(final Context context, final int appWidgetId, final boolean needBeacon) {
			this.mContext = context;
			this.mAppWidgetId = appWidgetId;
			this.mNeedBeacon = needBeacon;
		}
		
		@Override
		public void run() {
			MarketWidgetProvider.this.showNext(mContext, mAppWidgetId, mNeedBeacon);
		}
		
	}
}
