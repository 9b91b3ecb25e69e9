package com.taltenia.dev;

public final class R {
    private R() { }
    public static final class color {
        private color() { }
        public static int dev_bg = 0x7f020004;
        public static int ic_background = 0x7f020005;
    }
    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int sarthi_logo = 0x7f040015;
    }
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f080000;
    }
    public static final class string {
        private string() { }
        public static int accessibility_description = 0x7f090000;
        public static int app_name = 0x7f090002;
    }
    public static final class style {
        private style() { }
        public static int Theme_DevMobile = 0x7f0a000a;
    }
    public static final class xml {
        private xml() { }
        public static int accessibility_service_config = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
