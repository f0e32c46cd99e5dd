/*
 * Holds one static switch, false unless set, that gates the debug logging.
 */
package com.renvozo.toolcollection.videoeditor;

public class DebugFlags {
    public static boolean enabled;
}
