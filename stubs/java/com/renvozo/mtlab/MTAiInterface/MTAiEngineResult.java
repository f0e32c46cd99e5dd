/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): the result of
 * one run, per module (null when that module did not run).
 */
package com.renvozo.mtlab.MTAiInterface;

import com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHandResult;

public class MTAiEngineResult {
    public MTHandResult handResult;
}
