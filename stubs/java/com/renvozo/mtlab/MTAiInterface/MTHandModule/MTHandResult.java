/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): the hands
 * found in one frame.
 */
package com.renvozo.mtlab.MTAiInterface.MTHandModule;

public class MTHandResult {
    public MTHand[] hands;
}
