package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * Base of the account SDK's data classes, and the envelope part of every account server answer:
 * meta carries the result code (0 for success), a message for the user and, for some refusals, a
 * session id to appeal with.
 */
public class AccountSdkBaseBean implements Serializable {

    private MetaBean meta;

    public MetaBean getMeta() {
        return meta;
    }

    public void setMeta(MetaBean meta) {
        this.meta = meta;
    }

    public static class MetaBean implements Serializable {
        private int code;
        private String msg;
        private String error;
        private String sid;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }
    }
}
