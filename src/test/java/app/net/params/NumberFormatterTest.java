package app.net.params;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Counts shown on feeds and profiles: plain below 10,000, then 万 and 亿 with one decimal, capped with a plus. */
public class NumberFormatterTest {
    @Test
    public void countsSwitchUnitsAtTheirBoundsAndCapWithPlus() {
        assertEquals("9999", NumberFormatter.formatCount(9_999));
        assertEquals("1万", NumberFormatter.formatCount(10_000L));
        assertEquals("1.2万", NumberFormatter.formatCount(12_345L));
        assertEquals("1亿", NumberFormatter.formatIntCount(100_000_000));
        assertEquals("0", NumberFormatter.formatCount(-5));
        assertEquals("9999万", NumberFormatter.formatCountWithPlus(99_990_000L));
        assertEquals("9999万+", NumberFormatter.formatCountWithPlus(99_990_001L));
    }
}
