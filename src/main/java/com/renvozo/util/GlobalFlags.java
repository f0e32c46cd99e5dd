/*
 * Holds one process-wide mutable flag, false until some caller sets it.
 */
package com.renvozo.util;

public class GlobalFlags {

	public static boolean enabled;
}
