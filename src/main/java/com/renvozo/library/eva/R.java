package com.renvozo.library.eva;

public final class R {

    private R() {
    }

    public static final class bool {

        public static final int eva_is_verify = 0x7f050008;

        private bool() {
        }
    }
}
