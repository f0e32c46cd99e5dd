package com.renvozo.library.media;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int multimediatools_dummy = 2131954363;

        private string() {
        }
    }
}
