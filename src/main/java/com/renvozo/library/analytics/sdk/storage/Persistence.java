package com.renvozo.library.analytics.sdk.storage;

/** The values that the analytics SDK keeps across starts, each under its preference key. */
public enum Persistence {
    /** The AB-testing id of this install, made once in the main process. */
    AB_UUID("ab_uuid");

    final String key;

    Persistence(String key) {
        this.key = key;
    }
}
