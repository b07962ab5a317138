/*
 * Stand-in for the native video player/renderer behind IjkVideoView (not served by any registry). It
 * decodes nothing: each frame it is given becomes a plain picture, a solid colour taken from the
 * frame's bytes with the number of the frame written on it.
 */
package tv.danmaku.ijk.media.player_gx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class FramePlayer implements IMediaPlayer {
    public static final int WIDTH = 320, HEIGHT = 180;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frameCount;

    public FramePlayer() {
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    /**
     * The picture for the frame in data[0, length).
     */
    public Bitmap render(byte[] data, int length) {
        int hash = 1;
        for (int i = 0; i < length; i++) hash = 31 * hash + data[i];
        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Dark colours only, so the white number stays readable.
        picture.eraseColor(0xff000000 | (hash & 0x7f7f7f));
        new Canvas(picture).drawText("#" + ++frameCount, 16, 48, paint);
        return picture;
    }
}
