/*
 * Checks CalculateBestVideoOutputSize on two width and height pairs against the
 * nearest-multiple-of-16 rule.
 */
package com.renvozo.mtmvcore.application;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video core's output size rule. */
@RunWith(RobolectricTestRunner.class)
public class MTMVCoreApplicationTest {

    @Test
    public void outputSizeRoundsEachSideToTheNearestMultipleOf16() {
        // 1080 / 16 = 67.5 rounds up to 68, giving 1088; 1920 is already 120 x 16.
        Pair<Integer, Integer> hd = MTMVCoreApplication.CalculateBestVideoOutputSize(1080, 1920);
        assertEquals(1088, (int) hd.first);
        assertEquals(1920, (int) hd.second);

        // 1077 / 16 ≈ 67.3 gives 67 x 16 = 1072. 7 / 16 ≈ 0.44 gives 0, so a side under 8 becomes
        // 0.
        Pair<Integer, Integer> odd = MTMVCoreApplication.CalculateBestVideoOutputSize(1077, 7);
        assertEquals(1072, (int) odd.first);
        assertEquals(0, (int) odd.second);
    }
}
