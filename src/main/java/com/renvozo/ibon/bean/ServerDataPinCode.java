package com.renvozo.ibon.bean;

/**
 * A print pin code that the app's server hands out: the code, its deadline (epoch ms) and the
 * free prints left.
 */
public class ServerDataPinCode {
    private String pincode;
    private String deadline;
    private int free_num;
    private boolean is_free;

    public String getPincode() {
        return pincode;
    }

    public String getDeadline() {
        return deadline;
    }

    public int getFree_num() {
        return free_num;
    }

    public boolean is_free() {
        return is_free;
    }
}
