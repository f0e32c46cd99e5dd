/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): the options
 * of the hand module (detection flags, most hands to find).
 */
package com.renvozo.mtlab.MTAiInterface.MTHandModule;

public class MTHandOption {
    public long option;
    public int maxHandNum;
}
