/*
 * Wraps the is-registered answer: the result code comes from AccountSdkBaseBean's meta, and
 * response holds the flag and, when the number is taken, the holder's id, name, avatar and phone.
 */
package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * The account server's answer to "is this phone registered": is_registered is 0 for a free
 * number; otherwise user names the account that holds it.
 */
public class AccountSdkIsRegisteredBean extends AccountSdkBaseBean {

    /**
     * Null until set; check it before reading is_registered.
     */
    private ResponseInfo response;

    public ResponseInfo getResponse() {
        return response;
    }

    public void setResponse(ResponseInfo response) {
        this.response = response;
    }

    public static class ResponseInfo implements Serializable {
        /**
         * An int that stays 0 when never set, so an answer without this field reads as a free
         * number.
         */
        private int is_registered;
        /**
         * Null until set; read it only after checking is_registered and guard against null.
         */
        private UserData user;

        public int getIs_registered() {
            return is_registered;
        }

        public void setIs_registered(int is_registered) {
            this.is_registered = is_registered;
        }

        public UserData getUser() {
            return user;
        }

        public void setUser(UserData user) {
            this.user = user;
        }
    }

    public static class UserData implements Serializable {
        private long id;
        private String screen_name;
        private String avatar;
        /**
         * The phone is a String, while phone_cc is an int that stays 0 when unset.
         */
        private String phone;
        private int phone_cc;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getScreen_name() {
            return screen_name;
        }

        public void setScreen_name(String screen_name) {
            this.screen_name = screen_name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getPhone_cc() {
            return phone_cc;
        }

        public void setPhone_cc(int phone_cc) {
            this.phone_cc = phone_cc;
        }
    }
}
