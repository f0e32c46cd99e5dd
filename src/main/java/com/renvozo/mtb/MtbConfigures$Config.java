/*
 * Holds one fixed set of credentials per build environment: an app key, a password and a public
 * key string, each set in the constructor and read through its getter. VERSION_TEST and
 * VERSION_STABLE carry one set, while VERSION_PRE, VERSION_FE and VERSION_FORMAL carry the other.
 * Changing a value therefore means editing every constant that shares it.
 */
package com.renvozo.mtb;

public enum MtbConfigures$Config {
        VERSION_TEST("YOUR_TEST_APP_KEY", "YOUR_TEST_PASSWORD",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAJvXSFii7HK+lox01grr1hBxU+7uCv6kn9YgGi6g+PHa/lVgyBhXBBcVTonubNpjCKDddTLf3Db/vNXstaWONkyaaCuFWTrkIwqOV+yvDkBR+28KlrZviwaEIANS8QCr4JEdG/fk8YefvRP1NXSyU/71t/F8EA3sVAYbmurs7MwIDAQAB"),
        //预发布环境 和正式环境的一致
        VERSION_PRE("YOUR_RELEASE_APP_KEY", "YOUR_RELEASE_PASSWORD",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6xf2fsgRUp8fLIZeQ07yW8msWgTpCdb13lqwfPlNlxuVl6wNrUNmKXKDwfaUHTQ+zaR3iQUdXeTQKWT6ryweeBrFZHSfCVIBA5TEU3M47FLdaLNGD2i4N7H2fla+7AjLxfoxjCXHTfHugrt0mqM3AW2BDgmlyQi2UJQQEiqycaQIDAQAB"),

        VERSION_FE("YOUR_RELEASE_APP_KEY", "YOUR_RELEASE_PASSWORD",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6xf2fsgRUp8fLIZeQ07yW8msWgTpCdb13lqwfPlNlxuVl6wNrUNmKXKDwfaUHTQ+zaR3iQUdXeTQKWT6ryweeBrFZHSfCVIBA5TEU3M47FLdaLNGD2i4N7H2fla+7AjLxfoxjCXHTfHugrt0mqM3AW2BDgmlyQi2UJQQEiqycaQIDAQAB"),

        VERSION_FORMAL("YOUR_RELEASE_APP_KEY", "YOUR_RELEASE_PASSWORD",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6xf2fsgRUp8fLIZeQ07yW8msWgTpCdb13lqwfPlNlxuVl6wNrUNmKXKDwfaUHTQ+zaR3iQUdXeTQKWT6ryweeBrFZHSfCVIBA5TEU3M47FLdaLNGD2i4N7H2fla+7AjLxfoxjCXHTfHugrt0mqM3AW2BDgmlyQi2UJQQEiqycaQIDAQAB"),

        VERSION_STABLE("YOUR_TEST_APP_KEY", "YOUR_TEST_PASSWORD",
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAJvXSFii7HK+lox01grr1hBxU+7uCv6kn9YgGi6g+PHa/lVgyBhXBBcVTonubNpjCKDddTLf3Db/vNXstaWONkyaaCuFWTrkIwqOV+yvDkBR+28KlrZviwaEIANS8QCr4JEdG/fk8YefvRP1NXSyU/71t/F8EA3sVAYbmurs7MwIDAQAB");

        /**
         * These fields are assigned only by the constructor and never changed afterwards within
         * this enum, so each constant's values stay fixed for the life of the process.
         */
        private String appKey;
        private String password;
        private String publicKey;

        MtbConfigures$Config(String appKey, String password, String publicKey) {
            this.appKey = appKey;
            this.password = password;
            this.publicKey = publicKey;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Returns the string exactly as written in the constant; nothing here parses or decodes
         * it.
         */
        public String getPublicKey() {
            return publicKey;
        }

    }
