/*
 * Wraps the associate-phone answer: the result code comes from AccountSdkBaseBean's meta, and
 * response holds the phone now tied to the account, its calling code, a user id and an encoded
 * form.
 */
package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * The account server's answer to associating a phone with the account: the phone it now holds.
 */
public class AccountSdkAssocPhoneBean extends AccountSdkBaseBean {

    /**
     * Null until set; check it before reading the phone fields.
     */
    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    public static class ResponseBean implements Serializable {
        private String assoc_phone;
        /**
         * The calling code is kept as a String here, unlike the int phone_cc in
         * AccountSdkIsRegisteredBean.
         */
        private String assoc_phone_cc;
        private String assoc_uid;
        /**
         * A second form of the phone, kept beside assoc_phone.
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
    }
}
