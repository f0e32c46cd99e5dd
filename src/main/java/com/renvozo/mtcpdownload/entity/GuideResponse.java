package com.renvozo.mtcpdownload.entity;

/** The download guide server's answer: a code ("100000" is success) and the guide to show. */
public class GuideResponse {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** The guide image and until when (seconds) the answer holds. */
    public static class Data {
        private long expire_time;
        private String pic;

        public long getExpire_time() {
            return expire_time;
        }

        public String getPic() {
            return pic;
        }
    }
}
