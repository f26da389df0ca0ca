/*
 * Stores widget announcements in a local SQLite table and keeps their decoded images in a
 * process-wide map keyed by announcement id. set replaces every row inside one transaction; for
 * each announcement it downloads the image on the calling thread, decodes it and caches the
 * bitmap. clear empties both the table and the map, and get reads the rows back ordered by sort.
 * The static getImageCache lets code without a helper instance fetch a bitmap. Errors are logged
 * and swallowed, so callers see an empty list or a missing bitmap rather than an exception, and
 * set and clear hold the map's lock so they cannot interleave.
 */
package jp.talveren.android.pf.greeapp1753.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.RoundCornerImage;

/**
 * Every read and write opens the database and closes it again before returning.
 */
public class MarketWidgetAnnounceCache extends SQLiteOpenHelper {

    private static final String TAG = MarketWidgetAnnounceCache.class.getSimpleName();

    // DBの情報
    private static final String DB_NAME = "gree_market_widget";
    /**
     * onUpgrade is called when this number is raised above the version stored on the device.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "announce";

    /**
     * The map is static, so every instance and getImageCache share it. ConcurrentHashMap lets
     * getImageCache read without the lock that set and clear hold, so a reader can see a partly
     * refilled map while set runs.
     */
    private static final Map<Integer, Bitmap> mImageCache = new ConcurrentHashMap<Integer, Bitmap>();

