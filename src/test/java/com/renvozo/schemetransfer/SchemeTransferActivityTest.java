package com.renvozo.schemetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchemeTransferActivityTest {

    private static ActivityController<SchemeTransferActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SchemeTransferActivity.class, intent).setup();
    }

    @Test
    public void deepLinkGoesToTheProcessorOfItsHost() {
        List<SchemeEntity> seen = new ArrayList<>();
        MTSchemeTransfer.getInstance().registerComponet("webview", (fromActivity, context, entity) -> {
            assertTrue(fromActivity);
            seen.add(entity);
            return true;
        });

        SchemeTransferActivity activity = open("mtec.mtxx://webview?url=https%3A%2F%2Fh5.example%2Fa").get();

        assertEquals(1, seen.size());
        assertEquals("mtec", seen.get(0).mScheme);
        assertEquals("https://h5.example/a", seen.get(0).mUri.getQueryParameter("url"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkOfAnUnknownHostClosesTheScreen() {
        assertTrue(open("mtec://nobody-handles-this").get().isFinishing());
    }

    @Test
    public void processUriFromCodeTellsWhetherALinkWasHandled() {
        MTSchemeTransfer.getInstance().registerComponet("declines", (fromActivity, context, entity) -> false);

        assertFalse(MTSchemeTransfer.getInstance().processUri(null, Uri.parse("mtec://declines/x")));
        assertFalse(MTSchemeTransfer.getInstance().processUri(null, Uri.parse("mtec://unknown/x")));
    }
}
