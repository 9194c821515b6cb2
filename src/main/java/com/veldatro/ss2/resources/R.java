package com.veldatro.ss2.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int app_icon = 2131230858;
        public static final int rg_push_large_icon = 2131231370;
        public static final int rg_push_notification_image = 2131231371;
        public static final int rg_push_small_icon = 2131231372;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2131689472;
        public static final int ic_launcher = 2131689474;
        public static final int ic_launcher_background = 2131689475;
        public static final int ic_launcher_foreground = 2131689476;
        public static final int ic_launcher_round = 2131689477;

        private mipmap() {
        }
    }
}
