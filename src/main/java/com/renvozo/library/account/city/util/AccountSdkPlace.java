package com.renvozo.library.account.city.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A place as country, province and city; each part may be missing. Built from ids, the names
 * are filled in by PlaceUtils.loadPlace.
 */
public class AccountSdkPlace implements Serializable {

    public Country country;
    public Province province;
    public City city;

    public AccountSdkPlace(Country country, Province province, City city) {
        this.country = country;
        this.province = province;
        this.city = city;
    }

    /** A place of ids only; an id of 0 or less leaves that part out. */
    public AccountSdkPlace(int countryId, int provinceId, int cityId) {
        this(countryId > 0 ? new Country(countryId, null) : null,
                provinceId > 0 ? new Province(provinceId, null) : null,
                cityId > 0 ? new City(cityId, null) : null);
    }

    /** The names present, joined by two spaces: "Country  Province  City". */
    public String getTextTwoSpace() {
        StringBuilder text = new StringBuilder();
        for (Item item : new Item[]{country, province, city}) {
            if (item != null && item.name != null && !item.name.isEmpty()) {
                if (text.length() > 0) {
                    text.append("  ");
                }
                text.append(item.name);
            }
        }
        return text.toString();
    }

    public static class Item implements Serializable {
        public int id;
        public String name;

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Country extends Item {
        public ArrayList<Province> provinceArrayList = new ArrayList<>();

        public Country(int id, String name) {
            super(id, name);
        }
    }

    public static class Province extends Item {
        public ArrayList<City> cityArrayList = new ArrayList<>();

        public Province(int id, String name) {
            super(id, name);
        }
    }

    public static class City extends Item {
        public City(int id, String name) {
            super(id, name);
        }
    }
}
