package com.shizhefei.view.coolrefreshview;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int coolrefreshview_down = 0x7f0800d2;

        private drawable() {
        }
    }

    public static final class id {
        public static final int coolrecyclerview_testhead_text1_textView = 0x7f09007e;
        public static final int coolrecyclerview_testhead_text2_textView = 0x7f09007f;
        public static final int coolrefresh_defaultheader_imageView = 0x7f090080;
        public static final int coolrefresh_defaultheader_progress_imageView = 0x7f090081;
        public static final int coolrefresh_defaultheader_textView = 0x7f090082;

        private id() {
        }
    }

    public static final class layout {
        public static final int coolrecyclerview_testhead = 0x7f0c002e;
        public static final int coolrefreshview_defaultheader = 0x7f0c002f;

        private layout() {
        }
    }

    public static final class string {
        public static final int coolrefreshview_complete = 0x7f0f005a;
        public static final int coolrefreshview_pull_down_to_refresh = 0x7f0f005b;
        public static final int coolrefreshview_refreshing = 0x7f0f005c;
        public static final int coolrefreshview_release_to_refresh = 0x7f0f005d;

        private string() {
        }
    }
}
