/*
 * Stand-in for the country-location SDK (not the app's own code): the kinds of source a country
 * is read from.
 */
package com.renvozo.countrylocation;

public final class Localizer {
    public enum Type {
        /** the country of the SIM card */
        SIM,
        /** the country of the network address; this stand-in has no address service */
        IP
    }

    private Localizer() {
    }
}
