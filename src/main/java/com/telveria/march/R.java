package com.telveria.march;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int widget_small = 0x7f070009;
        public static int widget_wide  = 0x7f07000a;
    }

    public static final class xml {
        private xml() {}
        public static int march_widget_info = 0x7f0c0001;
        public static int file_paths        = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg             = 0x7f040016;
        public static int widget_orb            = 0x7f040017;
        public static int ic_stat_march         = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name         = 0x7f090001;
        public static int widget_hint      = 0x7f090059;
        public static int widget_desc      = 0x7f090058;
        public static int tile_subtitle    = 0x7f090055;
    }

    public static final class style {
        private style() {}
        public static int Theme_March = 0x7f0a000a;
    }

    public static final class color {
        private color() {}
        public static int march_bg = 0x7f020004;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 0x7f050057;
    }
}
