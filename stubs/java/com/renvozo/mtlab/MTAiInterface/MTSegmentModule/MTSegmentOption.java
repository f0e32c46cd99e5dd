/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): the segment
 * module's option types; a mode reaches the engine as its ordinal.
 */
package com.renvozo.mtlab.MTAiInterface.MTSegmentModule;

public class MTSegmentOption {
    public enum MTSegmentModuleMode {
    }
}
