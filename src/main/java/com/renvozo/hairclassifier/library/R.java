package com.renvozo.hairclassifier.library;

public final class R {

    public static final class string {

        public static final int app_name = 2131951880;

        private string() {
        }
    }

    private R() {
    }
}