    /**
     * コンストラクタ。<br />
     * 
     * @param context コンテキスト
     */
    public MarketWidgetAnnounceCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * DBが初回作成時に呼び出されます。<br />
     * 
     * @param db データベース
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE 文の生成
        StringBuilder sql = new StringBuilder();
        // The "if not exists" clause keeps a repeated creation from failing. All seven columns are
        // NOT NULL, so an announcement with a null field cannot be stored.
        sql.append("CREATE TABLE if not exists ").append(TABLE_NAME).append(" (")
                .append("id INTEGER NOT NULL,")
                .append("url TEXT NOT NULL,")
                .append("image TEXT NOT NULL,")
                .append("title TEXT NOT NULL,")
                .append("description TEXT NOT NULL,")
                .append("app_id INTEGER NOT NULL,")
                .append("sort INTEGER NOT NULL")
                .append(")");
        db.execSQL(sql.toString());
    }

    /**
     * DBのバージョンが上がった際に呼び出されます。<br />
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the rows are deleted; the table and its columns are kept as they are.
        if (oldVersion != newVersion) {
            db.delete(TABLE_NAME, null, null);
        }
    }

    /**
     * 広告ウィジェット用アナウンスを全て取得します。<br />
     * 
     * @return 広告ウィジェット用アナウンスのリスト
     */
    public List<MarketWidgetAnnounce> get() {
        // SELECT 文の生成
        StringBuilder sql = new StringBuilder();
        // Rows come back in ascending sort order; rows with equal sort values have no defined
        // order.
        sql.append("SELECT ")
                .append("id,url,image,title,description,app_id,sort")
                .append(" FROM ").append(TABLE_NAME)
                .append(" ORDER BY sort ASC");

        SQLiteDatabase db = null;
        Cursor c = null;
        List<MarketWidgetAnnounce> announces = new ArrayList<MarketWidgetAnnounce>();
        try {
            db = getReadableDatabase();
            c = db.rawQuery(sql.toString(), null);
            // moveToFirst is false on an empty table, which gives an empty list.
            if (c.moveToFirst()) {
                do {
                    MarketWidgetAnnounce announce = new MarketWidgetAnnounce();
                    // Column indexes are looked up by name, so the order of the SELECT list does
                    // not matter.
                    announce.setId(c.getInt(c.getColumnIndex("id")));
                    announce.setUrl(c.getString(c.getColumnIndex("url")));
                    announce.setImage(c.getString(c.getColumnIndex("image")));
                    announce.setTitle(c.getString(c.getColumnIndex("title")));
                    announce.setDescription(c.getString(c.getColumnIndex("description")));
                    announce.setAppId(c.getInt(c.getColumnIndex("app_id")));
                    announce.setSort(c.getInt(c.getColumnIndex("sort")));
                    announces.add(announce);

                } while (c.moveToNext());
            }

        } catch (Exception ex) {
            // A failure part way through returns the announcements read before it, and nothing is
            // thrown.
            GLog.w(TAG, ex.getMessage());

        } finally {
            // The cursor is closed before the database it reads from.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return announces;
    }

    /**
     * DBに広告ウィジェット用アナウンスを登録します。<br />
     * 
     * @param announces 広告ウィジェット用アナウンスのリスト
     */
    public void set(List<MarketWidgetAnnounce> announces) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The delete and all inserts commit together; unless setTransactionSuccessful runs,
            // endTransaction in finally rolls them all back.
            db.beginTransaction();

            synchronized (mImageCache) {
                // The map is cleared first so that bitmaps of announcements no longer listed are
                // dropped.
                mImageCache.clear();
                db.delete(TABLE_NAME, null, null);
                for (MarketWidgetAnnounce announce : announces) {
                    ContentValues values = new ContentValues();
                    values.put("id", announce.getId());
                    values.put("image", announce.getImage());
                    values.put("url", announce.getUrl());
                    values.put("title", announce.getTitle());
                    values.put("description", announce.getDescription());
                    values.put("app_id", announce.getAppId());
                    values.put("sort", announce.getSort());
                    // insert returns -1 instead of throwing when a NOT NULL column gets null, and
                    // the result is not checked. That row is skipped while the loop continues, and
                    // its image is still fetched.
                    db.insert(TABLE_NAME, null, values);

                    // The download happens inside the transaction and the lock, so set takes as
                    // long as all the downloads together. addImageCache catches its own errors, so
                    // a failed image never rolls back the rows.
                    addImageCache(announce);
                }
                db.setTransactionSuccessful();
            }

        } catch (Exception ex) {
            GLog.w(TAG, ex.getMessage());

        } finally {
            if (db != null) {
                // endTransaction commits or rolls back, and only then is the connection closed.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 広告ウィジェット用アナウンスを全て削除します。<br />
     */
    public void clear() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            synchronized (mImageCache) {
                // Clearing the map and the table under the same lock and transaction keeps them
                // empty together.
                mImageCache.clear();
                db.delete(TABLE_NAME, null, null);
                db.setTransactionSuccessful();
            }

        } catch (Exception ex) {
            GLog.w(TAG, ex.getMessage());

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * ビットマップのキャッシュを登録します。<br />
     * 
     * @param announce 広告情報
     */
    protected void addImageCache(MarketWidgetAnnounce announce) {
        try {
            byte[] imageBytes = getBytesByUrl(announce.getImage());

            Bitmap bmp;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so a 290x117 image
            // takes about 68 KB instead of 136 KB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Announcements with text get a rounded-corner bitmap made from a full-size decode; no
            // sample size is applied on this branch.
            if (announce.isTextExist()) {
                RoundCornerImage roundCornerImage =
                        new RoundCornerImage(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options));
                bmp = roundCornerImage.getRoundedBitmap();

            } else {
                // Downsampling is applied only below API level 12, and newer devices decode at
                // full size.
                if (Build.VERSION.SDK_INT < 12) {
                    options.inSampleSize = getSampleSize(imageBytes, 290, 117);
                }
                bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            }

            // This replaces any bitmap already cached under the same id. In the plain branch,
            // bytes that cannot be decoded leave the id out, as the map takes no null.
            mImageCache.put(announce.getId(), bmp);

        } catch (Exception ex) {
            GLog.w(TAG, ex.getMessage());
        }
    }

    /**
     * ビットマップのサンプルサイズを計算します。<br />
     * 
     * @param imageData 画像データ
     * @param width 幅
     * @param height 高さ
     * @return サンプルサイズ
     */
    protected int getSampleSize(byte[] imageData, int width, int height) {
        int outHeight;
        int outWidth;
        // A sample size of 1 means full size, and it stays 1 when the bound check does not pass.
        int sampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        outHeight = options.outHeight;
        outWidth = options.outWidth;
        if (outWidth > height || outHeight > width) {
            if (outWidth > outHeight) {
                sampleSize = (int) Math.ceil((double) outHeight / height);
            } else {
                sampleSize = (int) Math.ceil((double) outWidth / width);
            }
        }
        return sampleSize;
    }

    /**
     * URLから画像を取得します。<br />
     * 
     * @param url ビットマップのURL
     * @return 画像のバイト配列
     * @throws Exception 例外発生時に発生
     */
    protected byte[] getBytesByUrl(String url) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        URL urlLink = new URL(url);
        URLConnection connection = urlLink.openConnection();
        // A server that stalls fails the download after 10 seconds instead of holding set's lock.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

        int len;
        byte[] buff = new byte[1024];
        try {
            // Reads 1 KB at a time until read returns -1 at the end of the stream.
            while ((len = input.read(buff)) > 0) {
                image.write(buff, 0, len);
            }
        } finally {
            // The stream is closed even when a read fails; the exception still reaches the caller.
            input.close();
        }
        return image.toByteArray();
    }

    /**
     * ビットマップのキャッシュを取得します。<br />
     * 
     * @param id ID
     * @return ビットマップ
     */
    public static Bitmap getImageCache(Integer id) {
        // Returns null when no bitmap is cached for the id, for example before set has run in this
        // process or after a failed download.
        return mImageCache.get(id);
    }
}
