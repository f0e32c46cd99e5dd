/*
 * Checks that a kit request made by its builder names its DSP class and the brand sale type. It
 * also checks that calling build on the request returns a separate copy that keeps the position,
 * page and sale type.
 */
package com.renvozo.business.ads.meitu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitRequestTest {

    @Test
    public void buildMakesAFreshBrandRequestWithThePositionAndPage() {
        KitRequest request = new KitRequest.KitRequestBuilder().setAdPositionId("pos").setPageId("page").build();
        assertEquals("com.renvozo.business.ads.meitu.Meitu", request.getDspClassName());
        assertEquals("mt_brand", request.getSaleType());

        KitRequest copy = (KitRequest) request.build();
        assertNotSame(request, copy);
        assertEquals("pos", copy.getAdPositionId());
        assertEquals("page", copy.getPageId());
        assertEquals("mt_brand", copy.getSaleType());
    }

    @Test
    public void buildLeavesAnUnsetPositionAndPageUnset() {
        // With nothing set, the copy's position reads -1 and its page stays null.
        KitRequest copy = (KitRequest) new KitRequest.KitRequestBuilder().build().build();
        assertEquals("-1", copy.getAdPositionId());
        assertNull(copy.getPageId());
    }
}
