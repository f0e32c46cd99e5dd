/*
 * Exposes a provider name and the default AdSource it supplies.
 */
package adsource;

public interface AdSourceProvider {

    String getName();

    AdSource getDefaultSource();
}
