/*
 * Loads the place tree from the asset accountsdk_places.json once per process and answers lookups
 * against it. getCountries() caches what read() parses: a JSON object whose "countries" array
 * nests "provinces", each nesting "cities", and every entry has an int id and a name. loadPlace()
 * walks that tree by id and copies the names it finds into the caller's AccountSdkPlace.
 * resolvePlace and isPlaceValid make the same call under other names.
 */
package com.renvozo.library.account.city.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The countries, provinces and cities of the region pickers, read once from the asset
 * accountsdk_places.json, and the lookup of a place's names from its ids.
 */
public class PlaceUtils {

    /**
     * Null until the first getCountries call. After that the same list is returned every time,
     * including the empty list left by a failed read, so a failed read is not retried.
     */
    private static List<AccountSdkPlace.Country> countries;

    /**
     * Synchronized so that two first callers can't both parse the asset. Every caller gets the
     * cached list itself, not a copy.
     */
    public static synchronized List<AccountSdkPlace.Country> getCountries(Context context) {
        if (countries == null) {
            countries = read(context);
        }
        return countries;
    }

    private static List<AccountSdkPlace.Country> read(Context context) {
        List<AccountSdkPlace.Country> list = new ArrayList<>();
        // try-with-resources closes the asset stream on both the success path and the exception
        // path.
        try (InputStream in = context.getAssets().open("accountsdk_places.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole stream is collected in memory before decoding, so the JSON is turned into
            // one UTF-8 string and a multi-byte character can't be split across two buffers.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONArray countryArray = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("countries");
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject c = countryArray.getJSONObject(i);
                AccountSdkPlace.Country country = new AccountSdkPlace.Country(c.getInt("id"), c.getString("name"));
                // Provinces and cities are optional: a missing array leaves an empty list. A
                // missing id or name throws, and that ends the whole read.
                JSONArray provinces = c.optJSONArray("provinces");
                for (int j = 0; provinces != null && j < provinces.length(); j++) {
                    JSONObject p = provinces.getJSONObject(j);
                    AccountSdkPlace.Province province = new AccountSdkPlace.Province(p.getInt("id"), p.getString("name"));
                    JSONArray cities = p.optJSONArray("cities");
                    for (int k = 0; cities != null && k < cities.length(); k++) {
                        JSONObject ci = cities.getJSONObject(k);
                        province.cityArrayList.add(new AccountSdkPlace.City(ci.getInt("id"), ci.getString("name")));
                    }
                    country.provinceArrayList.add(province);
                }
                list.add(country);
            }
        } catch (Exception e) {
            // Any failure, even one bad entry deep in the tree, throws away everything already
            // parsed. Callers therefore see either the full tree or an empty one.
            list.clear();
        }
        return list;
    }

    /**
     * Fills in the names of place's parts from their ids. False when the country is missing or
     * unknown, or a province or city is not found under its parent.
     */
    public static boolean loadPlace(Context context, AccountSdkPlace place) {
        if (place == null || place.country == null) {
            return false;
        }
        // There is no break, so if two countries share an id the last one listed wins. The
        // province loop below works the same way, while the city loop stops at the first match.
        AccountSdkPlace.Country country = null;
        for (AccountSdkPlace.Country c : getCountries(context)) {
            if (c.id == place.country.id) {
                country = c;
            }
        }
        if (country == null) {
            return false;
        }
        // The country name is written before the province and city are checked, so it stays filled
        // in even when the call later returns false.
        place.country.name = country.name;
        if (place.province == null) {
            // A place with only a country gives true, e.g. new AccountSdkPlace(5, 0, 0) once id 5
            // is found. A city with no province gives false.
            return place.city == null;
        }
        AccountSdkPlace.Province province = null;
        for (AccountSdkPlace.Province p : country.provinceArrayList) {
            if (p.id == place.province.id) {
                province = p;
            }
        }
        if (province == null) {
            return false;
        }
        place.province.name = province.name;
        if (place.city == null) {
            return true;
        }
        for (AccountSdkPlace.City c : province.cityArrayList) {
            if (c.id == place.city.id) {
                place.city.name = c.name;
                return true;
            }
        }
        return false;
    }

    /**
     * Same as loadPlace, so calling it also writes the names into place.
     */
    public static boolean resolvePlace(Context context, AccountSdkPlace place) {
        return loadPlace(context, place);
    }

    /**
     * Also just loadPlace, so checking validity fills in the names as a side effect.
     */
    public static boolean isPlaceValid(Context context, AccountSdkPlace place) {
        return loadPlace(context, place);
    }
}
