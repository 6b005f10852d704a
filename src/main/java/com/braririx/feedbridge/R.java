package com.braririx.feedbridge;

/** Auto-generated resource IDs. */
public final class R {

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2130771968;
        public static int ic_launcher_background = 2130771969;
        public static int ic_launcher_foreground = 2130771970;
        public static int ic_launcher_monochrome = 2130771971;
    }

    public static final class string {
        private string() {
        }
        public static int app_name = 2130837504;
    }

    private R() {
    }
}
