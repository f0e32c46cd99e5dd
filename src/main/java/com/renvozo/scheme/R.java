package com.renvozo.scheme;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int meitu_scheme_choose_file = 2131954048;
        public static final int meitu_scheme_download_failed = 2131954049;
        public static final int meitu_scheme_pic_save_at = 2131954050;
        public static final int meitu_scheme_pic_save_pop = 2131954051;
        public static final int meitu_scheme_saving = 2131954052;
        public static final int meitu_scheme_start_download = 2131954053;
    }
}
