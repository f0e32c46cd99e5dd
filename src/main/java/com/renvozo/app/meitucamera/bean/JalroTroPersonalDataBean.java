package com.renvozo.app.meitucamera.bean;

/**
 * The features the face analysis found: race, mustache, hat and glasses.
 */
public class JalroTroPersonalDataBean {
    private Race race;
    private Mustache mustache;
    private Accessory hat;
    private Accessory glasses;

    public Race getRace() {
        return race;
    }

    public Mustache getMustache() {
        return mustache;
    }

    public Accessory getHat() {
        return hat;
    }

    public Accessory getGlasses() {
        return glasses;
    }

    public static class Race {
        private int race;

        public int getRace() {
            return race;
        }
    }

    /** Its type is a number written as text. */
    public static class Mustache {
        private String type;

        public String getType() {
            return type;
        }
    }

    public static class Accessory {
        private int type;

        public int getType() {
            return type;
        }
    }
}
