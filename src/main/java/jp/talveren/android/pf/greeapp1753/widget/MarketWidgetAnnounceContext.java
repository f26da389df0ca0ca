/*
 * Holds in-memory widget state: the number of announcements, the current announcement position for
 * each app widget id, and when each widget was last updated. incrementPosition and
 * decrementPosition wrap the position around the announcement count and store it, so repeated
 * calls cycle through the announcements. Writers are synchronized; readers are not.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MarketWidgetAnnounceContext {

    /**
     * Zero means no announcements; the position methods then return 0 without storing anything.
     */
    private int mAnnounceCount = 0;
    private SparseIntArray mPositions = new SparseIntArray();
    private SparseArray<Long> mLastUpdateTimes = new SparseArray<Long>();

    public int getAnnounceCount() {
        return mAnnounceCount;
    }

    /**
     * 広告件数を設定します。<br />
     * 
     * @param announceCount 広告件数
     */
    public synchronized void setAnnounceCount(int announceCount) {
        this.mAnnounceCount = announceCount;
    }

    /**
     * 広告が空かどうかを返します。
     * 
     * @return trueの場合は広告なし、falseの場合は広告あり
     */
    public boolean isAnnounceEmpty() {
        return mAnnounceCount == 0;
    }

    /**
     * 広告の現在ポジションを取得します。<br />
     * 
     * @param appWidgetId アプリウィジェットID
     * @return ポジション
     */
    public int getAnnouncePosition(int appWidgetId) {
        // Returns 0 for a widget id that has never been stored.
        return mPositions.get(appWidgetId, 0);
    }

    /**
     * 表示中のポジションを調べます。
     * 
     * @param appWidgetId アプリウィジェットID
     * @param position ポジション
     * @return 現在のポジションの場合はtrue
     */
    public boolean isCurrentPosition(int appWidgetId, int position) {
        int current = getAnnouncePosition(appWidgetId);
        return current == position;
    }

    /**
     * 広告のポジションを一つ上げて、変更後のポジションを取得します。<br />
     * 
     * @param appWidgetId アプリウィジェットID
     * @return ポジション
     */
    public synchronized int incrementPosition(int appWidgetId) {
        int position;
        if (mAnnounceCount == 0) {
            position = 0;
        } else {
            position = getAnnouncePosition(appWidgetId);

            // With 3 announcements, positions go 0, 1, 2, then back to 0. A stored position at or
            // above the count, left after the count shrinks, also resets to 0.
            if (position >= (mAnnounceCount - 1)) {
                position = 0;
            } else {
                position++;
            }
            mPositions.put(appWidgetId, position);
        }
        return position;
    }

    /**
     * 広告のポジションを一つ下げて、変更後のポジションを取得します。<br />
     * 
     * @param appWidgetId アプリウィジェットID
     * @return position
     */
    public synchronized int decrementPosition(int appWidgetId) {
        int position;
        if (mAnnounceCount == 0) {
            position = 0;
        } else {
            position = getAnnouncePosition(appWidgetId);

            if (position > 0) {
                position--;
            } else {
                // Moving back from 0 wraps to the last announcement: with 3 announcements, 0
                // becomes 2.
                position = mAnnounceCount - 1;
            }
            mPositions.put(appWidgetId, position);
        }
        return position;
    }

    public synchronized void setLastUpdateTime(int appWidgetId) {
        mLastUpdateTimes.put(appWidgetId, System.currentTimeMillis());
    }

    public boolean isExceededUpdateInterval(int appWidgetId, long interval) {
        long now = System.currentTimeMillis();
        // A widget never stamped by setLastUpdateTime counts as updated at time 0, so the check is
        // true for it with any interval shorter than the current epoch time.
        long lastUpdateTime = mLastUpdateTimes.get(appWidgetId, 0L);
        return (now - lastUpdateTime) > interval;
    }
}
