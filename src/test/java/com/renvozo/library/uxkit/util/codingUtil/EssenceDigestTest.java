/*
 * Checks that a per-dimension digest of an annotated object follows only the fields tagged with
 * that dimension, and that a nested entity adds to it through its own annotated digest method. It
 * also checks that a KeyValue survives a round trip through a Bundle. The Robolectric runner
 * supplies a working Bundle.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EssenceDigestTest {

    /**
     * Two dimensions: text and stickers feed "content", while hue feeds only "image_hue".
     */
    @EssenceEvaluable(dimensions = {"content", "image_hue"})
    static class Layer {
        @FieldDimensions(dimensions = "content")
        String text = "a";
        @FieldDimensions(dimensions = "image_hue")
        int hue;
        @FieldDimensions(dimensions = "content")
        List<Sticker> stickers = new ArrayList<>();
    }

    /**
     * A Sticker's content digest comes from its annotated method, not from its fields, so a matrix
     * of 3 gives 3 * 7 = 21.
     */
    @EssenceEvaluable(customizedDigestDimensions = "content", dimensions = "content")
    static class Sticker {
        int matrix;

        @MethodDimension(dimension = "content")
        public int getContentEssenceDigest() {
            return matrix * 7;
        }
    }

    /**
     * Looks the digester up by the object's runtime class, so Layer and Sticker each get their
     * own.
     */
    private static int content(Object o) {
        return EssenceDigest.getInstance(o.getClass(), "content").computeDigest(o, false);
    }

    @Test
    public void digestFollowsOnlyTheFieldsOfItsDimension() {
        Layer layer = new Layer();
        int before = content(layer);
        // hue belongs only to "image_hue", so the content digest must not move.
        layer.hue = 40;
        assertEquals(before, content(layer));
        layer.text = "b";
        assertNotEquals(before, content(layer));
    }

    @Test
    public void nestedEntitiesCountThroughTheirOwnDigestMethod() {
        Layer layer = new Layer();
        Sticker sticker = new Sticker();
        layer.stickers.add(sticker);
        int before = content(layer);
        sticker.matrix = 3;
        assertNotEquals(before, content(layer));
        assertEquals(21, content(sticker));
        // A null object gives the NULL_DIGEST constant instead of failing.
        assertEquals(EssenceDigest.NULL_DIGEST,
                EssenceDigest.getInstance(Layer.class, "content").computeDigest(null, false));
    }

    @Test
    public void keyValueSurvivesABundleAndResetsToItsInitialValue() {
        KeyValue<Integer> rotation = KeyValue.of("screenRotation", 0);
        rotation.value = 90;
        Bundle bundle = new Bundle();
        KeyValue.writeToBundle(rotation, bundle);
        // reset goes back to the value given to of (0), not to the 90 that was written.
        rotation.reset();
        assertEquals(Integer.valueOf(0), rotation.value);
        KeyValue.readInt(rotation, bundle);
        assertEquals(Integer.valueOf(90), rotation.value);
    }
}
