/*
 * Stand-in for the maker's hardware video encoder library (not served by any registry): the
 * events a recorder reports (prepare, start, progress, stop, file ready) and their result codes.
 */
package com.renvozo.media.encoder;

public final class RecorderEvents {
    private RecorderEvents() {
    }

    public interface RecordListener {
        void onRecordPrepare(int code);

        void onRecordStart(int code);

        void onRecordProgress(long cts);

        void onRecordStop(int code);

        void onVideoFileAvailable();
    }

    /** Result codes of the record events. */
    public static final class RecordCode {
        public static final int OK = 0;
        public static final int ERROR = -1;
        public static final int INVALID_PATH = -2;
        public static final int PREPARE_ERROR = -3;
        public static final int STOP_ERROR = -4;

        private RecordCode() {
        }
    }
}
