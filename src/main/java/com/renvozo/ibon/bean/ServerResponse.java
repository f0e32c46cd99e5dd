package com.renvozo.ibon.bean;

/**
 * The envelope of an answer from the app's server: ret 0 is success, with the data.
 */
public class ServerResponse<T> {
    private int ret = -1;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return ret == 0 && data != null;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        if (data != null) {
            ret = 0;
        }
    }

    public String getMsg() {
        return msg;
    }
}
