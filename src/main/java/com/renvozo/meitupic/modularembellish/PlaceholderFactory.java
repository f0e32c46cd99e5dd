/*
 * getPlaceholder always returns null, and Placeholder declares no members.
 */
package com.renvozo.meitupic.modularembellish;

public class PlaceholderFactory {

    public static PlaceholderFactory.Placeholder getPlaceholder() {
        return null;
    }

    public static class Placeholder {
    }
}
