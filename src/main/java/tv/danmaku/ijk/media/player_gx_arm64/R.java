package tv.danmaku.ijk.media.player_gx_arm64;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int ijkplayer_dummy = 0x7f0f0076;

        private string() {
        }
    }
}
