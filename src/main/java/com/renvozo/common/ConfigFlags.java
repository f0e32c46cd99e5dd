/*
 * A single global switch, false by default, that any code can read or set.
 */
package com.renvozo.common;

public class ConfigFlags {
    public static boolean enabled = false;
}
