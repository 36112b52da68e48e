package com.brasalor.jvpn;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_jvpn = 0x7f040006;
        public static int jmark_green = 0x7f04000a;
        public static int jmark_white = 0x7f04000b;
        public static int globe_on = 0x7f040004;
        public static int globe_off = 0x7f040003;
        public static int flag_th = 0x7f040002;
        public static int flag_sg = 0x7f040001;
        public static int flag_ca = 0x7f040000;
        public static int ic_home = 0x7f040005;
        public static int ic_servers = 0x7f040009;
        public static int ic_profile = 0x7f040008;
        public static int ic_pro = 0x7f040007;
    }

    public static final class style {
        private style() {}
        public static int Theme_JVpn = 0x7f090005;
    }
}
