package com.renvozo.library.analytics.sdk.crypto.lightavro;

/**
 * Writes values in Avro's order, field after field with no names; the reader's schema gives them
 * their meaning. Union branches, arrays and maps are written with the index, start, item count and
 * end calls.
 */
public abstract class Encoder {

    public abstract void writeInt(int n);

    public abstract void writeLong(long n);

    public abstract void writeDouble(double d);

    public abstract void writeString(String str);

    /** A Utf8 or any other character sequence, written as its text. */
    public void writeString(CharSequence chars) {
        writeString(chars.toString());
    }

    public abstract void writeIndex(int unionIndex);

    public abstract void writeArrayStart();

    public abstract void setItemCount(long itemCount);

    public abstract void startItem();

    public abstract void writeArrayEnd();

    public abstract void writeMapStart();

    public abstract void writeMapEnd();

    public abstract void flush();
}
