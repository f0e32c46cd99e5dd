package com.renvozo.pug.core;

import android.content.Context;

import java.io.File;

/**
 * The log's start settings (built with b_3): the folder name under the app's files that lines are
 * recorded in, and the app key, user id and levels it was given.
 */
public final class b_2 implements DetailLayoutListener {

    private final Context context;
    private final String appKey;
    private final String directory;
    private final String gid;
    private final int printLevel;
    private final int recordLevel;

    private b_2(b_3 builder) {
        context = builder.context;
        appKey = builder.appKey;
        directory = builder.directory;
        gid = builder.gid;
        printLevel = builder.printLevel;
        recordLevel = builder.recordLevel;
    }

    @Override
    public String getLogDirectory() {
        return context == null || directory == null ? null : new File(context.getFilesDir(), directory).getPath();
    }

    /** Builds the settings. */
    public static final class b_3 {
        private final Context context;
        private String appKey = "";
        private String directory;
        private String gid = "";
        private int printLevel;
        private int recordLevel;

        public b_3(Context context) {
            this.context = context;
        }

        /** The app key. */
        public b_3 k(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /** The folder name of the records. */
        public b_3 j(String directory) {
            this.directory = directory;
            return this;
        }

        /** The user id. */
        public b_3 l(String gid) {
            this.gid = gid;
            return this;
        }

        /** The lowest level printed. */
        public b_3 m(int level) {
            this.printLevel = level;
            return this;
        }

        /** The lowest level recorded. */
        public b_3 n(int level) {
            this.recordLevel = level;
            return this;
        }

        public b_2 i() {
            return new b_2(this);
        }
    }
}
