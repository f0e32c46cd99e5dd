/*
 * Mutable holder with no logic: every field has a plain getter and setter, and nothing ties the
 * fields together, so setting access_token leaves expires_at and every other field as they were.
 * Unset strings and the nested profile read as null, numbers as 0 and flags as false. The nested
 * UserBean holds the profile and is itself Serializable, which Java serialization needs for the
 * outer object to be written while user is non-null.
 */
package com.renvozo.library.account.bean;

/**
 * One logged-in account as the login answer gives it and the account list keeps it: tokens, ids and the user's profile.
 */
public class AccountSdkLoginSuccessBean implements java.io.Serializable {
    /**
     * Kept as a long here, while the history and client-info beans hold uid as a String, so
     * passing it between them needs a conversion such as Long.parseLong or String.valueOf.
     */
    private long uid;
    /**
     * Also a long, whereas AccountSdkMTAppClientInfo keeps client_id as a String.
     */
    private long client_id;
    private String access_token;
    private String refresh_token;
    /**
     * Stored as given with no unit conversion; it stays 0 when never set, and a 0 compared with
     * any current time reads as already passed.
     */
    private long expires_at;
    /**
     * Same as expires_at but for refresh_token; the two are independent, so one can be set while
     * the other stays 0.
     */
    private long refresh_expires_at;
    private long refresh_time;
    private String platform;
    /**
     * An int flag rather than a boolean, so callers compare numbers; an unset value reads as 0,
     * the same as an explicit 0.
     */
    private int is_register;
    private String id_ex;
    private String user_ex;
    private String suggested_info_ex;
    private String open_access_token;
    private String webview_token;
    /**
     * Null until setUser is called, so getUser().getId() on a fresh object throws a
     * NullPointerException.
     */
    private UserBean user;
    /**
     * Both flags default to false, so an answer that never sets them reads as needing neither
     * step.
     */
    private boolean register_process;
    private boolean need_phone;

    /** True when this login (a third-party one) still needs a phone bound. */
    public boolean isNeed_phone() {
        return need_phone;
    }

    public void setNeed_phone(boolean need_phone) {
        this.need_phone = need_phone;
    }

    /** True when the login still has to finish the registration steps. */
    public boolean isRegister_process() {
        return register_process;
    }

    public void setRegister_process(boolean register_process) {
        this.register_process = register_process;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getClient_id() {
        return client_id;
    }

    public void setClient_id(long client_id) {
        this.client_id = client_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public long getRefresh_expires_at() {
        return refresh_expires_at;
    }

    public void setRefresh_expires_at(long refresh_expires_at) {
        this.refresh_expires_at = refresh_expires_at;
    }

    public long getRefresh_time() {
        return refresh_time;
    }

    public void setRefresh_time(long refresh_time) {
        this.refresh_time = refresh_time;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getIs_register() {
        return is_register;
    }

    public void setIs_register(int is_register) {
        this.is_register = is_register;
    }

    public String getId_ex() {
        return id_ex;
    }

    public void setId_ex(String id_ex) {
        this.id_ex = id_ex;
    }

    public String getUser_ex() {
        return user_ex;
    }

    public void setUser_ex(String user_ex) {
        this.user_ex = user_ex;
    }

    public String getSuggested_info_ex() {
        return suggested_info_ex;
    }

    public void setSuggested_info_ex(String suggested_info_ex) {
        this.suggested_info_ex = suggested_info_ex;
    }

    public String getOpen_access_token() {
        return open_access_token;
    }

    public void setOpen_access_token(String open_access_token) {
        this.open_access_token = open_access_token;
    }

    public String getWebview_token() {
        return webview_token;
    }

    public void setWebview_token(String webview_token) {
        this.webview_token = webview_token;
    }

    public UserBean getUser() {
        return user;
    }

    /**
     * Keeps the given object itself rather than a copy, so later changes to that UserBean show
     * through getUser().
     */
    public void setUser(UserBean user) {
        this.user = user;
    }

    /** The user's profile in a login answer. */
    public static class UserBean implements java.io.Serializable {
        /**
         * Profile id as a long; the associated account's id, assoc_uid, is a String.
         */
        private long id;
        private String screen_name;
        private String avatar;
        private String email;
        private String phone;
        /**
         * The calling code as an int, while assoc_phone_cc below and phone_cc in the history bean
         * are Strings, so moving it between them needs parsing or formatting.
         */
        private int phone_cc;
        private String gender;
        /**
         * Gender and birthday are kept as raw strings with no parsing or format check.
         */
        private String birthday;
        private String country;
        private String province;
        private String city;
        private String country_name;
        private String province_name;
        private String city_name;
        private String location;
        /**
         * These flags' getters use the get prefix, unlike the is prefix of the outer bean's flags;
         * both default to false.
         */
        private boolean has_phone;
        private boolean has_assoc_phone;
        /**
         * The associated phone fields, this one and the three declared after the has_ flags, are
         * all Strings and are set independently of phone and phone_cc.
         */
        private String assoc_phone;

        public boolean getHas_phone() {
            return has_phone;
        }

        public void setHas_phone(boolean has_phone) {
            this.has_phone = has_phone;
        }

        public boolean getHas_assoc_phone() {
            return has_assoc_phone;
        }

        public void setHas_assoc_phone(boolean has_assoc_phone) {
            this.has_assoc_phone = has_assoc_phone;
        }
        private String assoc_phone_cc;
        private String assoc_uid;
        /**
         * Kept apart from assoc_phone; setting one does not update the other.
         */
        private String assoc_phone_encoded;

        public String getAssoc_phone() {
            return assoc_phone;
        }

        public void setAssoc_phone(String assoc_phone) {
            this.assoc_phone = assoc_phone;
        }

        public String getAssoc_phone_cc() {
            return assoc_phone_cc;
        }

        public void setAssoc_phone_cc(String assoc_phone_cc) {
            this.assoc_phone_cc = assoc_phone_cc;
        }

        public String getAssoc_uid() {
            return assoc_uid;
        }

        public void setAssoc_uid(String assoc_uid) {
            this.assoc_uid = assoc_uid;
        }

        public String getAssoc_phone_encoded() {
            return assoc_phone_encoded;
        }

        public void setAssoc_phone_encoded(String assoc_phone_encoded) {
            this.assoc_phone_encoded = assoc_phone_encoded;
        }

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

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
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

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry_name() {
            return country_name;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public String getProvince_name() {
            return province_name;
        }

        public void setProvince_name(String province_name) {
            this.province_name = province_name;
        }

        public String getCity_name() {
            return city_name;
        }

        public void setCity_name(String city_name) {
            this.city_name = city_name;
        }

        public String getLocation() {
            return location;
        }

        /**
         * Plain string setter like the rest; nothing here checks that location agrees with the
         * country, province and city fields.
         */
        public void setLocation(String location) {
            this.location = location;
        }
    }
}
