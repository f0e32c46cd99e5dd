package com.renvozo.bean;

/** The red-envelope state that the app posts back to its web page. */
public class RedEvelBean {
    private String access_token;
    private String code;
    private String userName;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
