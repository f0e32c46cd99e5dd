package com.renvozo.library.account.bean;

/**
 * What the phone verification screen needs to finish what it verifies: the phone, the password or captcha typed, the platform login it binds and where it came from (0 login, 1 register, 2 bind).
 */
public class AccountSdkVerifyPhoneDataBean implements java.io.Serializable {
    private String phoneCC;
    private String phoneNum;
    private String pwd;
    private String captcha;
    private String platform;
    private String loginData;
    private int from;

    public String getPhoneCC() {
        return phoneCC;
    }

    public void setPhoneCC(String phoneCC) {
        this.phoneCC = phoneCC;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getLoginData() {
        return loginData;
    }

    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
