package com.renvozo.library.mtplayer_hevc_armv7a;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131951880;

        private string() {}
    }
}
