package com.renvozo.library.cloudbeautify;

public final class R {
    public static final class string {
        public static final int app_name = 2131951880;

        private string() {}
    }
    private R() {}
}
