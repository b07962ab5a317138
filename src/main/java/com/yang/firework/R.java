package com.yang.firework;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int backgroundImage = 0x7f040040;
        public static final int plistFile = 0x7f0401b3;
        public static final int texture = 0x7f040230;

        private attr() {
        }
    }

    public static final class raw {
        public static final int particle_frag = 0x7f0e0003;
        public static final int particle_vert = 0x7f0e0004;
        public static final int simpe_fragment_shader = 0x7f0e0006;
        public static final int simple_vertex_shader = 0x7f0e0007;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f003a;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] FireworkView = {R.attr.backgroundImage, R.attr.plistFile, R.attr.texture};
        public static final int FireworkView_backgroundImage = 0;
        public static final int FireworkView_plistFile = 1;
        public static final int FireworkView_texture = 2;

        private styleable() {
        }
    }
}
