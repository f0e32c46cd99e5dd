/*
 * Drives FpsSampler with Robolectric's shadow clock. Each updateCounters call counts one frame.
 * After a second, the listener receives the rate and a map of step timings, and that map is filled
 * only once analysis is enabled.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Frames counted over a second give the rate; step times are summed only with analysis on. */
@RunWith(RobolectricTestRunner.class)
public class FpsSamplerTest {
    @Test
    public void reportsFramesPerSecondAndStepTimes() {
        // Single-element arrays let the listener lambda store what it receives.
        final long[] fps = {-1};
        final Map<?, ?>[] analysis = new Map<?, ?>[1];
        FpsSampler sampler = new FpsSampler("OutputFps");
        sampler.setSampleListener((rate, map) -> {
            fps[0] = rate;
            analysis[0] = map;
        });
        // 20 frames 50 ms apart span 1000 ms, so the 21st call lands on the one-second mark and
        // reports 21.
        for (int i = 0; i < 20; i++) {
            sampler.updateCounters(null);
            ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
        }
        sampler.updateCounters(null);
        assertEquals(21, fps[0]);
        // With analysis off, the listener receives a null map.
        assertNull(analysis[0]);

        sampler.setAnalysisEnabled(true);
        // Ten frames 100 ms apart, plus the call after the loop, give 11 samples across the second
        // second.
        for (int i = 0; i < 10; i++) {
            sampler.updateCounters(Collections.singletonMap("render", 4L));
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
        }
        sampler.updateCounters(Collections.singletonMap("render", 10L));
        FpsSampler.AnalysisEntity render = (FpsSampler.AnalysisEntity) analysis[0].get("render");
        assertEquals(11, render.getCount());
        // 10 × 4 ms + 10 ms = 50 ms in total, and the largest single time is 10.
        assertEquals(50, render.getSumTimeConsuming());
        assertEquals(10, render.getMaxTimeConsuming());
    }
}
