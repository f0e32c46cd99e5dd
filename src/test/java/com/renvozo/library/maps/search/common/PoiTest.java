/*
 * Builds a Poi from JSON, writes it to a Parcel, rewinds, reads it back through CREATOR and
 * expects an equal place.
 */
package com.renvozo.library.maps.search.common;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A place from a search travels between screens as a parcel. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    @Test
    public void aPlaceWithoutAddressComponentsComesBackFromAParcel() {
        // Gson leaves fields missing from this JSON, such as the address components, at their
        // defaults.
        Poi poi = new Gson().fromJson("{\"id\":\"B000A83M61\",\"name\":\"Tiananmen\",\"lat\":39.9087,"
                + "\"lng\":116.3975,\"provider\":\"AMAP\"}", Poi.class);
        Parcel parcel = Parcel.obtain();
        poi.writeToParcel(parcel, 0);
        // Without rewinding, reading would start after the written data.
        parcel.setDataPosition(0);

        Poi restored = Poi.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Relies on Poi.equals covering the parceled fields.
        assertEquals(poi, restored);
        assertEquals("Tiananmen", restored.getName());
    }
}
