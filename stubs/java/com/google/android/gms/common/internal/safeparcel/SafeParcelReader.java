/*
 * Stand-in for Play services' SafeParcelReader (Play services are not served), under the shrunk
 * names the app calls it by. A safe parcel is an object header (id 0x4F45 and the object's size)
 * followed by fields, each a header (field id in the low 16 bits, size in the high 16 bits, or
 * 0xFFFF there and the size in the next int) and its value.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class SafeParcelReader {

    private static final int OBJECT_HEADER = 0x4F45;

    /** Reads a field's header. */
    public static int C(Parcel parcel) {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int v(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >> 16) & 0xFFFF : parcel.readInt();
    }

    /** Reads the object header; the position where the object ends. */
    public static int K(Parcel parcel) {
        int header = C(parcel);
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (v(header) != OBJECT_HEADER) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new IllegalArgumentException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    /** An int field's value. */
    public static int E(Parcel parcel, int header) {
        int size = size(parcel, header);
        if (size != 4) {
            throw new IllegalArgumentException("Expected size 4 got " + size);
        }
        return parcel.readInt();
    }

    /** A string field's value; null for an empty field. */
    public static String p(Parcel parcel, int header) {
        int size = size(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(position + size);
        return value;
    }

    /** Skips a field this reader doesn't know. */
    public static void J(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Fails unless the object was read up to its end. */
    public static void u(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalArgumentException("Overread allowed size end=" + end);
        }
    }
}
