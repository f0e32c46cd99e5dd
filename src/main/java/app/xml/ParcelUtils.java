/*
 * Deep-copies Parcelable objects by writing them to a Parcel and reading them back.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public class ParcelUtils {

    public static <T extends Parcelable, E extends Parcelable> void copyParcelableList(@NonNull List<T> srcList,
                                                                                      @NonNull List<E> dstObjList,
                                                                                      @NonNull Parcelable.Creator<E> creator) {
        if (null == srcList
                || null == dstObjList) {
            return;
        }
        // The destination is cleared first, so it ends up holding exactly one fresh copy per
        // source element, in order; an empty source leaves it empty.
        dstObjList.clear();
        int listSize = srcList.size();
        if (listSize <= 0) {
            return;
        }
        for (int i = 0; i < listSize; i++) {
            Parcel parcel = Parcel.obtain();
            srcList.get(i).writeToParcel(parcel, 0);
            // Rewinds to the start so the creator reads what was just written.
            parcel.setDataPosition(0);
            E newObj = creator.createFromParcel(parcel);
            parcel.recycle();
            dstObjList.add(newObj);
        }
    }

    /**
     * Uses the object's own class loader, so the copy is read back as the same class.
     */
    public static <T extends Parcelable> T copyParcelable(@NonNull T t) {
        //noinspection unchecked
        return (T) parcelRoundTrip(t, t.getClass().getClassLoader());
    }

    /**
     * Round trip a parcelable through a Parcel.
     *
     * @param obj   The object to round trip.
     * @param cl    ClassLoader.
     * @param <T>   The input parcelable type.
     * @return The round-tripped parcelable.
     */
    public static <T extends Parcelable> Object parcelRoundTrip(@NonNull T obj, @NonNull ClassLoader cl) {
        if (null == obj) {
            return null;
        }
        Parcel p = Parcel.obtain();
        if (null != p) {
            // writeValue records the value's type and class with the data, and readValue uses that
            // record with the given class loader to rebuild the object.
            p.writeValue(obj);
            p.setDataPosition(0);
            Object result = p.readValue(cl);
            p.recycle();
            return result;
        }
        return null;
    }

}
