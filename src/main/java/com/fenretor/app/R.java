package com.fenretor.app;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_stat_paw    = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class color {
        public static int bg            = 0x7f020003;
        public static int brand_orange  = 0x7f020006;
        public static int brand_teal    = 0x7f020007;
        public static int brand_blue    = 0x7f020004;
        public static int brand_navy    = 0x7f020005;
        public static int icon_bg       = 0x7f02000a;
        public static int bar           = 0x7f020002;
        private color() {}
    }
}
