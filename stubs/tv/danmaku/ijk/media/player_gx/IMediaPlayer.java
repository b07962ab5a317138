/*
 * Stand-in for the video player library's IMediaPlayer (not served by any registry): the listener
 * types the app registers.
 */
package tv.danmaku.ijk.media.player_gx;

public interface IMediaPlayer {

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
