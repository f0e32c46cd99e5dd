package com.renvozo.mtfaceanalysis;

public final class R {

    private R() {}

    public static final class string {

        public static final int app_name = 2131951880;

        private string() {}
    }
}
