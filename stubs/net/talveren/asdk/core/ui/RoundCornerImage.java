// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds the corners of a bitmap.
 */
public class RoundCornerImage {

    private static final float RADIUS = 8f;
    private final Bitmap mSource;

    public RoundCornerImage(Bitmap source) {
        mSource = source;
    }

    public Bitmap getRoundedBitmap() {
        Bitmap rounded = Bitmap.createBitmap(mSource.getWidth(), mSource.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(mSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, mSource.getWidth(), mSource.getHeight()), RADIUS, RADIUS, paint);
        return rounded;
    }
}
