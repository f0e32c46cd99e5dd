package adsource;

/** A source of ads that a provider supplies. */
public interface AdSource {
}
