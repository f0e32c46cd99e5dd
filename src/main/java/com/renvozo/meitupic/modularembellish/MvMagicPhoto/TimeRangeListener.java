package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

/**
 * Receives a range as begin then end, both longs.
 */
public  interface TimeRangeListener {
    void onTimeRange(long beg, long end);
}
